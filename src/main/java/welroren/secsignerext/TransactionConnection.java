package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * A connection handed out by a {@link ConnectionPool}. Closing or releasing it returns the
 * underlying connection to its pool; work not committed by then is rolled back.
 */
public interface TransactionConnection extends Connection {

    /**
     * Returns the connection to its pool. A second call does nothing.
     */
    void release() throws SQLException;

    /**
     * Closes the statements opened through this connection that are still open.
     */
    void flush();

    /**
     * Whether the connection has been returned to its pool.
     */
    boolean isReleased();
}
