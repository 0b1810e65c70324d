/*
 * Links a SAML service provider to a user group as a persistable entity identified by the pair of
 * ids rather than by a single id; validate requires both.
 */
package welroren.mobile.bo;

import welroren.secsignerext.Entity;
import welroren.secsignerext.MaxLengthException;

/**
 * A user group whose members may log in to a SAML service provider.
 */
public class SamlSPUserGroup extends Entity {
	private static final long serialVersionUID = 20261217075L;

	private static final String[] attributeNames = {
		"serviceProvId",
		"userGroupId",
	};

	private Long serviceProvId;
	private Long userGroupId;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	@Override
	public String getIdName() {
		// Both key attributes in one comma-separated string without spaces, in the same order as
		// attributeNames.
		return "serviceProvId,userGroupId";
	}

	@Override
	public void validate() throws MaxLengthException {
		super.validate();
		checkNotNull("serviceProvId", getServiceProvId());
		checkNotNull("userGroupId", getUserGroupId());
	}

	@Override
	public boolean isSimpleIdentifiable() {
		// Reports a composite identity, consistent with the two names returned by getIdName.
		return false;
	}

	public Long getServiceProvId() {
		return serviceProvId;
	}

	public void setServiceProvId(Long serviceProvId) {
		this.serviceProvId = serviceProvId;
	}

	public Long getUserGroupId() {
		return userGroupId;
	}

	public void setUserGroupId(Long userGroupId) {
		this.userGroupId = userGroupId;
	}
}
