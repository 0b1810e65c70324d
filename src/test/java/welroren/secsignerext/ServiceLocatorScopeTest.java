/*
 * Checks what a request scope of the shared ServiceLocator keeps and what it commits. clearCache
 * throws away the services built so far but keeps the objects registered for the request. A JDBC
 * Connection registered in the scope becomes the connection that the locator's transaction
 * commits. Both tests reset the singleton before they start, and again after each test, so that
 * neither test sees the other's registrations.
 */
package welroren.secsignerext;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.Statement;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class ServiceLocatorScopeTest {

	@AfterEach
	void endRequest() {
		// The locator is a process-wide singleton, so anything left registered here would leak
		// into the next test.
		ServiceLocator.getInstance().reset();
	}

	@Test
	void clearCacheRebuildsTheServicesAndKeepsWhatTheRequestRegistered() throws Exception {
		ServiceLocator locator = ServiceLocator.getInstance();
		locator.reset();
		// ThemeCacheService can only be resolved once a SessionContext is registered, so this
		// minimal anonymous session is enough to build it.
		SessionContext session = new SessionContext() {
			public String getSessionId() { return "s"; }
			public Long getOrgId() { return 1L; }
			public Long getUserId() { return 7L; }
			public String getLoginIdentifier() { return "alice"; }
			public String getUserName() { return "alice"; }
			public int getSessionType() { return 0; }
		};
		locator.register(SessionContext.class, session);
		ThemeCacheService themes = locator.getService(ThemeCacheService.class);

		locator.clearCache();
		// The registered session survives clearCache as the very same object, while the service
		// resolved from it is rebuilt as a new instance.
		assertSame(session, locator.getRegistered(SessionContext.class));
		assertNotSame(themes, locator.getService(ThemeCacheService.class));
	}

	@Test
	void theTransactionCommitsTheRequestsConnection() throws Exception {
		ServiceLocator locator = ServiceLocator.getInstance();
		locator.reset();
		assertFalse(locator.isTransactionActive());
		// With no Connection registered there is no active transaction, and committing it fails
		// with a RestException instead of doing nothing.
		assertThrows(RestException.class, () -> locator.getTransaction().commit());

		RequestContext context = RequestContext.current();
		Connection connection = context.acquireConnection();
		try {
			locator.register(Connection.class, connection);
			// Registering the request's connection is all it takes to make the transaction active.
			assertTrue(locator.isTransactionActive());
			try (Statement statement = connection.createStatement()) {
				// A temporary table belongs only to this connection's session, so the test leaves
				// no table behind in the shared schema.
				statement.execute("CREATE TEMP TABLE locator_commit (n int)");
				statement.execute("INSERT INTO locator_commit VALUES (1)");
			}
			locator.getTransaction().commit();
			// This rollback proves the commit reached this connection: had the insert not been
			// committed, it would be undone here and the select would find no row.
			connection.rollback();
			try (Statement statement = connection.createStatement()) {
				assertTrue(statement.executeQuery("SELECT n FROM locator_commit").next(), "the insert was committed");
				statement.execute("DROP TABLE locator_commit");
			}
			// Commits the DROP so the connection goes back with nothing pending.
			connection.commit();
		} finally {
			context.release(connection);
		}
	}
}
