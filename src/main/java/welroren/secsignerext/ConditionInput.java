package welroren.secsignerext;

/**
 * A signature condition of the SMTP sign gateway as edited by the admin: the condition text
 * (description) and how matching mails are signed. Copied to and from EmailSignCon by property
 * name; an input without id is a new condition.
 */
public class ConditionInput extends BaseTransferObject {

	private static final long serialVersionUID = 20261217302L;

	private Long id;
	private String description;
	private Integer conditionIndex;
	private Integer signatureMode;
	private String filenameSuffix;
	private String pdfFilenameSuffix;
	private String smimeFilename;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getDescription() {
		return description;
	}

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

	public void setSmimeFilename(String smimeFilename) {
		this.smimeFilename = smimeFilename;
	}
}
