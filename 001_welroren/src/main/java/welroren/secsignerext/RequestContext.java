package welroren.secsignerext;

import java.io.File;
import java.io.IOException;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.SQLException;

/**
 * The process context (configuration, database pool, metrics) and the database connection of the
 * current request. The process context is created on first use from the properties file named by
 * the system property {@value #CONFIG_FILE_PROPERTY} (default {@value #DEFAULT_CONFIG_FILE}).
 */
public class RequestContext {

    public static final String CONFIG_FILE_PROPERTY = "welroren.config";

    public static final String DEFAULT_CONFIG_FILE = "welroren.properties";

    /**
     * The id of the database connection; its settings are read as "main.JdbcUrl" and so on.
     */
    public static final String DB_CONNECTION_ID = "main";

    private static volatile RequestContext instance;

    private static final ThreadLocal<Connection> threadConnection = new ThreadLocal<>();

    private static final ThreadLocal<RequestContext> threadConnectionOwner = new ThreadLocal<>();

    private static final RandomSource secureRandom = new RandomSource();

    private final ServerConfig serverConfig;

    private final Metrics metrics = new Metrics();

    private ConnectionSettings database;

    private DatabaseOperations databaseOperations;

    public RequestContext(ServerConfig serverConfig) {
        this.serverConfig = serverConfig;
    }

    public static RequestContext current() {
        RequestContext context = instance;
        if (context == null) {
            synchronized (RequestContext.class) {
                if (instance == null) {
                    instance = new RequestContext(loadConfig());
                }
                context = instance;
            }
        }
        return context;
    }

    private static ServerConfig loadConfig() {
        File file = new File(System.getProperty(CONFIG_FILE_PROPERTY, DEFAULT_CONFIG_FILE));
        if (!file.isFile()) {
            Logger.logWarning("Configuration file " + file.getAbsolutePath() + " not found, using defaults.");
            return new ServerConfig(null);
        }
        try {
            Logger.logInfo("Reading configuration file " + file.getAbsolutePath());
            return ServerConfig.load(file);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read configuration file " + file.getAbsolutePath() + ": " + e.getMessage(), e);
        }
    }

    public static RandomSource getSecureRandom() {
        return secureRandom;
    }

    /**
     * Returns the connection the current thread acquired, if any, to the pool.
     */
    public static void release() {
        Connection connection = threadConnection.get();
        if (connection != null) {
            threadConnectionOwner.get().release(connection);
        }
    }

    public ServerConfig getServerConfig() {
        return serverConfig;
    }

    public Metrics metrics() {
        return metrics;
    }

    /**
     * Whether a database is configured; without one (setup mode) requests run without connection.
     */
    public boolean hasConnection() {
        return serverConfig.getJdbcUrl(DB_CONNECTION_ID) != null;
    }

    private synchronized ConnectionSettings database() throws SQLException {
        if (database == null) {
            try {
                database = new PostgreSqlAdapter(serverConfig, this, DB_CONNECTION_ID, null);
            } catch (IOException e) {
                throw new SQLException("Invalid database URL of connection " + DB_CONNECTION_ID + ": " + e.getMessage(), e);
            }
        }
        return database;
    }

    /**
     * The SQL operations of the DAOs on the configured database.
     */
    public synchronized DatabaseOperations getDatabaseOperations() {
        if (databaseOperations == null) {
            try {
                databaseOperations = new JdbcDatabaseOperations(database());
            } catch (SQLException e) {
                throw new IllegalStateException(e.getMessage(), e);
            }
        }
        return databaseOperations;
    }

    /**
     * Fetches a pooled connection (manual commit) for the current thread.
     */
    public Connection acquireConnection() throws SQLException {
        Connection connection = database().getConnection();
        threadConnection.set(connection);
        threadConnectionOwner.set(this);
        return connection;
    }

    public void commit(Connection connection) throws SQLException {
        connection.commit();
    }

    public void rollback(Connection connection, Throwable cause) {
        rollbackWithError(connection, "Rollback", cause);
    }

    public void rollbackWithError(Connection connection, String message, Throwable cause) {
        if (cause != null) {
            Logger.logStackTraceWithMessage(cause, message);
        } else {
            Logger.logWarning(message);
        }
        if (connection == null) {
            return;
        }
        try {
            connection.rollback();
        } catch (SQLException e) {
            Logger.logStackTraceWithMessage(e, "Rollback failed");
        }
    }

    /**
     * Returns a connection to its pool; work not committed is rolled back.
     */
    public void release(Connection connection) {
        if (connection == null) {
            return;
        }
        if (threadConnection.get() == connection) {
            threadConnection.remove();
            threadConnectionOwner.remove();
        }
        try {
            database().releaseConnection(connection);
        } catch (SQLException e) {
            Logger.logStackTraceWithMessage(e, "Cannot release database connection");
        }
    }

    public boolean isDatabaseUp() {
        if (!hasConnection()) {
            return false;
        }
        try {
            Connection connection = database().getConnection();
            try {
                return connection.isValid(5);
            } finally {
                database().releaseConnection(connection);
            }
        } catch (SQLException e) {
            Logger.logWarning("Database is not reachable: " + e.getMessage());
            return false;
        }
    }

    /**
     * Whether the exception reports a violated unique constraint of the database.
     */
    public boolean isDuplicateKey(Exception exception) {
        try {
            return database().isUniqueViolation(exception);
        } catch (SQLException e) {
            return false;
        }
    }

    public boolean isDebugAllowed() {
        return serverConfig.isDebugEnabled();
    }

    public boolean isMaintenanceMode() {
        return serverConfig.isMaintenanceMode();
    }

    /**
     * The process's strong random generator.
     */
    public static final class RandomSource extends SecureRandom {

        private static final long serialVersionUID = 1L;

        public byte[] randomBytes(int count) {
            byte[] bytes = new byte[count];
            nextBytes(bytes);
            return bytes;
        }
    }
}
