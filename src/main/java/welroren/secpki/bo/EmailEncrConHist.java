/*
 * Records a history row for an encryption condition, pointing at it through emailEncrConId and
 * carrying its description, index and organization. validate requires the source id, a description
 * of up to 1024 characters, orgId and conditionIndex. previousConditionIndex and
 * previousEncryptionMode can be set but are not in attributeNames and have no getter.
 */
package welroren.secpki.bo;

import welroren.secsignerext.BusinessObject;
import welroren.secsignerext.MaxLengthException;

public class EmailEncrConHist extends BusinessObject {
	private static final long serialVersionUID = 20250117003L;

	private Long emailEncrConId;
	private Long orgId;
	private String description;
	private Integer conditionIndex;
	private Integer previousConditionIndex;
	private Integer previousEncryptionMode;
	
	/**
	 * dateChanged, dateCreated and createdBy have no field here; no encryption mode is listed.
	 */
	private static final String[] attributeNames =
			new String[] {
					"emailEncrConId","description","conditionIndex","dateChanged","dateCreated",
					"orgId","createdBy"
			};
	
	@Override
	public String[] defAttributes() {
		return attributeNames;
	}
	
	/**
	 * conditionIndex has no getter, so it is read from the field.
	 */
	@Override
	public void validate() throws MaxLengthException {
		super.validate();
		checkNotNull("emailEncrConId", getEmailEncrConId());
		checkRequiredLength("description", getDescription(), 1024);
		checkNotNull("orgId", getOrgId());
		checkNotNull("conditionIndex", conditionIndex);
	}

	public Long getEmailEncrConId() {
		return emailEncrConId;
	}

	public void setEmailEncrConId(Long emailEncrConId) {
		this.emailEncrConId = emailEncrConId;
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

	public void setPreviousConditionIndex(Integer previousConditionIndex) {
		this.previousConditionIndex = previousConditionIndex;
	}

	public void setPreviousEncryptionMode(Integer previousEncryptionMode) {
		this.previousEncryptionMode = previousEncryptionMode;
	}
}
