package welroren.secsignerext;

/**
 * Thrown when no active session matches the given session id or token.
 */
public class SessionNotFoundException extends Exception {
    private static final long serialVersionUID = 1L;

    public SessionNotFoundException(String message) {
        super(message);
    }

    public SessionNotFoundException(String message, Throwable cause) {
        super(message, cause);
    }
}
