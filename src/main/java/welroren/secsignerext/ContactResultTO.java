package welroren.secsignerext;

import java.util.Date;
import java.util.Objects;

/**
 * Contact transfer object which is returned for a list of contacts
 */
@SuppressWarnings("squid:S3398")
public class ContactResultTO extends BaseTransferObject {

    /**
     * The default serial id
     */
    private static final long serialVersionUID = 20251216002L;

    /**
     * The user id of the contact
     */
    private Long userId;

    /**
     * The contact user id
     */
    private Long contactUserId;

    /**
     * The owner user id of the contact
     */
    private Long ownerId;

    /**
     * Attached SecSignID of the contact owner
     */
    private String secSignId;

    /**
     * The contact email address
     */
    private String emailAddress;

    /**
     * The email verified flag
     */
    private Boolean emailVerified;

    /**
     * The title of the contact
     */
    private String title;

    /**
     * The first name of the contact owner
     */
    private String firstName;

    /**
     * The first name verified flag
     */
    private Boolean firstNameVerified;

    /**
     * The last name of the contact owner
     */
    private String lastName;

    /**
     * The last name verified flag
     */
    private Boolean lastNameVerified;

    /**
     * The phone number of the contact owner
     */
    private String phoneNumber;

    /**
     * The phone number verified flag
     */
    private Boolean phoneVerified;

    /**
     * The mobile phone of the contact owner
     */
    private String mobileNumber;

    /**
     * The mobile phone verified flag
     */
    private Boolean mobileVerified;

    /**
     * The company of the contact owner
     */
    private String company;

    /**
     * The company verified flag
     */
    private Boolean companyVerified;

    /**
     * The department of the contact
     */
    private String department;

    /**
     * The department verified flag
     */
    private Boolean departmentVerified;

    /**
     * The phone of the contact owner
     */
    private String phone;

    /**
     * The phone confirmed flag
     */
    private Boolean phoneConfirmed;

    /**
     * When the last update was made
     */
    private Date lastChanged;

    /**
     * Flag indicating if the contact has been blocked
     */
    private Boolean blocked;

    /**
     * The country calling code for the phone number, if available
     */
    private Integer countryCallingCode;

    /**
     * The country dial code for the phone number, if available
     */
    private String countryDialCode;

    /**
     * The country name for the phone number, if available
     */
    private String countryName;

    /**
     * The country code for the phone number, if available
     */
    private String countryCode;

    /**
     * The name of the directory this contact is stored on
     */
    private String contactDirectoryName;

    /**
     * The id of the directory this contact is part of
     */
    private Long directoryId;

    /**
     * The contact directory of the entry
     */
    private Long contactDirectoryId;

    /**
     * The orgId for this contact
     */
    private Long orgId;

    /**
     * The hidden flag of this contact
     */
    private Boolean hidden;

    /**
     * The display name
     */
    private String displayName;

    /**
     * The shortened display name
     */
    private String shortDisplayName;


    /**
     * Returns the contacts owner userid
     *
     * @return owner userid
     */
    public Long getOwnerId() {

        // Null until set.
        return ownerId;
    }

    /**
     * Sets the contacts owner userid
     *
     * @param ownerId owner userid
     */
    public void setOwnerId(final Long ownerId) {

        this.ownerId = ownerId;
    }
    /**
     * Returns the SecSignID attached to this contact owner
     *
     * @return SecSignId of the contact owner
     */
    public String getSecSignId() {

        return secSignId;
    }

    /**
     * Sets the SecSignID attached to this contact owner
     *
     * @param secSignId SecSignId
     */
    public void setSecSignId(final String secSignId) {

        this.secSignId = secSignId;
    }
    /**
     * Returns the EMAIL address of the contact
     *
     * @return the EMAIL address of the contact
     */
    public String getEmailAddress() {

        return emailAddress;
    }

    /**
     * Sets the EMAIL address for the contact to the given value
     *
     * @param emailAddress the EMAIL address to set
     */
    public void setEmailAddress(final String emailAddress) {

        this.emailAddress = emailAddress;
    }

    /**
     * Returns the TITLE of the contact
     *
     * @return the TITLE of the contact
     */
    public String getTitle() {

        return title;
    }

    /**
     * Sets the TITLE for the contact to the given value
     *
     * @param title the TITLE to be set
     */
    public void setTitle(final String title) {

        this.title = title;
    }

    /**
     * Returns the FIRST NAME of the contact
     *
     * @return the FIRST NAME of the contact
     */
    public String getFirstName() {

        return firstName;
    }

    /**
     * Sets the FIRST NAME for the contact to the given value
     *
     * @param firstName the FIRST NAME to be set
     */
    public void setFirstName(final String firstName) {

        this.firstName = firstName;
    }
    /**
     * Returns the LAST NAME of the contact
     *
     * @return the LAST NAME of the contact
     */
    public String getLastName() {

        return lastName;
    }
    /**
     * Sets the LAST NAME for the contact to the given value
     *
     * @param lastName the LAST NAME to be set
     */
    public void setLastName(final String lastName) {

        this.lastName = lastName;
    }
    /**
     * Returns the PHONE NUMBER of the contact
     *
     * @return the PHONE NUMBER of the contact
     */
    public String getPhoneNumber() {

        return phoneNumber;
    }

