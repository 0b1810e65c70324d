package welroren.secsignerext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.sql.Connection;
import java.sql.Statement;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * The login by app confirmation, through the route: the login step at /rest/login/v1/DashboardLogin
 * names the ID, whose login method is the confirmation on its device; /rest/login/v1/LoginAccessPass
 * then starts its authentication session (GET), polls it (GET with the id) and cancels it (DELETE
 * with the id), only the session's own.
 */
class LoginAccessPassTest {

	@Test
	void theLoginStartsPollsAndCancelsItsAuthSession() throws Exception {
		try (TestDatabase database = TestDatabase.create("t_access_pass_", true)) {
			RequestContext context = database.getContext();
			Connection conn = database.open();
			try (Statement stmt = conn.createStatement()) {
				stmt.execute("INSERT INTO secsignid (secsignidid, username, orgid, useridid, logintypeid) VALUES (901, 'anna', 7, 501, 1)");
				stmt.execute("INSERT INTO userstatus (useridid, userstatustypeid) VALUES (501, 1)");
				stmt.execute("INSERT INTO mobiledevice (secsignidid, devicetype, active, blocked) VALUES (901, 1, 1, 0)");
			}
			RestRequest start = TestRoute.route("POST", "/rest/login/v1/DashboardLogin", "application/json", "{\"secsignid\":\"anna\"}", 7L,
					null, conn);
			start.execute(context, conn);
			ServerSession login = start.getServerSession();

			Map<String, Object> started = TestRoute.route("GET", "/rest/login/v1/LoginAccessPass", 7L, login, conn).execute(context, conn);
			Object id = started.get("authsessionid");
			assertEquals("anna", started.get("secsignid"));
			assertEquals(AuthSessionStatus.PENDING, TestRoute.route("GET", "/rest/login/v1/LoginAccessPass/" + id, 7L, login, conn)
					.execute(context, conn).get("authsessionstate"));
			assertEquals(400, assertThrows(RestException.class, () -> TestRoute.route("GET", "/rest/login/v1/LoginAccessPass/abc", 7L, login, conn)
					.execute(context, conn)).getStatus());
			assertEquals(400, assertThrows(RestException.class, () -> TestRoute.route("DELETE", "/rest/login/v1/LoginAccessPass/"
					+ ((Long) id + 1), 7L, login, conn).execute(context, conn)).getStatus());
			TestRoute.route("DELETE", "/rest/login/v1/LoginAccessPass/" + id, 7L, login, conn).execute(context, conn);
			assertEquals(AuthSessionStatus.CANCELED, TestRoute.route("GET", "/rest/login/v1/LoginAccessPass/" + id, 7L, login, conn)
					.execute(context, conn).get("authsessionstate"));
		}
	}
}
