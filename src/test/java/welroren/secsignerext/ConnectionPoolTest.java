/*
 * Each ConnectionSettings is a PostgreSqlAdapter built from properties prefixed with its connId,
 * and its pool is reached and closed under that same name through ConnectionPoolManager. One pool,
 * "pooltest", serves a schema created in BeforeAll and dropped in AfterAll; two others point at a
 * port with no server and at a missing database to measure retry timing. The server's backend
 * process id shows whether two handles share one physical connection.
 */
package welroren.secsignerext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import welroren.common.PropertyUtil;

/**
 * The pool's rules: a released connection goes back to its pool with its work rolled back, a
 * released handle is dead, a disabled pool hands out nothing, and fetching retries only
 * network failures.
 */
class ConnectionPoolTest {

    /**
     * The time suffix keeps the schema name apart from any schema left by an earlier run.
     */
    private static final String SCHEMA = "t_data_pool_" + System.currentTimeMillis();

    private static ConnectionSettings pool;

    /**
     * maxRetries is the number of attempts and retryDelay the pause in milliseconds between them,
     * as the retry test's three attempts with two pauses show.
     */
    private static ConnectionSettings settings(String connId, String url, int maxRetries, long retryDelay)
            throws Exception {
        PropertyUtil props = new PropertyUtil();
        props.setProperty(connId + ".JdbcUrl", url);
        props.setProperty(connId + ".DbUser", "postgres");
        props.setProperty(connId + ".Schema", SCHEMA);
        props.setProperty(connId + ".MaxRetries", String.valueOf(maxRetries));
        props.setProperty(connId + ".RetryDelay", String.valueOf(retryDelay));
        props.setProperty(connId + ".LoginTimeout", "2");
        ServerConfig config = new ServerConfig(props);
        return new PostgreSqlAdapter(config, new RequestContext(config), connId, null);
    }

    @BeforeAll
    static void createPool() throws Exception {
        // One attempt and no delay, so a failing setup fails at once.
        pool = settings("pooltest", "jdbc:postgresql://127.0.0.1:5432/test", 1, 0);
        TransactionConnection c = pool.getConnection();
        try (Statement stmt = c.createStatement()) {
            stmt.execute("CREATE SCHEMA " + SCHEMA);
            stmt.execute("CREATE TABLE " + SCHEMA + ".note (txt TEXT)");
            // Committed before release, since release rolls back whatever work is open.
            c.commit();
        } finally {
            c.release();
        }
    }

    @AfterAll
    static void dropSchema() throws Exception {
        TransactionConnection c = pool.getConnection();
        try (Statement stmt = c.createStatement()) {
            stmt.execute("DROP SCHEMA " + SCHEMA + " CASCADE");
            c.commit();
        } finally {
            c.release();
            // The pool is closed only after the last connection is back in it.
            ConnectionPoolManager.getInstance().closePool("pooltest");
        }
    }

    /**
     * The same pid means the pool handed back the same server session.
     */
    private static int backendPid(TransactionConnection c) throws SQLException {
        try (Statement stmt = c.createStatement(); ResultSet rs = stmt.executeQuery("SELECT pg_backend_pid()")) {
            rs.next();
            return rs.getInt(1);
        }
    }

    private static long notes(TransactionConnection c) throws SQLException {
        // The table name is not qualified, so this relies on the pool's connections finding note
        // in SCHEMA.
        try (Statement stmt = c.createStatement(); ResultSet rs = stmt.executeQuery("SELECT count(*) FROM note")) {
            rs.next();
            return rs.getLong(1);
        }
    }

    @Test
    void releaseReturnsTheConnectionAndRollsBackItsWork() throws Exception {
        ConnectionPool cp = ConnectionPoolManager.getInstance().getPool("pooltest");
        TransactionConnection c = pool.getConnection();
        // With autocommit off, the insert below stays open until a commit or rollback.
        assertFalse(c.getAutoCommit());
        int pid = backendPid(c);
        try (Statement stmt = c.createStatement()) {
            stmt.execute("INSERT INTO note VALUES ('not committed')");
        }
        int idle = cp.getCount();
        c.release();
        // The released connection joins the idle count rather than being closed.
        assertEquals(idle + 1, cp.getCount());

        TransactionConnection again = pool.getConnection();
        try {
            // The next fetch reuses that session, and the zero count shows the pending insert was
            // rolled back, not committed.
            assertEquals(pid, backendPid(again));
            assertEquals(0, notes(again));
        } finally {
            pool.releaseConnection(again);
        }
    }

    @Test
    void aReleasedConnectionCannotBeUsed() throws Exception {
        TransactionConnection c = pool.getConnection();
        c.release();
        assertTrue(c.isClosed());
        assertThrows(SQLException.class, c::createStatement);
        int idle = ConnectionPoolManager.getInstance().getPool("pooltest").getCount();
        // A second release of the same handle is ignored and adds nothing to the idle count.
        c.release();
        assertEquals(idle, ConnectionPoolManager.getInstance().getPool("pooltest").getCount());
    }

    @Test
    void aConnectionThatBrokeWhileIdleIsReplaced() throws Exception {
        TransactionConnection first = pool.getConnection();
        // Both are held at once so that second is another session, able to end first's session
        // after it goes idle.
        TransactionConnection second = pool.getConnection();
        int pid = backendPid(first);
        first.release();
        try (Statement stmt = second.createStatement()) {
            // Ends the server process of the idle connection, leaving the pool holding a broken
            // one.
            stmt.execute("SELECT pg_terminate_backend(" + pid + ")");
        } finally {
            second.release();
        }
        TransactionConnection c = pool.getConnection();
        TransactionConnection d = pool.getConnection();
        try {
            // Neither of two fetches may get the terminated session back.
            assertTrue(backendPid(c) != pid && backendPid(d) != pid);
        } finally {
            c.release();
            d.release();
        }
    }

    @Test
    void aDisabledPoolHandsOutNoConnection() throws Exception {
        DbConnection.setPoolEnabled("pooltest", false);
        try {
            assertFalse(DbConnection.isPoolActive("pooltest"));
            assertThrows(SQLException.class, pool::getConnection);
        } finally {
            DbConnection.setPoolEnabled("pooltest", true);
        }
        // Re-enabled in finally; this fetch and release show the pool works again for the other
        // tests.
        pool.releaseConnection(pool.getConnection());
    }

    @Test
    void networkFailuresAreRetriedWithDelay() throws Exception {
        // Port 1 is expected to have no server, so each attempt fails on the network: three
        // attempts with 300 ms pauses take at least 2 × 300 = 600 ms.
        ConnectionSettings down = settings("retrytest", "jdbc:postgresql://127.0.0.1:1/test", 3, 300);
        long start = System.currentTimeMillis();
        assertThrows(SQLException.class, down::getConnection);
        assertTrue(System.currentTimeMillis() - start >= 600, "three attempts with two pauses");
        ConnectionPoolManager.getInstance().closePool("retrytest");
    }

    @Test
    void authenticationFailuresAreNotRetried() throws Exception {
        // The database name does not exist, so the server refuses the login; with a 5000 ms delay,
        // any retry would push the time past 5000.
        ConnectionSettings missing = settings("authtest", "jdbc:postgresql://127.0.0.1:5432/no_such_db_" + SCHEMA, 3, 5000);
        long start = System.currentTimeMillis();
        SQLException e = assertThrows(SQLException.class, missing::getConnection);
        assertTrue(missing.isAuthenticationError(e));
        assertTrue(System.currentTimeMillis() - start < 5000, "no pause before giving up");
        ConnectionPoolManager.getInstance().closePool("authtest");
    }
}