    /**
     * Sets the PHONE NUMBER for the contact to the given value
     *
     * @param phoneNumber the PHONE NUMBER to be set
     */
    public void setPhoneNumber(final String phoneNumber) {

        this.phoneNumber = phoneNumber;
    }

    /**
     * Returns the MOBILE NUMBER of the contact
     *
     * @return the MOBILE NUMBER of the contact
     */
    public String getMobileNumber() {

        return mobileNumber;
    }

    /**
     * Sets the MOBILE NUMBER for the contact to the given value
     *
     * @param mobileNumber the MOBILE NUMBER to be set
     */
    public void setMobileNumber(final String mobileNumber) {

        this.mobileNumber = mobileNumber;
    }

    /**
     * Returns the COMPANY of the contact
     *
     * @return the COMPANY of the contact
     */
    public String getCompany() {

        return company;
    }

    /**
     * Sets the COMPANY for the contact to the given value
     *
     * @param company the COMPANY to be set
     */
    public void setCompany(final String company) {

        this.company = company;
    }

    /**
     * Return the name of the directory this contact is stored on
     *
     * @return the name of the directory this contact is stored on
     */
    public String getContactDirectoryName() {

        // Null until set; stored without any check.
        return this.contactDirectoryName;
    }

    /**
     * Sets the name of the directory for this contact
     *
     * @param contactDirectoryName the name of the directory for this contact
     */
    public void setContactDirectoryName(final String contactDirectoryName) {

        this.contactDirectoryName = contactDirectoryName;
    }

    /**
     * Returns the PHONE of the contact
     *
     * @return the PHONE of the contact
     */
    public String getPhone() {

        // After a successful parse in setPhone this is the parsed number, otherwise the raw value
        // that was passed.
        return phone;
    }

    /**
     * Sets the PHONE for the contact to the given value. If the phone number can be parsed, the country fields are
     * filled and the phone is replaced by the parsed number.
     *
     * @param phone the PHONE to be set
     */
    public void setPhone(final String phone) {

        // The raw value is stored first, so it survives when parsing is skipped or yields null.
        this.phone = phone;
        // Parsing runs only when StringUtil.hasText accepts the value. Otherwise the country
        // fields keep their previous values.
        if (StringUtil.hasText(this.phone)) {
            final PhoneNumberInfo phoneNumberInfo = AddressParser.parsePhoneNumber(this.phone);
            // A null result keeps the raw phone and leaves the country fields untouched, so they
            // may still describe an earlier number.
            if (phoneNumberInfo != null) {
                this.countryName = phoneNumberInfo.getCountryName();
                this.countryCallingCode = phoneNumberInfo.getCallingCode();
                // The dial code is the calling code with a plus sign prepended, e.g. calling code
                // 49 gives "+49".
                this.countryDialCode = "+" + phoneNumberInfo.getCallingCode();
                this.countryCode = phoneNumberInfo.getCountryCode();
                // The parsed number replaces the raw input, so getPhone may return something
                // different from what was passed in.
                this.phone = phoneNumberInfo.getNumber();
            }
        }
    }

    /**
     * Returns the user ID of the contact
     *
     * @return the contact user ID
     */
    public Long getContactUserId() {

        return contactUserId;
    }

    /**
     * Sets the ID of the contact directory entry, which the contact is listed under
     *
     * @param id the ID of the entry
     */
    public void setId(final Long id) {

        this.contactUserId = id;
    }

    /**
     * Set the email address as verified
     *
     * @param emailVerified true if its verified, else false
     */
    public void setEmailVerified(final Boolean emailVerified) {

        // Each verified flag is a Boolean, so null means unknown rather than false.
        this.emailVerified = emailVerified;
    }

    /**
     * Set the first name as verified
     *
     * @param firstNameVerified true if its verified, else false
     */
    public void setFirstNameVerified(final Boolean firstNameVerified) {

        this.firstNameVerified = firstNameVerified;
    }

    /**
     * Set the last name as verified
     *
     * @param lastNameVerified true if its verified, else false
     */
    public void setLastNameVerified(final Boolean lastNameVerified) {

        this.lastNameVerified = lastNameVerified;
    }

    /**
     * Set the phone number as verified
     *
     * @param phoneVerified true if its verified, else false
     */
    public void setPhoneVerified(final Boolean phoneVerified) {

        this.phoneVerified = phoneVerified;
    }

    /**
     * Set the mobile number as verified
     *
     * @param mobileVerified true if its verified, else false
     */
    public void setMobileVerified(final Boolean mobileVerified) {

        this.mobileVerified = mobileVerified;
    }

    /**
     * Set the company as verified
     *
     * @param companyVerified true if its verified, else false
     */
    public void setCompanyVerified(final Boolean companyVerified) {

        this.companyVerified = companyVerified;
    }

