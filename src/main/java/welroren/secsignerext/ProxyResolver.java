package welroren.secsignerext;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import welroren.common.GeneralOptions;
import welroren.http.TCPHostPort;

/**
 * Finds the HTTP proxy for a host and connects to it.
 * <p>
 * The proxies come from the {@link ProxyProvider} registered by {@link #install(ProxyProvider, List)}
 * (hosts on its bypass list go direct), else from the JVM's proxy settings (http.proxyHost,
 * http.proxyPort, http.nonProxyHosts).
 * <p>
 * An instance is a TCP connection to an HTTP proxy, as {@link #openSocket(String, int, boolean, int)}
 * returns it when the host is reached through a proxy: the request line then carries the absolute
 * URL, and {@link #askForCredentials(String, boolean)} gets the user and password the proxy wants.
 */
public class ProxyResolver extends Socket {

	/** The provider of proxies and proxy credentials, or null when none has been installed. */
	private static volatile ProxyProvider provider;

	/** Hosts that are reached without a proxy; '*' stands for any text. */
	private static volatile List<String> bypassList = Collections.emptyList();

	/** The proxy this socket is connected to. */
	private final TCPHostPort proxy;

	/**
	 * Connects to the proxy.
	 *
	 * @param proxy the proxy to connect to.
	 * @param timeout the connect timeout in milliseconds, 0 for none.
	 * @throws IOException when the proxy cannot be reached.
	 */
	private ProxyResolver(TCPHostPort proxy, int timeout) throws IOException {
		super();
		this.proxy = proxy;
		connect(new InetSocketAddress(proxy.getHostName(), proxy.getPort()), Math.max(0, timeout));
	}

	/**
	 * Makes the provider the source of proxies and proxy credentials, and installs a JVM proxy
	 * selector that asks it, so that JDK connections take the same proxies.
	 *
	 * @param proxyProvider the provider of proxies and proxy credentials.
	 * @param bypass hosts or domains to be reached without a proxy, '*' standing for any text; may
	 *            be null.
	 */
	public static void install(ProxyProvider proxyProvider, List<String> bypass) {
		bypassList = null == bypass ? Collections.<String>emptyList() : new ArrayList<>(bypass);
		provider = proxyProvider;
		ProxySelector.setDefault(new ProviderSelector());
		Logger.logInfo("Proxy selector installed with " + bypassList.size() + " bypass entries.");
	}

	/**
	 * Reads the proxy settings of the server configuration: the HTTPS proxies ("PROXY host:port"
	 * entries of proxyHttpsList), the user and password for them (proxyHttpsUser,
	 * proxyHttpsPassword) and the hosts reached without a proxy (proxyHttpsBypass, "host" or
	 * "host:port" entries separated by commas).
	 *
	 * @param config the server configuration.
	 * @param credentials receives user and password for each proxy when a user or a password is
	 *            configured; may be null.
	 * @param bypass receives the hosts reached without a proxy, port -1 where none is given.
	 * @return the proxies in the order to try, or null when none is configured.
	 */
	public static TCPHostPort[] readProxySettings(ServerConfig config, Map<TCPHostPort, String[]> credentials,
			List<TCPHostPort> bypass) {
		final GeneralOptions options = config.getGeneralOptions();
		final String bypassHosts = options.getProxyHttpsBypass();
		if (null != bypassHosts) {
			for (String entry : bypassHosts.split("[,;\\s]+")) {
				if (entry.isEmpty()) {
					continue;
				}
				final int colon = entry.lastIndexOf(':');
				int port = -1;
				String host = entry;
				if (colon > 0) {
					try {
						port = Integer.parseInt(entry.substring(colon + 1));
						host = entry.substring(0, colon);
					} catch (NumberFormatException e) {
						Logger.logWarning("Proxy bypass entry with an invalid port taken as host name: " + entry);
					}
				}
				bypass.add(new TCPHostPort(host, port));
			}
		}
		final String proxyList = options.getProxyHttpsList();
		if (null == proxyList) {
			return null;
		}
		final TCPHostPort[] proxies = ProxyConfigAuthenticator.parseProxyServers(proxyList);
		final String user = options.getProxyHttpsUser();
		final String password = options.getProxyHttpsPassword();
		if (null != credentials && (null != user || null != password)) {
			for (TCPHostPort proxy : proxies) {
				credentials.put(proxy, new String[] { user, password });
			}
		}
		for (TCPHostPort proxy : proxies) {
			Logger.logInfo("HTTPS proxy configured: " + proxy);
		}
		return 0 == proxies.length ? null : proxies;
	}

