/*
 * Closeable holder of a JDBC connection whose close throws no checked exception and which receives
 * SQL errors.
 */
package welroren.secsignersigg;

import java.sql.Connection;

public interface PoolConnectionHolder extends AutoCloseable {

    @Override
    public void close();

    public Connection getConnection();

    public void handleError(String sql, Throwable e);
}
