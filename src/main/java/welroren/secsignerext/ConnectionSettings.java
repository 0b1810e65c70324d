package welroren.secsignerext;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.sql.ConnectionPoolDataSource;

import welroren.common.PropertyUtil;

/**
 * The settings and dialect of one database connection: where the database is, how its pool is
 * reached, how values are bound and read back, and how the database is set up. Subclasses
 * implement one database product.
 */
public abstract class ConnectionSettings {

    /** Class path of the SQL script that creates the tables and sequences. */
    public static final String SCHEMA_SCRIPT = "/sql/postgresql/schema.sql";

    /** Type code of an integer value. */
    public static final int TYPE_INTEGER = 2;
    /** Type code of a floating point value. */
    public static final int TYPE_DOUBLE = 3;
    /** Type code of a text value. */
    public static final int TYPE_STRING = 4;
    /** Type code of a point in time. */
    public static final int TYPE_TIMESTAMP = 5;
    /** Type code of a byte array. */
    public static final int TYPE_BYTES = 6;
    /** Type code of a decimal value. */
    public static final int TYPE_DECIMAL = 7;
    /** Type code of a boolean value. */
    public static final int TYPE_BOOLEAN = 10;
    /** Type code of a certificate fingerprint. */
    public static final int TYPE_FINGERPRINT = 12;
    /** Type code of a long value. */
    public static final int TYPE_LONG = 14;
    /** Type code of any other value, bound as an object. */
    public static final int TYPE_OBJECT = 0;

    private final ServerConfig config;
    private final RequestContext context;
    private final String connectionId;
    private final String poolUrl;
    private final boolean useSequences;
    private DbConnection dbConnection;

    /**
     * @param config server configuration holding the connection's settings
     * @param context the process context
     * @param connId the connection ID, also the pool's name
     * @param url the pool's URL ("jdbc:welroren:pool:&lt;name&gt;"), or null for the connection ID
     * @param useSequences whether generated IDs are read back from sequences
     */
    protected ConnectionSettings(ServerConfig config, RequestContext context, String connId, String url,
                                 boolean useSequences) {
        this.config = config;
        this.context = context;
        this.connectionId = connId;
        this.poolUrl = url != null ? url : ConnectionPoolManager.URL_PREFIX + connId.trim().toLowerCase();
        this.useSequences = useSequences;
    }

    public ServerConfig getConfig() {
        return config;
    }

    public RequestContext getContext() {
        return context;
    }

    public String getConnectionId() {
        return connectionId;
    }

    /** Returns the connection ID, which names the pool. */
    public String getName() {
        return connectionId;
    }

    /** Returns the URL of the pool. */
    public String getPoolName() {
        return poolUrl;
    }

    public boolean isUseSequences() {
        return useSequences;
    }

    // ---------------------------------------------------------------- connections

    /**
     * Registers this connection's pool. Must run before the first {@link #getConnection()}.
     */
    public synchronized void open() throws SQLException {
        if (dbConnection == null) {
            DbConnection db = new DbConnection(this);
            db.configure(config, connectionId);
            dbConnection = db;
        }
    }

    /**
     * Fetches a connection of this settings' pool, in manual-commit mode.
     */
    public TransactionConnection getConnection() throws SQLException {
        open();
        return dbConnection.getConnection();
    }

    /**
     * Returns a connection to its pool.
     */
    public void releaseConnection(Connection conn) {
        if (conn != null) {
            if (dbConnection != null) {
                dbConnection.returnConnection(conn);
            } else {
                try {
                    conn.close();
                } catch (SQLException e) {
                    Logger.logStackTrace(e);
                }
            }
        }
    }

    /**
     * Rolls back the connection's transaction, logging the cause.
     */
    public void rollbackConnection(Connection conn, Exception cause) throws SQLException {
        if (cause != null) {
            log("JDBC in " + connectionId + ": rollback: " + cause.getMessage(), 1);
        }
        conn.rollback();
    }

    /**
     * Prepares a fetched connection for a transaction.
     */
    public void configureTransaction(Connection conn, boolean readOnly) throws SQLException {
        conn.setReadOnly(readOnly);
    }

    /**
     * Closes a statement; a failure is only logged.
     */
    public void closeStatement(Statement stmt) {
        if (stmt != null) {
            try {
                stmt.close();
            } catch (SQLException e) {
                Logger.logStackTrace(e);
            }
        }
    }

