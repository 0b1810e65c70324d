package welroren.secsignerext;

/**
 * Checked exception of the service layer. The code is an error catalog code or, for errors that
 * come from an HTTP exchange, the HTTP status (423 means the client closed the socket); 0 when none
 * was given.
 */
public class ServiceException extends Exception {
    private static final long serialVersionUID = 4170316625069405617L;

    private final int errorCode;

    public ServiceException(String message) {
        this(0, message, null);
    }

    public ServiceException(String message, Throwable cause) {
        this(0, message, cause);
    }

    public ServiceException(int errorCode, String message) {
        this(errorCode, message, null);
    }

    public ServiceException(int errorCode, String message, Throwable cause) {
        super(message, cause);
        this.errorCode = errorCode;
    }

    /** The retries count is part of the message already; callers pass it for the record only. */
    public ServiceException(int errorCode, String message, int retries) {
        this(errorCode, message, null);
    }

    public int getErrorCode() {
        return errorCode;
    }

    public int getCode() {
        return errorCode;
    }

    public int getStatusCode() {
        return errorCode;
    }
}
