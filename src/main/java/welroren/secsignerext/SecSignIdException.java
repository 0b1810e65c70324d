package welroren.secsignerext;

/**
 * A failure of a SecSign ID operation. Codes: 2 no such SecSign ID, 10 database or state error,
 * 14 missing argument.
 */
public class SecSignIdException extends ServiceException {
    private static final long serialVersionUID = 20261217101L;

    public SecSignIdException(String message, int errorCode) {
        super(errorCode, message);
    }

    public SecSignIdException(String message, int errorCode, Throwable cause) {
        super(errorCode, message, cause);
    }

    public SecSignIdException(String message, Throwable cause) {
        super(message, cause);
    }
}
