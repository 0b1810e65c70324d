package welroren.secsignerext;

/**
 * Thrown when a contact directory entry is invalid or cannot be stored.
 */
public class ContactDirectoryEntryException extends Exception {
    private static final long serialVersionUID = 1L;

    public ContactDirectoryEntryException(String message) {
        super(message);
    }

    public ContactDirectoryEntryException(String message, Throwable cause) {
        super(message, cause);
    }
}
