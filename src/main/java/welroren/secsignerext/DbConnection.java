package welroren.secsignerext;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Fetches connections from the connection pool.
 */
public class DbConnection {

    /**
     * Server configuration.
     */
    private ServerConfig properties;
    /**
     * Holds a set of active connections.
     */
    private Set<String> activeConnections = new HashSet<>();
    /**
     * Connection settings of the host object.
     */
    private ConnectionSettings settings;

    /**
     * Constructor.
     */
    public DbConnection() {
    }

    /**
     * Constructor.
     *
     * @param hostObject Object
     */
    public DbConnection(ConnectionSettings hostObject) {
        // settings is dereferenced immediately, so a null argument fails here.
        this.settings = hostObject;
        this.settings.log("JDBC: DBConnection created for "
                + this.settings.getClass().getName(), 1);
    }

    /**
     * Configures and initializes the connection pool.
     *
     * @param serverConfigurator configurator
     * @param poolName pool name
     */
    public void configure(ServerConfig serverConfigurator,
                          String poolName)
            throws SQLException {

        this.properties = serverConfigurator;
        // Pool names are lowercased and trimmed, so "Main " and "main" reach the same pool. A null
        // name throws.
        String currentPool = poolName.toLowerCase().trim();

        String poolVersion = serverConfigurator.getPoolVersion(currentPool);
        // Only a version other than "1.0" is logged.
        if (!poolVersion.equals("1.0")) {
            Logger.logInfo(currentPool + ".ConnectionPoolVersion=" + poolVersion);
        }

        // schema first holds the URL protocol and is reused for the schema below.
        String schema = serverConfigurator.getUrlProtocol(currentPool);
        Logger.logInfo("JDBC: " + currentPool + ".URLProtocol=" + schema);

        schema = serverConfigurator.getSchema(currentPool);
        Logger.logInfo("JDBC: " + currentPool + ".Schema=" + schema);
        String user = serverConfigurator.getUserName(currentPool);
        Logger.logInfo("JDBC: " + currentPool + ".UserName=" + user);
        ConnectionPoolManager pool = ConnectionPoolManager.getInstance();
        pool.registerConnection(currentPool, this, serverConfigurator);
    }

    /**
     * Gets a connection.
     *
     * @return database connection
     */
    public TransactionConnection getConnection() throws SQLException {
        // Called with null only to log idle counts in trace mode. properties is read there, so
        // configure must have run first.
        register(null, null);
        // Builds e.g. "jdbc:welroren:pool:main" for pool name "Main".
        StringBuilder sbConn = new StringBuilder("jdbc:");

        // Append the string for the connection type
        sbConn.append("welroren");
        sbConn.append(":pool");

        // Append the PoolName
        sbConn.append(":");
        sbConn.append(settings.getName().toLowerCase());
        String connName = sbConn.toString();
        // Retry settings are looked up with the name as given, while the URL uses it lowercased.
        TransactionConnection con = connectWithRetry(settings.getName(), connName);

        if (null != con) {
            if (!con.getAutoCommit()) {
                // A pooled connection must not arrive with autocommit off; roll back anything pending
                try {
                    // Rolling back before enabling autocommit matters: under JDBC, switching
                    // autocommit on commits pending work.
                    settings.rollbackConnection(con, new Exception("Rollback due to: DBConnection found "
                            + "connection with setAutoCommit \"false\"."));
                    con.setAutoCommit(true);
                } catch (SQLException ex) {
                    Logger.logStackTraceWithMessage(ex, "Rollback failed");
                    returnConnection(con);
                    throw ex;
                }
            }
            // Every connection returned here is in manual-commit mode; the caller must commit or
            // roll back.
            con.setAutoCommit(false);
            settings.configureTransaction(con, false);
        }
        return con;
    }

    /**
     * Gets a connection based on password and username.
     *
     * @param username the userName
     * @param password the password
     */
    public TransactionConnection getConnectionWithCredentials(String username,
                                                              String password)
            throws SQLException {
        // Uses the alias configured for this pool, so configure must have run. getNamedConnection
        // below uses settings' pool name directly.
        String poolName = properties.getAlias(settings.getName());
        return ConnectionPoolManager.getInstance().connect(poolName, settings, username, password);
    }

    /**
     * Gets a connection based on password and username.
     *
     * @param username the userName
     * @param password the password
     */
    public TransactionConnection getNamedConnection(String username, String password)
            throws SQLException {
        String poolName = settings.getPoolName();
        return ConnectionPoolManager.getInstance().connect(poolName, settings, username, password);
    }


    /**
     * Returns a pooled connection.
     */
    public void returnConnection(Connection con) {
        if (null != con) {
            // The tracking key is String.valueOf(con), the same key register adds. A release
            // failure is only logged.
            activeConnections.remove(String.valueOf(con));
            try {
                ((TransactionConnection) con).release();
            } catch (SQLException sql) {
                Logger.logStackTrace(sql);
            }
        }
    }

    /**
     * Returns the PreparedStatement to the corresponding pool.
     *
     * @param pstmt PreparedStatement
     */
    public static void returnPreparedStatement(PreparedStatement pstmt) {
        // A null statement is ignored. If the first close fails, a plain close is tried once more,
        // and a second failure is only logged.
        if (null != pstmt) {
            try {
                if (pstmt instanceof PooledPreparedStatement) {
                    ((PooledPreparedStatement) pstmt).close();
                } else {
                    pstmt.close();
                }
            } catch (SQLException ex) {
                Logger.logStackTrace(ex);
                Logger.logTrace("DBConnection: PreparedStatement is not SecPreparedStatement or "
                        + "due to some error cannot be returned to Pool: " + pstmt.getClass());
                try {
                    pstmt.close();
                } catch (SQLException ex1) {
                    Logger.logSevere("DBConnection: Prepared Statement close failed.");
                }
            }
        }
    }

