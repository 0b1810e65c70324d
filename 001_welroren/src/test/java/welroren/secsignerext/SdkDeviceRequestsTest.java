package welroren.secsignerext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.sql.Connection;
import java.sql.Statement;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import welroren.common.PropertyUtil;
import welroren.mobile.bo.MobileDevice;

/**
 * The actions the SecSign ID SDK resource (SecSignDeviceService) puts into an authentication
 * session: confirming the session on the device changes the password and deletes the devices with
 * the given device hash; before the confirmation nothing changes.
 */
class ConfirmedDeviceActionsTest {

	@Test
	void aConfirmedSessionChangesThePasswordAndDeletesTheDevicesWithTheHash() throws Exception {
		String schema = "t_device_actions_" + System.currentTimeMillis();
		PropertyUtil props = new PropertyUtil();
		props.setProperty("main.JdbcUrl", "jdbc:postgresql://127.0.0.1:5432/test");
		props.setProperty("main.DbUser", "postgres");
		props.setProperty("main.Schema", schema);
		RequestContext context = new RequestContext(new ServerConfig(props));
		ConnectionSettings database = ((JdbcDatabaseOperations) context.getDatabaseOperations()).getSettings();
		database.setupDatabase(false);
		Connection conn = context.acquireConnection();
		try {
			try (Statement stmt = conn.createStatement()) {
				stmt.execute("INSERT INTO secsignid (secsignidid, username, orgid, useridid) VALUES (901, 'anna', 7, 501)");
				stmt.execute("INSERT INTO userstatus (useridid, userstatustypeid) VALUES (501, 1)");
				stmt.execute("INSERT INTO mobiledevice (secsignidid, \"index\", devicetype, active, blocked, hash) VALUES "
						+ "(901, 1, 1, 1, 0, 'hash-one'), (901, 2, 1, 1, 0, 'hash-two')");
			}
			AuthService auth = new AuthService(context);
			PasswordService passwords = new PasswordService(context, null);
			InetAddress browser = InetAddress.getByName("192.0.2.10");
			String codedHash = DeviceHashCodec.encode("hash-one".getBytes());

			AuthSession session = auth.createAuthSession("anna", 7L, "SDK", browser, "SecSign ID Server", "id.example.org", browser,
					"SecSign ID REST", "SecSign ID Server", false, true, false, null, 0, null,
					Arrays.asList(new ChangePasswordAction("N3w-Secret!"), new DeleteMobileDeviceByHashAction(codedHash)), conn)
					.getAuthSession();
			assertFalse(passwords.checkPassword(auth.findSecSignId("anna", 7L, true, conn), "N3w-Secret!", false, conn));
			assertEquals(2, new MobileDeviceDao(context, null).getDevices(901L, conn).size());

			auth.startSession(session.getId(), 7L);
			auth.authenticateSession(session.getId(), InetAddress.getByName("198.51.100.7"), auth.findSecSignId("anna", 7L, true, conn),
					null, conn);

			assertTrue(passwords.checkPassword(auth.findSecSignId("anna", 7L, true, conn), "N3w-Secret!", false, conn));
			List<MobileDevice> left = new MobileDeviceDao(context, null).getDevices(901L, conn);
			assertEquals(1, left.size());
			assertEquals("hash-two", left.get(0).getHash());
		} finally {
			try (Statement stmt = conn.createStatement()) {
				stmt.execute("DROP SCHEMA " + schema + " CASCADE");
				conn.commit();
			} finally {
				context.release(conn);
				ConnectionPoolManager.getInstance().closePool(RequestContext.DB_CONNECTION_ID);
			}
		}
	}
}
