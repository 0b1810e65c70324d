package welroren.secsignerext;

/**
 * Handles a certificate that cannot be checked against the trusted certificates: a newer signed
 * certificate stack may be downloaded, after which the check is repeated.
 */
public interface ExceptionHandler {

	/** Whether a certificate stack can be downloaded at all. */
	boolean isCertStackAvailable();

	/**
	 * Downloads and loads a newer certificate stack.
	 *
	 * @return true if a newer stack was loaded, so the check is worth repeating
	 */
	boolean downloadCertStack();
}