    /**
     * Returns the Statement to the corresponding pool.
     *
     * @param statement Statement
     */
    public static void returnStatement(Statement statement) {
        if (null != statement) {
            // Pooled statements are closed through PooledStatement, others directly.
            try {
                if (statement instanceof PooledStatement) {
                    ((PooledStatement) statement).close();
                } else {
                    statement.close();
                }
            } catch (SQLException ex) {
                Logger.logStackTrace(ex);
                Logger.logTrace("DBConnection: Statement is not SecStatement or due to some error cannot "
                        + "be returned to Pool: " + statement.getClass());
                try {
                    statement.close();
                } catch (SQLException ex1) {
                    Logger.logSevere("DBConnection: Prepared Statement close failed.");
                }
            }
        }
    }

    /**
     * Returns the connection pool manager.
     *
     * @return Return the SecConnectionPoolManager for the Engine.
     */
    public static ConnectionPoolManager getPoolManager() {
        return ConnectionPoolManager.getInstance();
    }

    /**
     * Registers a fetched connection.
     */
    public void register(TransactionConnection con, ConnectionPoolManager cpm) {
        // A null connection skips tracking and listener notification; only the trace-mode pool
        // counts below still run.
        if (con != null) {
            activeConnections.add(String.valueOf(con));

            // "Fetched Connection" is logged only when no pool manager is passed.
            if (null == cpm) {
                Logger.logTrace("Fetched Connection: " + con);
            }
            if (settings instanceof ConnectionListener) {
                ((ConnectionListener) settings).onConnectionFetched(con);
            }
        }

        // The number of idle connections per pool is only logged in trace mode.
        if (properties.isTraceEnabled()) {
            Iterator<ConnectionPool> pools = ConnectionPoolManager.getInstance().getPools();
            ConnectionPool pool;
            while (pools.hasNext()) {
                pool = pools.next();
                Logger.logTrace("SecConnectionPool \"" + pool.getName()
                        + "\": Non-active (waiting in Pool) Connection: Count: " + pool.getCount());
            }
        }
    }

    /**
     * Get the connection based on Number of Retries.
     *
     * @param name Pool name
     * @param connString connection string
     * @return DB Connection
     */
    public TransactionConnection connectWithRetry(String name, String connString) throws SQLException {
        ConnectionPoolManager cpm = ConnectionPoolManager.getInstance();
        TransactionConnection con = null;
        int maxRetries = properties.getMaxRetries(name);
        long retryDelay = properties.getRetryDelay(name);
        int currentRetry = 1;
        boolean retry = false;
        // retry actually flags success. Authentication errors are thrown at once. With maxRetries
        // of 1, the first failure is thrown. With maxRetries below 1, the loop never runs and null
        // is returned. Example: maxRetries 3 and delay 5000 give up to three attempts and two
        // 5-second sleeps.
        while (!retry && currentRetry <= maxRetries) {
            try {
                con = cpm.connect(connString, settings);
                register(con, cpm);
                retry = true;
            } catch (SQLException ex) {
                Logger.logInfo(ex.getMessage());
                if (settings.isAuthenticationError(ex)) {
                    Logger.logWarning("Invalid database user name or password: " + ex.getMessage());
                    throw ex;
                } else if (maxRetries > 1) {
                    Logger.logWarning("Get Connection failed. Attempt " + currentRetry + " / " + maxRetries + " : " + ex);
                    if (currentRetry < maxRetries) {
                        // The delay is in milliseconds and is logged as whole seconds, e.g. 1500
                        // logs as 1.
                        Logger.logWarning("Get Connection failed. Sleeping " + retryDelay / 1000
                                + " seconds before next attempt.");
                        try {
                            Thread.sleep(retryDelay);
                        } catch (InterruptedException e) {
                            // An interrupt during the sleep is logged, and no further attempt
                            // follows.
                            Logger.logStackTrace(e);
                            Thread.currentThread().interrupt();
                            throw ex;
                        }
                        // -- ReTry after interval
                        currentRetry++;
                    } else {
                        Logger.logError("Get Connection failed. Giving up after " + maxRetries + " attempts.");
                        throw ex;
                    }
                } else {
                    // -- Not Auth Error, No Retries - Throw original Exception
                    throw ex;
                }
            }
        }
        return con;
    }

    /**
     * Detects whether the specified pool is active or disabled.
     *
     * @param poolName name of the pool
     * @return true = active. false = not active
     */
    public static boolean isPoolActive(String poolName) {
        // A pool lookup failure is logged and reported as inactive.
        boolean isActive = false;
        SQLException ex;
        try {
            ConnectionPool cpl = ConnectionPoolManager.getInstance().getPool(poolName);
            isActive = cpl.isActive();
        } catch (SQLException sql) {
            ex = sql;
            Logger.logStackTrace(ex);
        }
        return isActive;
    }

    /**
     * Enables or disables the specified pool.
     *
     * @param poolName name of the pool
     */
    public static void setPoolEnabled(String poolName, boolean isEnabled) {
        // A pool lookup failure is only logged; the caller gets no signal.
        SQLException ex;
        try {
            ConnectionPool cpl = ConnectionPoolManager.getInstance().getPool(poolName);
            cpl.setEnabled(isEnabled);
        } catch (SQLException sql) {
            ex = sql;
            Logger.logStackTrace(ex);
        }
    }
}
