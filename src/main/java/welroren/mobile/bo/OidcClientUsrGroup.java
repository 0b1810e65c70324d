/*
 * Grants a user group access to an OIDC client by joining their ids, with the pair as the key.
 * getIdName names both attributes, and isSimpleIdentifiable returns false to match. validate
 * requires both ids after the base checks.
 */
package welroren.mobile.bo;

import welroren.secsignerext.Entity;
import welroren.secsignerext.MaxLengthException;

/**
 * A user group whose members may use an OIDC client.
 */
public class OidcClientUsrGroup extends Entity {
	private static final long serialVersionUID = 20261217066L;

	private static final String[] attributeNames = {
		"oidcClientId",
		"userGroupId",
	};

	private Long oidcClientId;
	/**
	 * Named userGroupId here, not genericUserGroupId as in the login and auto-group entities.
	 */
	private Long userGroupId;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	@Override
	public String getIdName() {
		// A comma-separated pair of attribute names, read together with isSimpleIdentifiable
		// returning false.
		return "oidcClientId,userGroupId";
	}

	@Override
	public void validate() throws MaxLengthException {
		super.validate();
		checkNotNull("oidcClientId", getOidcClientId());
		checkNotNull("userGroupId", getUserGroupId());
	}

	@Override
	public boolean isSimpleIdentifiable() {
		return false;
	}

	public Long getOidcClientId() {
		return oidcClientId;
	}

	public void setOidcClientId(Long oidcClientId) {
		this.oidcClientId = oidcClientId;
	}

	public Long getUserGroupId() {
		return userGroupId;
	}

	public void setUserGroupId(Long userGroupId) {
		this.userGroupId = userGroupId;
	}
}
