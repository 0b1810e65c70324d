/*
 * Checked exception for persistence failures that carries a message, an optional cause and an
 * optional integer error code.
 */
package welroren.secsignerext;

/**
 * Exception indicating problems with the persistence layer.
 */
public class DaoException extends Exception {
    private static final long serialVersionUID = 7286545586832592722L;

    /**
     * Stays 0 when a constructor without an errorCode argument is used, so a caller cannot tell an
     * unset code from an explicit 0.
     */
    private int errorCode;

    public DaoException(String message) {
        super(message);
    }

    public DaoException(String message, Exception e) {
        super(message, e);
    }

    public DaoException(String message, int errorCode) {
        super(message);
        this.errorCode = errorCode;
    }

    public DaoException(String message, int errorCode, Exception e) {
        super(message, e);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
