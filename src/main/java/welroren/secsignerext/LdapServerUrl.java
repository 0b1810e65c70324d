/*
 * Parses and checks an LDAP server address once, at construction, and keeps the lower-cased
 * scheme, the host and the resolved port; isSecure and toString only read those fields afterwards.
 */
package welroren.secsignerext;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * The address of an LDAP server, "ldap://host[:port]" or "ldaps://host[:port]". Without a port the
 * standard ports 389 (ldap) and 636 (ldaps) apply.
 */
public class LdapServerUrl {

	private final String scheme;

	private final String host;

	private final int port;

	public LdapServerUrl(final String url) throws URISyntaxException {
		final URI uri = new URI(url.trim());
		if (uri.getScheme() == null
				|| !("ldap".equalsIgnoreCase(uri.getScheme()) || "ldaps".equalsIgnoreCase(uri.getScheme()))) {
			throw new URISyntaxException(url, "The scheme must be ldap or ldaps");
		}
		if (StringUtil.isNullOrEmpty(uri.getHost())) {
			throw new URISyntaxException(url, "No host given");
		}
		this.scheme = uri.getScheme().toLowerCase();
		this.host = uri.getHost();
		this.port = uri.getPort() > 0 ? uri.getPort() : (isSecure() ? 636 : 389);
	}

	public boolean isSecure() {
		return "ldaps".equals(scheme);
	}

	public String getHost() {
		return host;
	}

	public int getPort() {
		return port;
	}

	@Override
	public String toString() {
		return scheme + "://" + host + ":" + port;
	}
}
