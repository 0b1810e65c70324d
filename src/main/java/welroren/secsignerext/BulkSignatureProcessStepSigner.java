/*
 * A business object made only of two required foreign keys, with no identifier of its own.
 */
package welroren.secsignerext;

import welroren.bo.BoErrorType;

/**
 * Links a bulk sign process (bulkSignProcessId) to a portfolio step signer (wflPfStepSignerId)
 * that signs its documents.
 */
public class BulkSignatureProcessStepSigner extends BusinessObject {
	private static final long serialVersionUID = 20261217002L;

	/**
	 * defAttributes returns this same static array each time, so a caller that writes into it
	 * changes the attribute list for every instance.
	 */
	private static final String[] attributeNames = { "bulkSignProcessId", "wflPfStepSignerId" };

	private Long bulkSignProcessId;
	private Long wflPfStepSignerId;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	@Override
	public void validate() throws MaxLengthException {
		// The keys are checked in order, so when both are null only bulkSignProcessId is reported.
		if(getBulkSignProcessId() == null) throw new MaxLengthException(this, "bulkSignProcessId", BoErrorType.REQUIRED);
		if(getWflPfStepSignerId() == null) throw new MaxLengthException(this, "wflPfStepSignerId", BoErrorType.REQUIRED);
	}

	public Long getBulkSignProcessId() {
		return bulkSignProcessId;
	}
	public void setBulkSignProcessId(Long bulkSignProcessId) {
		this.bulkSignProcessId = bulkSignProcessId;
	}
	public Long getWflPfStepSignerId() {
		return wflPfStepSignerId;
	}
	public void setWflPfStepSignerId(Long wflPfStepSignerId) {
		this.wflPfStepSignerId = wflPfStepSignerId;
	}

	/**
	 * Both identity checks answer false, since the row has no id field, only the two keys.
	 */
	@Override
	public boolean isSimpleIdentifiable() {
		return false;
	}
	@Override
	public boolean isIdentifiable() {
		return false;
	}
}
