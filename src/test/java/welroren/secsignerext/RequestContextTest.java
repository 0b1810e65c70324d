package welroren.secsignerext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.junit.jupiter.api.Test;

import welroren.common.PropertyUtil;

class RequestContextTest {

	/**
	 * The time suffix keeps the table name apart from any table left by an earlier run.
	 */
	private static final String TABLE = "t_ctx_request_" + System.currentTimeMillis();

	private static long rows(Connection connection) throws SQLException {
		try (Statement stmt = connection.createStatement(); ResultSet rs = stmt.executeQuery("SELECT count(*) FROM " + TABLE)) {
			rs.next();
			return rs.getLong(1);
		}
	}

	private static void execute(Connection connection, String sql) throws SQLException {
		try (Statement stmt = connection.createStatement()) {
			stmt.execute(sql);
		}
	}

	@Test
	void aRequestCommitsOrRollsBackItsConnectionAndReleasesIt() throws Exception {
		PropertyUtil props = new PropertyUtil();
		props.setProperty("main.JdbcUrl", "jdbc:postgresql://127.0.0.1:5432/test");
		props.setProperty("main.DbUser", "postgres");
		RequestContext context = new RequestContext(new ServerConfig(props));
		assertTrue(context.hasConnection());
		assertTrue(context.isDatabaseUp());

		Connection connection = context.acquireConnection();
		execute(connection, "CREATE TABLE " + TABLE + " (n INTEGER)");
		// Committed first, so the CREATE TABLE survives the rollback of the insert.
		context.commit(connection);
		execute(connection, "INSERT INTO " + TABLE + " VALUES (1)");
		context.rollback(connection, new SQLException("failed request"));
		// The rolled-back connection stays usable: the count query runs on it and finds no rows.
		assertEquals(0, rows(connection));
		execute(connection, "INSERT INTO " + TABLE + " VALUES (2)");
		context.commit(connection);
		// As a finished request does: the thread's connection goes back to the pool.
		RequestContext.release();
		// The connection handed out is a TransactionConnection, and the static release marks it
		// released.
		assertTrue(((TransactionConnection) connection).isReleased());

		Connection next = context.acquireConnection();
		try {
			// A new connection sees only the committed row 2.
			assertEquals(1, rows(next));
			execute(next, "DROP TABLE " + TABLE);
			context.commit(next);
		} finally {
			context.release(next);
		}
	}

	@Test
	void withoutADatabaseThereIsNoConnection() {
		RequestContext context = new RequestContext(new ServerConfig(new PropertyUtil()));
		assertFalse(context.hasConnection());
		assertFalse(context.isDatabaseUp());
		// Without a database, acquireConnection throws SQLException instead of returning null.
		assertThrows(SQLException.class, context::acquireConnection);
	}
}
