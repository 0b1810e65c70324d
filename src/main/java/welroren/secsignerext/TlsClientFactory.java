package welroren.secsignerext;

import java.io.IOException;

import welroren.common.GeneralOptions;

/**
 * Opens TLS connections to servers (e.g. SecPKI servers) with the configured TLS versions, and accepts a server
 * only when its certificate chain and host name pass the trust check.
 */
public class TlsClientFactory {

	/** The check of the server certificates and host names. */
	private final TrustValidator trustValidator;

	/** The TLS settings of outgoing connections. */
	private final HttpClientConfig tlsSettings;

	/** The TLS versions offered, as JSSE names. */
	private final String[] protocols;

	/**
	 * @param trustValidator the check of the server certificates and host names.
	 * @param tlsSettings the TLS settings of outgoing connections.
	 * @param minVersionMinor the lowest TLS version offered (1 = TLS 1.0 ... 4 = TLS 1.3).
	 * @param maxVersionMinor the highest TLS version offered (1 = TLS 1.0 ... 4 = TLS 1.3).
	 * @param generalOptions the general options the TLS versions were read from.
	 */
	public TlsClientFactory(TrustValidator trustValidator, HttpClientConfig tlsSettings, int minVersionMinor,
			int maxVersionMinor, GeneralOptions generalOptions) {
		this.trustValidator = trustValidator;
		this.tlsSettings = tlsSettings;
		this.protocols = new TlsConfig(minVersionMinor, maxVersionMinor, null).getProtocols();
	}

	/**
	 * Connects to the server, runs the handshake and checks the server's certificates for the host name.
	 *
	 * @param connectTimeout the connect timeout in milliseconds, 0 for none.
	 * @param readTimeout the read timeout in milliseconds, 0 for none.
	 * @return the connection.
	 * @throws IOException when the connection fails or the server is not trusted; the connection is closed then.
	 */
	public TlsSocket connect(String hostName, int port, int connectTimeout, int readTimeout) throws IOException {
		final TlsSocket socket;
		try {
			socket = new TlsSocket(tlsSettings, protocols, connectTimeout, readTimeout, hostName, port, true, hostName);
		} catch (TlsException e) {
			throw new IOException(e.getMessage(), e);
		}
		try {
			trustValidator.checkServerCertificates(socket.getServerCertificates(), hostName);
		} catch (IOException | TlsException e) {
			socket.close();
			throw e instanceof IOException ? (IOException) e : new IOException(e.getMessage(), e);
		}
		return socket;
	}
}
