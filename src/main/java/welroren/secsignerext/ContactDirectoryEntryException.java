package welroren.secsignerext;

/**
 * Thrown when a contact directory entry or a query clause (join, order, custom condition) is
 * invalid. A DatabaseException, so callers of the query builders catch it with the others.
 */
public class ContactDirectoryEntryException extends DatabaseException {
    private static final long serialVersionUID = 1L;

    public ContactDirectoryEntryException(String message) {
        super(message);
    }

    public ContactDirectoryEntryException(String message, Throwable cause) {
        super(message, cause);
    }
}
