/*
 * Holds the values of one user contingent: the owning organisation and tenant ids, an admin id,
 * the invite code, the confirmation flag, and who created it and when. defAttributes names those
 * seven values in declaration order. validate checks only orgId and the invite code length, so
 * every other value may be null on a valid instance.
 */
package welroren.user.bo;

import java.util.Date;
import welroren.secsignerext.Entity;
import welroren.secsignerext.MaxLengthException;

/**
 * A contingent of user licences of an organisation or tenant, joined by invite code.
 */
public class UserContingent extends Entity {
	private static final long serialVersionUID = 20261217028L;

	/**
	 * This array is shared by every instance and returned as is by defAttributes, and each name
	 * equals a field name below.
	 */
	private static final String[] attributeNames = {
		"orgId",
		"tenantId",
		"admin",
		"invitecode",
		"confirmRequired",
		"createdBy",
		"dateCreated",
	};

	private Long orgId;
	private Long tenantId;
	private Long admin;
	private String invitecode;
	private Boolean confirmRequired;
	private Long createdBy;
	private Date dateCreated;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	@Override
	public void validate() throws MaxLengthException {
		// The inherited checks run first. Then orgId goes to checkNotNull, and the invite code
		// goes to checkMaxLength with a limit of 100, even when it is null.
		super.validate();
		checkNotNull("orgId", getOrgId());
		checkMaxLength("invitecode", getInvitecode(), 100);
	}

	/**
	 * A primitive argument picks this overload and is boxed, so this path can't store null; a null
	 * Boolean goes to the other overload.
	 */
	public void setConfirmRequired(boolean confirmRequired) {
		this.confirmRequired = confirmRequired;
	}

	public Long getOrgId() {
		return orgId;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	public Long getTenantId() {
		return tenantId;
	}

	public void setTenantId(Long tenantId) {
		this.tenantId = tenantId;
	}

	public Long getAdmin() {
		return admin;
	}

	public void setAdmin(Long admin) {
		this.admin = admin;
	}

	public String getInvitecode() {
		return invitecode;
	}

	public void setInvitecode(String invitecode) {
		this.invitecode = invitecode;
	}

	public Boolean getConfirmRequired() {
		return confirmRequired;
	}

	public void setConfirmRequired(Boolean confirmRequired) {
		this.confirmRequired = confirmRequired;
	}

	public Long getCreatedBy() {
		return createdBy;
	}

	public void setCreatedBy(Long createdBy) {
		this.createdBy = createdBy;
	}

	public Date getDateCreated() {
		return dateCreated;
	}

	public void setDateCreated(Date dateCreated) {
		this.dateCreated = dateCreated;
	}
}
