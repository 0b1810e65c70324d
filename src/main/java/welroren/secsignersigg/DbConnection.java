package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import welroren.secsignerext.Logger;
import welroren.secsignerext.ServerConfig;

/**
 * This class allows applications to get a connection from the pool manager.
 */
public class DbConnection {

    /**
     * This stays null until initialize runs, and getConnection and getNamedConnection dereference
     * it. pool is null after the no-arg constructor.
     */
    private ServerConfig poolProperties;
    /**
     * Connections are keyed by toString(). An id is added on fetch and removed in
     * releaseConnection. The set is not synchronized.
     */
    private Set<String> connectionIds = new HashSet<String>();
    private ConnectionProvider pool;

    /**
     * Constructor.
     */
    public DbConnection() {
    }

    /**
     * Creates a new instance of DBConnection with a ConnectionProvider.
     *
     * @param pool pool to get connections from
     */
    public DbConnection(ConnectionProvider pool) {
        this.pool = pool;
        this.pool.log("JDBC: DBConnection created for " + this.pool.getClass().getName(), 1);
    }

    /**
     * Sets up the parameters for the Connection Pool for a certain configuration.
     *
     * @param pProps    Connection Pool properties
     * @param poolName  the name of the connection pool
     * @throws SQLException if the pool cannot be established
     */
    public void initialize(ServerConfig pProps, String poolName) throws SQLException {

        this.poolProperties = pProps;

        // The prefix is lowercased and trimmed, so " Main" becomes "main".
        final String propPrefix = poolName.toLowerCase().trim();

        String connectionPoolVersion = pProps.getPoolVersion(propPrefix);
        // Only a version other than "1.0" is logged.
        if (!connectionPoolVersion.equals("1.0")) {
            Logger.debug(propPrefix + ".ConnectionPoolVersion=" + connectionPoolVersion);
        }

        String urlProtocol = pProps.getUrlProtocol(propPrefix);
        Logger.debug("JDBC: " + propPrefix + ".URLProtocol=" + urlProtocol);

        String schema = pProps.getSchema(propPrefix);
        Logger.debug("JDBC: " + propPrefix + ".Schema=" + schema);

        String userName = pProps.getUserName(propPrefix);
        Logger.debug("JDBC: " + propPrefix + ".UserName=" + userName);

        // Register the pool configuration (e.g. number of connections, etc.)
        ConnectionPoolManager.getInstance().register(propPrefix, this, pProps);
    }

    /**
     * Gets a connection from the pool.
     *
     * @return the connection
     * @throws SQLException if the connection cannot be got
     */
    public PooledConnection getConnection() throws SQLException {
        // With null arguments, only the debug pool listing runs.
        onConnectionFetched(null, null);
        // Get a connection from one of the pools.
        String url = "jdbc:welroren:pool:" + pool.getPoolName().toLowerCase();
        // The URL uses the lowercased pool name, while the retry settings are looked up with the
        // name as given.
        PooledConnection conn = getConnectionWithRetry(pool.getPoolName(), url);

        if (null != conn) {
            // A connection handed back with autocommit false has its pending work rolled back
            // first. If the rollback fails, this method returns null.
            if (!conn.getAutoCommit()) {
                try {
                    pool.rollback(conn, new Exception("Rollback due to: DBConnection found connection with setAutoCommit \"false\"."));
                    conn.setAutoCommit(true);
                } catch (SQLException sqle) {
                    releaseConnection(conn);
                    conn = null;
                    Logger.error(sqle, "Rollback failed");
                }
            }
            if (null != conn) {
                // Always set autocommit to false!
                conn.setAutoCommit(false);

                // set fetched to false
                pool.setFetched(conn, false);
            }
        }
        return conn;
    }

