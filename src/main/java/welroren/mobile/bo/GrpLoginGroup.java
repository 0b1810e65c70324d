/*
 * Ties a generic user group to an organisation by their two ids. validate runs the base checks
 * first and then requires both ids.
 */
package welroren.mobile.bo;

import welroren.secsignerext.Entity;
import welroren.secsignerext.MaxLengthException;

/**
 * A generic user group whose login methods apply to an organisation's login.
 */
public class GrpLoginGroup extends Entity {
	private static final long serialVersionUID = 20261217082L;

	private static final String[] attributeNames = {
		"orgId",
		"genericUserGroupId",
	};

	private Long orgId;
	/**
	 * Id of a generic user group; nothing in this class checks that the group belongs to the same
	 * organisation.
	 */
	private Long genericUserGroupId;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	@Override
	public void validate() throws MaxLengthException {
		super.validate();
		checkNotNull("orgId", getOrgId());
		checkNotNull("genericUserGroupId", getGenericUserGroupId());
	}

	public Long getOrgId() {
		return orgId;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	public Long getGenericUserGroupId() {
		return genericUserGroupId;
	}

	public void setGenericUserGroupId(Long genericUserGroupId) {
		this.genericUserGroupId = genericUserGroupId;
	}
}
