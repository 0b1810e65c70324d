/*
 * Defines one encryption condition of an organization: description, position index and encryption
 * mode, with creation audit names. validate requires description, orgId, conditionIndex and
 * encryptionMode after the inherited checks. The description is checked only for presence, with no
 * length limit in this class.
 */
package welroren.secpki.bo;

import welroren.secsignerext.BusinessObject;
import welroren.secsignerext.MaxLengthException;

public class EmailEncrCon extends BusinessObject {
	private static final long serialVersionUID = 20250207003L;
	private Long orgId;
	private String description;
	private Integer conditionIndex;
	private Integer encryptionMode;

	/**
	 * dateCreated and createdBy have no field here, and encryptionMode is listed although it has
	 * one.
	 */
	private static final String[] attributeNames =
			new String[] {
					"description","conditionIndex","dateCreated","orgId","encryptionMode",
					"createdBy"
			};
	
	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	@Override
	public void validate() throws MaxLengthException {
		super.validate();
		checkNotNull("description", getDescription());
		checkNotNull("orgId", getOrgId());
		checkNotNull("conditionIndex", getConditionIndex());
		checkNotNull("encryptionMode", getEncryptionMode());
	}

	public Long getOrgId() {
		return orgId;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	/**
	 * Overrides the inherited description accessor, so code holding a BusinessObject reads this
	 * field.
	 */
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

	public Integer getEncryptionMode() {
		return encryptionMode;
	}

	public void setEncryptionMode(Integer encryptionMode) {
		this.encryptionMode = encryptionMode;
	}
}
