package welroren.secsignerext;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps the connection pools of the process by name. A pool is registered by
 * {@link DbConnection#configure} and opened on the first connect; pools are addressed by their
 * name or by the URL "jdbc:welroren:pool:&lt;name&gt;".
 */
public class ConnectionPoolManager {

    /** The URL prefix of a pool. */
    public static final String URL_PREFIX = "jdbc:welroren:pool:";

    private static final ConnectionPoolManager instance = new ConnectionPoolManager();

    private final Set<String> registered = ConcurrentHashMap.newKeySet();
    private final Map<String, ConnectionPool> pools = new ConcurrentHashMap<>();

    public static ConnectionPoolManager getInstance() {
        return instance;
    }

    /**
     * Registers a pool name. The pool itself is opened by the first connect.
     */
    public void registerConnection(String poolName, DbConnection dbConnection, ServerConfig config) {
        String key = toPoolName(poolName);
        registered.add(key);
        Logger.logInfo("JDBC: connection pool \"" + key + "\" registered.");
    }

    /**
     * Fetches a connection from the pool named by url, opening the pool with the given settings
     * on first use.
     */
    public TransactionConnection connect(String url, ConnectionSettings settings) throws SQLException {
        return poolFor(url, settings).acquire();
    }

    /**
     * Opens an unpooled connection to the database of the named pool with other credentials.
     */
    public TransactionConnection connect(String poolName, ConnectionSettings settings, String username,
                                         String password) throws SQLException {
        return poolFor(poolName, settings).acquire(username, password);
    }

    /**
     * Returns the open pool of this name.
     */
    public ConnectionPool getPool(String poolName) throws SQLException {
        ConnectionPool pool = pools.get(toPoolName(poolName));
        if (pool == null) {
            throw new SQLException("No connection pool \"" + poolName + "\" is open.");
        }
        return pool;
    }

    /**
     * Returns the open pools.
     */
    public Iterator<ConnectionPool> getPools() {
        return new ArrayList<>(pools.values()).iterator();
    }

    /**
     * Closes a pool and forgets its registration.
     */
    public void closePool(String poolName) {
        String key = toPoolName(poolName);
        registered.remove(key);
        ConnectionPool pool = pools.remove(key);
        if (pool != null) {
            pool.close();
        }
    }

    private ConnectionPool poolFor(String url, ConnectionSettings settings) throws SQLException {
        String key = toPoolName(url);
        if (!registered.contains(key)) {
            throw new SQLException("No connection pool \"" + key + "\" is registered.", "08001");
        }
        return pools.computeIfAbsent(key, k -> new ConnectionPool(k, settings, ConnectionPool.DEFAULT_MAX_SIZE,
                ConnectionPool.DEFAULT_WAIT_MILLIS));
    }

    private static String toPoolName(String url) {
        String name = url.trim().toLowerCase();
        return name.startsWith(URL_PREFIX) ? name.substring(URL_PREFIX.length()) : name;
    }
}
