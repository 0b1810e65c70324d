package welroren.secsignerext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.sql.Connection;
import java.sql.Statement;
import java.util.Set;

import org.junit.jupiter.api.Test;

import welroren.common.PropertyUtil;
import welroren.pintan.bo.PinTanAdmin;

class AuthServiceTest {

	private static long count(String text, String chars) {
		return text.chars().filter(c -> chars.indexOf(c) >= 0).count();
	}

	@Test
	void aGeneratedPinMeetsItsPolicy() {
		PinTanAdmin policy = new PinTanAdmin();
		policy.setMinPinLength(14);
		policy.setAllowSpecialChars(false);
		policy.setMinNumDigits(2);
		policy.setMinNumLowerCase(2);
		policy.setMinNumUpperCase(2);
		policy.setForbiddenChars("0Ol1");

		for (int i = 0; i < 50; i++) {
			String pin = AuthService.generatePin(policy);
			assertEquals(14, pin.length());
			assertTrue(count(pin, "23456789") >= 2, pin);
			assertTrue(count(pin, "abcdefghijkmnopqrstuvwxyz") >= 2, pin);
			assertTrue(count(pin, "ABCDEFGHIJKLMNPQRSTUVWXYZ") >= 2, pin);
			assertTrue(pin.matches("[A-Za-z0-9]+"), pin);
			assertEquals(0, count(pin, "0Ol1"), pin);
		}
		assertTrue(AuthService.generatePin(6).matches("[0-9]{6}"));
	}

	@Test
	void aPolicyThatRequiresWhatItForbidsIsRefused() {
		PinTanAdmin policy = new PinTanAdmin();
		policy.setAllowDigits(false);
		policy.setMinNumDigits(1);
		assertThrows(IllegalArgumentException.class, () -> AuthService.generatePin(policy));
	}

	@Test
	void emailAddressesAreCheckedForTheirForm() {
		assertTrue(AuthService.isValidEmailAddress("anna.berg+sign@mail.example.org", false, true));
		assertFalse(AuthService.isValidEmailAddress("anna@localhost", false, true));
		assertTrue(AuthService.isValidEmailAddress("anna@localhost", false, false));
		assertFalse(AuthService.isValidEmailAddress("anna@@example.org", false, true));
		assertFalse(AuthService.isValidEmailAddress("anna@-example.org", false, true));
		assertFalse(AuthService.isValidEmailAddress(null, false, true));
	}

	@Test
	void theDigestOfKeysIgnoresTheirOrder() {
		String digest = AuthService.digest(Set.of("a", "b", "c"), 32);
		assertEquals(32, digest.length());
		assertEquals(digest, AuthService.digest(Set.of("c", "a", "b"), 32));
		assertNotEquals(digest, AuthService.digest(Set.of("a", "b"), 32));
	}

	@Test
	void anAuthSessionIsCreatedPolledCanceledOrConfirmed() throws Exception {
		String schema = "t_auth_session_" + System.currentTimeMillis();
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
				stmt.execute("INSERT INTO secsignid (secsignidid, username, orgid) VALUES (901, 'anna', 7), (902, 'ben', 7)");
				stmt.execute("INSERT INTO mobiledevice (secsignidid, devicetype, active, blocked) VALUES (901, 1, 1, 0), (902, 1, 0, 0)");
			}
			AuthService auth = new AuthService(context);
			InetAddress browser = InetAddress.getByName("192.0.2.10");

			AuthSessionResult created = auth.createAuthSession("anna", 7L, "Firefox", browser, "Portal", "portal.example.org",
					browser, "SecSign ID REST", "SecSign ID Server", true, true, false, null, 0, null, null, conn);
			assertFalse(created.hasError());
			AuthSession session = created.getAuthSession();
			assertTrue(new String(session.getIconData(), "UTF-8").startsWith("<svg"));
			assertEquals(AuthSessionStatus.PENDING, auth.getSessionState(session.getId(), 7L).getState());
			EmailPatternException otherOrg = assertThrows(EmailPatternException.class, () -> auth.getSessionState(session.getId(), 8L));
			assertEquals(9, otherOrg.getErrorCode());

			auth.cancelAuthSession(session.getId(), browser, "SecSign ID REST", 7L, conn);
			assertEquals(AuthSessionStatus.CANCELED, auth.getSessionState(session.getId(), 7L).getState());
			auth.suspendAuthSession(session.getId(), browser, "SecSign ID REST", 7L, conn);
			assertEquals(AuthSessionStatus.CANCELED, auth.getSessionState(session.getId(), 7L).getState());

			AuthSession confirmed = auth.createAuthSession("anna", 7L, "Firefox", browser, "Portal", "portal.example.org",
					browser, "SecSign ID REST", "SecSign ID Server", true, true, false, null, 0, null, null, conn).getAuthSession();
			assertEquals(confirmed.getId(), auth.fetchSessionResult("anna", 7L, conn).getAuthSession().getId());
			auth.startSession(confirmed.getId(), 7L);
			auth.authenticateSession(confirmed.getId(), InetAddress.getByName("198.51.100.7"), auth.findSecSignId("anna", 7L, true, conn), null, conn);
			AuthSessionStatus status = auth.fetchState(confirmed.getId(), "session-of-anna", 7L);
			assertEquals(AuthSessionStatus.AUTHENTICATED, status.getState());
			assertEquals("anna", status.getActualUserName());
			assertEquals(1, DaoFactory.getDaoWithContext(SecSignIdUseDao.class, context).count(901L, conn));

			assertTrue(auth.createAuthSession("ben", 7L, "Firefox", browser, "Portal", "portal.example.org", browser,
					"SecSign ID REST", "SecSign ID Server", true, true, false, null, 0, null, null, conn).hasError());
			EmailPatternException unknown = assertThrows(EmailPatternException.class, () -> auth.createAuthSession("carl", 7L,
					"Firefox", browser, "Portal", "portal.example.org", browser, "SecSign ID REST", "SecSign ID Server", true, true,
					false, null, 0, null, null, conn));
			assertEquals(2, unknown.getErrorCode());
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
