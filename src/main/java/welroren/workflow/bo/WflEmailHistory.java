/*
 * Logs one email sent in a workflow: when it went out, the address, the reason, and optionally the
 * document, user, document type, subject, status, portfolio step and transaction it relates to.
 * validate requires the send date, the address and the reason, and reports the first of them that
 * is missing. The document type is stored as an Integer but set from a DocumentType, so the getter
 * and setter use different types.
 */
package welroren.workflow.bo;

import java.util.Date;

import welroren.bo.BoErrorType;
import welroren.secsignerext.BusinessObject;
import welroren.secsignerext.DocumentType;
import welroren.secsignerext.MaxLengthException;

public class WflEmailHistory extends BusinessObject {
	private static final long serialVersionUID = 20250728001L;
	
	private Date dateSent;
	private String emailAddress;
	private String reason;
	private Long documentId;
	private Long userIdId;
	private Integer documentType;
	private String subject;
	private String status;
	private Long workflPfStepId;
	private Long wflPfTransactionId;
	
	/**
	 * Returned unchanged by defAttributes and shared by every instance.
	 */
	private static final String[] attributeNames = { "dateSent", "emailAddress", "reason", "documentId", 
		"userIdId", "documentType", "subject", "status", "documentName", "workflPortfolioId", 
		"workflPfStepId", "wflPfTransactionId" };

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	@Override
	public void validate() throws MaxLengthException {
		// Only null is rejected, so an empty address or reason passes. The checks run in the order
		// dateSent, emailAddress, reason.
		if(getDateSent() == null)
			throw new MaxLengthException(this, "dateSent", BoErrorType.REQUIRED);
		if(getEmailAddress() == null)
			throw new MaxLengthException(this, "emailAddress", BoErrorType.REQUIRED);
		if(getReason() == null)
			throw new MaxLengthException(this, "reason", BoErrorType.REQUIRED);
	}

	public Date getDateSent() {
		return dateSent;
	}

	public void setDateSent(Date dateSent) {
		this.dateSent = dateSent;
	}

	public String getEmailAddress() {
		return emailAddress;
	}

	public void setEmailAddress(String emailAddress) {
		this.emailAddress = emailAddress;
	}

	public String getReason() {
		return reason;
	}

	public void setReason(String reason) {
		this.reason = reason;
	}

	public Long getDocumentId() {
		return documentId;
	}

	public void setDocumentId(Long documentId) {
		this.documentId = documentId;
	}
	
	public Long getUserIdId() {
		return userIdId;
	}

	public void setUserIdId(Long userIdId) {
		this.userIdId = userIdId;
	}

	public Integer getDocumentType() {
		return documentType;
	}

	/**
	 * Stores only the argument's value field, which is why getDocumentType returns an Integer. The
	 * argument must not be null, because reading .value on null throws NullPointerException.
	 */
	public void setDocumentType(DocumentType documentType) {
		this.documentType = documentType.value;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}
	
	public Long getWorkflPfStepId() {
		return workflPfStepId;
	}

	public void setWorkflPfStepId(Long workflPfStepId) {
		this.workflPfStepId = workflPfStepId;
	}

	public Long getWflPfTransactionId() {
		return wflPfTransactionId;
	}

	public void setWflPfTransactionId(Long wflPfTransactionId) {
		this.wflPfTransactionId = wflPfTransactionId;
	}
}