    /**
     * Adds the connection properties (user, password, ...) of the connection to pu.
     */
    public void addConnectionProperties(ServerConfig serverConf, String connId, PropertyUtil pu) {
        try {
            String user = serverConf.getDbUser(connId);
            String password = serverConf.getDbPassword(connId);
            if (user != null) {
                pu.setProperty("user", user);
            }
            if (password != null) {
                pu.setProperty("password", password);
            }
        } catch (IOException e) {
            Logger.logStackTrace(e);
        }
    }

    /**
     * Returns settings for a direct connection to the server, for the setup step.
     */
    public DataSourceSettings getDataSourceSettings(boolean withDatabase) {
        PropertyUtil pu = new PropertyUtil();
        addConnectionProperties(config, connectionId, pu);
        Properties props = new Properties();
        for (String key : pu.stringPropertyNames()) {
            props.setProperty(key, pu.getProperty(key));
        }
        DataSourceSettings ds = new DataSourceSettings(getServerUrl(), props);
        if (withDatabase) {
            applyDatabaseName(ds);
        }
        return ds;
    }

    // ---------------------------------------------------------------- logging

    /** Returns 2 when tracing is on, else 0. */
    public int getLogLevel() {
        return config != null && config.isTraceEnabled() ? 2 : 0;
    }

    /** Logs a message: level 0 always, higher levels only up to the log level. */
    public void log(String msg, int level) {
        if (level == 0) {
            Logger.logInfo(msg);
        } else if (level <= getLogLevel()) {
            Logger.logTrace(msg);
        }
    }

    /** Logs a message of a category; see {@link #log(String, int)}. */
    public void log(String msg, int level, int category) {
        log(msg, level);
    }

    /** Logs a trace message when the log level reaches level. */
    public void trace(String msg, int level) {
        if (level <= getLogLevel()) {
            Logger.logTrace(msg);
        }
    }

    // ---------------------------------------------------------------- values

    /**
     * Returns the type code for values of a Java type.
     */
    public static int typeCodeOf(Class<?> type) {
        if (type == Integer.class || type == int.class || type == Short.class || type == short.class
                || type == Byte.class || type == byte.class) {
            return TYPE_INTEGER;
        } else if (type == Long.class || type == long.class) {
            return TYPE_LONG;
        } else if (type == Double.class || type == double.class || type == Float.class || type == float.class) {
            return TYPE_DOUBLE;
        } else if (type == String.class) {
            return TYPE_STRING;
        } else if (java.util.Date.class.isAssignableFrom(type)) {
            return TYPE_TIMESTAMP;
        } else if (type == byte[].class) {
            return TYPE_BYTES;
        } else if (type == BigDecimal.class) {
            return TYPE_DECIMAL;
        } else if (type == Boolean.class || type == boolean.class) {
            return TYPE_BOOLEAN;
        } else if (type == CertFingerprint.class) {
            return TYPE_FINGERPRINT;
        }
        return TYPE_OBJECT;
    }

    /**
     * Binds a value, or NULL, of the given type code.
     */
    public void bind(PreparedStatement pstmt, int parIdx, Object value, int sqlType) throws SQLException {
        if (value == null) {
            setNullParameter(pstmt, parIdx, sqlType);
        } else if (value instanceof ByteArrayValue) {
            setParameter(pstmt, parIdx, java.util.Base64.getEncoder().encodeToString(((ByteArrayValue) value).getBytes()), TYPE_STRING);
        } else if (value instanceof Enum) {
            setParameter(pstmt, parIdx, ((Enum<?>) value).name(), TYPE_STRING);
        } else {
            setParameter(pstmt, parIdx, value, sqlType);
        }
    }

    /**
     * Converts a decimal read from the database to the type of a setter parameter.
     */
    protected Object convertDecimal(String parameterType, BigDecimal value) {
        switch (parameterType) {
            case "java.lang.Long":
            case "long":
                return value.longValue();
            case "java.lang.Integer":
            case "int":
                return value.intValue();
            case "java.lang.Short":
            case "short":
                return value.shortValue();
            case "java.lang.Double":
            case "double":
                return value.doubleValue();
            case "java.lang.Float":
            case "float":
                return value.floatValue();
            case "java.lang.String":
                return value.toPlainString();
            default:
                return value;
        }
    }