    /**
     * Gets a named connection from the pool.
     *
     * @param userName User Name
     * @param password User Password
     * @return the connection
     * @throws SQLException if the connection cannot be got
     */
    public PooledConnection getNamedConnection(String userName, String password) throws SQLException {
        String poolName = poolProperties.getAlias(pool.getPoolName());
        return ConnectionPoolManager.getInstance().getConnection(poolName, pool, userName, password);
    }

    /**
     * Gets an unpooled connection
     *
     * @param userName User Name
     * @param pwd      User Password
     * @return the connection
     * @throws SQLException if the connection cannot be got
     */
    public PooledConnection getUnpooledConnection(String userName, String pwd) throws SQLException {
        return ConnectionPoolManager.getInstance().getConnection(pool.getPoolKey(), pool, userName, pwd);
    }

    /**
     * Releases a connection. It does not get closed, just released for reuse to the connection pool.
     * This will call returnToPool instead of close this connection.
     *
     * @param conn connection to release
     */
    public void releaseConnection(Connection conn) {
        if (null != conn) {
            // conn must be a PooledConnection. Otherwise the cast below throws ClassCastException,
            // which is not caught.
            connectionIds.remove(conn.toString());
            try {
                ((PooledConnection) conn).returnToPool();
            } catch (SQLException ex) {
                Logger.error(ex);
            }
        }
    }

    /**
     * Closes a prepared statement.
     *
     * @param prepStmt prepared statement to close
     */
    public static void closePreparedStatement(PreparedStatement prepStmt) {

        if (null != prepStmt) {
            try {
                if (prepStmt instanceof PooledPreparedStatement) {
                    ((PooledPreparedStatement) prepStmt).close();
                } else {
                    prepStmt.close();
                }
            } catch (SQLException se) {
                Logger.error(se);
                Logger.info("DBConnection: PreparedStatement is not SecPreparedStatement or due to some error cannot be returned to Pool: "
                        + prepStmt.getClass());
                // After a failed close, close is tried once more directly, and a second failure is
                // only logged.
                try {
                    prepStmt.close();
                } catch (SQLException ignore) {
                    Logger.error("DBConnection: Prepared Statement close failed.");
                }
            }
        }
    }

    /**
     * Closes a statement.
     *
     * @param stmt statement to close
     */
    public static void closeStatement(Statement stmt) {
        if (null != stmt) {
            // Pooled statements are closed through PooledStatement, others directly.
            try {
                if (stmt instanceof PooledStatement) {
                    ((PooledStatement) stmt).close();
                } else {
                    stmt.close();
                }
            } catch (SQLException se) {
                Logger.error(se);
                Logger.info("DBConnection: Statement is not SecStatement or due to some error cannot be returned to Pool: "
                        + stmt.getClass());
                try {
                    stmt.close();
                } catch (SQLException ignore) {
                    Logger.error("DBConnection: Prepared Statement close failed.");
                }
            }
        }
    }

    /**
     * Returns the Pool Manager, who manages all connection pools.
     *
     * @return the Pool Manager (ConnectionPoolManager)
     */
    public static ConnectionPoolManager getPoolManager() {
        return ConnectionPoolManager.getInstance();
    }

    /**
     * This event is raised when a connection is fetched from Pool
     *
     * @param pooledConn  fetch connection
     * @param poolManager Pool
     */
    public void onConnectionFetched(PooledConnection pooledConn, ConnectionPoolManager poolManager) {
        if (pooledConn != null) {
            connectionIds.add(pooledConn.toString());

            // This is logged only when no manager is passed, and getConnectionWithRetry always
            // passes one.
            if (null == poolManager) {
                Logger.info("Fetched Connection: " + pooledConn);
            }
            if (pool instanceof TrackedConnectionProvider) {
                TrackedConnectionProvider trackedPool = (TrackedConnectionProvider) pool;
                trackedPool.trackConnection(pooledConn);
            }
        }

        // When debug is enabled, every fetch lists the idle count of all pools.
        if (poolProperties.isTraceEnabled()) {
            Iterator<ConnectionPool> pools = ConnectionPoolManager.getInstance().getPools();
            while (pools.hasNext()) {
                ConnectionPool p = pools.next();
                Logger.info("SecConnectionPool \"" + p.getName() + "\": Non-active (waiting in Pool) Connection: Count: " + p.getNonActiveCount());
            }
        }
    }


