/*
 * Represents a person on top of ProfileData: names, birth details, nationality, gender type,
 * organisation name and unit, the owning user id, terms acceptance and creation dates. Contacts,
 * id cards and orgs are held as arrays outside the attribute list. The email attribute is stored
 * in ProfileData's emailAddress and reached through getEmail and setEmail. validate adds length
 * limits, with lastName the one field checked as required, and getFullName builds the display name
 * from first and last name. A caller may list attributes in updateNullAttributes, a transient
 * array, to have an update write them as NULL.
 */
package welroren.user.bo;

import java.util.Arrays;
import java.util.Date;
import java.util.stream.Stream;
import welroren.bo.Contact;
import welroren.bo.Org;
import welroren.secsignerext.MaxLengthException;

/**
 * A natural person with name, birth data and contacts; a user id points to its person.
 */
public class Person extends ProfileData {
	private static final long serialVersionUID = 20261217002L;

	/**
	 * firstName and title have no field in this class; their values come through inherited
	 * getters, and email maps onto emailAddress.
	 */
	private static final String[] attributeNames = {
		"firstName",
		"middleName",
		"lastName",
		"title",
		"email",
		"emailAddressVerifd",
		"birthDate",
		"birthFamilyName",
		"birthPlace",
		"nationality",
		"genderTypeId",
		"organizationName",
		"organizationUnit",
		"userIdId",
		"tosAcceptedDate",
		"resetRestoreCode",
		"dateCreated",
	};

	private String middleName;
	private String lastName;
	private Boolean emailAddressVerifd;
	private Date birthDate;
	private String birthFamilyName;
	private String birthPlace;
	private String nationality;
	private Long genderTypeId;
	private String organizationName;
	private String organizationUnit;
	private Long userIdId;
	private Date tosAcceptedDate;
	private String resetRestoreCode;
	private Date dateCreated;
	/**
	 * Not among the attribute names; these arrays are only set and read through their accessors.
	 */
	private Contact[] contacts;
	private IdCard[] idCards;
	private Org[] orgs;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	/** Attributes written as NULL on update even though their value is <code>null</code>. */
	private transient String[] updateNullAttributes;

	/**
	 * Stores the caller's array itself, so later edits to that array change what an update sees;
	 * the parameter hides the static attributeNames list.
	 */
	public void setUpdateNullAttributes(String[] attributeNames) {
		this.updateNullAttributes = attributeNames;
	}

	public String[] getUpdateNullAttributes() {
		return updateNullAttributes;
	}

	/**
	 * The e-mail address; the attribute is spelled email here and emailAddress in ProfileData.
	 */
	public String getEmail() {
		return getEmailAddress();
	}

	public void setEmail(String email) {
		setEmailAddress(email);
	}

	@Override
	public void validate() throws MaxLengthException {
		super.validate();
		checkMaxLength("firstName", getFirstName(), 100);
		checkMaxLength("middleName", getMiddleName(), 100);
		// lastName goes through the required-length check while every other field here is only
		// capped, so firstName may be null.
		checkRequiredLength("lastName", getLastName(), 100);
		checkMaxLength("title", getTitle(), 100);
		// Email and organisation fields allow 255 characters; name, birth and nationality fields
		// allow 100.
		checkMaxLength("email", getEmail(), 255);
		checkMaxLength("birthFamilyName", getBirthFamilyName(), 100);
		checkMaxLength("birthPlace", getBirthPlace(), 100);
		checkMaxLength("nationality", getNationality(), 100);
		checkMaxLength("organizationName", getOrganizationName(), 255);
		checkMaxLength("organizationUnit", getOrganizationUnit(), 255);
	}

	/**
	 * The display name: first name and last name separated by a blank, leaving out the parts that are not set.
	 */
	@Override
	public String getFullName() {
		String firstName = getFirstName();
		String lastName = getLastName();
		// Null parts become empty strings before joining, and trim drops the stray blank: first
		// null and last "Lee" gives " Lee", then "Lee"; both null gives an empty string, returned
		// as null. middleName is never part of the result.
		String full = ((firstName == null ? "" : firstName) + " " + (lastName == null ? "" : lastName)).trim();
		return full.isEmpty() ? null : full;
	}

