/*
 * Carries one row of a user list: a user id with its organisation, user name, first and last name,
 * contact data, a status type id and the creation and last-login dates. The ten names in
 * attributeNames pair one to one with the ten fields. isReadOnly returns true for every instance
 * whatever its state, while the setters still fill the fields in memory.
 */
package welroren.user.bo;

import java.util.Date;
import welroren.secsignerext.Entity;

/**
 * Read-only view of a SecSign ID with its profile, status and last login, for user lists.
 */
public class AllSecSignIDUse extends Entity {
	private static final long serialVersionUID = 20261217035L;

	/**
	 * These names and their order are what defAttributes reports; the phone attribute is spelled
	 * mobilPhoneNr here, whereas ExternalUser spells it mobilePhoneNr.
	 */
	private static final String[] attributeNames = {
		"orgId",
		"userIdId",
		"userName",
		"firstName",
		"lastName",
		"emailAddress",
		"mobilPhoneNr",
		"userStatusTypeId",
		"dateCreated",
		"lastLoginDate",
	};

	private Long orgId;
	private Long userIdId;
	private String userName;
	private String firstName;
	private String lastName;
	private String emailAddress;
	private String mobilPhoneNr;
	/**
	 * The status is held only as a numeric type id; this class gives the number no meaning of its
	 * own.
	 */
	private Long userStatusTypeId;
	private Date dateCreated;
	private Date lastLoginDate;

	@Override
	public String[] defAttributes() {
		// Hands out the shared static array itself, so a caller that edits it changes the list for
		// every instance.
		return attributeNames;
	}

	@Override
	public boolean isReadOnly() {
		// Constant true; it does not stop the setters below from changing the fields, it only
		// reports read-only to whoever asks.
		return true;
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

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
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

	public String getMobilPhoneNr() {
		return mobilPhoneNr;
	}

	public void setMobilPhoneNr(String mobilPhoneNr) {
		this.mobilPhoneNr = mobilPhoneNr;
	}

	public Long getUserStatusTypeId() {
		return userStatusTypeId;
	}

	public void setUserStatusTypeId(Long userStatusTypeId) {
		this.userStatusTypeId = userStatusTypeId;
	}

	public Date getDateCreated() {
		return dateCreated;
	}

	public void setDateCreated(Date dateCreated) {
		this.dateCreated = dateCreated;
	}

	public Date getLastLoginDate() {
		return lastLoginDate;
	}

	public void setLastLoginDate(Date lastLoginDate) {
		this.lastLoginDate = lastLoginDate;
	}
}
