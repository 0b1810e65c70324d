package welroren.secsignerext;

import java.util.Date;

/**
 * The JSON body for contact requests
 */
public class ContactTO extends BaseTransferObject {

    /**
     * The default serial id
     */
    private static final long serialVersionUID = 20251216003L;

    /**
     * The signer name of the contact owner
     */
    private String signerName;

    /**
     * The SecSign ID of the contact
     */
    private String secSignId;

    /**
     * Id of the userId
     */
    private Long userIdId;

    /**
     * The contact email address
     */
    private String emailAddress;
    /**
     * The phone number
     */
    private String phoneNumber;

    /**
     * The first name of the contact owner
     */
    private String firstName;

    /**
     * The last name of the contact owner
     */
    private String lastName;

    /**
     * The mobile phone of the contact owner
     */
    private String mobileNumber;

    /**
     * The company name of the contact owner
     */
    private String companyName;

    /**
     * The contact department
     */
    private String department;

    /**
     * The description of the contact
     */
    private String description;

    /**
     * The title, salutation and position of the contact
     */
    private String title;
    private String salutation;
    private String position;

    /**
     * The birthdate and the business partner's merchant and contact of the contact
     */
    private Date birthdate;
    private String extMerchant;
    private String extContact;

    /**
     * When the last update was made
     */
    private Date lastModified;

    /**
     * The directory name
     */
    private String directoryName;

    /**
     * The locale of the user
     **/
    private String locale;

    /**
     * The Constructor
     */
    public ContactTO() {

    }

    /**
     * @return the signerName
     */
    public String getSignerName() {

        return signerName;
    }

    /**
     * @param signerName the signerName to set
     */
    public void setSignerName(final String signerName) {

        // Stored as given; null is accepted.
        this.signerName = signerName;
    }

    /**
     * @return the secSignId
     */
    public String getSecSignId() {

        return secSignId;
    }

    /**
     * @param secSignId the secSignId to set
     */
    public void setSecSignId(final String secSignId) {

        this.secSignId = secSignId;
    }

    /**
     * @return the userIdId
     */
    public Long getUserIdId() {

        // A Long that may be null. This class does not tie it to secSignId.
        return userIdId;
    }

    /**
     * @param userIdId the userIdId to set
     */
    public void setUserIdId(final Long userIdId) {

        this.userIdId = userIdId;
    }

    /**
     * @param emailAddress the value to set the emailAddress field.
     */
    public void setEmailAddress(final String emailAddress) {

        // Stored as given; the address format is not checked.
        this.emailAddress = emailAddress;
    }

    /**
     * Gets the emailAddress field value.
     *
     * @return the emailAddress field value.
     */
    public String getEmailAddress() {

        return emailAddress;
    }

    /**
     * @param phoneNumber the value to set the phoneNumber field.
     */
    public void setPhoneNumber(final String phoneNumber) {

        // Kept exactly as passed. Unlike the result object, no phone parsing happens here.
        this.phoneNumber = phoneNumber;
    }

    /**
     * Gets the phoneNumber field value.
     *
     * @return the phoneNumber field value.
     */
    public String getPhoneNumber() {

        return phoneNumber;
    }

    /**
     * @param firstName the value to set the firstName field.
     */
    public void setFirstName(final String firstName) {

        this.firstName = firstName;
    }

    /**
     * Gets the firstName field value.
     *
     * @return the firstName field value.
     */
    public String getFirstName() {

        return firstName;
    }

    /**
     * @param lastName the value to set the lastName field.
     */
    public void setLastName(final String lastName) {

        this.lastName = lastName;
    }

    /**
     * Gets the lastName field value.
     *
     * @return the lastName field value.
     */
    public String getLastName() {

        return lastName;
    }

    /**
     * @param mobileNumber the value to set the mobileNumber field.
     */
    public void setMobileNumber(final String mobileNumber) {

        // Kept exactly as passed, with no parsing.
        this.mobileNumber = mobileNumber;
    }

    /**
     * Gets the mobileNumber field value.
     *
     * @return the mobileNumber field value.
     */
    public String getMobileNumber() {

        return mobileNumber;
    }

    /**
     * @param companyName the value to set the companyName field.
     */
    public void setCompanyName(final String companyName) {

        // Named companyName in this class, whereas the result object calls the same kind of value
        // company.
        this.companyName = companyName;
    }

    /**
     * Gets the companyName field value.
     *
     * @return the companyName field value.
     */
    public String getCompanyName() {

        return companyName;
    }

    /**
     * @param description the value to set the description field.
     */
    public void setDescription(final String description) {

        // Free text, kept as given.
        this.description = description;
    }

    /**
     * Gets the description field value.
     *
     * @return the description field value.
     */
    public String getDescription() {

        return description;
    }

    /**
     * @param department the value to set the department field.
     */
    public void setDepartment(final String department) {

        this.department = department;
    }

    /**
     * Gets the department field value.
     *
     * @return the department field value.
     */
    public String getDepartment() {

        return department;
    }

    public String getTitle() {

        return title;
    }

    public void setTitle(final String title) {

        this.title = title;
    }

    public String getSalutation() {

        return salutation;
    }

    public void setSalutation(final String salutation) {

        this.salutation = salutation;
    }

    public String getPosition() {

        return position;
    }

    public void setPosition(final String position) {

        this.position = position;
    }

    public Date getBirthdate() {

        return birthdate;
    }

    public void setBirthdate(final Date birthdate) {

        this.birthdate = birthdate;
    }

    public String getExtMerchant() {

        return extMerchant;
    }

    public void setExtMerchant(final String extMerchant) {

        this.extMerchant = extMerchant;
    }

    public String getExtContact() {

        return extContact;
    }

    public void setExtContact(final String extContact) {

        this.extContact = extContact;
    }

    /**
     * Gets the lastModified value.
     *
     * @return Returns the lastModified.
     */
    public Date getLastModified() {

        // Returns the stored Date reference, not a copy.
        return lastModified;
    }

    /**
     * Sets the lastModified value.
     *
     * @param lastModified The lastModified to set.
     */
    public void setLastModified(final Date lastModified) {

        // Keeps the caller's Date, so later changes to it show up here.
        this.lastModified = lastModified;
    }

    /**
     * Gets the directoryName value.
     *
     * @return Returns the directoryName.
     */
    public String getDirectoryName() {

        // This class has no setter for the directory name; it stays null unless filled by other
        // means.
        return directoryName;
    }

    /**
     * Gets the locale value.
     *
     * @return Returns the locale.
     */
    public String getLocale() {

        // The locale is a plain String with no format check, and this class has no setter for it.
        return locale;
    }

    @Override
    public String toString() {

        // Prints only identity and name fields. Phone and mobile numbers, company, department,
        // description, last modified date, directory name and locale are left out.
        final StringBuilder sb = new StringBuilder("ContactTO{");
        sb.append("signerName='").append(signerName).append('\'');
        sb.append(", secSignId='").append(secSignId).append('\'');
        // Appended without quotes because it is a number; null prints as null.
        sb.append(", userIdId=").append(userIdId);
        sb.append(", emailAddress='").append(emailAddress).append('\'');
        sb.append(", firstName='").append(firstName).append('\'');
        sb.append(", lastName='").append(lastName).append('\'');
        sb.append('}');

        return sb.toString();
    }
}
