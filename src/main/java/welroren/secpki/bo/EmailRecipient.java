/*
 * Ties one recipient address to an email id, and the pair is the key named by getIdName. validate
 * skips the inherited checks and requires the id and an address of up to 1024 characters.
 */
package welroren.secpki.bo;

import welroren.bo.BoErrorType;
import welroren.secsignerext.BusinessObject;
import welroren.secsignerext.MaxLengthException;

public class EmailRecipient extends BusinessObject {
	private static final long serialVersionUID = 100006L;
	private Long emailId;
	private String recipient;
	
	private static final String[] attributeNames = 
		new String[] {	
				"EmailId", "Recipient"
		};
	
	/**
	 * Names both key attributes, joined by a comma with no space.
	 */
	@Override
	public String getIdName() {
		return "EmailId,Recipient";
	}
	
	@Override
	public String[] defAttributes() {
		return attributeNames;
	}
	
	@Override
	public void validate() throws MaxLengthException {
		if (getEmailId() == null) {
			throw new MaxLengthException(this, "EmailId", BoErrorType.REQUIRED);
		}
		String recipient = getRecipient();
		if (recipient == null) {
			throw new MaxLengthException(this, "Recipient", BoErrorType.REQUIRED);
		} else if (recipient.length() > 1024){
			throw new MaxLengthException(this, "Recipient", BoErrorType.TOO_LONG);
		}
		
	}

	public Long getEmailId() {
		return emailId;
	}

	public void setEmailId(Long emailId) {
		this.emailId = emailId;
	}

	public String getRecipient() {
		return recipient;
	}

	public void setRecipient(String recipient) {
		this.recipient = recipient;
	}

	/**
	 * isIdentifiable is not overridden, so it keeps the inherited answer.
	 */
	@Override
	public boolean isSimpleIdentifiable() {
		return false;
	}
}
