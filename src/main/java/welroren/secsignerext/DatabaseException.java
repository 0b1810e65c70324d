package welroren.secsignerext;

/**
 * Checked exception of the persistence layer for errors that are not SQL errors, such as invalid
 * arguments or an unexpected number of affected rows.
 */
public class DatabaseException extends Exception {
    private static final long serialVersionUID = -2404788452164427320L;

    private final int errorCode;

    public DatabaseException(String message) {
        this(message, 0, null);
    }

    public DatabaseException(String message, Throwable cause) {
        this(message, 0, cause);
    }

    public DatabaseException(String message, int errorCode, Throwable cause) {
        super(message, cause);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

    /** The message with the error code and, for an SQL cause, its SQL state and vendor code. */
    public String getDetails() {
        StringBuilder sb = new StringBuilder(String.valueOf(getMessage()));
        if (errorCode != 0) {
            sb.append(" [error code ").append(errorCode).append(']');
        }
        if (getCause() instanceof java.sql.SQLException) {
            java.sql.SQLException sql = (java.sql.SQLException) getCause();
            sb.append(" [SQL state ").append(sql.getSQLState()).append(", vendor code ").append(sql.getErrorCode()).append(']');
        }
        return sb.toString();
    }
}
