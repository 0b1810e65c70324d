package welroren.user.bo;

import welroren.secsignerext.Entity;
import welroren.secsignerext.MaxLengthException;

/**
 * A type of extra person data an organisation collects (its description is the display name).
 */
public class PersonDataType extends Entity {
	private static final long serialVersionUID = 20261217012L;

	private static final String[] attributeNames = {
		"orgId",
		"description",
		"dataTypeId",
		"uniqueValue",
		"fixedType",
		"createdBy",
	};

	private Long orgId;
	private Integer dataTypeId;
	private Boolean uniqueValue;
	private Boolean fixedType;
	private Long createdBy;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	@Override
	public void validate() throws MaxLengthException {
		super.validate();
		checkRequiredLength("description", getDescription3(), 255);
		checkNotNull("dataTypeId", getDataTypeId());
	}

	/** Attributes written as NULL on update even though their value is <code>null</code>. */
	private transient String[] updateNullAttributes;

	public void setUpdateNullAttributes(String[] attributeNames) {
		this.updateNullAttributes = attributeNames;
	}

	public String[] getUpdateNullAttributes() {
		return updateNullAttributes;
	}

	public String getDescription() {
		return description;
	}

	/**
	 * Gets the name of a built-in person data type.
	 *
	 * @param personDataTypeId the id of the type
	 * @return its name, or the id as text for a type that is not built in
	 */
	public static String getPersonDataTypeAsString(int personDataTypeId) {
		switch (personDataTypeId) {
		case 1:
			return "ExtGuid";
		case 2:
			return "ExtPersonId";
		case 3:
			return "ExtLoginName";
		case 4:
			return "ExtCustomerId";
		case 5:
			return "ExtEppnShibboleth";
		case 6:
			return "ExtEmployeeNumber";
		default:
			return String.valueOf(personDataTypeId);
		}
	}

	public void setFixedType(boolean fixedType) {
		this.fixedType = fixedType;
	}

	public Long getOrgId() {
		return orgId;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	public Integer getDataTypeId() {
		return dataTypeId;
	}

	public void setDataTypeId(Integer dataTypeId) {
		this.dataTypeId = dataTypeId;
	}

	public Boolean getUniqueValue() {
		return uniqueValue;
	}

	public void setUniqueValue(Boolean uniqueValue) {
		this.uniqueValue = uniqueValue;
	}

	public Boolean getFixedType() {
		return fixedType;
	}

	public Long getCreatedBy() {
		return createdBy;
	}

	public void setCreatedBy(Long createdBy) {
		this.createdBy = createdBy;
	}
}
