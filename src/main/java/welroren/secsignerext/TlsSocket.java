package welroren.secsignerext;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.text.ParseException;
import java.util.Collections;
import java.util.Date;

import javax.net.ssl.SNIHostName;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.X509TrustManager;

/**
 * A TLS connection to a server. The handshake takes whatever chain the server presents; whether
 * the server is trusted is the caller's decision on {@link #getServerCertificates()} (e.g. with
 * a TrustedCertValidator), since servers may be pinned by their certificate.
 */
public class TlsSocket extends Socket {

	private final SSLSocket ssl;

	private X509Cert[] serverCertificates;

	/**
	 * Connects and runs the handshake.
	 *
	 * @param config the TLS settings; its TLS versions (see {@link HttpClientConfig#withProtocols}) are offered.
	 * @param connectTimeout the connect timeout in milliseconds, 0 for none.
	 * @param readTimeout the read timeout in milliseconds, 0 for none.
	 * @param verifyPeer whether the server's chain must be valid now and each certificate signed by
	 *          the next one; the trust in the chain's end is left to the caller.
	 * @param serverName the host name sent in the server name indication, or null for none.
	 * @throws TlsException when the connection or the handshake fails.
	 */
	public TlsSocket(HttpClientConfig config, int connectTimeout, int readTimeout, String host, int port,
			boolean verifyPeer, String serverName) throws TlsException {
		this(config, config.getProtocols(), connectTimeout, readTimeout, host, port, verifyPeer, serverName);
	}

	/**
	 * Connects and runs the handshake, offering only the given TLS versions.
	 *
	 * @param protocols the JSSE names of the TLS versions offered (see {@link TlsConfig#getProtocols()}), or null
	 *          for the defaults of the runtime.
	 * @throws TlsException when the connection or the handshake fails.
	 */
	public TlsSocket(HttpClientConfig config, String[] protocols, int connectTimeout, int readTimeout, String host,
			int port, boolean verifyPeer, String serverName) throws TlsException {
		final ChainCollector collector = new ChainCollector(verifyPeer);
		final Socket plain = new Socket();
		try {
			plain.connect(new InetSocketAddress(host, port), Math.max(0, connectTimeout));
			plain.setSoTimeout(Math.max(0, readTimeout));
			ssl = (SSLSocket) config.createClientContext(collector).getSocketFactory().createSocket(plain, host, port, true);
			if (null != serverName && !serverName.isEmpty() && !isIpLiteral(serverName)) {
				final SSLParameters parameters = ssl.getSSLParameters();
				parameters.setServerNames(Collections.singletonList(new SNIHostName(serverName)));
				ssl.setSSLParameters(parameters);
			}
			if (null != protocols) {
				ssl.setEnabledProtocols(protocols);
			}
			ssl.startHandshake();
		} catch (IOException e) {
			try {
				plain.close();
			} catch (IOException ignored) {
				// already failing; the first error is reported
			}
			throw new TlsException("Cannot open a TLS connection to " + host + ":" + port + ": " + e.getMessage(), e);
		}
		serverCertificates = collector.chain;
	}

	/** Whether the name is an IPv4 or IPv6 address literal, which is not sent as a server name. */
	private static boolean isIpLiteral(String name) {
		return name.indexOf(':') >= 0 || name.matches("[0-9.]+");
	}

	/**
	 * The server side of a connection a {@link TlsServerSocket} accepted; the handshake is run by
	 * {@link #handshake()}.
	 */
	TlsSocket(SSLSocket ssl) {
		this.ssl = ssl;
	}

	/** The handler of this connection's handshake, as the server port's context sets it. */
	private HandshakeCallback sessionHandler;

	public void setSessionHandler(HandshakeCallback sessionHandler) {
		this.sessionHandler = sessionHandler;
	}

	/**
	 * Runs the handshake of a server-side connection.
	 *
	 * @throws EOFException when the client closed the connection during the handshake.
	 * @throws TlsHandshakeException when the handshake failed, with the alert for the session
	 *           handler.
	 */
	public void handshake() throws IOException {
		try {
			ssl.startHandshake();
		} catch (SSLException e) {
			if (e.getCause() instanceof EOFException) {
				throw (EOFException) e.getCause();
			}
			throw new TlsHandshakeException(e, ssl.getInetAddress().getHostAddress(), ssl.getPort());
		}
	}

