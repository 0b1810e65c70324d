package welroren.secsignerext;

import java.io.IOException;
import java.net.Authenticator;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Random;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

/**
 * The TLS settings of outgoing HTTPS connections: the random source of the handshakes. Whether a
 * server is trusted is decided per connection (see {@link TlsSocket}).
 */
public class HttpClientConfig {

	private final Random random;

	/**
	 * @param random the random source of the TLS handshakes: an AppConfig, or e.g.
	 *          RequestContext.getSecureRandom().
	 */
	public HttpClientConfig(Random random) {
		this.random = random;
	}

	/** The key the client authenticates with, or null for none. */
	private KeyManager keyProvider;

	/**
	 * Settings whose client authenticates with the key of the key store, or with none when the key
	 * store is null.
	 *
	 * @throws IOException when the key cannot be read with the password.
	 */
	public static HttpClientConfig forKeyStore(KeyStore keyStore, String password) throws IOException {
		final HttpClientConfig config = new HttpClientConfig(new SecureRandom());
		if (null != keyStore) {
			try {
				final KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
				factory.init(keyStore, null == password ? new char[0] : password.toCharArray());
				config.keyProvider = factory.getKeyManagers()[0];
			} catch (GeneralSecurityException e) {
				throw new IOException("Cannot read the client key of the key store: " + e.getMessage(), e);
			}
		}
		return config;
	}

	/** The JSSE names of the TLS versions offered, or null for the defaults of the runtime. */
	private String[] protocols;

	/**
	 * A copy of these settings that offers only the given TLS versions (see
	 * {@link TlsConfig#getProtocols()}).
	 */
	public HttpClientConfig withProtocols(String[] protocols) {
		final HttpClientConfig copy = new HttpClientConfig(random);
		copy.keyProvider = keyProvider;
		copy.authenticator = authenticator;
		copy.protocols = protocols;
		return copy;
	}

	public String[] getProtocols() {
		return protocols;
	}

	/** Answers proxies asking for a password, or null for none. */
	private Authenticator authenticator;

	public Authenticator getAuthenticator() {
		return authenticator;
	}

	public void setAuthenticator(Authenticator authenticator) {
		this.authenticator = authenticator;
	}

	/**
	 * Sets the key the client authenticates with when the server asks for a client certificate.
	 */
	public void setKeyProvider(SignUnitKeyProvider keyProvider) {
		this.keyProvider = keyProvider;
	}

	/**
	 * A TLS client context whose server certificates are checked by the given trust manager.
	 *
	 * @throws TlsException when the runtime offers no TLS.
	 */
	public SSLContext createClientContext(TrustManager trustManager) throws TlsException {
		try {
			final SSLContext context = SSLContext.getInstance("TLS");
			context.init(null == keyProvider ? null : new KeyManager[] { keyProvider }, new TrustManager[] { trustManager },
					AppConfig.toSecureRandom(random));
			return context;
		} catch (GeneralSecurityException e) {
			throw new TlsException("Cannot create a TLS client context: " + e.getMessage(), e);
		}
	}
}