	/**
	 * Primitive overload beside the Boolean setter below; a literal true or false resolves here,
	 * while a null argument can only reach the Boolean version.
	 */
	public void setEmailAddressVerifd(boolean verified) {
		this.emailAddressVerifd = verified;
	}

	public String getMiddleName() {
		return middleName;
	}

	public void setMiddleName(String middleName) {
		this.middleName = middleName;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public Boolean getEmailAddressVerifd() {
		// Returns null when never set, whereas the boolean setter always stores a value.
		return emailAddressVerifd;
	}

	public void setEmailAddressVerifd(Boolean emailAddressVerifd) {
		this.emailAddressVerifd = emailAddressVerifd;
	}

	public Date getBirthDate() {
		return birthDate;
	}

	public void setBirthDate(Date birthDate) {
		this.birthDate = birthDate;
	}

	public String getBirthFamilyName() {
		return birthFamilyName;
	}

	public void setBirthFamilyName(String birthFamilyName) {
		this.birthFamilyName = birthFamilyName;
	}

	public String getBirthPlace() {
		return birthPlace;
	}

	public void setBirthPlace(String birthPlace) {
		this.birthPlace = birthPlace;
	}

	public String getNationality() {
		return nationality;
	}

	public void setNationality(String nationality) {
		this.nationality = nationality;
	}

	public Long getGenderTypeId() {
		return genderTypeId;
	}

	public void setGenderTypeId(Long genderTypeId) {
		this.genderTypeId = genderTypeId;
	}

	public String getOrganizationName() {
		return organizationName;
	}

	public void setOrganizationName(String organizationName) {
		this.organizationName = organizationName;
	}

	public String getOrganizationUnit() {
		return organizationUnit;
	}

	public void setOrganizationUnit(String organizationUnit) {
		this.organizationUnit = organizationUnit;
	}

	public Long getUserIdId() {
		return userIdId;
	}

	public void setUserIdId(Long userIdId) {
		this.userIdId = userIdId;
	}

	public Date getTosAcceptedDate() {
		return tosAcceptedDate;
	}

	public void setTosAcceptedDate(Date tosAcceptedDate) {
		this.tosAcceptedDate = tosAcceptedDate;
	}

	public String getResetRestoreCode() {
		return resetRestoreCode;
	}

	public void setResetRestoreCode(String resetRestoreCode) {
		this.resetRestoreCode = resetRestoreCode;
	}

	public Date getDateCreated() {
		return dateCreated;
	}

	public void setDateCreated(Date dateCreated) {
		this.dateCreated = dateCreated;
	}

	public Contact[] getContacts() {
		return contacts;
	}

	public void setContacts(Contact[] contacts) {
		this.contacts = contacts;
	}

	/** The first contact of the person with the given contact type, or null. */
	public Contact getContact(Long contactTypeId) {
		// A null contacts array is treated as empty and yields null.
		if (contacts != null) {
			for (Contact contact : contacts) {
				// Skips null entries and never matches a null type id; when several contacts share
				// a type, the one earliest in the array wins, e.g. types [2, 5, 5] asked for 5
				// return the second entry.
				if (contact != null && contactTypeId != null && contactTypeId.equals(contact.getContactTypeId())) {
					return contact;
				}
			}
		}
		return null;
	}

	/**
	 * Returns the stored array, not a copy, like the other array getters.
	 */
	public IdCard[] getIdCards() {
		return idCards;
	}

	public void setIdCards(IdCard[] idCards) {
		this.idCards = idCards;
	}

	public Org[] getOrgs() {
		return orgs;
	}

	public void setOrgs(Org[] orgs) {
		this.orgs = orgs;
	}
}
