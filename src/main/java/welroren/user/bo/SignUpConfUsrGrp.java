/*
 * Links one sign-up configuration to one user group by their two ids, which are its only
 * attributes. validate runs the inherited checks and then passes both ids to checkNotNull.
 */
package welroren.user.bo;

import welroren.secsignerext.Entity;
import welroren.secsignerext.MaxLengthException;

/**
 * A user group new users of a sign-up configuration join.
 */
public class SignUpConfUsrGrp extends Entity {
	private static final long serialVersionUID = 20261217023L;

	private static final String[] attributeNames = {
		"signUpConfId",
		"userGroupId",
	};

	private Long signUpConfId;
	private Long userGroupId;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	/**
	 * The inherited checks come first, then signUpConfId and userGroupId in that order.
	 */
	@Override
	public void validate() throws MaxLengthException {
		super.validate();
		checkNotNull("signUpConfId", getSignUpConfId());
		checkNotNull("userGroupId", getUserGroupId());
	}

	public Long getSignUpConfId() {
		return signUpConfId;
	}

	public void setSignUpConfId(Long signUpConfId) {
		this.signUpConfId = signUpConfId;
	}

	public Long getUserGroupId() {
		return userGroupId;
	}

	public void setUserGroupId(Long userGroupId) {
		this.userGroupId = userGroupId;
	}
}
