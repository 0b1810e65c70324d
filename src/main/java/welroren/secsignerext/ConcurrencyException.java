package welroren.secsignerext;

/**
 * Thrown when a record was changed or deleted by someone else since it was read (optimistic locking).
 */
public class ConcurrencyException extends Exception {
    private static final long serialVersionUID = 1L;

    public ConcurrencyException(String message) {
        super(message);
    }

    public ConcurrencyException(String message, Throwable cause) {
        super(message, cause);
    }
}
