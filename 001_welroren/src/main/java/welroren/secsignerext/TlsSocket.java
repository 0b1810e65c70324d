package welroren.secsignerext;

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
	 * @param config the TLS settings.
	 * @param connectTimeout the connect timeout in milliseconds, 0 for none.
	 * @param readTimeout the read timeout in milliseconds, 0 for none.
	 * @param verifyPeer whether the server's chain must be valid now and each certificate signed by
	 *          the next one; the trust in the chain's end is left to the caller.
	 * @param serverName the host name sent in the server name indication, or null for none.
	 * @throws TlsException when the connection or the handshake fails.
	 */
	public TlsSocket(HttpClientConfig config, int connectTimeout, int readTimeout, String host, int port,
			boolean verifyPeer, String serverName) throws TlsException {
		final ChainCollector collector = new ChainCollector(verifyPeer);
		try {
			final Socket plain = new Socket();
			plain.connect(new InetSocketAddress(host, port), Math.max(0, connectTimeout));
			plain.setSoTimeout(Math.max(0, readTimeout));
			ssl = (SSLSocket) config.createClientContext(collector).getSocketFactory().createSocket(plain, host, port, true);
			if (null != serverName && !serverName.isEmpty() && !Character.isDigit(serverName.charAt(0))) {
				final SSLParameters parameters = ssl.getSSLParameters();
				parameters.setServerNames(Collections.singletonList(new SNIHostName(serverName)));
				ssl.setSSLParameters(parameters);
			}
			ssl.startHandshake();
		} catch (IOException e) {
			throw new TlsException("Cannot open a TLS connection to " + host + ":" + port + ": " + e.getMessage(), e);
		}
		serverCertificates = collector.chain;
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
