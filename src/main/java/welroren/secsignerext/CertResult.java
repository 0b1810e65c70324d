package welroren.secsignerext;

/**
 * Outcome of the certificate selection of the signer: canceled or not.
 */
public class CertResult {

	private final boolean canceled;

	public CertResult(boolean canceled) {
		this.canceled = canceled;
	}

	public boolean isCanceled() {
		return canceled;
	}
}
