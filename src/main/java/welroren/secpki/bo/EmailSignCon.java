/*
 * Defines one signing condition of an organization: description, position index, signature mode
 * and three file-name settings. validate requires description, orgId and conditionIndex and limits
 * each file-name value to 255 characters. signatureMode is not checked, and smimeFilename has a
 * getter but no setter in this class.
 */
package welroren.secpki.bo;

import welroren.secsignerext.BusinessObject;
import welroren.secsignerext.MaxLengthException;

public class EmailSignCon extends BusinessObject {
	private static final long serialVersionUID = 20251126001L;

	private Long orgId;
	private String description;
	private Integer conditionIndex;
	private Integer signatureMode;
	private String filenameSuffix;
	private String pdfFilenameSuffix;
	private String smimeFilename;

	/**
	 * dateCreated and createdBy have no field here; the trailing comma is legal Java.
	 */
	private static final String[] attributeNames =
			new String[] {
					"description","conditionIndex","signatureMode","dateCreated","orgId",
					"createdBy", "pdfFilenameSuffix", "filenameSuffix", "smimeFilename",
			};
	
	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	/**
	 * The description is checked only for presence here, while EmailSignConHist also limits it to
	 * 1024 characters.
	 */
	@Override
	public void validate() throws MaxLengthException {
		super.validate();
		checkNotNull("description", getDescription());
		checkNotNull("orgId", getOrgId());
		checkNotNull("conditionIndex", getConditionIndex());
		checkMaxLength("pdfFilenameSuffix", getPdfFilenameSuffix(), 255);
		checkMaxLength("filenameSuffix", getFilenameSuffix(), 255);
		checkMaxLength("smimeFilename", getSmimeFilename(), 255);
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

	public Integer getConditionIndex() {
		return conditionIndex;
	}

	public void setConditionIndex(Integer conditionIndex) {
		this.conditionIndex = conditionIndex;
	}
	
	public Integer getSignatureMode() {
		return signatureMode;
	}
	
	public void setSignatureMode(Integer signatureMode) {
		this.signatureMode = signatureMode;
	}

	public String getFilenameSuffix() {
		return filenameSuffix;
	}

	public void setFilenameSuffix(String filenameSuffix) {
		this.filenameSuffix = filenameSuffix;
	}

	public String getPdfFilenameSuffix() {
		return pdfFilenameSuffix;
	}

	public void setPdfFilenameSuffix(String pdfFilenameSuffix) {
		this.pdfFilenameSuffix = pdfFilenameSuffix;
	}

	public String getSmimeFilename() {
		return smimeFilename;
	}
}
