package welroren.secsignerext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import welroren.bo.EMailPattern;
import welroren.mobile.bo.SecSignID;
import welroren.secpki.bo.MailAdminConfig;

/**
 * The step-wise login at /rest/login/v1/DashboardLogin, through the route, of an ID set to log in with password and TOTP, which has a password but no
 * TOTP secret yet: the login session asks for the password first, then for the TOTP setup, whose
 * code the TOTP step (/rest/login/v1/TotpOnboarding) checks against the secret it made for the session and records. Without a licence, the
 * server refuses a correct code. An ID in a login group logs in with the group's method and its steps.
 */
class PasswordTotpLoginTest {

	/** A step of the dashboard login as it arrives at the route: the JSON body, in the login session (none at first). */
	private static RestRequest login(String json, Long org, ServerSession session, Connection conn) throws Exception {
		return TestRoute.route("POST", "/rest/login/v1/DashboardLogin", "application/json", json, org, session, conn);
	}

	/** A request of the TOTP setup as it arrives at the route, in the login session. */
	private static RestRequest totp(String method, String json, Long org, ServerSession session, Connection conn) throws Exception {
		return TestRoute.route(method, "/rest/login/v1/TotpOnboarding", "application/json", json, org, session, conn);
	}

	@Test
	void thePasswordStepLeadsToTheTotpStep() throws Exception {
		try (TestDatabase database = TestDatabase.create("t_login_totp_", true)) {
			RequestContext context = database.getContext();
			Connection conn = database.open();
			// an org whose base URL and public host are set, as the start caches them
			Long org = database.org(conn, "login", null).getId();
			database.setting("baseUrl", "https://sign.example.org");
			database.setting("publicHostPort." + org, "sign.example.org:443");
			AppUrls.refreshHostCache(context, conn);
			try (Statement stmt = conn.createStatement()) {
				stmt.execute("INSERT INTO secsignid (secsignidid, username, orgid, useridid, logintypeid) VALUES (901, 'anna', " + org + ", 501, 5)");
				stmt.execute("INSERT INTO userstatus (useridid, userstatustypeid) VALUES (501, 1)");
			}
			PasswordService ids = new PasswordService(context, null);
			ids.updatePassword(ids.findByUsername("anna", org, true, conn), "Secret-1", false, conn);

			RestRequest start = login("{\"secsignid\":\"anna\"}", org, null, conn);
			start.execute(context, conn);
			OnboardingHandler session = (OnboardingHandler) start.getServerSession();
			assertEquals(LoginMethod.TOTP_WITH_PW, session.getLoginMethod());
			assertTrue(OnboardingHandler.checkState(session, OnboardingHandler.SessionState.LOGIN, LoginMethod.PASSWORD));

			// the password step
			assertEquals(401, assertThrows(RestException.class, () -> login("{\"password\":\"secret-1\"}", org, session, conn).execute(context, conn)).getStatus());
			Map<String, Object> next = login("{\"password\":\"Secret-1\"}", org, session, conn).execute(context, conn);
			assertEquals("ONBOARDING", next.get("loginstate"));
			assertEquals(LoginMethod.TOTP_WITH_PW.getCode(), next.get("authmethod"));
			assertTrue(OnboardingHandler.checkState(session, OnboardingHandler.SessionState.ONBOARDING, LoginMethod.TOTP_WITH_PW));

			// the TOTP setup at /rest/login/v1/TotpOnboarding: GET makes the secret, POST checks a code against it
			Map<String, Object> setup = totp("GET", "", org, session, conn).execute(context, conn);
			assertTrue(setup.get("totp").toString().contains("otpauth://totp/sign.example.org:anna?secret="), setup.toString());
			byte[] raw = Base64Util.decode(session.getTempTotpSecret());
			long step = System.currentTimeMillis() / 1000 / 30;
			assertEquals("The provided TOTP is not valid!", totp("POST", "{\"otp\":\"" + TotpGenerator.generate(raw, step + 20, 6) + "\"}",
					org, session, conn).execute(context, conn).get("errormsg"));
			RestException unlicensed = assertThrows(RestException.class, () -> totp("POST", "{\"otp\":\"" + TotpGenerator.generate(raw, step, 6)
					+ "\"}", org, session, conn).execute(context, conn));
			assertEquals(37, ((EmailPatternException) unlicensed.getCause()).getErrorCode());
			// the failed attempt is recorded; the refused one neither logs in nor completes the session
			assertEquals(1, DaoFactory.getDaoWithContext(SecSignIdUseDao.class, context).count(901L, conn));
			assertFalse(session.isCompleted());
		}
	}

