package welroren.secsignerext;

import welroren.secpki.bo.EmailEncrCon;

/**
 * An encryption condition of the SMTP sign gateway as edited by the admin: the condition text
 * (description) and the encryption mode for matching mails. Filled from EmailEncrCon by property
 * name; an input without id is a new condition.
 */
public class EncrConditionInput extends BaseTransferObject {

	private static final long serialVersionUID = 20261217303L;

	private Long id;
	private String description;
	private Integer conditionIndex;
	private Integer encryptionMode;

	/** The condition to store; org and index are set by the caller. */
	public EmailEncrCon toCondition() {
		EmailEncrCon condition = new EmailEncrCon();
		condition.setId(id);
		condition.setDescription(description);
		condition.setConditionIndex(conditionIndex);
		condition.setEncryptionMode(encryptionMode);
		return condition;
	}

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

	public Integer getEncryptionMode() {
		return encryptionMode;
	}

	public void setEncryptionMode(Integer encryptionMode) {
		this.encryptionMode = encryptionMode;
	}
}
