package welroren.mobile.bo;

import welroren.secsignerext.Entity;
import welroren.secsignerext.MaxLengthException;

/**
 * A group of an external directory (LDAP or OIDC provider) that users of an organisation belong to;
 * typeId tells the kind of directory, providerId which one.
 */
public class ExtUserGroup extends Entity implements welroren.user.bo.Group {
	private static final long serialVersionUID = 20261217056L;

	private static final String[] attributeNames = {
		"name",
		"orgId",
		"typeId",
		"providerId",
		"loginName",
	};

	private Long orgId;
	private Long typeId;
	private Long providerId;
	private String loginName;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	/** Directory type: LDAP or Active Directory. */
	public static final long TYPE_LDAP = 1L;
	/** Directory type: OIDC identity provider. */
	public static final long TYPE_OIDC = 2L;

	public boolean isLdap() {
		return typeId != null && typeId.longValue() == TYPE_LDAP;
	}

	public boolean isOidc() {
		return typeId != null && typeId.longValue() == TYPE_OIDC;
	}

	@Override
	public boolean isLocal() {
		return false;
	}

	@Override
	public void validate() throws MaxLengthException {
		super.validate();
		checkRequiredLength("Name", getName(), 255);
		checkNotNull("orgId", getOrgId());
		checkNotNull("typeId", getTypeId());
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

	public Long getProviderId() {
		return providerId;
	}

	public void setProviderId(Long providerId) {
		this.providerId = providerId;
	}

	public String getLoginName() {
		return loginName;
	}

	public void setLoginName(String loginName) {
		this.loginName = loginName;
	}
}
