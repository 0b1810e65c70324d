/*
 * Carries the result of the signer's initialization: the no-argument constructor marks it canceled
 * with all three chain IDs null, and the three-argument one marks it not canceled with the IDs it
 * is given.
 */
package welroren.secsignersigg;

/**
 * Outcome of the signer's initialization: either canceled, or the IDs of the chains it set up.
 */
public class SecSignerInitResult {

	private final boolean canceled;
	private final byte[] chainVerifyId;
	private final byte[] chainTransformId;
	private final byte[] secondaryChainId;

	/**
	 * The initialization was canceled.
	 */
	public SecSignerInitResult() {
		this(true, null, null, null);
	}

	public SecSignerInitResult(byte[] chainVerifyId, byte[] chainTransformId, byte[] secondaryChainId) {
		this(false, chainVerifyId, chainTransformId, secondaryChainId);
	}

	/**
	 * Both public constructors delegate here, so a canceled result never carries IDs, and the
	 * getters return the stored arrays themselves.
	 */
	private SecSignerInitResult(boolean canceled, byte[] chainVerifyId, byte[] chainTransformId, byte[] secondaryChainId) {
		this.canceled = canceled;
		this.chainVerifyId = chainVerifyId;
		this.chainTransformId = chainTransformId;
		this.secondaryChainId = secondaryChainId;
	}

	public boolean isCanceled() {
		return canceled;
	}

	public byte[] getChainVerifyId() {
		return chainVerifyId;
	}

	public byte[] getChainTransformId() {
		return chainTransformId;
	}

	public byte[] getSecondaryChainId() {
		return secondaryChainId;
	}
}