	/**
	 * Installs the provider (see {@link #install(ProxyProvider, List)}) with the hosts of the
	 * bypass entries.
	 *
	 * @param proxyProvider the provider of proxies and proxy credentials.
	 * @param bypass the hosts reached without a proxy, as {@link #readProxySettings} gives them.
	 */
	public static void registerProvider(ProxyProvider proxyProvider, List<TCPHostPort> bypass) {
		final List<String> hosts = new ArrayList<>();
		if (null != bypass) {
			for (TCPHostPort entry : bypass) {
				hosts.add(entry.getHostName());
			}
		}
		install(proxyProvider, hosts);
	}

	/**
	 * Finds the proxies to reach a host through.
	 *
	 * @param host the host to connect to.
	 * @return the proxies in the order to try, or null when the host is reached directly.
	 */
	public static TCPHostPort[] findProxies(String host) {
		if (null == host || isBypassed(host)) {
			return null;
		}
		final ProxyProvider current = provider;
		TCPHostPort[] proxies;
		if (null != current) {
			proxies = current.getProxies(host);
		} else {
			proxies = fromJvmSettings(host);
		}
		return null == proxies || 0 == proxies.length ? null : proxies;
	}

	/**
	 * Gets the user and password for a proxy from the provider.
	 *
	 * @param proxyHost the proxy's host.
	 * @param proxyPort the proxy's port.
	 * @param authenticationDemand the proxy's "Proxy-Authenticate: ..." header line, or null.
	 * @param maySendPassword true when credentials were sent already and the proxy refused them;
	 *            they are then forgotten before asking again.
	 * @return user and password, or null when no provider is installed or nothing is known.
	 * @throws ServiceException when asking the user fails.
	 */
	public static String[] askForProxyCredentials(String proxyHost, int proxyPort,
			String authenticationDemand, boolean maySendPassword) throws ServiceException {
		final ProxyProvider current = provider;
		if (null == current || null == proxyHost) {
			Logger.logWarning("The proxy " + proxyHost + ":" + proxyPort
					+ " wants a password, but no proxy configuration can give one.");
			return null;
		}
		final TCPHostPort proxyServer = new TCPHostPort(proxyHost, proxyPort);
		if (maySendPassword) {
			// The credentials sent before were refused.
			current.clearCredentials(proxyServer, authenticationDemand);
		}
		return current.getCredentials(proxyServer, authenticationDemand);
	}

	/**
	 * Builds the header line that sends proxy credentials with Basic authentication.
	 *
	 * @param credentials user and password, either may be null.
	 * @return the "Proxy-Authorization: Basic ..." line ended by CRLF, or null when there are no
	 *         credentials.
	 */
	public static byte[] getProxyAuthorizationHeader(String[] credentials) {
		if (null == credentials || credentials.length < 2
				|| (null == credentials[0] && null == credentials[1])) {
			return null;
		}
		final String user = null == credentials[0] ? "" : credentials[0];
		final String password = null == credentials[1] ? "" : credentials[1];
		final String basic = Base64Util.encode((user + ":" + password).getBytes(StandardCharsets.UTF_8));
		return ("Proxy-Authorization: Basic " + basic + "\r\n").getBytes(StandardCharsets.UTF_8);
	}

