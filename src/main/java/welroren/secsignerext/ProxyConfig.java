package welroren.secsignerext;

import java.security.KeyStore;

/**
 * The credentials an HTTPS client shows for TLS client authentication: a key store holding the
 * client's key and certificate chain, and the password of that key store and key.
 * {@link UrlConnectionHttpClient} hands them to a JDK KeyManagerFactory.
 */
public class ProxyConfig {

	/** The key store with the client key and its certificate chain. */
	private final KeyStore keyStore;

	/** The password of the key store and of the key in it. */
	private final String password;

	/**
	 * @param keyStore the key store with the client key and its certificate chain.
	 * @param password the password of the key store and of the key in it.
	 */
	public ProxyConfig(KeyStore keyStore, String password) {
		this.keyStore = keyStore;
		this.password = password;
	}

	/** @return the key store with the client key and its certificate chain. */
	public KeyStore getKeyStore() {
		return keyStore;
	}

	/** @return the password of the key store and of the key in it. */
	public String getPassword() {
		return password;
	}
}
