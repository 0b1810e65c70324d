package welroren.secsignerext;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;

/**
 * The base URL of an organization. Organizations are told apart by the host name of their base URL
 * (see AppUrls), so the base URL of a new tenant is its parent's with the tenant's short name put
 * in front of the host as a further label.
 */
public class BaseUrl {

	private final String protocol;
	private String host;
	private final int port;
	private final String path;

	/**
	 * @param url the base URL, e.g. https://id.example.com
	 * @throws MalformedURLException if the URL cannot be parsed or has no host
	 */
	public BaseUrl(String url) throws MalformedURLException {
		if (url == null) {
			throw new MalformedURLException("No base URL given.");
		}
		URL parsed = new URL(StringUtil.removeTrailing(url.trim(), "/"));
		if (StringUtil.isNullOrEmpty(parsed.getHost())) {
			throw new MalformedURLException("No host in the base URL: " + url);
		}
		this.protocol = parsed.getProtocol();
		this.host = parsed.getHost();
		this.port = parsed.getPort();
		this.path = parsed.getPath();
	}

	/**
	 * Puts the short name in front of the host: https://id.example.com becomes
	 * https://shortname.id.example.com.
	 */
	public void addShortName(String shortName) {
		this.host = shortName.toLowerCase(Locale.ROOT) + '.' + host;
	}

	/** The URL as a string, without a trailing '/'. */
	public String toUrlString() {
		return protocol + "://" + host + (port < 0 ? "" : ":" + port) + path;
	}
}
