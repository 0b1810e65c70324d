/*
 * Holds a smartcard profile of an organisation with an active flag. name and description are
 * listed in attributeNames but have no fields here, so they come from the superclass. validate
 * adds only a check that orgId is set; active may be null, so callers handle three states.
 */
package welroren.ca.certmanage.bo;

import welroren.secsignerext.Entity;
import welroren.secsignerext.MaxLengthException;

/**
 * A profile for initialising smartcards.
 */
public class SmartcardProfile extends Entity {
	private static final long serialVersionUID = 20261217117L;

	private static final String[] attributeNames = {
		"name",
		"description",
		"orgId",
		"active",
	};

	private Long orgId;
	private Boolean active;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	@Override
	public void validate() throws MaxLengthException {
		super.validate();
		checkNotNull("orgId", getOrgId());
	}

	public Long getOrgId() {
		return orgId;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	public Boolean getActive() {
		return active;
	}

	public void setActive(Boolean active) {
		this.active = active;
	}
}
