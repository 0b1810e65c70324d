/*
 * Holds a registration authority with optional ids of its admin user group and e-mail group.
 * validate adds only one check to the superclass's: the organisation id must be set, while both
 * group ids may stay null.
 */
package welroren.ca.certmanage.bo;

import welroren.secsignerext.Entity;
import welroren.secsignerext.MaxLengthException;

/**
 * A registration authority of an organisation: its admin user group and notification e-mail group.
 */
public class RegistAuth extends Entity {
	private static final long serialVersionUID = 20261217110L;

	/**
	 * The attribute name EMailGroupId matches the field and getEMailGroupId letter for letter,
	 * capitals included.
	 */
	private static final String[] attributeNames = {
		"orgId",
		"adminUserGroupId",
		"EMailGroupId",
	};

	private Long orgId;
	private Long adminUserGroupId;
	private Long EMailGroupId;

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

	public Long getAdminUserGroupId() {
		return adminUserGroupId;
	}

	public void setAdminUserGroupId(Long adminUserGroupId) {
		this.adminUserGroupId = adminUserGroupId;
	}

	public Long getEMailGroupId() {
		return EMailGroupId;
	}

	public void setEMailGroupId(Long EMailGroupId) {
		this.EMailGroupId = EMailGroupId;
	}
}
