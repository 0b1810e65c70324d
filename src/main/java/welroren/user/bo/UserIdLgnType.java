/*
 * Pairs a user id with one login type id, and validate requires both values to be present.
 */
package welroren.user.bo;

import welroren.secsignerext.Entity;
import welroren.secsignerext.MaxLengthException;

/**
 * A login type allowed for a user id.
 */
public class UserIdLgnType extends Entity {
	private static final long serialVersionUID = 20261217045L;

	private static final String[] attributeNames = {
		"userIdId",
		"loginTypeId",
	};

	private Long userIdId;
	/**
	 * This id is an Integer, unlike the Long ids in the sibling classes, so a stored value must
	 * fit the int range.
	 */
	private Integer loginTypeId;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	@Override
	public void validate() throws MaxLengthException {
		super.validate();
		checkNotNull("userIdId", getUserIdId());
		checkNotNull("loginTypeId", getLoginTypeId());
	}

	public Long getUserIdId() {
		return userIdId;
	}

	public void setUserIdId(Long userIdId) {
		this.userIdId = userIdId;
	}

	public Integer getLoginTypeId() {
		return loginTypeId;
	}

	public void setLoginTypeId(Integer loginTypeId) {
		this.loginTypeId = loginTypeId;
	}
}
