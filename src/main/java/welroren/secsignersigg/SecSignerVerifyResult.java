package welroren.secsignersigg;

/**
 * Outcome of the verifier: either closed, or the version the user selected.
 */
public class SecSignerVerifyResult {

	private final boolean closed;
	private final int version;

	/**
	 * The verifier was closed without a selection.
	 */
	public SecSignerVerifyResult() {
		this.closed = true;
		this.version = -1;
	}

	public SecSignerVerifyResult(int version) {
		this.closed = false;
		this.version = version;
	}

	public boolean isClosed() {
		return closed;
	}

	public int getVersion() {
		return version;
	}
}
