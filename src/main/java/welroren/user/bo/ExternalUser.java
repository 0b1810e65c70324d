/*
 * Describes a person outside the organisation, with name, contact data, language and creation and
 * last-use dates, optionally tied to a user id. validate requires orgId and caps each text field.
 * A transient array names attributes that an update writes as NULL; it is set by the caller and
 * stored as given.
 */
package welroren.user.bo;

import java.util.Date;
import welroren.secsignerext.Entity;
import welroren.secsignerext.MaxLengthException;

/**
 * A person outside the organisation who signs or reads documents (addressed by e-mail, optionally
 * linked to a user id).
 */
public class ExternalUser extends Entity {
	private static final long serialVersionUID = 20261217027L;

	/**
	 * Eleven stored names; the phone attribute is spelled mobilePhoneNr here, unlike mobilPhoneNr
	 * in AllSecSignIDUse and IdProfile.
	 */
	private static final String[] attributeNames = {
		"orgId",
		"userIdId",
		"title",
		"firstName",
		"lastName",
		"emailAddress",
		"emailAddressSha256",
		"mobilePhoneNr",
		"userLanguage",
		"dateCreated",
		"dateUsed",
	};

	private Long orgId;
	/**
	 * validate does not require this link, so an external user without a user id passes.
	 */
	private Long userIdId;
	private String title;
	private String firstName;
	private String lastName;
	private String emailAddress;
	private String emailAddressSha256;
	private String mobilePhoneNr;
	private String userLanguage;
	private Date dateCreated;
	private Date dateUsed;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	@Override
	public void validate() throws MaxLengthException {
		// Base checks first, then orgId must be set; the caps are 100 characters for title, first
		// and last name, 255 for the e-mail address, 64 for its hash, 50 for the mobile number and
		// 10 for the language. userIdId and both dates pass unchecked.
		super.validate();
		checkNotNull("orgId", getOrgId());
		checkMaxLength("title", getTitle(), 100);
		checkMaxLength("firstName", getFirstName(), 100);
		checkMaxLength("lastName", getLastName(), 100);
		checkMaxLength("emailAddress", getEmailAddress(), 255);
		checkMaxLength("emailAddressSha256", getEmailAddressSha256(), 64);
		checkMaxLength("mobilePhoneNr", getMobilePhoneNr(), 50);
		checkMaxLength("userLanguage", getUserLanguage(), 10);
	}

	/** Attributes written as NULL on update even though their value is <code>null</code>. */
	private transient String[] updateNullAttributes;

	/**
	 * Keeps the caller's array itself, not a copy, so editing that array afterwards changes which
	 * attributes the update will set to NULL.
	 */
	public void setUpdateNullAttributes(String[] attributeNames) {
		this.updateNullAttributes = attributeNames;
	}

	public String[] getUpdateNullAttributes() {
		// Returns the same array reference that was set, or null if none was ever set.
		return updateNullAttributes;
	}

	public Long getOrgId() {
		return orgId;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	public Long getUserIdId() {
		return userIdId;
	}

	public void setUserIdId(Long userIdId) {
		this.userIdId = userIdId;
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

	public String getEmailAddressSha256() {
		return emailAddressSha256;
	}

	public void setEmailAddressSha256(String emailAddressSha256) {
		this.emailAddressSha256 = emailAddressSha256;
	}

	public String getMobilePhoneNr() {
		return mobilePhoneNr;
	}

	public void setMobilePhoneNr(String mobilePhoneNr) {
		this.mobilePhoneNr = mobilePhoneNr;
	}

	public String getUserLanguage() {
		return userLanguage;
	}

	public void setUserLanguage(String userLanguage) {
		this.userLanguage = userLanguage;
	}

	public Date getDateCreated() {
		return dateCreated;
	}

	public void setDateCreated(Date dateCreated) {
		this.dateCreated = dateCreated;
	}

	public Date getDateUsed() {
		return dateUsed;
	}

	public void setDateUsed(Date dateUsed) {
		this.dateUsed = dateUsed;
	}
}