    /**
     * Try getting connections from the pool multiple times, up to the configured number of attempts.
     * This routine is the worker function for <code>getConnection()</code> with retries.
     *
     * @param poolname Pool Name
     * @param url      URL for the Connection Pool
     * @return A From Connection Pool fetched Connection
     * @throws SQLException if the method fails
     */

    public PooledConnection getConnectionWithRetry(String poolname, String url) throws SQLException {
        boolean done = false;                    // will be set to true if connection established
        int attempt = 1;                        // start with 1

        PooledConnection returnConn = null;
        ConnectionPoolManager instance = ConnectionPoolManager.getInstance();

        // If maxAttempts is below 1, the loop never runs and null is returned. For example,
        // maxAttempts 3 with a 2000 ms delay means up to 3 tries and 4 s of sleeping.
        int maxAttempts = poolProperties.getMaxRetries(poolname);  // max retries
        long reWaitPeriod = poolProperties.getRetryDelay(poolname);

        while (!done && attempt <= maxAttempts) {

            try {
                returnConn = instance.getConnection(url, pool);

                onConnectionFetched(returnConn, instance);
                // success -> skip retries
                done = true;
            } catch (SQLException t) {
                Logger.debug(t.getMessage());
                // Authentication errors are rethrown at once and never retried.
                if (pool.isAuthenticationError(t)) {

                    // We have an authentication exception.
                    Logger.warn("Invalid database user name or password: " + t.getMessage());
                    throw t;

                } else {
                    // With a single attempt, the first failure is rethrown without the retry
                    // warnings.
                    if (maxAttempts > 1) {
                        // error occurred, no authentication exception

                        Logger.warn("Get Connection failed. Attempt " + attempt + " / " + maxAttempts + " : " + t);
                        if (attempt < maxAttempts) {
                            // The delay is in milliseconds and is logged as whole seconds, so 2500
                            // appears as 2.
                            Logger.warn("Get Connection failed. Sleeping " + reWaitPeriod / 1000 + " seconds before next attempt.");

                            try {
                                // An interrupt is logged, its flag is restored, and the last
                                // failure is rethrown without further attempts.
                                Thread.sleep(reWaitPeriod);
                            } catch (InterruptedException ie) {
                                Logger.error(ie);
                                Thread.currentThread().interrupt();
                                throw t;
                            }
                            attempt++;
                        } else {
                            // retries failed
                            Logger.severe("Get Connection failed. Giving up after " + maxAttempts + " attempts.");
                            throw t;
                        }
                    } else {
                        // Rethrow the exception.
                        throw t;
                    }
                }
            }
        }
        return returnConn;
    }

    /**
     * Check, if the desired pool if enabled.
     *
     * @param poolKey the Properties section name to check
     * @return boolean The enabled status of the selected pool
     */
    public static boolean isPoolEnabled(String poolKey) {
        try {
            // A pool that getPool cannot supply counts as disabled.
            return ConnectionPoolManager.getInstance().getPool(poolKey).isEnabled();
        } catch (SQLException ex) {
            Logger.error(ex);
            return false;
        }
    }

    /**
     * Enables or disables the pool.
     *
     * @param poolKey the Properties section name to check
     * @param enabled The new enabled status of the pool
     */
    public static void setPoolEnabled(String poolKey, boolean enabled) {
        try {
            // If the pool cannot be found, nothing changes and the error is only logged.
            ConnectionPoolManager.getInstance().getPool(poolKey).setEnabled(enabled);
        } catch (SQLException ex) {
            Logger.error(ex);
        }
    }
}
