package welroren.secsignerext;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.PreparedStatement;

import org.junit.jupiter.api.Test;

/**
 * The public sign-up at /rest/onboarding/v1/Signup: the page opens a sign-up session and sends its
 * cookie, and the data posted in that session ends at the licence check of the new SecSign ID.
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
}
