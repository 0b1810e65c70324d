/*
 * Each test builds its own TestDatabase, closed by try-with-resources, and inserts a signupconf
 * row with its signupitem rows by plain SQL. It then drives the sign-up through requests built by
 * TestRoute.route and run with execute. The server session of one request is passed into the next,
 * as its cookie would be, so the POST lands in the session that the GET opened. The flow is: GET
 * opens a SignUpSession, POST submits the data, and the result or error message is read from
 * getResult.
 */
package welroren.secsignerext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import welroren.mobile.bo.SignUpInvite;

/**
 * The public sign-up at /rest/onboarding/v1/Signup: the page, or an invite link until the invite
 * expires, opens a sign-up session and sends its cookie, and the data posted in that session creates
 * the SecSign ID and leads to its onboarding; a mandatory field left out gets the form's message.
 */
class SignUpPageTest {

	@Test
	void thePublicSignUpCreatesTheIdAndLeadsToItsOnboarding() throws Exception {
		try (TestDatabase database = TestDatabase.create("t_signup_", true)) {
			RequestContext context = database.getContext();
			Connection conn = database.open();
			Long org = database.org(conn, "main", null).getId();
			// a public sign-up (path 1) whose user name is the e-mail address
			try (PreparedStatement conf = conn.prepareStatement("INSERT INTO signupconf (signupconfid, orgid, name, usecase, pubsignuppath, "
					+ "languagecode, inviteduration, logintypeids, usergroupids, enableidreuse, enablediffmail, eididentactive, modifiedby) "
					+ "VALUES (900, ?, 'public', 0, 1, 'en', 12, '', '', 0, 1, 0, 0)");
					PreparedStatement item = conn.prepareStatement("INSERT INTO signupitem (signupconfid, columnname, columnalias, columnindex, "
							+ "mandatorycolumn, forusername, immutable) VALUES (900, ?, ?, ?, 1, ?, 0)")) {
				// The config has the fixed id 900 so that the item rows below can refer to it;
				// only the org id is bound.
				conf.setLong(1, org);
				conf.executeUpdate();
				// Each entry is column name, alias, index and the forusername flag. Both columns
				// are mandatory through the fixed 1 in the SQL, and only email has forusername set
				// to 1.
				for (Object[] column : new Object[][] {{"email", "E-mail", 0, 1}, {"lastname", "Last name", 1, 0}}) {
					item.setString(1, (String) column[0]);
					item.setString(2, (String) column[1]);
					item.setInt(3, (Integer) column[2]);
					item.setInt(4, (Integer) column[3]);
					item.executeUpdate();
				}
			}

			// A GET without a session opens a SignUpSession and sends a cookie whose value is that
			// session's id.
			RestRequest page = TestRoute.route("GET", "/rest/onboarding/v1/Signup", org, null, conn);
			page.execute(context, conn);
			assertTrue(page.getServerSession() instanceof SignUpSession);
			assertTrue(page.getCookies().stream().anyMatch(c -> c.getValue().equals(page.getServerSession().getSessionId())));

			RestRequest post = TestRoute.route("POST", "/rest/onboarding/v1/Signup", "application/json",
					"{\"email\":\"new@example.test\",\"firstname\":\"New\",\"lastname\":\"Bie\"}", org, page.getServerSession(), conn);
			post.execute(context, conn);
			// A successful post answers with the login state ONBOARDING and replaces the request's
			// session with an OnboardingHandler.
			assertEquals("ONBOARDING", String.valueOf(post.getResult().get("loginstate")), post.getResult().toString());
			assertTrue(post.getServerSession() instanceof OnboardingHandler);
			// Reads back the created SecSign ID by its user name within the org, joined through
			// userid to its person.
			try (PreparedStatement id = conn.prepareStatement("SELECT s.prioritycode, s.istestaccount, s.cancelcount, p.lastname "
					+ "FROM secsignid s JOIN userid u ON u.useridid = s.useridid JOIN person p ON p.personid = u.personid "
					+ "WHERE s.username = 'new@example.test' AND s.orgid = ?")) {
				id.setLong(1, org);
				ResultSet row = id.executeQuery();
				assertTrue(row.next());
				assertEquals("new@example.test", row.getString(1));
				assertEquals(0, row.getInt(2));
				assertEquals(0, row.getInt(3));
				// The posted last name ends up on the person of the new ID.
				assertEquals("Bie", row.getString(4));
			}

			// A fresh GET is needed for a second sign-up, because the first request's session has
			// become an OnboardingHandler.
			RestRequest again = TestRoute.route("GET", "/rest/onboarding/v1/Signup", org, null, conn);
			again.execute(context, conn);
			RestRequest noLastName = TestRoute.route("POST", "/rest/onboarding/v1/Signup", "application/json",
					"{\"email\":\"other@example.test\",\"firstname\":\"Other\"}", org, again.getServerSession(), conn);
			noLastName.execute(context, conn);
			// With the mandatory lastname left out, the error message names [lastname], and no
			// user is created for the address.
			assertTrue(String.valueOf(noLastName.getResult().get("errormsg")).contains("[lastname]"), noLastName.getResult().toString());
			assertNull(DaoFactory.getDaoWithContext(PasswordService.class, context).findByUsername("other@example.test", org, false, conn));
		}
	}
	@Test
	void anInviteLinkOpensTheSignUpUntilItExpires() throws Exception {
		try (TestDatabase database = TestDatabase.create("t_signupinv_", true)) {
			OrgConfigInheritance.initConfigs();
			RequestContext context = database.getContext();
			Connection conn = database.open();
			Long org = database.org(conn, "main", null).getId();
			// Config 901 uses sign-up path 2 and has only the email item, which is mandatory and
			// gives the user name.
			try (PreparedStatement conf = conn.prepareStatement("INSERT INTO signupconf (signupconfid, orgid, name, usecase, pubsignuppath, "
					+ "languagecode, inviteduration, logintypeids, usergroupids, enableidreuse, enablediffmail, eididentactive, modifiedby) "
					+ "VALUES (901, ?, 'invite', 0, 2, 'en', 12, '', '', 0, 0, 0, 0)");
					PreparedStatement item = conn.prepareStatement("INSERT INTO signupitem (signupconfid, columnname, columnalias, columnindex, "
							+ "mandatorycolumn, forusername, immutable) VALUES (901, 'email', 'E-mail', 0, 1, 1, 0)")) {
				conf.setLong(1, org);
				conf.executeUpdate();
				item.executeUpdate();
			}
			List<AddressTO> invited = Arrays.asList(new AddressTO("anna@example.test", "Anna", "Berg", null),
					new AddressTO("old@example.test", "Old", "Berg", null));
			List<SignUpInvite> invites = DaoFactory.getDaoWithContext(SignUpInviteDao.class, context)
					.findOrCreateInvites(invited, 20, null, 901L, org, conn);
			// Backdating the second invite by two days puts it past the config's invite duration,
			// while the first stays valid.
			try (PreparedStatement age = conn.prepareStatement("UPDATE signupinvite SET datecreated = now() - interval '2 days' WHERE otp = ?")) {
				age.setString(1, invites.get(1).getOtp());
				age.executeUpdate();
			}

			// The invite's otp is passed as the secret query parameter; a valid one opens a
			// SignUpSession and sets its cookie, as the public page does.
			RestRequest page = TestRoute.route("GET", "/rest/onboarding/v1/Signup?secret=" + invites.get(0).getOtp(), org, null, conn);
			page.execute(context, conn);
			assertTrue(page.getServerSession() instanceof SignUpSession);
			assertTrue(page.getCookies().stream().anyMatch(c -> c.getValue().equals(page.getServerSession().getSessionId())));
			RestRequest post = TestRoute.route("POST", "/rest/onboarding/v1/Signup", "application/json",
					"{\"email\":\"anna@example.test\"}", org, page.getServerSession(), conn);
			post.execute(context, conn);
			// Only the email item is configured, so the posted address becomes the new SecSign
			// ID's name.
			assertEquals("anna@example.test", post.getResult().get("secsignid"));

			RestRequest expired = TestRoute.route("GET", "/rest/onboarding/v1/Signup?secret=" + invites.get(1).getOtp(), org, null, conn);
			expired.execute(context, conn);
			// For an expired invite no session is opened at all.
			assertNull(expired.getServerSession());
		}
	}
}
