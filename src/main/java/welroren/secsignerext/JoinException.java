package welroren.secsignerext;

/**
 * Thrown when a join or function pattern cannot be added to a query pattern, for example for an
 * attribute the business object does not have. A DatabaseException, like the other errors of the
 * query builders.
 */
public class JoinException extends DatabaseException {
    private static final long serialVersionUID = 1L;

    public JoinException(String message) {
        super(message);
    }

    public JoinException(String message, Throwable cause) {
        super(message, cause);
    }
}
