package welroren.secsignerext;

import java.sql.Statement;

/**
 * A statement opened through a {@link TransactionConnection}; closing it removes it from the
 * connection's open statements.
 */
public interface PooledStatement extends Statement {
}
