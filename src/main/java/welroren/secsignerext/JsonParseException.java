package welroren.secsignerext;

/**
 * Thrown when a text is not well-formed JSON.
 */
public class JsonParseException extends JsonException {
    private static final long serialVersionUID = 1L;

    public JsonParseException(String message) {
        super(message);
    }

    public JsonParseException(String message, Throwable cause) {
        super(message, cause);
    }
}
