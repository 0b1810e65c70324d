/*
 * Holds the signature annotation settings for one workflow step on a document template: the
 * annotation text plus flags for endorsement, initials, signing in a stack, whether the annotation
 * may be edited, a QR code and page stacking. validate requires non-null annotation text of at
 * most 1024 characters and a workflow step id. The template id and all Boolean flags are left
 * unchecked and may be null.
 */
package welroren.workflow.bo;

import welroren.bo.BoErrorType;
import welroren.secsignerext.BusinessObject;
import welroren.secsignerext.MaxLengthException;

/**
 * Business object representing a signature annotation of a workflowDocument template
 *
 */
public class WflDocSigAnnot extends BusinessObject  {
	private static final long serialVersionUID = 20250828001L;

	/**
	 * Names correspond one for one to the fields, although their order differs from the
	 * declaration order.
	 */
	private static final String[] attributeNames = { 
		"workflowStepId", "workflDocTmpltId", "endorsement", "initials", "signInStack", "sigAnnotation", 
		"sigAnnotationEdit", "qrcode", "signPageStack" };
	
	private Long workflowStepId;
	private Long workflDocTmpltId;
	private Boolean endorsement;
	private Boolean initials;
	private Boolean signInStack;
	private Boolean sigAnnotationEdit;
	private Boolean qrcode;
	private String sigAnnotation;
	private Boolean signPageStack;
	
	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	@Override
	public void validate() throws MaxLengthException {
		// Null is rejected first, so length() is never called on a null string. Text of 1024
		// characters passes and 1025 fails with TOO_LONG; unlike the reason check in
		// WfPfAnnotOptions, no limit value goes into the exception.
		String s = getSigAnnotation();
		if(s == null)
			throw new MaxLengthException(this, "sigAnnotation", BoErrorType.REQUIRED);
		if(s.length() > 1024)
			throw new MaxLengthException(this, "sigAnnotation", BoErrorType.TOO_LONG);
		// The step id is checked last, so a missing or over-long annotation is reported ahead of a
		// missing step id.
		if(getWorkflowStepId() == null)
			throw new MaxLengthException(this, "workflowStepId", BoErrorType.REQUIRED);
	}
	
	public Long getWorkflowStepId() {
		return workflowStepId;
	}
	public void setWorkflowStepId(Long workflowStepId) {
		this.workflowStepId = workflowStepId;
	}
	public Long getWorkflDocTmpltId() {
		return workflDocTmpltId;
	}
	public void setWorkflDocTmpltId(Long workflDocTmpltId) {
		this.workflDocTmpltId = workflDocTmpltId;
	}
	public Boolean getEndorsement() {
		return endorsement;
	}
	public void setEndorsement(Boolean endorsement) {
		this.endorsement = endorsement;
	}
	public Boolean getInitials() {
		return initials;
	}
	public void setInitials(Boolean initials) {
		this.initials = initials;
	}
	public Boolean getSignInStack() {
		return signInStack;
	}
	public void setSignInStack(Boolean signInStack) {
		this.signInStack = signInStack;
	}
	public Boolean getSigAnnotationEdit() {
		return sigAnnotationEdit;
	}
	public void setSigAnnotationEdit(Boolean sigAnnotationEdit) {
		this.sigAnnotationEdit = sigAnnotationEdit;
	}
	public String getSigAnnotation() {
		return sigAnnotation;
	}
	public void setSigAnnotation(String sigAnnotation) {
		this.sigAnnotation = sigAnnotation;
	}
	public Boolean getSignPageStack() {
		return signPageStack;
	}
	public void setSignPageStack(Boolean signPageStack) {
		this.signPageStack = signPageStack;
	}

	public Boolean getQrcode() {
		return qrcode;
	}

	public void setQrcode(Boolean qrcode) {
		this.qrcode = qrcode;
	}



}
