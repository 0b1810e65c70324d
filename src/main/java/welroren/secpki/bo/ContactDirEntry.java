/*
 * Holds one person's entry in a contact directory: email address, secSignId, userIdId, name parts,
 * company data, phone, birthdate, extMerchant and extContact. validate needs contactDirectoryId
 * and limits each text attribute to 255 characters, while userIdId and birthdate are not checked.
 * orgId travels with the object but is missing from the attribute list, and emailAddress,
 * department, companyName, firstName and birthdate have setters but no getters here.
 */
package welroren.secpki.bo;

import java.util.Date;

import welroren.secsignerext.BusinessObject;
import welroren.secsignerext.MaxLengthException;

public class ContactDirEntry extends BusinessObject {
	private static final long serialVersionUID = 20251216001L;

	private Long contactDirectoryId;
	private String emailAddress;
	private String secSignId;
	private Long userIdId;
	private String department;
	private String title;
	private String lastName;
	private String companyName;
	private String firstName;
	private String position;
	private String mobilePhoneNr;
	private Date birthdate;
	private String extMerchant;
	private String extContact;
	/** The organization of an entry built for a contact request; not stored. */
	private Long orgId;
	
	/**
	 * Lists fourteen attributes and, unlike most classes in this package, no audit names; the
	 * trailing comma is legal Java.
	 */
	private static final String[] attributeNames =
			new String[] {
					"contactDirectoryId","emailAddress","secSignId","userIdId","title",
					"firstName","lastName","department","companyName","position","mobilePhoneNr","birthdate","extMerchant","extContact",
			};
	
	@Override
	public String[] defAttributes() {
		return attributeNames;
	}
	
	/**
	 * After the inherited checks, only contactDirectoryId goes through checkNotNull; the eleven
	 * text attributes go through checkMaxLength with 255. emailAddress, firstName, department and
	 * companyName are read from their fields because they have no getter.
	 */
	@Override
	public void validate() throws MaxLengthException {
		super.validate();
		checkNotNull("contactDirectoryId", getContactDirectoryId());
		checkMaxLength("emailAddress", emailAddress, 255);
		checkMaxLength("secSignId", getSecSignId(), 255);
		checkMaxLength("title", getTitle(), 255);
		checkMaxLength("firstName", firstName, 255);
		checkMaxLength("lastName", getLastName(), 255);
		checkMaxLength("department", department, 255);
		checkMaxLength("companyName", companyName, 255);
		checkMaxLength("position", getPosition(), 255);
		checkMaxLength("mobilePhoneNr", getMobilePhoneNr(), 255);
		checkMaxLength("extMerchant", getExtMerchant(), 255);
		checkMaxLength("extContact", getExtContact(), 255);

	}

	
	public void setEmailAddress(String emailAddress) {
		this.emailAddress = emailAddress;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public Long getContactDirectoryId() {
		return contactDirectoryId;
	}

	public void setContactDirectoryId(Long contactDirectoryId) {
		this.contactDirectoryId = contactDirectoryId;
	}

	public String getSecSignId() {
		return secSignId;
	}

	public void setSecSignId(String secSignId) {
		this.secSignId = secSignId;
	}

	public void setDepartment(String department) {
		this.department = department;
	}

	public void setCompanyName(String companyName) {
		this.companyName = companyName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getPosition() {
		return position;
	}

	public void setPosition(String position) {
		this.position = position;
	}

	public String getMobilePhoneNr() {
		return mobilePhoneNr;
	}

	public void setMobilePhoneNr(String mobilePhoneNr) {
		this.mobilePhoneNr = mobilePhoneNr;
	}

	public Long getUserIdId() {
		return userIdId;
	}

	public void setUserIdId(Long userIdId) {
		this.userIdId = userIdId;
	}

	public void setBirthdate(Date birthdate) {
		this.birthdate = birthdate;
	}

	public String getExtMerchant() {
		return extMerchant;
	}

	public void setExtMerchant(String extMerchant) {
		this.extMerchant = extMerchant;
	}

	public String getExtContact() {
		return extContact;
	}

	public void setExtContact(String extContact) {
		this.extContact = extContact;
	}

	/**
	 * Not checked by validate.
	 */
	public Long getOrgId() {
		return orgId;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}
}
