package welroren.secsignerext;

/**
 * A certificate just issued (by this server's CA or a CA's certificate service manager), and the
 * password protecting the key generated for it, if one was generated.
 */
public class CertificateIssueResult {

	private final String keyPassword;

	private final byte[] certificate;

	/**
	 * @param keyPassword the password of the generated key, or null when the key was not generated
	 *          here (e.g. a certificate for a CSR).
	 * @param certificate the encoded certificate.
	 */
	public CertificateIssueResult(String keyPassword, byte[] certificate) {
		this.keyPassword = keyPassword;
		this.certificate = certificate;
	}

	public String getKeyPassword() {
		return keyPassword;
	}

	/** The encoded certificate. */
	public byte[] getCertificate() {
		return certificate;
	}
}
