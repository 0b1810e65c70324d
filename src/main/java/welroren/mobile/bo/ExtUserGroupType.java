/*
 * Describes one kind of directory for external user groups and is keyed by typeId instead of a
 * default id. validate only requires typeId to be set.
 */
package welroren.mobile.bo;

import welroren.secsignerext.Entity;
import welroren.secsignerext.MaxLengthException;

/**
 * The kind of directory an external user group comes from.
 */
public class ExtUserGroupType extends Entity {
	private static final long serialVersionUID = 20261217057L;

	private static final String[] attributeNames = {
		"name",
		"description",
		"typeId",
		"orgId",
	};

	private Long typeId;
	private Long orgId;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	/**
	 * Identifies rows by typeId alone; the constants LDAP (1) and OIDC (2) are values of this
	 * field.
	 */
	@Override
	public String getIdName() {
		return "typeId";
	}

	@Override
	public void validate() throws MaxLengthException {
		super.validate();
		checkNotNull("typeId", getTypeId());
	}

	/** LDAP or Active Directory. */
	public static final long LDAP = 1L;
	/** OIDC identity provider. */
	public static final long OIDC = 2L;

	public Long getTypeId() {
		return typeId;
	}

	public void setTypeId(Long typeId) {
		this.typeId = typeId;
	}

	public Long getOrgId() {
		return orgId;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}
}
