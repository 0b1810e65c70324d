/*
 * Records a history row for a signing condition: the source id emailSignConId plus its
 * description, index, mode, organization and file-name settings. validate requires the source id,
 * a description of up to 1024 characters, orgId and conditionIndex, and limits the three file-name
 * values to 255. Some values have only a setter here, and others have only a getter.
 */
package welroren.secpki.bo;

import welroren.secsignerext.BusinessObject;
import welroren.secsignerext.MaxLengthException;

public class EmailSignConHist extends BusinessObject {
	private static final long serialVersionUID = 20251126002L;

	private Long emailSignConId;
	private Long orgId;
	private String description;
	private Integer conditionIndex;
	private Integer signatureMode;
	private String filenameSuffix;
	private String pdfFilenameSuffix;
	private String smimeFilename;

	private static final String[] attributeNames =
			new String[] {
					"emailSignConId", "description","conditionIndex","signatureMode",
					"dateChanged", "dateCreated", "orgId", "createdBy", "pdfFilenameSuffix", "filenameSuffix", 
					"smimeFilename"
			};
	
	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	/**
	 * conditionIndex and filenameSuffix have no getter, so they are read from the fields.
	 */
	@Override
	public void validate() throws MaxLengthException {
		super.validate();
		checkNotNull("emailSignConId", getEmailSignConId());
		checkRequiredLength("description", getDescription(), 1024);
		checkNotNull("orgId", getOrgId());
		checkNotNull("conditionIndex", conditionIndex);
		checkMaxLength("pdfFilenameSuffix", getPdfFilenameSuffix(), 255);
		checkMaxLength("filenameSuffix", filenameSuffix, 255);
		checkMaxLength("smimeFilename", getSmimeFilename(), 255);
	}

	public Long getEmailSignConId() {
		return emailSignConId;
	}

	public void setEmailSignConId(Long emailSignConId) {
		this.emailSignConId = emailSignConId;
	}

	public Long getOrgId() {
		return orgId;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	@Override
	public String getDescription() {
		return description;
	}

	@Override
	public void setDescription(String description) {
		this.description = description;
	}

	public void setConditionIndex(Integer conditionIndex) {
		this.conditionIndex = conditionIndex;
	}
	
	public void setSignatureMode(Integer signatureMode) {
		this.signatureMode = signatureMode;
	}

	public void setFilenameSuffix(String filenameSuffix) {
		this.filenameSuffix = filenameSuffix;
	}

	public String getPdfFilenameSuffix() {
		return pdfFilenameSuffix;
	}

	/**
	 * Read by validate; this class has no setter for it.
	 */
	public String getSmimeFilename() {
		return smimeFilename;
	}
}
