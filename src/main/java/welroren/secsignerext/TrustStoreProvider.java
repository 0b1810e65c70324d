package welroren.secsignerext;

/**
 * Provides the TLS settings of the connections to SecPKI servers, including the key the client authenticates with.
 */
public interface TrustStoreProvider {

	/**
	 * @return the TLS settings of the connections to the SecPKI servers.
	 */
	HttpClientConfig getTrustStore();
}