	/**
	 * The certificate chain the client presented in the handshake, its own certificate first, or
	 * null when it presented none.
	 *
	 * @throws ParseException when a certificate of the chain cannot be read.
	 */
	public X509Cert[] getPeerCertificates() throws ParseException {
		java.security.cert.Certificate[] certs;
		try {
			certs = ssl.getSession().getPeerCertificates();
		} catch (SSLPeerUnverifiedException e) {
			return null;
		}
		final X509Cert[] chain = new X509Cert[certs.length];
		for (int i = 0; i < certs.length; i++) {
			try {
				chain[i] = new X509Cert(certs[i].getEncoded());
			} catch (java.security.cert.CertificateEncodingException e) {
				throw new ParseException("Certificate " + i + " of the client's chain cannot be encoded: " + e.getMessage(), 0);
			}
		}
		return chain;
	}

	/**
	 * The certificate chain the server presented, its own certificate first.
	 *
	 * @throws TlsException when the server presented none.
	 */
	public X509Cert[] getServerCertificates() throws TlsException {
		if (null == serverCertificates || 0 == serverCertificates.length) {
			throw new TlsException("The server presented no certificate");
		}
		return serverCertificates;
	}

	@Override
	public InputStream getInputStream() throws IOException {
		return ssl.getInputStream();
	}

	@Override
	public OutputStream getOutputStream() throws IOException {
		return ssl.getOutputStream();
	}

	@Override
	public InetAddress getInetAddress() {
		return ssl.getInetAddress();
	}

	@Override
	public int getPort() {
		return ssl.getPort();
	}

	@Override
	public void setSoTimeout(int timeout) throws java.net.SocketException {
		ssl.setSoTimeout(timeout);
	}

	@Override
	public int getSoTimeout() throws java.net.SocketException {
		return ssl.getSoTimeout();
	}

	@Override
	public boolean isConnected() {
		return ssl.isConnected();
	}

	@Override
	public boolean isClosed() {
		return ssl.isClosed();
	}

	@Override
	public boolean isOutputShutdown() {
		return ssl.isOutputShutdown();
	}

	@Override
	public void setKeepAlive(boolean on) throws java.net.SocketException {
		ssl.setKeepAlive(on);
	}

	@Override
	public synchronized void close() throws IOException {
		ssl.close();
	}

	/** Takes the server's chain in the handshake, optionally checking its validity and links. */
	private static final class ChainCollector implements X509TrustManager {

		private final boolean verifyPeer;

		private X509Cert[] chain;

		ChainCollector(boolean verifyPeer) {
			this.verifyPeer = verifyPeer;
		}

		@Override
		public void checkServerTrusted(X509Certificate[] certs, String authType) throws CertificateException {
			final X509Cert[] parsed = new X509Cert[certs.length];
			try {
				for (int i = 0; i < certs.length; i++) {
					parsed[i] = new X509Cert(certs[i].getEncoded());
				}
			} catch (ParseException e) {
				throw new CertificateException("The server's certificate cannot be read: " + e.getMessage(), e);
			}
			if (verifyPeer) {
				final Date now = new Date();
				for (int i = 0; i < certs.length; i++) {
					certs[i].checkValidity(now);
					try {
						certs[i].verify((i + 1 < certs.length ? certs[i + 1] : certs[i]).getPublicKey());
					} catch (GeneralSecurityException e) {
						// The last certificate of a chain need not be self-signed (its root is left out).
						if (i + 1 < certs.length) {
							throw new CertificateException("Certificate " + i + " of the server's chain is not signed by the next one", e);
						}
					}
				}
			}
			chain = parsed;
		}

		@Override
		public void checkClientTrusted(X509Certificate[] certs, String authType) throws CertificateException {
			throw new CertificateException("A TLS client socket does not accept clients");
		}

		@Override
		public X509Certificate[] getAcceptedIssuers() {
			return new X509Certificate[0];
		}
	}
}
