/*
 * Carries seven user profile strings as a plain entity whose attribute list names them in the same
 * order as the fields. The class adds no validate override, so only the inherited checks apply,
 * and every accessor just reads or writes its field.
 */
package welroren.user.bo;

import welroren.secsignerext.Entity;

/**
 * The profile data of a user that callers without the full identity profile need: user name, name,
 * e-mail, mobile phone and company. IdProfile extends it.
 */
public class ProfileData extends Entity {
	private static final long serialVersionUID = 20261217006L;

	/**
	 * The order here is the order defAttributes() reports; title sits between userName and
	 * firstName.
	 */
	private static final String[] attributeNames = {
		"userName",
		"title",
		"firstName",
		"lastName",
		"emailAddress",
		"mobilePhoneNr",
		"companyName",
	};

	private String userName;
	private String title;
	private String firstName;
	private String lastName;
	private String emailAddress;
	private String mobilePhoneNr;
	private String companyName;

	/**
	 * Returns the static array itself, not a copy, so a caller that changes an entry changes it
	 * for every instance.
	 */
	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public String getEmailAddress() {
		return emailAddress;
	}

	public void setEmailAddress(String emailAddress) {
		this.emailAddress = emailAddress;
	}

	public String getMobilePhoneNr() {
		return mobilePhoneNr;
	}

	public void setMobilePhoneNr(String mobilePhoneNr) {
		this.mobilePhoneNr = mobilePhoneNr;
	}

	public String getCompanyName() {
		return companyName;
	}

	public void setCompanyName(String companyName) {
		this.companyName = companyName;
	}
}
