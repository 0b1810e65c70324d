/*
 * Holds, per organisation, three Boolean switches for whether e-mail, mobile number and name are
 * compared when checking for duplicates; validate requires only orgId.
 */
package welroren.user.bo;

import welroren.secsignerext.Entity;
import welroren.secsignerext.MaxLengthException;

/**
 * Which profile fields an organisation checks for duplicates when users are created.
 */
public class DuplCheckConf extends Entity {
	private static final long serialVersionUID = 20261217051L;

	private static final String[] attributeNames = {
		"orgId",
		"checkEmail",
		"checkMobile",
		"checkName",
	};

	private Long orgId;
	/**
	 * The switches are Boolean objects that validate leaves unchecked, so each may be null as well
	 * as true or false, and readers must handle null.
	 */
	private Boolean checkEmail;
	private Boolean checkMobile;
	private Boolean checkName;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	@Override
	public void validate() throws MaxLengthException {
		// The base class checks run first, then orgId must be set.
		super.validate();
		checkNotNull("orgId", getOrgId());
	}

	public Long getOrgId() {
		return orgId;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	public Boolean getCheckEmail() {
		return checkEmail;
	}

	public void setCheckEmail(Boolean checkEmail) {
		this.checkEmail = checkEmail;
	}

	public Boolean getCheckMobile() {
		return checkMobile;
	}

	public void setCheckMobile(Boolean checkMobile) {
		this.checkMobile = checkMobile;
	}

	public Boolean getCheckName() {
		return checkName;
	}

	public void setCheckName(Boolean checkName) {
		this.checkName = checkName;
	}
}
