/*
 * Pools the physical connections of one data source, which is created lazily from the connection
 * settings, and hands each one out wrapped in a dynamic proxy. acquire reuses an idle connection
 * after a validity check or opens a new one, waiting up to waitMillis while maxSize are out. The
 * Handle behind each proxy forwards calls until release, which closes tracked statements, rolls
 * back uncommitted work and passes the connection to giveBack. The idle deque, active counter and
 * enabled flag are guarded by the pool's monitor, and changes that can free a slot end in
 * notifyAll. Connections opened with other credentials bypass the count and are closed on release.
 */
package welroren.secsignerext;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.sql.ConnectionPoolDataSource;
import javax.sql.PooledConnection;

/**
 * A pool of physical database connections of one data source. Connections are handed out as
 * {@link TransactionConnection}s; releasing one rolls back what was not committed and puts the
 * physical connection back, unless it is broken or the pool is disabled.
 */
public class ConnectionPool {

    /** Pool size used when none is configured. */
    public static final int DEFAULT_MAX_SIZE = 20;

    /** How long a caller waits for a free connection when all are in use, in milliseconds. */
    public static final long DEFAULT_WAIT_MILLIS = 30000;

    /**
     * Shared by all pools, so every handle id is unique in the process; ids appear only in
     * messages and toString.
     */
    private static final AtomicLong handleCounter = new AtomicLong();

    private final String name;
    private final ConnectionSettings settings;
    private final int maxSize;
    private final long waitMillis;
    /**
     * Created on first need by getDataSource.
     */
    private ConnectionPoolDataSource dataSource;
    /**
     * Used as a stack: giveBack pushes and acquire polls the same end, so the most recently
     * returned connection is reused first.
     */
    private final Deque<PooledConnection> idle = new ArrayDeque<>();
    /**
     * Counts pooled connections handed out plus slots reserved while a new one is opened; acquire
     * keeps idle plus active at or below maxSize.
     */
    private int active;
    /**
     * Once false, acquire hands out nothing and giveBack closes returned connections instead of
     * queueing them.
     */
    private boolean enabled = true;

    public ConnectionPool(String name, ConnectionSettings settings, int maxSize, long waitMillis) {
        this.name = name;
        this.settings = settings;
        this.maxSize = maxSize;
        this.waitMillis = waitMillis;
    }

    public String getName() {
        return name;
    }

    /**
     * Returns the number of idle connections waiting in the pool.
     */
    public synchronized int getCount() {
        return idle.size();
    }

    /**
     * Returns the number of idle connections waiting in the pool.
     */
    public int getNonActiveCount() {
        return getCount();
    }

    /**
     * Returns the number of connections handed out and not yet released.
     */
    public synchronized int getActiveCount() {
        return active;
    }

    public synchronized boolean isActive() {
        return enabled;
    }

    /**
     * Enables or disables the pool. A disabled pool hands out no connections and closes the idle
     * ones; connections released into it are closed.
     */
    public synchronized void setEnabled(boolean isEnabled) {
        enabled = isEnabled;
        if (!isEnabled) {
            closeIdle();
        }
        // Wakes threads waiting in acquire so that, on disable, they leave the loop and fail at
        // once instead of waiting out their deadline.
        notifyAll();
    }