	/** While a method with a password step awaits its setup, the login step cannot switch to a set-up method that skips the password. */
	@Test
	void aPendingSetupKeepsThePasswordStep() throws Exception {
		try (TestDatabase database = TestDatabase.create("t_login_totp3_", true)) {
			RequestContext context = database.getContext();
			Connection conn = database.open();
			try (Statement stmt = conn.createStatement()) {
				stmt.execute("INSERT INTO secsignid (secsignidid, username, orgid, useridid, logintypeid) VALUES (903, 'cleo', 7, 503, 6)");
				stmt.execute("INSERT INTO userstatus (useridid, userstatustypeid) VALUES (503, 1)");
			}
			PasswordService ids = new PasswordService(context, null);
			ids.updatePassword(ids.findByUsername("cleo", 7L, true, conn), "Secret-3", false, conn);
			RestRequest start = login("{\"secsignid\":\"cleo\"}", 7L, null, conn);
			start.execute(context, conn);
			OnboardingHandler session = (OnboardingHandler) start.getServerSession();
			assertTrue(OnboardingHandler.checkState(session, OnboardingHandler.SessionState.LOGIN, LoginMethod.PASSWORD));
			assertFalse(session.selectAuthMethod(LoginMethod.MAIL_OTP_WITH_PW.getCode()));
			assertTrue(OnboardingHandler.checkState(session, OnboardingHandler.SessionState.LOGIN, LoginMethod.PASSWORD));
		}
	}

	/** A second login once TOTP is set up: the login step asks for it, the password alone does not replace it. */
	@Test
	void aSetUpTotpIsTheLoginStep() throws Exception {
		try (TestDatabase database = TestDatabase.create("t_login_totp2_", true)) {
			RequestContext context = database.getContext();
			Connection conn = database.open();
			try (Statement stmt = conn.createStatement()) {
				stmt.execute("INSERT INTO secsignid (secsignidid, username, orgid, useridid, logintypeid) VALUES (902, 'ben', 7, 502, 5)");
				stmt.execute("INSERT INTO userstatus (useridid, userstatustypeid) VALUES (502, 1)");
			}
			PasswordService ids = new PasswordService(context, null);
			ids.updatePassword(ids.findByUsername("ben", 7L, true, conn), "Secret-2", false, conn);
			byte[] raw = new byte[20];
			RequestContext.getSecureRandom().nextBytes(raw);
			SecSignID set = new SecSignID(), where = new SecSignID();
			set.setTotpSecret(Base64Util.encode(raw));
			where.setId(902L);
			assertEquals(1, ids.updateMatching(set, where, conn));
			RestRequest start = login("{\"secsignid\":\"ben\"}", 7L, null, conn);
			start.execute(context, conn);
			OnboardingHandler session = (OnboardingHandler) start.getServerSession();
			assertTrue(OnboardingHandler.checkState(session, OnboardingHandler.SessionState.LOGIN, LoginMethod.TOTP_WITH_PW));
			assertFalse(session.isOnboarding());
			assertFalse(session.selectAuthMethod(LoginMethod.PASSWORD.getCode()));
			assertFalse(session.selectLoginMethod(LoginMethod.PASSWORD));
			Map<String, Object> refused = session.buildRedirectResult(OnboardingHandler.SessionState.LOGIN, LoginMethod.PASSWORD, null, null, context, conn);
			assertEquals(LoginMethod.TOTP_WITH_PW.getCode(), refused.get("authmethod"));
			assertFalse(session.isCompleted());

			// the password needs the code of the stored secret; a correct one is refused without a licence
			long step = System.currentTimeMillis() / 1000 / 30;
			assertEquals(401, assertThrows(RestException.class, () -> login("{\"password\":\"Secret-2\",\"otp\":\""
					+ TotpGenerator.generate(raw, step - 20, 6) + "\"}", 7L, session, conn).execute(context, conn)).getStatus());
			RestException unlicensed = assertThrows(RestException.class, () -> login("{\"password\":\"Secret-2\",\"otp\":\""
					+ TotpGenerator.generate(raw, step, 6) + "\"}", 7L, session, conn).execute(context, conn));
			assertEquals(37, ((EmailPatternException) unlicensed.getCause()).getErrorCode());
			assertFalse(session.isCompleted());
		}
	}
	/** The user's latest status decides: a blocked (2) or irrevocably locked (3) ID is refused before any TOTP check, with no use recorded. */
	@Test
	void aLockedIdIsRefusedBeforeTheTotpCheck() throws Exception {
		try (TestDatabase database = TestDatabase.create("t_login_totp3_", true)) {
			RequestContext context = database.getContext();
			Connection conn = database.open();
			try (Statement stmt = conn.createStatement()) {
				stmt.execute("INSERT INTO secsignid (secsignidid, username, orgid, useridid, logintypeid) VALUES (903, 'cleo', 7, 503, 5)");
				stmt.execute("INSERT INTO userstatus (useridid, userstatustypeid, statuschangedate) VALUES (503, 1, now() - interval '1 day')");
				stmt.execute("INSERT INTO userstatus (useridid, userstatustypeid, statuschangedate) VALUES (503, 2, now())");
			}
			SecSignID cleo = new PasswordService(context, null).findByUsername("cleo", 7L, true, conn);
			byte[] raw = new byte[20];
			String code = TotpGenerator.generate(raw, System.currentTimeMillis() / 1000 / 30, 6);
			EmailPatternException locked = assertThrows(EmailPatternException.class, () -> TotpOnboardingPage.verifyTotp(Base64Util.encode(raw), cleo,
					code, "127.0.0.1", "https://sign.example.org", "JUnit", 0L, context, conn));
			assertEquals(11, locked.getErrorCode());
			try (Statement stmt = conn.createStatement()) {
				stmt.execute("INSERT INTO userstatus (useridid, userstatustypeid, statuschangedate) VALUES (503, 3, now() + interval '1 minute')");
			}
			assertEquals(18, assertThrows(EmailPatternException.class, () -> TotpOnboardingPage.verifyTotp(Base64Util.encode(raw), cleo,
					code, "127.0.0.1", "https://sign.example.org", "JUnit", 0L, context, conn)).getErrorCode());
			assertEquals(0, DaoFactory.getDaoWithContext(SecSignIdUseDao.class, context).count(903L, conn));
		}
	}

