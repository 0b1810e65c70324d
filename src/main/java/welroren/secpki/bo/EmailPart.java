/*
 * Holds one part of an email to be signed: the parent email id, the bytes to sign, their file name
 * and the resulting signature. validate requires emailId and a file name of up to 1024 characters.
 * The byte arrays are not checked.
 */
package welroren.secpki.bo;

import welroren.bo.BoErrorType;
import welroren.secsignerext.BusinessObject;
import welroren.secsignerext.MaxLengthException;

public class EmailPart extends BusinessObject {
	private static final long serialVersionUID = 100004L;
	private Long emailId;
	private byte[] tobeSigned;
	private String tbsFilename;
	private byte[] signature;
	
	/**
	 * Timestamp has no field here; Tobesigned and Tbsfilename differ in case from the fields.
	 */
	private static final String[] attributeNames = 
		new String[] {	
				"EmailId", "Tobesigned", "Tbsfilename", "Signature", "Timestamp"
		};
	
	@Override
	public String[] defAttributes() {
		return attributeNames;
	}
	
	@Override
	public void validate() throws MaxLengthException {
		if (getEmailId() == null) {
			throw new MaxLengthException(this, "EmailId", BoErrorType.REQUIRED);
		}
		String tbsFilename = getTbsFilename();
		if (tbsFilename == null) {
			throw new MaxLengthException(this, "Tbsfilename", BoErrorType.REQUIRED);
		} else if (tbsFilename.length() > 1024){
			throw new MaxLengthException(this, "Tbsfilename", BoErrorType.TOO_LONG);
		}
		
	}

	public Long getEmailId() {
		return emailId;
	}

	public void setEmailId(Long emailId) {
		this.emailId = emailId;
	}

	public byte[] getTobeSigned() {
		return tobeSigned;
	}

	public void setTobeSigned(byte[] tobeSigned) {
		this.tobeSigned = tobeSigned;
	}

	public String getTbsFilename() {
		return tbsFilename;
	}

	public void setTbsFilename(String tbsFilename) {
		this.tbsFilename = tbsFilename;
	}

	/**
	 * The signature can be set but has no getter in this class.
	 */
	public void setSignature(byte[] signature) {
		this.signature = signature;
	}	
}
