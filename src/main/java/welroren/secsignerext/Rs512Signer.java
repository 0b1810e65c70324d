package welroren.secsignerext;

/**
 * The SHA-512 digest, used for the RS512 and HS512 token signatures.
 */
public class Rs512Signer extends HashAlgorithm {

	public Rs512Signer() {
		super("SHA-512", OidRegistry.SHA512, OidRegistry.ECDSA_SHA512);
	}
}
