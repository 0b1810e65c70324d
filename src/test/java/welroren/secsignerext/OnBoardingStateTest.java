package welroren.secsignerext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.util.Map;

import org.junit.jupiter.api.Test;

import welroren.mobile.bo.SecSignID;
import welroren.user.bo.UserIdOtp;

/**
 * The onboarding state of a tenant's SecSign ID at /rest/v2/OnBoarding/&lt;orgId&gt;/State: without
 * a licence no data right is granted (403) and other methods are refused (405); below the check it
 * is pending with the onboarding link as QR code while the onboarding otp exists, completed once it
 * is gone, and refused for a tenant of another org.
 */
class OnBoardingStateTest {

	@Test
	void theStateFollowsTheOnboardingOtpAndNeedsTheRights() throws Exception {
		try (TestDatabase database = TestDatabase.create("t_onboarding_", true)) {
			RequestContext context = database.getContext();
			Connection conn = database.open();
			Long parent = database.org(conn, "parent", null).getId();
			Long other = database.org(conn, "other", null).getId();
			Long tenant = database.org(conn, "tenant", parent).getId();
			OrgDao.getAllOrgs(context, conn);
			SecSignID admin = database.user(conn, parent, "boss", null, null);
			SecSignID tenantAdmin = database.user(conn, tenant, "mia", null, null);
			String otp = DaoFactory.getDaoWithContext(UserIdOtpDao.class, context)
					.generateOtpForCreateUserMail(tenantAdmin.getUserIdId(), "mia@example.test", tenant, conn);
			ServerSession caller = ContingentUsersTest.loggedIn(admin, parent);
			String url = "/rest/v2/OnBoarding/" + tenant + "/State";

			RestRequest get = ContingentUsersTest.handler("GET", url, caller, parent, conn);
			assertEquals(OnBoardingStateService.class, get.getClass());
			assertEquals(403, assertThrows(RestException.class, () -> get.execute(context, conn)).getStatus());
			assertEquals(405, assertThrows(RestException.class,
					() -> ContingentUsersTest.handler("POST", url, caller, parent, conn).execute(context, conn)).getStatus());

			// what the handler answers once both rights are granted
			OnBoardingStateService service = (OnBoardingStateService) get;
			Map<String, Object> pending = service.getOnBoardingStatus(String.valueOf(tenant), true, context, conn);
			assertEquals("pending", pending.get("onboardingstate"));
			assertEquals("mia", pending.get("secsignid"));
			assertTrue(String.valueOf(pending.get("qrcode")).startsWith("data:image/png;base64,iVBOR"));
			// the payment page finds the same otp by the hash of e-mail and SecSign ID of the tenant admin
			UserIdOtpDao otps = DaoFactory.getDaoWithContext(UserIdOtpDao.class, context);
			assertEquals(otp, otps.findOtp(UserMigrationService.hashIdentifier("mia@example.test", "mia"), 1L, tenant, conn));
			assertNull(otps.findOtp(UserMigrationService.hashIdentifier("mia@example.test", "boss"), 1L, tenant, conn));
			UserIdOtp used = new UserIdOtp();
			used.setOtp(otp);
			DaoFactory.getDaoWithContext(UserIdOtpDao.class, context).deleteMatching(used, conn);
			Map<String, Object> completed = service.getOnBoardingStatus(String.valueOf(tenant), true, context, conn);
			assertEquals("completed", completed.get("onboardingstate"));
			assertFalse(completed.containsKey("qrcode"));

			OnBoardingStateService foreign = (OnBoardingStateService) ContingentUsersTest.handler("GET", url,
					ContingentUsersTest.loggedIn(database.user(conn, other, "olga", null, null), other), other, conn);
			assertEquals(403, assertThrows(RestException.class,
					() -> foreign.getOnBoardingStatus(String.valueOf(tenant), true, context, conn)).getStatus());
		}
	}
}
