/*
 * Holds a private key and its public key side by side. Nothing checks that they match.
 */
package welroren.secsignerext;

/**
 * An RSA private key with its public key.
 */
public class RsaKeyPair {

	private final PrivateKeyHolder privateKey;
	private final RsaPublicKey publicKey;

	public RsaKeyPair(PrivateKeyHolder privateKey, RsaPublicKey publicKey) {
		this.privateKey = privateKey;
		this.publicKey = publicKey;
	}

	public PrivateKeyHolder getPrivateKey() {
		return privateKey;
	}

	public RsaPublicKey getPublicKey() {
		return publicKey;
	}
}
