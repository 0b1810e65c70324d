package welroren.secsignerext;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509KeyManager;
import javax.net.ssl.X509TrustManager;

/**
 * A listening TLS port. Each accepted connection becomes a server-side {@link TlsSocket} whose
 * handshake is run later by the thread serving it, so that a slow client does not hold up the
 * accept loop. The server key is given to every accept, so that a renewed key store is used from
 * the next connection on.
 */
public class TlsServerSocket {

	private final TlsConfig config;

	private final ServerSocket serverSocket;

	/** The key store and password the cached context was made from. */
	private KeyStore contextKeyStore;

	private String contextKeyPassword;

	private SSLContext context;

	/** The ACME-issued server key and the tls-alpn-01 challenge key, or null. */
	private TlsAuthenticator tlsAuthenticator;

	public TlsServerSocket(TlsConfig config, int port, int backlog) throws IOException {
		this.config = config;
		this.serverSocket = new ServerSocket(port, backlog);
	}

	public TlsServerSocket(TlsConfig config, int port, int backlog, InetAddress bindAddress) throws IOException {
		this.config = config;
		this.serverSocket = new ServerSocket(port, backlog, bindAddress);
	}

	/**
	 * Sets the authenticator whose installed key, once there is one, is used instead of the key
	 * store given to {@link #accept(KeyStore, String, boolean)}, and which answers ACME tls-alpn-01
	 * validations (application protocol acme-tls/1).
	 */
	public void setTlsAuthenticator(TlsAuthenticator tlsAuthenticator) {
		this.tlsAuthenticator = tlsAuthenticator;
	}

	/** The listening socket underneath. */
	public ServerSocket getServerSocket() {
		return this.serverSocket;
	}

	/**
	 * Waits for the next connection.
	 *
	 * @param keyStore the key store with the server's key and certificate chain.
	 * @param keyPassword the password of the key store and of the key in it.
	 * @param requestClientCert whether the handshake asks the client for its certificate; a client
	 *          may still send none. The client's chain is not checked here: the request handlers
	 *          decide on it (see {@link TlsSocket#getPeerCertificates()}).
	 * @return the connection, its handshake not yet run.
	 * @throws TlsException when no TLS context can be made from the key store.
	 */
	public Socket accept(KeyStore keyStore, String keyPassword, boolean requestClientCert) throws IOException, TlsException {
		final TlsAuthenticator authenticator = this.tlsAuthenticator;
		if (null != authenticator && null != authenticator.getKeyStore()) {
			keyStore = authenticator.getKeyStore();
			keyPassword = authenticator.getKeyPassword();
		}
		SSLContext sslContext = getContext(keyStore, keyPassword);
		Socket plain = this.serverSocket.accept();
		try {
			// A key installed while this accept was waiting serves the connection already.
			if (null != authenticator && null != authenticator.getKeyStore() && authenticator.getKeyStore() != keyStore)
				sslContext = getContext(authenticator.getKeyStore(), authenticator.getKeyPassword());
			SSLSocket ssl = (SSLSocket) sslContext.getSocketFactory().createSocket(plain,
					plain.getInetAddress().getHostAddress(), plain.getPort(), true);
			ssl.setUseClientMode(false);
			ssl.setEnabledProtocols(this.config.getProtocols());
			ssl.setWantClientAuth(requestClientCert);
			if (null != authenticator)
				ssl.setHandshakeApplicationProtocolSelector((socket, protocols) -> authenticator.selectApplicationProtocol(protocols));
			return new TlsSocket(ssl);
		} catch (IOException | IllegalArgumentException | TlsException e) {
			plain.close();
			throw e;
		}
	}

	private synchronized SSLContext getContext(KeyStore keyStore, String keyPassword) throws TlsException {
		if (null == keyStore) {
			throw new TlsException("No key store with the server's TLS key is configured");
		}
		if (null == this.context || keyStore != this.contextKeyStore || !java.util.Objects.equals(keyPassword, this.contextKeyPassword)) {
			try {
				KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
				kmf.init(keyStore, null == keyPassword ? new char[0] : keyPassword.toCharArray());
				SSLContext sslContext = SSLContext.getInstance("TLS");
				KeyManager[] keyManagers = kmf.getKeyManagers();
				if (null != this.tlsAuthenticator)
					keyManagers = new KeyManager[] { this.tlsAuthenticator.wrap((X509KeyManager) keyManagers[0]) };
				sslContext.init(keyManagers, new TrustManager[] { new ClientChainCollector() }, this.config.getRandom());
				this.context = sslContext;
				this.contextKeyStore = keyStore;
				this.contextKeyPassword = keyPassword;
			} catch (GeneralSecurityException e) {
				throw new TlsException("Cannot create the TLS server context: " + e.getMessage(), e);
			}
		}
		return this.context;
	}

	public void close() throws IOException {
		this.serverSocket.close();
	}

	/** Takes whatever chain a client presents; its trust is decided by the request handlers. */
	private static final class ClientChainCollector implements X509TrustManager {

		@Override
		public void checkClientTrusted(X509Certificate[] certs, String authType) throws CertificateException {
			if (null == certs || 0 == certs.length) {
				throw new CertificateException("The client presented an empty certificate chain");
			}
		}

		@Override
		public void checkServerTrusted(X509Certificate[] certs, String authType) throws CertificateException {
			throw new CertificateException("A TLS server socket does not connect to servers");
		}

		@Override
		public X509Certificate[] getAcceptedIssuers() {
			return new X509Certificate[0];
		}
	}
}
