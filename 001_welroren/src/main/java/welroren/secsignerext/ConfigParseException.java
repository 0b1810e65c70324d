package welroren.secsignerext;

/**
 * Thrown when a stored configuration value cannot be parsed.
 */
public class ConfigParseException extends Exception {
    private static final long serialVersionUID = 1L;

    public ConfigParseException(String message) {
        super(message);
    }

    public ConfigParseException(String message, Throwable cause) {
        super(message, cause);
    }
}
