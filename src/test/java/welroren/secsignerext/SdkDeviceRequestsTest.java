package welroren.secsignerext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.sql.Connection;
import java.sql.Statement;

import org.junit.jupiter.api.Test;

/**
 * The SecSign ID SDK resource /rest/v2/SDK through the route, in a user's session: the password
 * change and the device deletion, which would put their action into an authentication session, end
 * at their data right (every data right needs a licence) and change nothing; the device list wants
 * a password token of the ID before its right; other requests are refused.
 */
class SdkDeviceRequestsTest {

	@Test
	void theSdkRequestsEndAtTheirRightsAndChangeNothing() throws Exception {
		try (TestDatabase database = TestDatabase.create("t_device_actions_", true)) {
			RequestContext context = database.getContext();
			Connection conn = database.open();
			Long orgId = database.org(conn, "sdk", null).getId();
			ServerSession session = ContingentUsersTest.loggedIn(database.user(conn, orgId, "anna", null, null), orgId);
			PasswordService passwords = new PasswordService(context, null);
			passwords.updatePassword(passwords.findByUsername("anna", orgId, true, conn), "Old-Secret1", false, conn);
			Long annaId = passwords.findByUsername("anna", orgId, true, conn).getId();
			try (Statement stmt = conn.createStatement()) {
				stmt.execute("INSERT INTO mobiledevice (secsignidid, \"index\", devicetype, active, blocked, hash) VALUES (" + annaId
						+ ", 1, 1, 1, 0, 'hash-one')");
			}

			assertEquals(403, assertThrows(RestException.class, () -> TestRoute.route("POST", "/rest/v2/SDK/ChangePassword",
					"application/x-www-form-urlencoded", "secsignid=anna&oldpassword=Old-Secret1&newpassword=N3w-Secret!", orgId, session, conn)
					.execute(context, conn)).getStatus());
			assertEquals(403, assertThrows(RestException.class, () -> TestRoute.route("POST", "/rest/v2/SDK/DeleteDevice",
					"application/x-www-form-urlencoded", "secsignid=anna&devicehash=" + DeviceHashCodec.encode("hash-one".getBytes()), orgId,
					session, conn).execute(context, conn)).getStatus());
			assertEquals(400, assertThrows(RestException.class, () -> TestRoute.route("GET", "/rest/v2/SDK/DeviceList?secsignid=anna",
					orgId, session, conn).execute(context, conn)).getStatus());
			assertEquals(400, assertThrows(RestException.class, () -> TestRoute.route("GET",
					"/rest/v2/SDK/DeviceList?secsignid=anna&passwordtoken=not-a-token", orgId, session, conn).execute(context, conn)).getStatus());
			assertEquals(400, assertThrows(RestException.class, () -> TestRoute.route("POST", "/rest/v2/SDK/Other", orgId, session, conn)
					.execute(context, conn)).getStatus());

			assertFalse(passwords.checkPassword(passwords.findByUsername("anna", orgId, true, conn), "N3w-Secret!", false, conn));
			assertEquals(1, new MobileDeviceDao(context, null).getDevices(annaId, conn).size());
		}
	}
}
