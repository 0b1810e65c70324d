package welroren.secsignerext;

import java.sql.PreparedStatement;

/**
 * A prepared statement opened through a {@link TransactionConnection}; closing it removes it from
 * the connection's open statements.
 */
public interface PooledPreparedStatement extends PreparedStatement, PooledStatement {
}
