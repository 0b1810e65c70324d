package welroren.secsignerext;

/**
 * The SHA-1 digest, used for certificate fingerprints.
 */
public class Sha1Digest extends HashAlgorithm {

	public Sha1Digest() {
		super("SHA-1", OidRegistry.SHA1, OidRegistry.ECDSA_SHA1);
	}
}
