package welroren.secsignerext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.Statement;
import java.util.Map;

import org.junit.jupiter.api.Test;

import welroren.user.bo.UserId;

/**
 * The two-step auth API (G2) as the URL table routes it: without a licence no data right is
 * granted, so starting or polling a token auth session is refused with 403; below that check the
 * handlers start an auth session for an ID, read its state back by id and cancel it.
 */
class TwoStepAuthTest {

	private static final Long ORG = 7L;

	private static AbstractAuthHandler handler(String method, String url, ServerSession caller, Connection conn) throws Exception {
		return (AbstractAuthHandler) TestRoute.route(method, url, ORG, caller, conn);
	}

	@Test
	void anAuthSessionIsStartedPolledAndCanceledButTheRestCallsNeedALicence() throws Exception {
		try (TestDatabase database = TestDatabase.create("t_twostep_", true)) {
			RequestContext context = database.getContext();
			Connection conn = database.open();
			try (Statement stmt = conn.createStatement()) {
				stmt.execute("INSERT INTO secsignid (secsignidid, username, orgid) VALUES (901, 'anna', 7)");
				stmt.execute("INSERT INTO mobiledevice (secsignidid, devicetype, active, blocked) VALUES (901, 1, 1, 0)");
			}
			UserId admin = new UserId();
			admin.setId(40L);
			ServerSession caller = new UserIdSession(admin, ORG);

			AbstractAuthHandler start = handler("GET", "/rest/v2/TokenAuthSession?secsignid=anna", caller, conn);
			assertEquals(TokenAuthSessionHandler.class, start.getClass());
			RestException refused = assertThrows(RestException.class, () -> start.execute(context, conn));
			assertEquals(403, refused.getStatus(), refused.getMessage());
			assertTrue(refused.getMessage().contains("not allowed to create token auth session"), refused.getMessage());
			assertEquals(403, assertThrows(RestException.class,
					() -> handler("GET", "/rest/boss/v1/TwoStepAuth/1", caller, conn).execute(context, conn)).getStatus());

			// what the handlers do once the right is granted
			Map<String, Object> started = start.startSessionFor(" Anna ", context, conn);
			assertEquals("anna", started.get("secsignid"));
			long id = (Long) started.get("authsessionid");
			AbstractAuthHandler poll = handler("GET", "/rest/v2/TwoStepAuth/" + id, caller, conn);
			Map<String, Object> state = poll.getStepState(id, caller, context, conn);
			assertEquals(AuthSessionStatus.PENDING, state.get("authsessionstate"));
			assertEquals("anna", state.get("secsignidusername"));
			poll.cancelStepAuth(id, caller, context, conn);
			assertEquals(AuthSessionStatus.CANCELED, new AuthService(context).getSessionState(id, ORG).getState());
			assertEquals(404, assertThrows(RestException.class, () -> poll.getStepState(id + 1, caller, context, conn)).getStatus());
		}
	}
}
