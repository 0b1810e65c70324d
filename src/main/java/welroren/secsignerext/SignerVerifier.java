package welroren.secsignerext;

import java.util.Set;

/**
 * Decides whether a certificate belongs to a WelroRen employee authorized to sign the desktop
 * signer's certificate stacks.
 * <p>
 * The certificates are named by the SHA-256 fingerprints (lower case hex) of their DER encoding.
 * The sources carry no such list, so the set is empty and every certificate stack is refused
 * until the fingerprints of the authorized signers are entered here.
 */
public final class SignerVerifier {

	/** SHA-256 fingerprints of the certificates of the authorized signers of certificate stacks. */
	private static final Set<String> AUTHORIZED_FINGERPRINTS = Set.of();

	private SignerVerifier() {
	}

	/** Whether the certificate is one of an authorized signer of certificate stacks; false for null. */
	public static boolean isAuthorized(X509Cert cert) {
		if (null == cert) {
			return false;
		}
		final String fingerprint = HashUtils.toHex(HashUtils.hash(cert.getEncoded()));
		return AUTHORIZED_FINGERPRINTS.contains(fingerprint);
	}
}
