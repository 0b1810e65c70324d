package welroren.secsignerext;

import java.sql.Connection;

/**
 * Null object implementation for ConnectionHandle.
 *
 * <p>
 * Used when no database connection is available.
 */
public class NullConnectionHandle implements ConnectionHandle {

    /**
     * No-op close logic.
     */
    @Override
    public void close() {
        // Nothing to close.
    }

    @Override
    public Connection getConnection() {
        // Callers must expect null; this handle never holds a connection.
        return null;
    }

    @Override
    public void rollback(String message, Throwable exception) {
        // Rollback is no op for null connection.
    }
}
