/*
 * Links one person to one organisation through two ids that defAttributes names for the inherited
 * attribute handling. validate adds null checks on both ids.
 */
package welroren.user.bo;

import welroren.secsignerext.Entity;
import welroren.secsignerext.MaxLengthException;

/**
 * A person working for an organisation.
 */
public class WorksFor extends Entity {
	private static final long serialVersionUID = 20261217041L;

	private static final String[] attributeNames = {
		"personId",
		"orgId",
	};

	private Long personId;
	private Long orgId;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	/**
	 * The inherited checks run first, then personId is checked before orgId.
	 */
	@Override
	public void validate() throws MaxLengthException {
		super.validate();
		checkNotNull("personId", getPersonId());
		checkNotNull("orgId", getOrgId());
	}

	public Long getPersonId() {
		return personId;
	}

	public void setPersonId(Long personId) {
		this.personId = personId;
	}

	public Long getOrgId() {
		return orgId;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}
}
