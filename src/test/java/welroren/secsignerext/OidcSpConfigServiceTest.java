/*
 * Checks that a tenant reading the OIDC SP configuration inherited sees its parent's providers but
 * can change only its own. The test builds a new PostgreSQL schema and seeds parent org 41 and
 * tenant 42. It points the static RequestContext instance at its own context and gets
 * OidcSpConfigService from a reset ServiceLocator that holds the test connection. The finally
 * block restores the previous instance, resets the locator, drops the schema and closes the pool.
 */
package welroren.secsignerext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.Statement;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import welroren.common.PropertyUtil;
import welroren.mobile.bo.OidcIdentityProv;

/**
 * The OIDC identity providers of an organisation through the config store: a tenant that reads
 * them inherited also sees its parent's, but changes only its own.
 */
class OidcSpConfigServiceTest {

	/**
	 * Only the name, the name-derived client id and redirect URI, and a fixed authorization URL
	 * are set, so "corp" and "local" differ in name, client id and redirect URI.
	 */
	private static OidcIdentityProv idp(String name) {
		OidcIdentityProv idp = new OidcIdentityProv();
		idp.setName(name);
		idp.setClientId("client-" + name);
		idp.setAuthorizationUrl("https://idp.example.org/authorize");
		idp.setRedirectUri("https://sign.example.org/OpenIDIdentityBrokerLogin/" + name);
		return idp;
	}

	/**
	 * Sorting the names keeps the assertions independent of the row order getSpProviders returns.
	 */
	private static List<String> names(List<OidcIdentityProv> idps) {
		return idps.stream().map(OidcIdentityProv::getName).sorted().collect(Collectors.toList());
	}

	@Test
	void aTenantReadsInheritedProvidersButChangesOnlyItsOwn() throws Exception {
		// The millisecond suffix gives each run its own schema, which the finally block drops with
		// CASCADE.
		String schema = "t_oidc_sp_" + System.currentTimeMillis();
		PropertyUtil props = new PropertyUtil();
		props.setProperty("main.JdbcUrl", "jdbc:postgresql://127.0.0.1:5432/test");
		props.setProperty("main.DbUser", "postgres");
		props.setProperty("main.Schema", schema);
		RequestContext context = new RequestContext(new ServerConfig(props));
		ConnectionSettings database = ((JdbcDatabaseOperations) context.getDatabaseOperations()).getSettings();
		database.setupDatabase(false);
		// The private static field is replaced so that code reaching RequestContext statically
		// gets this context; the old value is kept for restoring.
		Field current = RequestContext.class.getDeclaredField("instance");
		current.setAccessible(true);
		Object previous = current.get(null);
		current.set(null, context);
		Connection conn = context.acquireConnection();
		try {
			try (Statement stmt = conn.createStatement()) {
				stmt.execute("INSERT INTO org (orgid, name, parentid) VALUES (41, 'Parent', NULL), (42, 'Tenant', 41)");
				// readinherited 1 for 'OIDCSPConfig' on org 42 is the row that makes the tenant's
				// listing include org 41's providers.
				stmt.execute("INSERT INTO orginheritconfig (orgid, configname, readinherited) VALUES (42, 'OIDCSPConfig', 1)");
			}
			ServiceLocator locator = ServiceLocator.getInstance();
			// Resetting first clears earlier registrations, so the service is built with this
			// test's connection.
			locator.reset();
			locator.register(Connection.class, conn);
			OidcSpConfigService service = locator.getService(OidcSpConfigService.class);

			service.saveSpProvider(idp("corp"), 41L);
			service.saveSpProvider(idp("local"), 42L);
			assertEquals(List.of("corp"), names(service.getSpProviders(41L)));
			assertEquals(List.of("corp", "local"), names(service.getSpProviders(42L)));

			// Org 41 holds only "corp" at this point, so get(0) is that provider.
			Long corpId = service.getSpProviders(41L).get(0).getId();
			Long localId = service.getSpProviders(42L).stream().filter(i -> i.getName().equals("local")).findFirst().get().getId();
			// The tenant reaches the parent's provider by id, but the parent does not see the
			// tenant's. Deleting the inherited one as the tenant throws ServiceException.
			assertNotNull(service.getSpProvider(42L, corpId));
			assertNull(service.getSpProvider(41L, localId));
			assertThrows(ServiceException.class, () -> service.deleteSpProvider(42L, corpId));
			service.deleteSpProvider(42L, localId);
			assertEquals(List.of("corp"), names(service.getSpProviders(42L)));
		} finally {
			current.set(null, previous);
			ServiceLocator.getInstance().reset();
			try (Statement stmt = conn.createStatement()) {
				stmt.execute("DROP SCHEMA " + schema + " CASCADE");
				// The commit applies the DROP before the connection is released.
				conn.commit();
			} finally {
				context.release(conn);
				ConnectionPoolManager.getInstance().closePool(RequestContext.DB_CONNECTION_ID);
			}
		}
	}
}
