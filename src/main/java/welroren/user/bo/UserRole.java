/*
 * Links one user id to one user group by their ids, optionally carrying the loaded UserGroup.
 * validate requires both ids. The userGroup object is not among attributeNames and is not checked
 * against userGroupId.
 */
package welroren.user.bo;

import welroren.secsignerext.Entity;
import welroren.secsignerext.MaxLengthException;

/**
 * Membership of a user id in a user group.
 */
public class UserRole extends Entity {
	private static final long serialVersionUID = 20261217017L;

	private static final String[] attributeNames = {
		"userIdId",
		"userGroupId",
	};

	private Long userIdId;
	private Long userGroupId;
	/**
	 * userGroup is set separately from userGroupId, and setting one does not update the other,
	 * unlike UserGroup.setOrg.
	 */
	private UserGroup userGroup;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	@Override
	public void validate() throws MaxLengthException {
		super.validate();
		checkNotNull("userIdId", getUserIdId());
		checkNotNull("userGroupId", getUserGroupId());
	}

	public Long getUserIdId() {
		return userIdId;
	}

	public void setUserIdId(Long userIdId) {
		this.userIdId = userIdId;
	}

	public Long getUserGroupId() {
		return userGroupId;
	}

	public void setUserGroupId(Long userGroupId) {
		this.userGroupId = userGroupId;
	}

	public UserGroup getUserGroup() {
		return userGroup;
	}

	public void setUserGroup(UserGroup userGroup) {
		this.userGroup = userGroup;
	}
}
