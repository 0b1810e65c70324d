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
		checkRequiredLength("description", getDescription(), 255);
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
	 * Gets the name of a built-in person data type; the part after the first blank is its display type.
	 *
	 * @param personDataTypeId the id of the type
	 * @return its name, "Type n" for a type that is not built in
	 */
	public static String getPersonDataTypeAsString(int personDataTypeId) {
		switch (personDataTypeId) {
		case 11:
			return "External GUID";
		case 12:
			return "External LoginName";
		case 14:
			return "External PersonId";
		case 15:
			return "External CustomerId";
		case 16:
			return "External EPPN";
		case 17:
			return "External EmployeeNumber";
		default:
			return "Type " + personDataTypeId;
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

	public void setFixedType(Boolean fixedType) {
		this.fixedType = fixedType;
	}

	public Long getCreatedBy() {
		return createdBy;
	}

	public void setCreatedBy(Long createdBy) {
		this.createdBy = createdBy;
	}
}