    /**
     * Converts an integer read from the database to the type of a setter parameter.
     */
    protected Object convertInteger(String parameterType, Integer value) {
        switch (parameterType) {
            case "java.lang.Long":
            case "long":
                return value.longValue();
            case "java.lang.Short":
            case "short":
                return value.shortValue();
            case "java.lang.Double":
            case "double":
                return value.doubleValue();
            case "java.math.BigDecimal":
                return BigDecimal.valueOf(value);
            case "java.lang.String":
                return value.toString();
            default:
                return value;
        }
    }

    // ---------------------------------------------------------------- names

    /**
     * Returns the table name qualified by the configured schema, unless it is qualified already.
     */
    public String qualifyTableName(String tableName) {
        String schema = config.getSchema(connectionId);
        if (schema == null || schema.trim().isEmpty() || tableName.indexOf('.') > -1) {
            return tableName;
        }
        return schema.trim() + "." + tableName;
    }

    /**
     * Returns the name of the sequence which fills the ID column of a table.
     */
    public String getSequenceName(String tableName) {
        return tableName.substring(tableName.indexOf('.') + 1) + "ID";
    }

    /**
     * Returns the SQL that reads the last value a sequence generated in this session.
     */
    public String getCurrvalSql(String qualifiedTable, String seqName) {
        return currvalSql(qualifiedTable, seqName);
    }

    /**
     * Returns the SQL that inserts a row with default values only.
     */
    public String getDefaultValuesInsertSql(String tableName, String seqColumn) {
        return getInsertDefaultValuesSql(tableName, seqColumn);
    }

    /**
     * Raises the ID sequence of a table to the highest ID in use.
     */
    public void synchronizeSequence(String table, Connection conn) {
        syncSequence(table, conn);
    }

    // ---------------------------------------------------------------- setup

    /**
     * The setup step: creates the database if it does not exist, the configured schema (and its
     * user) if missing, and the tables and sequences of the schema script that are missing.
     *
     * @param autoTableCreate whether SET statements of the script are run as well
     */
    public void setupDatabase(boolean autoTableCreate) throws SQLException, IOException {
        try (Connection probe = getDataSourceSettings(true).openConnection()) {
            log("JDBC: database of " + connectionId + " reachable.", 1);
        } catch (SQLException e) {
            if (!"3D000".equals(e.getSQLState())) {
                throw e;
            }
            try (Connection server = getDataSourceSettings(false).openConnection()) {
                server.setAutoCommit(true);
                createDatabase(server);
            }
        }

        Connection conn = getConnection();
        try {
            String schema = config.getSchema(connectionId);
            if (!exists(conn, "SELECT 1 FROM pg_catalog.pg_namespace WHERE nspname = ?", schema)) {
                String user = config.getDbUser(connectionId);
                if (exists(conn, "SELECT 1 FROM pg_catalog.pg_roles WHERE rolname = ?", user)) {
                    if (schema != null && !schema.trim().isEmpty()) {
                        Statement stmt = conn.createStatement();
                        try {
                            String sql = "CREATE SCHEMA " + schema.toUpperCase() + " AUTHORIZATION " + user;
                            log("JDBC in " + connectionId + ": " + sql, 0);
                            stmt.execute(sql);
                        } finally {
                            closeStatement(stmt);
                        }
                    }
                } else {
                    createUserAndSchema(user, config.getDbPassword(connectionId), conn);
                }
                conn.commit();
            }
            boolean empty = isDatabaseEmpty();
            Logger.logInfo("JDBC in " + connectionId + ": applying the schema script"
                    + (empty ? " to an empty database." : "; existing tables are kept."));
            executeScript(readScript(SCHEMA_SCRIPT), autoTableCreate, conn);
            conn.commit();
        } catch (SQLException | IOException e) {
            rollbackConnection(conn, e);
            throw e;
        } finally {
            releaseConnection(conn);
        }
    }

    /**
     * Runs the statements of a script, one by one, in the given connection.
     */
    public void executeScript(String script, boolean autoTableCreate, Connection conn) throws SQLException {
        for (String sql : splitScript(script)) {
            String stmtSql = filterStatement(sql, "", autoTableCreate);
            if (stmtSql.trim().startsWith("--")) {
                continue;
            }
            Statement stmt = conn.createStatement();
            try {
                log("JDBC in " + connectionId + ": " + stmtSql, 1, 20);
                stmt.execute(stmtSql);
            } finally {
                closeStatement(stmt);
            }
        }
    }

