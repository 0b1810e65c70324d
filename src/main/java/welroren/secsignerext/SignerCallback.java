package welroren.secsignerext;

/**
 * What the desktop signer's engine asks of and tells the application hosting it while it signs:
 * progress, the signer's status and the signer's certificates.
 */
public interface SignerCallback {

	/** Shows a wait message while the engine works. */
	void showProgress(String message);

	/** Closes the wait message of {@link #showProgress(String)}. */
	void hideProgress();

	/** The status of the signer (key or card) in use. */
	SignerEngine.Status getSignerStatus();

	/** Sets the signer's status back to its start. */
	void resetStatus();

	/** The certificates of the signer in use, its signing certificate first. */
	X509Cert[] getSignerCertificates() throws CertificateException2;

	/** Whether the signing certificate is a qualified certificate. */
	boolean isQualified() throws CertificateException2;
}
