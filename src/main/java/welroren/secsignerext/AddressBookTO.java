package welroren.secsignerext;

/**
 * Transfer object for address book requests.
 */
public final class AddressBookTO extends BaseTransferObject {

    /**
     * Type member
     */
    private final String type;


    /**
     * Holds value of {@code contactDirectoryName}.
     */
    private final String contactDirectoryName;


    /**
     * Constructs an address book transfer object
     *
     * @param contactResult containing all data for the search of contacts
     */
    public AddressBookTO(ContactResultTO contactResult) {
        // The type is always "addressbook" for this class.
        type = "addressbook";
        // contactResult must not be null, or this throws NullPointerException.
        contactDirectoryName = contactResult.getContactDirectoryName();
    }
}
