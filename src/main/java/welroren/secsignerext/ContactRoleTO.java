package welroren.secsignerext;

/**
 * The transfer object for contact roles
 */
public class ContactRoleTO extends BaseTransferObject {

    /**
     * The contacts name
     */
    private String name;

    /**
     * The contacts email address
     */
    private String email;

    /**
     * The contacts mobile number
     */
    private String mobile;

    /**
     * The contacts company
     */
    private String company;

    /**
     * The contacts phone number
     */
    private String phone;

    /**
     * The contacts department
     */
    private String department;

    /**
     * The contacts title
     */
    private String title;

    /**
     * The contacts role
     */
    private String role;

    /**
     * The sequence number
     */
    private Long sequenceNumber;

    /**
     * The signer note
     */
    private String note;

    /**
     * Part of the approver data tupel
     **/
    public String getName() {

        return name;
    }

    public void setName(final String name) {

        // No validation. Every field of the tuple is set separately and may be null.
        this.name = name;
    }

    /**
     * Part of the approver data tupel
     **/
    public String getEmail() {

        return email;
    }

    public void setEmail(final String email) {

        this.email = email;
    }

    /**
     * Part of the approver data tupel
     **/
    public String getMobile() {

        return mobile;
    }

    public void setMobile(final String mobile) {

        this.mobile = mobile;
    }

    /**
     * Part of the approver data tupel
     **/
    public String getCompany() {

        return company;
    }

    public void setCompany(final String company) {

        this.company = company;
    }

    /**
     * Part of the approver data tupel
     **/
    public String getPhone() {

        return phone;
    }

    public void setPhone(final String phone) {

        this.phone = phone;
    }

    /**
     * Part of the approver data tupel
     **/
    public String getDepartment() {

        return department;
    }

    public void setDepartment(final String department) {

        this.department = department;
    }

    /**
     * Part of the approver data tupel
     **/
    public String getTitle() {

        return title;
    }

    public void setTitle(final String title) {

        this.title = title;
    }

    /**
     * Part of the approver data tupel
     **/
    public String getRole() {

        return role;
    }

    /**
     * Part of the approver data tupel
     **/
    public Long getSequenceNumber() {

        // A Long, so null means no position was given. This class does not enforce ordering or
        // uniqueness.
        return sequenceNumber;
    }

    /**
     * Part of the approver data tupel
     **/
    public void setSequenceNumber(final Long sequenceNumber) {

        this.sequenceNumber = sequenceNumber;
    }

    /**
     * Part of the approver data tupel
     **/
    public String getNote() {

        return note;
    }

    /**
     * Part of the approver data tupel
     **/
    public void setNote(final String note) {

        // Free text, kept as given.
        this.note = note;
    }

    /**
     * Part of the approver data tupel
     **/
    public void setRole(final String role) {

        // Plain string that isDelegateAlsoToSecondSigner compares against the approval data value.
        this.role = role;
    }

    /**
     * Returns true if the role field refers to the second signer
     *
     * @return Flag which indicates if the role field refers to the second signer
     */
    public boolean isDelegateAlsoToSecondSigner() {

        // The equals call runs on the constant's value rather than on role, so role itself may be
        // null here.
        return ApprovalDataDao.ApprovalDataType.DELEGATE_ALSO_TO_SECOND_SIGNER.getValue().equals(role);
    }

    /** Name parts, auth phone parts, address and user reference of a delegate (signer delegation). */
    private String firstName;
    private String lastName;
    private String phoneCountryCode;
    private String phoneTrailing;
    private String country;
    private String address;
    private Long userId;
    private String userName;

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(final String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(final String lastName) {
        this.lastName = lastName;
    }

    public String getPhoneCountryCode() {
        return phoneCountryCode;
    }

    public void setPhoneCountryCode(final String phoneCountryCode) {
        this.phoneCountryCode = phoneCountryCode;
    }

    public String getPhoneTrailing() {
        return phoneTrailing;
    }

    public void setPhoneTrailing(final String phoneTrailing) {
        this.phoneTrailing = phoneTrailing;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(final String country) {
        this.country = country;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(final String address) {
        this.address = address;
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(final Long userId) {
        this.userId = userId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(final String userName) {
        this.userName = userName;
    }
}
