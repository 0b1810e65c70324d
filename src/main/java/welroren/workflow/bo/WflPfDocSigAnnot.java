/*
 * Holds the signature annotation settings for a step of a workflow portfolio, optionally tied to a
 * portfolio and a document: annotation text plus flags for endorsement, initials, stack signing,
 * editing, a QR code and page stacking. validate requires annotation text of at most 1024
 * characters and a portfolio step id, and does not check the other fields. workflPortfolioId and
 * qrcode have setters only in this class.
 */
package welroren.workflow.bo;

import welroren.bo.BoErrorType;
import welroren.secsignerext.BusinessObject;
import welroren.secsignerext.MaxLengthException;

/**
 * Business object representing a signature annotation of a (portfolio) step in a workflow
 *
 */
public class WflPfDocSigAnnot extends BusinessObject  {
	private static final long serialVersionUID = 20250828001L;

	/**
	 * The last name is spelled "signpagestack", matching the field name rather than the camel case
	 * used in WflDocSigAnnot.
	 */
	private static final String[] attributeNames = { 
		"workflPfStepId", "workflPortfolioId", "workflDocumentId", "endorsement", "initials", 
		"signInStack", "sigAnnotation", "sigAnnotationEdit", "qrcode", "signpagestack" };
	
	private Long workflPfStepId;
	private Long workflPortfolioId;
	private Long workflDocumentId;
	private Boolean endorsement;
	private Boolean initials;
	private Boolean signInStack;
	private Boolean sigAnnotationEdit;
	private Boolean signpagestack;
	private String sigAnnotation;
	private Boolean qrcode;
	
	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	@Override
	public void validate() throws MaxLengthException {
		// Null is rejected before length() is called. Exactly 1024 characters pass; 1025 fail with
		// TOO_LONG, and no limit value is passed to the exception.
		String s = getSigAnnotation();
		if(s == null)
			throw new MaxLengthException(this, "sigAnnotation", BoErrorType.REQUIRED);
		if(s.length() > 1024)
			throw new MaxLengthException(this, "sigAnnotation", BoErrorType.TOO_LONG);
		// The step id is checked after the annotation text, so annotation errors are reported
		// first.
		if(getWorkflPfStepId() == null)
			throw new MaxLengthException(this, "workflPfStepId", BoErrorType.REQUIRED);
	}
	
	public Long getWorkflPfStepId() {
		return workflPfStepId;
	}
	public void setWorkflPfStepId(Long workflPfStepId) {
		this.workflPfStepId = workflPfStepId;
	}
	public void setWorkflPortfolioId(Long workflPortfolioId) {
		this.workflPortfolioId = workflPortfolioId;
	}
	public Long getWorkflDocumentId() {
		return workflDocumentId;
	}
	public void setWorkflDocumentId(Long workflDocumentId) {
		this.workflDocumentId = workflDocumentId;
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
	/**
	 * Write-only here, because this class has no getter for qrcode.
	 */
	public void setQrcode(Boolean qrcode) {
		this.qrcode = qrcode;
	}
	public Boolean getSignpagestack() {
		return signpagestack;
	}
	public void setSignpagestack(Boolean signpagestack) {
		this.signpagestack = signpagestack;
	}



}
