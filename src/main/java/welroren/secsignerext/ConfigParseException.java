package welroren.secsignerext;

/**
 * Thrown when a stored configuration value or a query condition cannot be parsed. A
 * DatabaseException, so callers of the query builders catch it with the other database errors.
 */
public class ConfigParseException extends DatabaseException {
    private static final long serialVersionUID = 1L;

    public ConfigParseException(String message) {
        super(message);
    }

    public ConfigParseException(String message, Throwable cause) {
        super(message, cause);
    }
}
