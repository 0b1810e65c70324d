package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.mobile.bo.SecSignID;
import welroren.mobile.bo.SignUpInvite;
import welroren.user.bo.SignUpConf;
import welroren.user.bo.UserIdOtp;

/**
 * Builds the server session that follows an invite link or a one-time password.
 */
public class SignUpSessionFactory {

	/**
	 * Returns an onboarding session when the invite already names a registered ID, a sign-up
	 * session when the invite is still valid, and null when it is not.
	 */
	public static ServerSession createSessionFromInvite(SignUpInvite invite, SecSignIdWebServerRequest ssiweb, RequestContext ctx, Connection con)
		throws RestException, SQLException, ServiceException {
		SignUpSession session;
		Long userIdId = invite.getUserIdId();
		Long orgId = invite.getOrgId();
		String emailAddress = invite.getEmailAddress();
		String fName = invite.getGivenName();
		String lName = invite.getLastname();
		/* is the user already registered? */
		if (userIdId != null) {
			SecSignID id = new PasswordService(ctx, null).findById(userIdId, con);
			return loadSecSignSession(id, ssiweb, ctx, con);
		} else { // the user has to sign up for a new ID
			if (SignUpInviteDao.isInviteValid(invite)){
				// The sign-up configuration is looked up by the invite's creator and organization.
				// Its contingent user type ID becomes the session's user type, the invite's ID its confId.
				final SignUpConf conf = ServiceLocator.getInstance().getService(SignUpConfigService.class).getConfig(invite.getCreatedBy(), orgId);
				session = createSignUpSession(emailAddress, fName, lName, orgId, conf.getCntngntUserTypeId() ,ssiweb);
				session.setSignUpConf(conf);
				session.setSignUpConfId(invite.getId());
				session.setUserTypeId(conf.getCntngntUserTypeId());
				session.setCreatedDate(invite.getCreatedDate());
			} else {
				Logger.logSevere("The signup invite for the otp '" + invite.getOtp() + "' is expired.");
				return null;
			}
		}
		return session;
	}
	
	/**
	 * Only use case 1 opens a session, for the ID the OTP belongs to. A null or any other use case
	 * yields null.
	 */
	public static ServerSession createSessionFromOtp(UserIdOtp otp, SecSignIdWebServerRequest ssiweb, RequestContext ctx, Connection con)
		throws RestException, SQLException {
		Long usecase = otp.getUsecase();
		Long userIdId = otp.getUserIdId();
		if (usecase == null) {
			return null;
		} else if (usecase == 1) {
			SecSignID id = new PasswordService(ctx, null).findById(userIdId, con);
			return loadSecSignSession(id, ssiweb, ctx, con);
		}
		return null;
	}
	
	/**
	 * Opens a type 15 (onboarding) session for the ID's user name as the request's session (its
	 * cookie is sent), authenticates it and runs one processing step.
	 */
	private static OnboardingHandler loadSecSignSession(SecSignID id, SecSignIdWebServerRequest ssiweb, RequestContext ctx, Connection con)
		throws RestException {
		OnboardingHandler session;
		session = (OnboardingHandler) ssiweb.openSession(null, id.getUserName(), 15, true);
		session.authenticate(id, ssiweb, ctx, con);
		session.processSession(ssiweb, ctx, con);
		if (session.isPendingSetup() && session.getSessionState() == OnboardingHandler.SessionState.ONBOARDING && session.getLoginMethod() == LoginMethod.PASSWORD)
			session.processSession(ssiweb, ctx, con); // a pending password step is processed once more
		return session;
	}
	
	private static SignUpSession createSignUpSession(String emailAddress, String fName, String lName, final Long orgId, final Long confId, SecSignIdWebServerRequest ssiweb)
		throws RestException{
		final SignUpSession session = (SignUpSession) ssiweb.openSession(null, emailAddress, 16, true);
		session.initSignUp(emailAddress, fName, lName, orgId, confId);
		return session;
	}
	
}
