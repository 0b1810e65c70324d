/*
 * Links an organisation to one person data type, with a status id and a sort value. validate
 * requires orgId and personDataTypeId but leaves status and sort optional, so a row may carry
 * neither.
 */
package welroren.user.bo;

import welroren.secsignerext.Entity;
import welroren.secsignerext.MaxLengthException;

/**
 * The person data types an organisation uses, with their status and sort position.
 */
public class OrgPersonData extends Entity {
	private static final long serialVersionUID = 20261217015L;

	private static final String[] attributeNames = {
		"orgId",
		"personDataTypeId",
		"personDataStatusId",
		"sort",
	};

	private Long orgId;
	private Long personDataTypeId;
	private Long personDataStatusId;
	/**
	 * Sort is a plain Long with no range or uniqueness check, so two rows of one org may share a
	 * value.
	 */
	private Long sort;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	@Override
	public void validate() throws MaxLengthException {
		super.validate();
		checkNotNull("orgId", getOrgId());
		checkNotNull("personDataTypeId", getPersonDataTypeId());
	}

	public Long getOrgId() {
		return orgId;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	public Long getPersonDataTypeId() {
		return personDataTypeId;
	}

	public void setPersonDataTypeId(Long personDataTypeId) {
		this.personDataTypeId = personDataTypeId;
	}

	public Long getPersonDataStatusId() {
		return personDataStatusId;
	}

	public void setPersonDataStatusId(Long personDataStatusId) {
		this.personDataStatusId = personDataStatusId;
	}

	public Long getSort() {
		return sort;
	}

	public void setSort(Long sort) {
		this.sort = sort;
	}
}