    /**
     * Takes a connection from the pool, opening a new one while the pool is below its size. When
     * all connections are in use, waits for one to be released.
     */
    public TransactionConnection acquire() throws SQLException {
        PooledConnection pc;
        synchronized (this) {
            // The deadline is fixed once, so a wakeup that loses the race for a freed connection
            // shortens the remaining wait. Example: waitMillis 30000 and a wakeup after 12000 ms
            // leaves rest 18000.
            long deadline = System.currentTimeMillis() + waitMillis;
            // Waits only while the pool is enabled, nothing is idle and all maxSize slots are
            // taken.
            while (enabled && idle.isEmpty() && active >= maxSize) {
                long rest = deadline - System.currentTimeMillis();
                if (rest <= 0) {
                    throw new SQLException("Connection pool \"" + name + "\": all " + maxSize
                            + " connections are in use.", "08004");
                }
                try {
                    wait(rest);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag that wait cleared, so callers can still see it.
                    Thread.currentThread().interrupt();
                    throw new SQLException("Interrupted while waiting for a connection of pool \"" + name + "\".", "08004");
                }
            }
            if (!enabled) {
                throw new SQLException("Connection pool \"" + name + "\" is disabled.", "08004");
            }
            pc = idle.poll();
            // Raised before leaving the lock, reserving the slot whether an idle connection was
            // taken or pc is null and a new one must be opened.
            active++;
        }
        try {
            if (pc != null) {
                Connection physical = pc.getConnection();
                // Idle connections are validated with a two-second timeout before reuse.
                if (physical.isValid(2)) {
                    return wrap(pc, physical, true);
                }
                // A connection that broke while idle is replaced by a new one.
                Logger.logWarning("Connection pool \"" + name + "\": dropping a broken idle connection.");
                // The slot reserved above stays counted and is used by the replacement opened
                // below.
                closeQuietly(pc);
            }
            pc = getDataSource().getPooledConnection();
            Connection physical = pc.getConnection();
            // Only newly opened connections get the search path here; a reused idle connection is
            // returned as it is.
            settings.setSearchPath(physical, true);
            return wrap(pc, physical, true);
        } catch (SQLException | RuntimeException e) {
            // No connection was handed out, so the reserved slot is given back and a waiter woken;
            // pc is null or the last connection tried.
            synchronized (this) {
                active--;
                notifyAll();
            }
            closeQuietly(pc);
            throw e;
        }
    }

    /**
     * Opens a connection of this pool's data source with other credentials. It is not pooled:
     * releasing it closes it.
     */
    public TransactionConnection acquire(String user, String password) throws SQLException {
        // Only the enabled flag is checked; this connection is not counted in active and never
        // waits for a slot.
        synchronized (this) {
            if (!enabled) {
                throw new SQLException("Connection pool \"" + name + "\" is disabled.", "08004");
            }
        }
        PooledConnection pc = getDataSource().getPooledConnection(user, password);
        try {
            Connection physical = pc.getConnection();
            settings.setSearchPath(physical, true);
            // Unpooled, so release closes the PooledConnection instead of calling giveBack.
            return wrap(pc, physical, false);
        } catch (SQLException | RuntimeException e) {
            closeQuietly(pc);
            throw e;
        }
    }

    /**
     * Closes the idle connections and disables the pool.
     */
    public synchronized void close() {
        setEnabled(false);
    }

    /**
     * Synchronized so that concurrent first acquires create one data source.
     */
    private synchronized ConnectionPoolDataSource getDataSource() throws SQLException {
        if (dataSource == null) {
            dataSource = settings.createDataSource();
        }
        return dataSource;
    }

    /**
     * Called from release of pooled handles; a connection marked not reusable, or one returned to
     * a disabled pool, is closed instead of queued.
     */
    private synchronized void giveBack(PooledConnection pc, boolean reusable) {
        active--;
        if (reusable && enabled) {
            idle.push(pc);
        } else {
            closeQuietly(pc);
        }
        notifyAll();
    }

    private synchronized void closeIdle() {
        PooledConnection pc;
        while ((pc = idle.poll()) != null) {
            closeQuietly(pc);
        }
    }

    private static void closeQuietly(PooledConnection pc) {
        if (pc != null) {
            try {
                pc.close();
            } catch (SQLException e) {
                Logger.logStackTrace(e);
            }
        }
    }

