package welroren.secsignerext;

import java.sql.Connection;

/**
 * Handles database connections.
 *
 * Call close() to release resources associated
 * with the connection.
 */
public interface ConnectionHandle extends AutoCloseable {

    /**
     * Closes the persistence object resources.
     */
    @Override
    void close();

    /**
     * May return null, as NullConnectionHandle always does.
     */
    Connection getConnection();

    /**
     * Rolls back the database resources.
     *
     * @param message reason for the rollback
     * @param exception exception that caused the rollback
     */
    void rollback(String message, Throwable exception);

}