    /**
     * Set the phone as confirmed
     *
     * @param phoneConfirmed true if its confirmed, else false
     */
    public void setPhoneConfirmed(final Boolean phoneConfirmed) {

        this.phoneConfirmed = phoneConfirmed;
    }

    /**
     * Returns the user id of the contact
     *
     * @return user id of the contact
     */
    public Long getUserId() {

        // Null until populated; this class has no setter for it.
        return userId;
    }

    /**
     * Returns the directory id for this contact
     *
     * @return the directoryId
     */
    public Long getDirectoryId() {

        return directoryId;
    }

    /**
     * Set the directory id for this contact
     *
     * @param directoryId the directoryId to set
     */
    public void setDirectoryId(final Long directoryId) {

        this.directoryId = directoryId;
    }

    public Long getContactDirectoryId() {
        return contactDirectoryId;
    }

    public void setContactDirectoryId(final Long contactDirectoryId) {
        this.contactDirectoryId = contactDirectoryId;
    }

    /**
     * Returns the orgId
     *
     * @return the orgId
     */
    public Long getOrgId() {

        return orgId;
    }

    /**
     * Set the orgId for this contact
     *
     * @param orgId the orgId to set
     */
    public void setOrgId(final Long orgId) {

        this.orgId = orgId;
    }

    /**
     * Returns the hidden flag of this contact
     *
     * @return the hidden flag
     */
    public Boolean getHidden() {

        // Null when never set, which is distinct from false.
        return hidden;
    }

    /**
     * Sets the hidden flag of this contact
     *
     * @param hidden the hidden flag
     */
    public void setHidden(final Boolean hidden) {

        this.hidden = hidden;
    }

    /**
     * Sets the last changed date
     *
     * @param lastChanged last changed date
     */
    public void setLastChanged(final Date lastChanged) {

        // Keeps the caller's Date reference, so later changes to that Date change this value too.
        this.lastChanged = lastChanged;
    }

    /**
     * Returns the last changed date
     *
     * @return last changed date
     */
    public Date getLastChanged() {

        // Returns the stored Date itself, not a copy.
        return lastChanged;
    }

    /**
     * Sets if the contact is blocked
     *
     * @param blocked true if the contact is blocked, else false
     */
    public void setBlocked(final Boolean blocked) {

        // Null until set; this class has no getter for the blocked flag.
        this.blocked = blocked;
    }

    /**
     * Returns the DEPARTMENT of the contact
     *
     * @return the DEPARTMENT of the contact
     */
    public String getDepartment() {

        return department;
    }

    /**
     * Sets the DEPARTMENT for the contact to the given value
     *
     * @param department the DEPARTMENT to be set
     */
    public void setDepartment(final String department) {

        this.department = department;
    }

    /**
     * Set the department as verified
     *
     * @param departmentVerified true if its verified, else false
     */
    public void setDepartmentVerified(final Boolean departmentVerified) {

        this.departmentVerified = departmentVerified;
    }

    /**
     * Returns the display name
     *
     * @return display name
     */
    public String getDisplayName() {

        // Null until populated. This class has no setter, and the display name is not built from
        // first and last name here.
        return displayName;
    }

    /**
     * Returns the shortened display name
     *
     * @return shortened display name
     */
    public String getShortDisplayName() {

        // Null until populated; it is not derived from the display name in this class.
        return shortDisplayName;
    }

    /**
     * Sets all data verified flags as true for this contactResultTo
     */
    public void markAllVerified() {

        // Covers all eight verification flags, including phoneConfirmed. The blocked and hidden
        // flags are left unchanged.
        setEmailVerified(Boolean.TRUE);
        setFirstNameVerified(Boolean.TRUE);
        setLastNameVerified(Boolean.TRUE);
        setPhoneVerified(Boolean.TRUE);
        setMobileVerified(Boolean.TRUE);
        setCompanyVerified(Boolean.TRUE);
        setPhoneConfirmed(Boolean.TRUE);
        setDepartmentVerified(Boolean.TRUE);
    }


    @Override
    public int hashCode() {

        return Objects.hash(emailAddress, secSignId);
    }

    @Override
    public boolean equals(final Object obj) {

        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Exact class comparison, so an instance of a subclass never equals a ContactResultTO.
        if (getClass() != obj.getClass()) {
            return false;
        }
        final ContactResultTO other = (ContactResultTO) obj;
        // Equality depends only on email address and SecSignID, each compared null-safely. Two
        // contacts with null in both fields are equal.
        return Objects.equals(emailAddress, other.emailAddress) && Objects.equals(secSignId, other.secSignId);
    }

    @Override
    public String toString() {

        // Prints only the three identifying fields. Names, numbers and flags stay out of the
        // string.
        return "ContactResultTO [secSignId=" + secSignId + ", emailAddress=" + emailAddress + ", contactDirectoryName="
                + contactDirectoryName + "]";
    }
}
