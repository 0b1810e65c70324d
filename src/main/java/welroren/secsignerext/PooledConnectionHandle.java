package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Connection handle for pooled connections.
 */
public class PooledConnectionHandle implements ConnectionHandle {
    /**
     * You can use {@code NULL_HANDLE} objects as return values for methods where its complicated to check if
     * no operation must be performed at the end.
     *
     * Returning always a NullConnectionHandle object eliminates the need to constantly check for null
     * objects.
     */
    public static final ConnectionHandle NULL_HANDLE = new NullConnectionHandle();
    /**
     * Database operations.
     */
    private DatabaseOperations database;
    /**
     * Connection instance.
     */
    private Connection connection;

    public PooledConnectionHandle(DatabaseOperations database, Connection connection) {
        this.database = database;
        this.connection = connection;
    }

    /**
     * Closes the connection by returning it to the pool.
     *
     */
    @Override
    public void close() {
        // The connection goes back through DatabaseOperations.releaseConnection rather than
        // Connection.close, so the pool keeps ownership.
        database.releaseConnection(connection);
    }

    /**
     * Returns the connection.
     *
     * @return connection used by the database session
     */
    @Override
    public Connection getConnection() {
        return connection;
    }

    /**
     * Rolls back a connection.
     *
     * @param message reason for the rollback
     * @param exception exception that caused the rollback
     */
    @Override
    public void rollback(String message, Throwable exception) {
        // A handle without a connection makes rollback a no-op, and nothing is logged.
        if (connection == null) {
            return;
        }
        final String resolvedMessage = ObjectUtils.defaultIfNull(message, "Rollback database connection");
        try {
            if (exception == null) {
                Logger.logError(resolvedMessage);
            } else {
                Logger.logStackTraceWithMessage(exception, resolvedMessage);
            }
            // The reason is logged before the rollback is attempted. A failing rollback is only
            // logged, so callers on cleanup paths never get a second exception from here.
            database.rollback(connection, exception);
        } catch (SQLException error) {
            Logger.logStackTraceWithMessage(error, "Cannot rollback database connection " + connection);
        }
    }
}
