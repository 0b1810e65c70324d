/*
 * Pairs a generic user group id with a login method id, one row per allowed method. validate
 * requires both ids after the base checks.
 */
package welroren.mobile.bo;

import welroren.secsignerext.Entity;
import welroren.secsignerext.MaxLengthException;

/**
 * A login method allowed for members of a generic user group.
 */
public class GrpLoginMethod extends Entity {
	private static final long serialVersionUID = 20261217081L;

	private static final String[] attributeNames = {
		"genericUserGroupId",
		"loginMethodId",
	};

	private Long genericUserGroupId;
	/**
	 * Held as a Long with no range check, so a value outside the LoginType codes passes validate;
	 * LoginType.isValid is not applied here.
	 */
	private Long loginMethodId;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	@Override
	public void validate() throws MaxLengthException {
		super.validate();
		checkNotNull("genericUserGroupId", getGenericUserGroupId());
		checkNotNull("loginMethodId", getLoginMethodId());
	}

	public Long getGenericUserGroupId() {
		return genericUserGroupId;
	}

	public void setGenericUserGroupId(Long genericUserGroupId) {
		this.genericUserGroupId = genericUserGroupId;
	}

	public Long getLoginMethodId() {
		return loginMethodId;
	}

	public void setLoginMethodId(Long loginMethodId) {
		this.loginMethodId = loginMethodId;
	}
}
