/*
 * Holds one stored email of an organization: raw root body part and header bytes, sender, subject,
 * signing and encryption condition ids, signature mode, creation date, a failure counter and an
 * inbox id. validate runs its own ordered required and length checks without calling the inherited
 * validate. It reports errors under the capitalised names from attributeNames.
 */
package welroren.secpki.bo;

import java.util.Date;

import welroren.bo.BoErrorType;
import welroren.secsignerext.BusinessObject;
import welroren.secsignerext.MaxLengthException;

public class Email extends BusinessObject {
	private static final long serialVersionUID = 20250403001L;

	private Long orgId;
	private byte[] rootBodyPart;
	private byte[] header;
	private String subject;
	private String mailFrom;
	private Boolean signed;
	private Long signConditionId;
	private Integer signatureMode;
	private Long encryptConditionId;
	private java.util.Date dateCreated;
	private Integer failureCount;
	private Long emailInboxId;
	
	/**
	 * Capitalised names such as Mailfrom and RootBodyPart differ in case from the fields, and
	 * LastFailure has no field here.
	 */
	private static final String[] attributeNames = 
		new String[] {	
				"RootBodyPart", "Header", "Mailfrom", "Subject", "Signed", 
				"SignConditionId", "SignatureMode", "EncryptConditionId", "DateCreated",
				"FailureCount", "LastFailure", "emailInboxId", "orgId"
		};
	
	@Override
	public String[] defAttributes() {
		return attributeNames;
	}
	
	/**
	 * Deprecated; the email id is the inherited id, written through setId.
	 */
	@Deprecated
	public void setEmailId(Long id) {
		setId(id);
	}
		
	/**
	 * Checks run in the order orgId, RootBodyPart, Header, Mailfrom, Subject, DateCreated, Signed,
	 * FailureCount, and the first failure is thrown. The condition ids, signature mode and inbox
	 * id are not checked.
	 */
	@Override
	public void validate() throws MaxLengthException {
		checkNotNull("orgId", getOrgId());
		if (getRootBodyPart() == null) {
			throw new MaxLengthException(this, "RootBodyPart", BoErrorType.REQUIRED);
		}
		if (getHeader() == null) {
			throw new MaxLengthException(this, "Header", BoErrorType.REQUIRED);
		}
		// A null sender fails with REQUIRED before any length test; a sender of 1024 characters
		// passes, while 1025 fails with TOO_LONG. Subject follows the same rule.
		String mailFrom = getMailFrom();
		if (mailFrom == null) {
			throw new MaxLengthException(this, "Mailfrom", BoErrorType.REQUIRED);
		} else if (mailFrom.length() > 1024){
			throw new MaxLengthException(this, "Mailfrom", BoErrorType.TOO_LONG);
		}
		String subject = getSubject();
		if (subject == null) {
			throw new MaxLengthException(this, "Subject", BoErrorType.REQUIRED);
		} else if (subject.length() > 1024) {
			throw new MaxLengthException(this, "Subject", BoErrorType.TOO_LONG);
		}
		// DateCreated is checked through the inherited getCreatedDate().
		if (getCreatedDate() == null) {
			throw new MaxLengthException(this, "DateCreated", BoErrorType.REQUIRED);
		}
		if (getSigned() == null) {
			throw new MaxLengthException(this, "Signed", BoErrorType.REQUIRED);
		}
		// A counter of zero passes; only a null counter fails.
		if (getFailureCount() == null) {
			throw new MaxLengthException(this, "FailureCount", BoErrorType.REQUIRED);
		}
	}

	public Long getOrgId() {
		return orgId;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	/**
	 * Returns the stored array, not a copy.
	 */
	public byte[] getRootBodyPart() {
		return rootBodyPart;
	}

	public void setRootBodyPart(byte[] rootBodyPart) {
		this.rootBodyPart = rootBodyPart;
	}

	public byte[] getHeader() {
		return header;
	}

	public void setHeader(byte[] header) {
		this.header = header;
	}

	public String getMailFrom() {
		return mailFrom;
	}

	public void setMailFrom(String mailFrom) {
		this.mailFrom = mailFrom;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public Boolean getSigned() {
		return signed;
	}

	public void setSigned(Boolean signed) {
		this.signed = signed;
	}

	public Long getSignConditionId() {
		return signConditionId;
	}

	public void setSignConditionId(Long signConditionId) {
		this.signConditionId = signConditionId;
	}

	public Integer getSignatureMode() {
		return signatureMode;
	}

	public void setSignatureMode(Integer signatureMode) {
		this.signatureMode = signatureMode;
	}

	public Long getEncryptConditionId() {
		return encryptConditionId;
	}

	public void setEncryptConditionId(Long encryptConditionId) {
		this.encryptConditionId = encryptConditionId;
	}

	public Date getDateCreated() {
		return dateCreated;
	}

	public void setDateCreated(Date dateCreated) {
		this.dateCreated = dateCreated;
	}

	public Integer getFailureCount() {
		return failureCount;
	}

	public void setFailureCount(Integer failureCount) {
		this.failureCount = failureCount;
	}

	public Long getEmailInboxId() {
		return emailInboxId;
	}

	public void setEmailInboxId(Long emailInboxId) {
		this.emailInboxId = emailInboxId;
	}
}
