package welroren.secsignerext;

/**
 * Thrown when a remote signature provider rejects a shadow account request. The code is the
 * provider's error code, e.g. "E001.000.01/040001"; null when the provider sent none.
 */
public class ShadowAccountException extends Exception {
    private static final long serialVersionUID = 1L;

    private final String code;

    public ShadowAccountException(String code, String message) {
        super(message);
        this.code = code;
    }

    public ShadowAccountException(String message, Throwable cause) {
        super(message, cause);
        this.code = null;
    }

    public String getCode() {
        return code;
    }
}
