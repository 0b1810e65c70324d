/*
 * Holds one inbox address. validate checks only that address and skips the inherited validate:
 * null fails with REQUIRED and more than 1024 characters fails with TOO_LONG, so 1024 passes and
 * 1025 fails.
 */
package welroren.secpki.bo;

import welroren.bo.BoErrorType;
import welroren.secsignerext.BusinessObject;
import welroren.secsignerext.MaxLengthException;

public class EmailInbox extends BusinessObject {
	private static final long serialVersionUID = 20200914001L;
	private String emailAddress;
	
	private static final String[] attributeNames = 
		new String[] {	
				"EmailAddress"
		};
	
	@Override
	public String[] defAttributes() {
		return attributeNames;
	}
		
	/**
	 * Errors name EmailAddress, matching the attribute list rather than the field's case.
	 */
	@Override
	public void validate() throws MaxLengthException {
		String emailAddress = getEmailAddress();
		if (emailAddress == null) {
			throw new MaxLengthException(this, "EmailAddress", BoErrorType.REQUIRED);
		} else if (emailAddress.length() > 1024){
			throw new MaxLengthException(this, "EmailAddress", BoErrorType.TOO_LONG);
		}
		
	}

	public String getEmailAddress() {
		return emailAddress;
	}

	public void setEmailAddress(String emailAddress) {
		this.emailAddress = emailAddress;
	}
	
}
