package welroren.secsignerext;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import welroren.mobile.bo.SignUpInvite;

/**
 * The public sign-up at /rest/onboarding/v1/Signup: the page, or an invite link until the invite
 * expires, opens a sign-up session and sends its cookie, and the data posted in that session ends at
 * the licence check of the new SecSign ID.
 */
class SignUpPageTest {

	@Test
	void thePublicSignUpKeepsItsSessionAndEndsAtTheLicence() throws Exception {
		try (TestDatabase database = TestDatabase.create("t_signup_", true)) {
			RequestContext context = database.getContext();
			Connection conn = database.open();
			Long org = database.org(conn, "main", null).getId();
			// a public sign-up (path 1) whose user name is the e-mail address
			try (PreparedStatement conf = conn.prepareStatement("INSERT INTO signupconf (signupconfid, orgid, name, usecase, pubsignuppath, "
					+ "languagecode, inviteduration, logintypeids, usergroupids, enableidreuse, enablediffmail, eididentactive, modifiedby) "
					+ "VALUES (900, ?, 'public', 0, 1, 'en', 12, '', '', 0, 1, 0, 0)");
					PreparedStatement item = conn.prepareStatement("INSERT INTO signupitem (signupconfid, columnname, columnalias, columnindex, "
							+ "mandatorycolumn, forusername, immutable) VALUES (900, 'email', 'E-mail', 0, 1, 1, 0)")) {
				conf.setLong(1, org);
				conf.executeUpdate();
				item.executeUpdate();
			}

			RestRequest page = TestRoute.route("GET", "/rest/onboarding/v1/Signup", org, null, conn);
			page.execute(context, conn);
			assertTrue(page.getServerSession() instanceof SignUpSession);
			assertTrue(page.getCookies().stream().anyMatch(c -> c.getValue().equals(page.getServerSession().getSessionId())));

			RestRequest post = TestRoute.route("POST", "/rest/onboarding/v1/Signup", "application/json",
					"{\"email\":\"new@example.test\",\"firstname\":\"New\",\"lastname\":\"Bie\"}", org, page.getServerSession(), conn);
			RestException refused = assertThrows(RestException.class, () -> post.execute(context, conn));
			assertTrue(refused.getMessage().contains("No valid licence installed"), refused.getMessage());
		}
	}
	@Test
	void anInviteLinkOpensTheSignUpUntilItExpires() throws Exception {
		try (TestDatabase database = TestDatabase.create("t_signupinv_", true)) {
			OrgConfigInheritance.initConfigs();
			RequestContext context = database.getContext();
			Connection conn = database.open();
			Long org = database.org(conn, "main", null).getId();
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
			try (PreparedStatement age = conn.prepareStatement("UPDATE signupinvite SET datecreated = now() - interval '2 days' WHERE otp = ?")) {
				age.setString(1, invites.get(1).getOtp());
				age.executeUpdate();
			}

			RestRequest page = TestRoute.route("GET", "/rest/onboarding/v1/Signup?secret=" + invites.get(0).getOtp(), org, null, conn);
			page.execute(context, conn);
			assertTrue(page.getServerSession() instanceof SignUpSession);
			assertTrue(page.getCookies().stream().anyMatch(c -> c.getValue().equals(page.getServerSession().getSessionId())));
			RestRequest post = TestRoute.route("POST", "/rest/onboarding/v1/Signup", "application/json",
					"{\"email\":\"anna@example.test\"}", org, page.getServerSession(), conn);
			RestException refused = assertThrows(RestException.class, () -> post.execute(context, conn));
			assertTrue(refused.getMessage().contains("No valid licence installed"), refused.getMessage());

			RestRequest expired = TestRoute.route("GET", "/rest/onboarding/v1/Signup?secret=" + invites.get(1).getOtp(), org, null, conn);
			expired.execute(context, conn);
			assertNull(expired.getServerSession());
		}
	}
}