    private TransactionConnection wrap(PooledConnection pc, Connection physical, boolean pooled) {
        Handle handle = new Handle(pc, physical, pooled);
        // The handle keeps its proxy so that statement proxies can return it from getConnection.
        handle.proxy = (TransactionConnection) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {TransactionConnection.class}, handle);
        return handle.proxy;
    }

    /**
     * Unwraps reflective failures so callers see the exception thrown by the driver rather than
     * InvocationTargetException.
     */
    private static Object invoke(Object target, Method method, Object[] args) throws Throwable {
        try {
            return method.invoke(target, args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }

    /**
     * The connection handed to callers: passes calls on to the physical connection until it is
     * released, and keeps track of the statements opened through it.
     */
    private final class Handle implements InvocationHandler {
        private final PooledConnection pc;
        private final Connection physical;
        private final boolean pooled;
        private final String id = name + "#" + handleCounter.incrementAndGet();
        private final Set<Statement> statements = ConcurrentHashMap.newKeySet();
        private TransactionConnection proxy;
        private volatile boolean released;

        Handle(PooledConnection pc, Connection physical, boolean pooled) {
            this.pc = pc;
            this.physical = physical;
            this.pooled = pooled;
        }

        @Override
        public Object invoke(Object p, Method method, Object[] args) throws Throwable {
            // These methods are answered by the handle and work even after release; close means
            // release, so closing the proxy never closes the physical connection directly.
            switch (method.getName()) {
                case "release":
                case "close":
                    release();
                    return null;
                case "flush":
                    flush();
                    return null;
                case "isReleased":
                    return released;
                case "isClosed":
                    return released || physical.isClosed();
                case "toString":
                    return "TransactionConnection[" + id + "]";
                case "hashCode":
                    return System.identityHashCode(p);
                case "equals":
                    return p == args[0];
                default:
                    break;
            }
            // Every other call after release fails instead of reaching a connection another caller
            // may now hold.
            if (released) {
                throw new SQLException("Connection " + id + " has been released to its pool.", "08003");
            }
            Object result = ConnectionPool.invoke(physical, method, args);
            if (result instanceof Statement) {
                Statement stmt = (Statement) result;
                // Picks the interface the statement proxy implements: callable statements as
                // CallableStatement, other prepared ones as PooledPreparedStatement, the rest as
                // PooledStatement.
                Class<?> type = stmt instanceof java.sql.PreparedStatement
                        && !(stmt instanceof java.sql.CallableStatement)
                        ? PooledPreparedStatement.class : stmt instanceof java.sql.CallableStatement
                        ? java.sql.CallableStatement.class : PooledStatement.class;
                return trackStatement(stmt, type);
            }
            return result;
        }

        /**
         * Registers the statement so flush closes it if the caller does not; closing through the
         * proxy unregisters it, and getConnection yields the connection proxy rather than the
         * physical connection.
         */
        private Object trackStatement(Statement stmt, Class<?> type) {
            statements.add(stmt);
            return Proxy.newProxyInstance(ConnectionPool.class.getClassLoader(), new Class<?>[] {type},
                    (sp, method, args) -> {
                        if (method.getName().equals("close")) {
                            statements.remove(stmt);
                            stmt.close();
                            return null;
                        }
                        if (method.getName().equals("getConnection")) {
                            return proxy;
                        }
                        if (method.getName().equals("equals")) {
                            return sp == args[0];
                        }
                        if (method.getName().equals("hashCode")) {
                            return System.identityHashCode(sp);
                        }
                        return ConnectionPool.invoke(stmt, method, args);
                    });
        }

        void flush() {
            // Copies and clears first, so statements closed concurrently do not disturb the loop;
            // a failing close is logged and the rest are still closed.
            List<Statement> open = new ArrayList<>(statements);
            statements.clear();
            for (Statement stmt : open) {
                try {
                    stmt.close();
                } catch (SQLException e) {
                    Logger.logStackTrace(e);
                }
            }
        }

        void release() throws SQLException {
            // Set under the handle's lock so that of concurrent release or close calls exactly one
            // continues; the others return at once.
            synchronized (this) {
                if (released) {
                    return;
                }
                released = true;
            }
            flush();
            boolean reusable = pooled;
            try {
                if (physical.isClosed()) {
                    reusable = false;
                } else {
                    // Rolls back uncommitted work so the next user of this connection does not
                    // inherit an open transaction.
                    if (!physical.getAutoCommit()) {
                        physical.rollback();
                    }
                    // Closes the logical connection obtained from the PooledConnection, which
                    // stays open for reuse.
                    physical.close();
                }
            } catch (SQLException e) {
                // A failed check, rollback or close drops the connection instead of returning it
                // to the idle stack.
                Logger.logWarning("Connection " + id + " is dropped from its pool: " + e.getMessage());
                reusable = false;
            }
            if (pooled) {
                giveBack(pc, reusable);
            } else {
                // Unpooled connections are closed outright and never touch the active count.
                closeQuietly(pc);
            }
        }
    }
}
