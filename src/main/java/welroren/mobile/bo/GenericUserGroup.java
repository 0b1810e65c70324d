package welroren.mobile.bo;

import welroren.secsignerext.Entity;
import welroren.secsignerext.MaxLengthException;

/**
 * A group as the rest of the system refers to it: either a local user group (type 1) or an external
 * directory group (type 2), with its id in the referenceId.
 */
public class GenericUserGroup extends Entity implements welroren.user.bo.Group {
	private static final long serialVersionUID = 20261217053L;

	private static final String[] attributeNames = {
		"name",
		"orgId",
		"typeId",
		"referenceId",
	};

	private Long orgId;
	private Long typeId;
	private Long referenceId;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	/** Type of a generic user group referring to a local user group. */
	public static final long TYPE_LOCAL = 1L;
	/** Type of a generic user group referring to an external user group. */
	public static final long TYPE_EXTERNAL = 2L;

	/**
	 * Whether this group refers to a local user group.
	 */
	@Override
	public boolean isLocal() {
		return typeId != null && typeId.longValue() == TYPE_LOCAL;
	}

	/**
	 * Whether this group refers to a local (SecSign ID) user group.
	 */
	public boolean isSecSignIdGroup() {
		return isLocal();
	}

	/**
	 * Whether this group refers to an external directory group.
	 */
	public boolean isExternalGroup() {
		return typeId != null && typeId.longValue() == TYPE_EXTERNAL;
	}

	@Override
	public void validate() throws MaxLengthException {
		super.validate();
		checkRequiredLength("Name", getName(), 255);
		checkNotNull("orgId", getOrgId());
		checkNotNull("typeId", getTypeId());
		checkNotNull("referenceId", getReferenceId());
	}

	public Long getOrgId() {
		return orgId;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	public Long getTypeId() {
		return typeId;
	}

	public void setTypeId(Long typeId) {
		this.typeId = typeId;
	}

	public Long getReferenceId() {
		return referenceId;
	}

	public void setReferenceId(Long referenceId) {
		this.referenceId = referenceId;
	}
}
