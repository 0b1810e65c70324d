package welroren.secpki.api;

import java.util.Properties;

/**
 * The settings of a PKI client, read from properties: the servers
 * ({@code welroren.secappserver.N} and {@code welroren.secappserverport.N}, N from 0), the data
 * format, the organization, load balancing and TLS versions.
 */
public class SecPkiApiOptions {

	private final Properties properties;

	public SecPkiApiOptions(Properties properties) {
		this.properties = properties;
	}

	private boolean flag(String key) {
		return Boolean.parseBoolean(properties.getProperty(key, "false").trim());
	}

	private int number(String key, int defaultValue) {
		String v = properties.getProperty(key);
		return null == v ? defaultValue : Integer.parseInt(v.trim());
	}

	/** The host name of the i-th server, or null if fewer are configured. */
	public String getSecAppServer(int i) {
		return properties.getProperty("welroren.secappserver." + i);
	}

	/** The port of the i-th server; 443 if not configured. */
	public int getSecAppServerPort(int i) {
		return number("welroren.secappserverport." + i, 443);
	}

	/**
	 * How requests travel: "application/java-serialized-object" (serialized objects over HTTPS),
	 * "soap", or null for serialized objects over plain TLS.
	 */
	public String getSecAppServerDataFormat() {
		return properties.getProperty("welroren.secappserver.dataformat");
	}

	/** The path of the file with the CA certificate of the servers, or null if none is configured. */
	public String getSecAppServerCaCert() {
		return properties.getProperty("welroren.secappserver.cacert");
	}

	/** The organization requests are made for unless a request names its own. */
	public String getOrgShortName() {
		return properties.getProperty("welroren.orgshortname");
	}

	/** Whether requests go to the servers in turn rather than always to the first that answers. */
	public boolean isLoadbalancingRoundRobin() {
		return flag("welroren.loadbalancing.roundrobin");
	}

	/** Seconds to wait before a server that failed is contacted again; 0 for no wait. */
	public int getLoadbalancingWaitBeforeNewContact() {
		return number("welroren.loadbalancing.waitbeforenewcontact", 0);
	}

	/** Whether a sign request that failed at one server is sent to the next. */
	public boolean isLoadbalancingReassignFailedSignRequests() {
		return flag("welroren.loadbalancing.reassignfailedsignrequests");
	}

	/** Whether HTTPS goes through the JDK's URL connection rather than the own TLS client. */
	public boolean isUseJdkUrlConnection() {
		return flag("welroren.usejdkurlconnection");
	}

	/** The lowest TLS version allowed (1 = TLS 1.0 ... 4 = TLS 1.3); 3, TLS 1.2, if not configured. */
	public int getTlsMinVersionMinor() {
		return number("welroren.tls.minversion.minor", 3);
	}

	/** The highest TLS version allowed (1 = TLS 1.0 ... 4 = TLS 1.3); 4, TLS 1.3, if not configured. */
	public int getTlsMaxVersionMinor() {
		return number("welroren.tls.maxversion.minor", 4);
	}
}
