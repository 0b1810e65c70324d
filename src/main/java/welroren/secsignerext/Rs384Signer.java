package welroren.secsignerext;

/**
 * The SHA-384 digest, used for the RS384 and HS384 token signatures.
 */
public class Rs384Signer extends HashAlgorithm {

	public Rs384Signer() {
		super("SHA-384", OidRegistry.SHA384, OidRegistry.ECDSA_SHA384);
	}
}
