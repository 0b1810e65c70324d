/*
 * Links one sign-up configuration to one group template by their two ids, which are its only
 * attributes. validate runs the inherited checks and then passes both ids to checkNotNull.
 */
package welroren.user.bo;

import welroren.secsignerext.Entity;
import welroren.secsignerext.MaxLengthException;

/**
 * A group template whose groups new users of a sign-up configuration join.
 */
public class SignUpConfGrpTmp extends Entity {
	private static final long serialVersionUID = 20261217024L;

	private static final String[] attributeNames = {
		"signUpConfId",
		"groupTemplateId",
	};

	private Long signUpConfId;
	private Long groupTemplateId;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	/**
	 * The inherited checks come first, then signUpConfId and groupTemplateId in that order.
	 */
	@Override
	public void validate() throws MaxLengthException {
		super.validate();
		checkNotNull("signUpConfId", getSignUpConfId());
		checkNotNull("groupTemplateId", getGroupTemplateId());
	}

	public Long getSignUpConfId() {
		return signUpConfId;
	}

	public void setSignUpConfId(Long signUpConfId) {
		this.signUpConfId = signUpConfId;
	}

	public Long getGroupTemplateId() {
		return groupTemplateId;
	}

	public void setGroupTemplateId(Long groupTemplateId) {
		this.groupTemplateId = groupTemplateId;
	}
}
