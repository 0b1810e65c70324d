package welroren.secsignerext;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.junit.jupiter.api.Test;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

/**
 * The password login at an LDAP directory of the org, as the password check with an LDAP server
 * id runs it: the stored directory gives the connector, which finds the account by its name and
 * binds as it. The directory is an in-JVM LDAP server; without a licence a correct password is
 * refused after the bind.
 */
class LdapPasswordLoginTest {

	private static final String BASE = "dc=example,dc=com";

	@Test
	void theAccountNameIsResolvedAndBoundAtTheStoredDirectory() throws Exception {
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(BASE);
		config.setSchema(null);
		config.addAdditionalBindCredentials("cn=admin," + BASE, "adminpw");
		config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", 0));
		InMemoryDirectoryServer server = new InMemoryDirectoryServer(config);
		server.add("dn: " + BASE, "objectClass: domain", "dc: example");
		server.add("dn: ou=Users," + BASE, "objectClass: organizationalUnit", "ou: Users");
		server.add("dn: ou=Groups," + BASE, "objectClass: organizationalUnit", "ou: Groups");
		server.add("dn: cn=John Doe,ou=Users," + BASE, "objectClass: user", "objectClass: person", "cn: John Doe", "sAMAccountName: jdoe",
				"userPassword: pw1");
		server.startListening();

		TestDatabase database = TestDatabase.create("t_ldap_login_", true);
		RequestContext context = database.getContext();
		Connection conn = context.acquireConnection();
		// as at the server start and for each request: the org configurations, the request's connection
		OrgConfigInheritance.initConfigs();
		ServiceLocator.getInstance().register(Connection.class, conn);
		try {
			long dirId;
			try (PreparedStatement stmt = conn.prepareStatement("INSERT INTO extldapdir (name, orgid, url, login, password, usersbasedn, "
					+ "usergroupbasedn, active) VALUES ('corp', 7, ?, ?, 'adminpw', ?, ?, 1) RETURNING extldapdirid")) {
				stmt.setString(1, "ldap://127.0.0.1:" + server.getListenPort());
				stmt.setString(2, "cn=admin," + BASE);
				stmt.setString(3, "ou=Users," + BASE);
				stmt.setString(4, "ou=Groups," + BASE);
				try (ResultSet rs = stmt.executeQuery()) {
					rs.next();
					dirId = rs.getLong(1);
				}
			}
			ExtLdapDirMetadata directories = new ExtLdapDirMetadata(context, null);
			assertNull(directories.findConnector(dirId, 8L, false, conn));
			SecSignLdapConnector connector = directories.findConnector(dirId, 7L, true, conn);

			ServiceException wrong = assertThrows(ServiceException.class, () -> connector.authenticateUser("jdoe", "nope"));
			assertTrue(!wrong.getMessage().contains("license"), wrong.getMessage());
			assertThrows(ServiceException.class, () -> connector.authenticateUser("nobody", "pw1"));
			ServiceException unlicensed = assertThrows(ServiceException.class, () -> connector.authenticateUser("jdoe", "pw1"));
			assertTrue(unlicensed.getMessage().contains("license problem"), unlicensed.getMessage());
		} finally {
			ServiceLocator.getInstance().reset();
			conn.rollback();
			context.release(conn);
			database.drop();
			server.shutDown(true);
		}
	}
}
