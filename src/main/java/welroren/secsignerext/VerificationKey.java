package welroren.secsignerext;

import java.security.PublicKey;

/**
 * The public key a signature is verified with, when it is not that of the signer's certificate.
 */
public class VerificationKey {

	private final PublicKey publicKey;

	public VerificationKey(PublicKey publicKey) {
		this.publicKey = publicKey;
	}

	public PublicKey getPublicKey() {
		return publicKey;
	}
}