    /**
     * Reads a script from the class path.
     */
    public static String readScript(String resource) throws IOException {
        try (InputStream in = ConnectionSettings.class.getResourceAsStream(resource)) {
            if (in == null) {
                throw new IOException("SQL script " + resource + " not found.");
            }
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Splits a script into statements at each ';' that ends a line; lines starting with "--" are
     * dropped.
     */
    static List<String> splitScript(String script) {
        List<String> statements = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        for (String line : script.split("\r?\n")) {
            String trimmed = line.trim();
            if (trimmed.isEmpty() || trimmed.startsWith("--")) {
                continue;
            }
            current.append(line).append('\n');
            if (trimmed.endsWith(";")) {
                String sql = current.toString().trim();
                statements.add(sql.substring(0, sql.length() - 1));
                current.setLength(0);
            }
        }
        if (current.toString().trim().length() > 0) {
            statements.add(current.toString().trim());
        }
        return statements;
    }

    private static boolean exists(Connection conn, String sql, String name) throws SQLException {
        try (PreparedStatement pstmt = conn.prepareStatement(sql)) {
            pstmt.setString(1, name == null ? null : name.toLowerCase());
            try (ResultSet rs = pstmt.executeQuery()) {
                return rs.next();
            }
        }
    }

    // ---------------------------------------------------------------- dialect

    /** Returns the SQL that reads the current value of a sequence. */
    protected abstract String currvalSql(String qualifiedTable, String seqName);

    /** Filters a statement of the schema script before it is run. */
    protected abstract String filterStatement(String sqlStmt, String createProtocolSuffix, boolean autoTableCreate);

    /** Returns the SQL inserting a row of default values. */
    protected abstract String getInsertDefaultValuesSql(String tableName, String seqColumn);

    /** Returns the server's version text. */
    protected abstract String getServerVersion();

    /** Whether the exception tells of a broken network connection. */
    protected abstract boolean isConnectionError(Throwable exc);

    /** Sets the configured database name on direct connection settings. */
    protected abstract void applyDatabaseName(DataSourceSettings ds);

    /** Runs the batch of a prepared statement. */
    protected abstract void executeBatch(PreparedStatement pstmt) throws SQLException;

    /** Raises a table's ID sequence to the highest ID in use. */
    protected abstract void syncSequence(String table, Connection conn);

    /** Creates the data source the pool opens its connections from. */
    public abstract ConnectionPoolDataSource createDataSource() throws SQLException;

    public abstract String getProductName();

    /** Returns the JDBC URL of the server without database name. */
    public abstract String getServerUrl();

    public abstract String openParenthesis(BusinessObject rel, String ownTable, boolean asUpdate);

    public abstract String openParenthesisForSchema(BusinessObject rel, String ownTable, boolean asUpdate);

    /** Whether the exception tells of a wrong user name or password, or a missing database. */
    public boolean isAuthenticationError(Exception exc) {
        return false;
    }

    public abstract boolean isDatabaseEmpty() throws SQLException;

    /** Whether the exception tells of a duplicate key. */
    public abstract boolean isUniqueViolation(Exception exc);

    public abstract int getDialectId();

    public abstract int getLobLength(Object attrObj, Method setMet, Object[] setMetValues, Connection conn);

    public abstract void createDatabase(Connection conn) throws SQLException, IOException;

    public abstract void createUserAndSchema(String ownerId, String passwd, Connection conn)
            throws SQLException, IOException;

    /** Calls a setter with a value read from the database, converting it where needed. */
    public abstract void invokeSetter(Method setMet, Object attrObj, Object[] setMetValues, Connection conn);

    public abstract void logSslStatus(Connection conn) throws SQLException;

    public abstract void setNullParameter(PreparedStatement pstmt, int parIdx, int sqlType) throws SQLException;

    public abstract void setParameter(PreparedStatement pstmt, int parIdx, Object value, int sqlType)
            throws SQLException;

    public abstract void setSearchPath(Connection conn, boolean failIfDbNotAvailable) throws SQLException;
}
