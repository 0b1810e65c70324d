package welroren.secsignerext;

/**
 * Contact owner details
 */
public class ContactOwnerTO extends BaseTransferObject {

    /**
     * The default serial id
     */
    private static final long serialVersionUID = 20250610001L;

    /**
     * The user id of the contact owner
     */
    private Long userId;

    /**
     * The contact id
     */
    private Long contactId;

    /**
     * The email address
     */
    private String email;

    /**
     * The contact status
     */
    private Long status;

    /**
     * Returns the user id of the contact owner
     *
     * @return User ID of the contact owner
     */
    public Long getUserId() {

        // Null until populated; this class has no setter for the user id.
        return userId;
    }

    /**
     * Returns the contact id of the contact
     *
     * @return Contact id of the owner's contact
     */
    public Long getContactId() {

        return contactId;
    }

    /**
     * Sets the contact id of the contact owner
     *
     * @param contactId Contact id of the owner's contact
     */
    public void setContactId(final Long contactId) {

        // Replaces the contact id; null is accepted.
        this.contactId = contactId;
    }

    /**
     * Returns the email address of the contact owner
     *
     * @return Email address of the contact owner
     */
    public String getEmail() {

        return email;
    }

    /**
     * Sets the email address of the contact owner
     *
     * @param email Email address of the contact owner
     */
    public void setEmail(final String email) {

        // Stored as given; the address format is not checked.
        this.email = email;
    }

    /**
     * Returns the contact status
     *
     * @return the contact status
     */
    public Long getStatus() {

        // A Long, so null means no status was given. This class has no setter for it.
        return status;
    }
}
