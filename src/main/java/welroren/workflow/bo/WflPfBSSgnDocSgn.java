/*
 * Pairs a step signer id with a workflow document id. validate requires both to be present and at
 * least 1000, checking the signer before the document. Both isIdentifiable and
 * isSimpleIdentifiable return false, and getIdName is not overridden here.
 */
package welroren.workflow.bo;

import welroren.bo.BoErrorType;
import welroren.secsignerext.BusinessObject;
import welroren.secsignerext.MaxLengthException;

/**
 * Links a portfolio step signer (wflPfStepSignerId) to a workflow document (workflDocumentId).
 *
 */
public class WflPfBSSgnDocSgn extends BusinessObject  {
	private static final long serialVersionUID = 20241001002L;

	private static final String[] attributeNames = { "wflPfStepSignerId", "workflDocumentId" };
	
	private Long wflPfStepSignerId;
	private Long workflDocumentId;
	
	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	@Override
	public void validate() throws MaxLengthException {
		// The null check must precede each "<" because unboxing a null Long throws
		// NullPointerException. A signer id of 999 is rejected as REQUIRED, while 1000 is
		// accepted.
		if(getWflPfStepSignerId() == null) throw new MaxLengthException(this, "wflPfStepSignerId", BoErrorType.REQUIRED);
		if(getWflPfStepSignerId() < 1000L) throw new MaxLengthException(this, "wflPfStepSignerId", BoErrorType.REQUIRED);
		if(getWorkflDocumentId() == null) throw new MaxLengthException(this, "workflDocumentId", BoErrorType.REQUIRED);
		if(getWorkflDocumentId() < 1000L) throw new MaxLengthException(this, "workflDocumentId", BoErrorType.REQUIRED);
	}

	public Long getWflPfStepSignerId() {
		return wflPfStepSignerId;
	}
	public void setWflPfStepSignerId(Long wflPfStepSignerId) {
		this.wflPfStepSignerId = wflPfStepSignerId;
	}
	public Long getWorkflDocumentId() {
		return workflDocumentId;
	}
	public void setWorkflDocumentId(Long workflDocumentId) {
		this.workflDocumentId = workflDocumentId;
	}

	@Override
	public boolean isSimpleIdentifiable() {
		return false;
	}
	@Override
	public boolean isIdentifiable() {
		return false;
	}
}