	/**
	 * Opens a TCP connection for a plain HTTP request to a host: to the first proxy for the host
	 * that can be reached (a ProxyResolver), else directly to the host.
	 *
	 * @param host the host to connect to.
	 * @param port the port to connect to.
	 * @param direct true to connect directly even when a proxy is configured.
	 * @param timeout the connect timeout in milliseconds, 0 for none.
	 * @return the connected socket.
	 * @throws IOException when neither a proxy nor the host can be reached.
	 */
	public static Socket openSocket(String host, int port, boolean direct, int timeout) throws IOException {
		final TCPHostPort[] proxies = direct ? null : findProxies(host);
		if (null != proxies) {
			IOException failure = null;
			for (TCPHostPort proxyServer : proxies) {
				try {
					return new ProxyResolver(proxyServer, timeout);
				} catch (IOException e) {
					Logger.logWarning("Cannot connect to the proxy " + proxyServer + ": " + e.getMessage());
					failure = e;
				}
			}
			throw new IOException("Cannot connect to any proxy for " + host + ": " + failure.getMessage(), failure);
		}
		final Socket socket = new Socket();
		socket.connect(new InetSocketAddress(host, port), Math.max(0, timeout));
		return socket;
	}

	/**
	 * Gets the user and password this socket's proxy wants.
	 *
	 * @see #askForProxyCredentials(String, int, String, boolean)
	 */
	public String[] askForCredentials(String authenticationDemand, boolean maySendPassword)
			throws ServiceException {
		return askForProxyCredentials(proxy.getHostName(), proxy.getPort(), authenticationDemand,
				maySendPassword);
	}

	/** Whether a host is on the bypass list: equal to an entry, or matching it with '*'. */
	private static boolean isBypassed(String host) {
		final String name = host.toLowerCase(Locale.ROOT);
		for (String entry : bypassList) {
			if (null == entry || entry.trim().isEmpty()) {
				continue;
			}
			final String pattern = entry.trim().toLowerCase(Locale.ROOT);
			final String regex = ("\\Q" + pattern + "\\E").replace("*", "\\E.*\\Q");
			if (name.matches(regex) || name.endsWith("." + pattern)) {
				return true;
			}
		}
		return false;
	}

	/** The HTTP proxies the JVM's proxy selector gives for the host, or null. */
	private static TCPHostPort[] fromJvmSettings(String host) {
		final ProxySelector selector = ProxySelector.getDefault();
		if (null == selector || selector instanceof ProviderSelector) {
			return null;
		}
		final List<TCPHostPort> found = new ArrayList<>();
		try {
			for (Proxy p : selector.select(new URI("http", host, "/", null))) {
				if (p.type() == Proxy.Type.HTTP && p.address() instanceof InetSocketAddress) {
					final InetSocketAddress address = (InetSocketAddress) p.address();
					found.add(new TCPHostPort(address.getHostString(), address.getPort()));
				}
			}
		} catch (Exception e) {
			Logger.logWarning("Cannot read the JVM proxy settings for " + host + ": " + e.getMessage());
			return null;
		}
		return found.isEmpty() ? null : found.toArray(new TCPHostPort[0]);
	}

	/** The JVM proxy selector that asks {@link ProxyResolver#findProxies(String)}. */
	private static final class ProviderSelector extends ProxySelector {

		@Override
		public List<Proxy> select(URI uri) {
			final TCPHostPort[] proxies = findProxies(uri.getHost());
			if (null == proxies) {
				return Collections.singletonList(Proxy.NO_PROXY);
			}
			final List<Proxy> list = new ArrayList<>();
			for (TCPHostPort p : proxies) {
				list.add(new Proxy(Proxy.Type.HTTP,
						InetSocketAddress.createUnresolved(p.getHostName(), p.getPort())));
			}
			return list;
		}

		@Override
		public void connectFailed(URI uri, SocketAddress address, IOException e) {
			Logger.logWarning("Connection to proxy " + address + " for " + uri + " failed: " + e.getMessage());
		}
	}
}