	/** Puts the user into a login group of the org: its user group, the generic group naming it and the group's login method. */
	private static void loginGroup(Connection conn, Long org, Long userIdId, String name, int method) throws Exception {
		try (Statement stmt = conn.createStatement()) {
			stmt.execute("INSERT INTO usergroup (name, orgid) VALUES ('" + name + "', " + org + ")");
			stmt.execute("INSERT INTO genericusergroup (name, orgid, typeid, referenceid) SELECT name, orgid, 1, usergroupid FROM usergroup WHERE name = '" + name + "'");
			stmt.execute("INSERT INTO grploginmethod (genericusergroupid, loginmethodid) SELECT genericusergroupid, " + method + " FROM genericusergroup WHERE name = '" + name + "'");
			stmt.execute("INSERT INTO userrole (useridid, usergroupid) SELECT " + userIdId + ", usergroupid FROM usergroup WHERE name = '" + name + "'");
		}
	}

	/**
	 * The login takes its method from the ID's login group: the password alone opens no session for the groups of two steps
	 * or no password; for password and mail OTP the password step mails the one-time password of pattern 68 over the relay,
	 * and that password, not another, completes the login in the dashboard session.
	 */
	@Test
	void theLoginGroupDecidesTheSteps() throws Exception {
		try (TestDatabase database = TestDatabase.create("t_login_groups_", true); ServerSocket relay = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			RequestContext context = database.getContext();
			Connection conn = database.open();
			Long org = database.org(conn, "groups", null).getId();
			PasswordService ids = new PasswordService(context, null);
			String[][] groups = { { "Login with AccessPass", "1" }, { "Login with Password and AccessPass", "3" }, { "Login with Password and MailOtp", "4" },
					{ "Login with Password and Fido", "6" } };
			for (String[] group : groups) {
				String name = "u" + group[1];
				SecSignID id = database.user(conn, org, name, null, null);
				ids.updatePassword(ids.findByUsername(name, org, true, conn), "Secret-" + name, false, conn);
				loginGroup(conn, org, id.getUserIdId(), group[0], Integer.parseInt(group[1]));
			}
			// the relay of the mails; the org's theme and default e-mail group, as the start makes them with a licence, with a pattern of the mail OTP
			MailAdminConfig relayConfig = new MailAdminConfig();
			relayConfig.setOrgId(org);
			relayConfig.setProvider("127.0.0.1");
			relayConfig.setPrvPort(relay.getLocalPort());
			relayConfig.setPrvTls(false);
			relayConfig.setPrvStartTls(false);
			relayConfig.setFromAddress("noreply@groups.test");
			relayConfig.setSendErrorMail(true);
			new MailAdminConfigMapper(context, DaoConfig.getInstance()).insert(relayConfig, conn);
			conn.commit();
			OrgConfigInheritance.initConfigs();
			OrgThemeService.reloadCustomLayout(org);
			DefaultEMailGroup.getGroupForPatternType(68).checkDefaultGroup(org, conn);
			EMailPattern pattern = new EMailPattern();
			pattern.setOrgId(org);
			pattern.setEMailPttrnTypeId(68);
			pattern.setEMailGroupId(DefaultEMailGroup.getDefaultEMailGroupId(68, org));
			pattern.setLanguageId((long) LanguageDao.indexOfCode("en"));
			pattern.setSubject("Your one-time password");
			pattern.setEmailBody("Your one-time password: %OTP%.".getBytes(StandardCharsets.UTF_8));
			new BaseDao<EMailPattern>(context, DaoConfig.getInstance()) {
				@Override
				protected EMailPattern newEntity() {
					return new EMailPattern();
				}
			}.insert(pattern, conn);

			for (String[] group : groups) {
				String name = "u" + group[1];
				RestRequest start = login("{\"secsignid\":\"" + name + "\"}", org, null, conn);
				start.execute(context, conn);
				OnboardingHandler session = (OnboardingHandler) start.getServerSession();
				assertEquals(Integer.parseInt(group[1]), session.getLoginMethod().getCode());
				assertTrue(OnboardingHandler.checkState(session, OnboardingHandler.SessionState.LOGIN, LoginMethod.PASSWORD));
				List<Object[]> delivered = new ArrayList<>();
				Thread mail = "4".equals(group[1]) ? TestMailbox.receive(relay, context, delivered) : null;
				Map<String, Object> next = login("{\"password\":\"Secret-" + name + "\"}", org, session, conn).execute(context, conn);
				assertFalse(session.isCompleted(), next.toString());
				assertEquals("/rest/login/v1/DashboardLogin", next.get("sendredirect"));
				if (mail == null) {
					continue;
				}
				// the mail OTP step: the mailed one-time password completes the login
				assertEquals(LoginMethod.MAIL_OTP_WITH_PW.getCode(), next.get("authmethod"));
				mail.join(10000);
				StringBuilder text = new StringBuilder();
				for (Enumeration<?> parts = MimePart2.parseBytes(null, (byte[]) delivered.get(0)[2]).preorderEnumeration(); parts.hasMoreElements();) {
					byte[] content = ((MimePart2) parts.nextElement()).getDecodedContent();
					text.append(content == null ? "" : new String(content, StandardCharsets.UTF_8));
				}
				String otp = text.toString().replaceAll("(?s).*one-time password: (\\w+)\\..*", "$1");
				assertEquals(401, assertThrows(RestException.class, () -> login("{\"otp\":\"x" + otp + "\"}", org, session, conn).execute(context, conn)).getStatus());
				RestRequest done = login("{\"otp\":\"" + otp + "\"}", org, session, conn);
				assertEquals("/", done.execute(context, conn).get("sendredirect"));
				assertTrue(done.getServerSession().isActive() && done.getServerSession().hasUserOrSecSignId());
			}
		}
	}

	/** An ID whose user has no stored status is found for the login; only a migrated status skips it. */
	@Test
	void anIdWithoutAStoredStatusIsFoundForTheLogin() throws Exception {
		try (TestDatabase database = TestDatabase.create("t_login_nostatus_", true)) {
			RequestContext context = database.getContext();
			Connection conn = database.open();
			Long org = database.org(conn, "nostatus", null).getId();
			try (Statement stmt = conn.createStatement()) {
				stmt.execute("INSERT INTO secsignid (secsignidid, username, orgid, useridid, logintypeid) VALUES (905, 'carl', " + org + ", 505, 5)");
			}
			SecSignID found = new PasswordService(context, null).findForLogin("carl", org, true, conn);
			assertEquals(Long.valueOf(905L), found.getId());
		}
	}
}
