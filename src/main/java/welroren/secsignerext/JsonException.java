package welroren.secsignerext;

/**
 * Thrown when JSON content lacks a member or a member has another type than asked for.
 */
public class JsonException extends Exception {
    private static final long serialVersionUID = 1L;

    public JsonException(String message) {
        super(message);
    }

    public JsonException(String message, Throwable cause) {
        super(message, cause);
    }
}
