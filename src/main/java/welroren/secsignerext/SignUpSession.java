package welroren.secsignerext;

import java.net.InetAddress;
import java.sql.Connection;
import java.util.Date;
import java.util.Map;

import welroren.mobile.bo.SecSignID;
import welroren.user.bo.SignUpConf;

/**
 * Session for a new user signing up for an ID. It never asks for a second factor and counts as
 * inactive once it is deactivated.
 */
public class SignUpSession extends OnboardingHandler {

	private String userName, email, organization;
	private String givenName, lastname;
	private boolean externalUser;
	private EidIdentity authenticator;
	private boolean signUpDone;
	private Long userTypeId;
	private Long confId;
	private Long signUpConfId;
	
	private SignUpConf signUpConf;
	
	private Date createdDate;
	

	public SignUpSession(String hostname, String ipAddress, InetAddress clientAddress, String locale, Long orgId) {
		super(hostname, ipAddress, clientAddress, locale, orgId);
	}
	
	/**
	 * Stores the invited e-mail address and name and marks the session active, so
	 * isAccountInactive returns false until it is deactivated.
	 */
	public void initSignUp(String emailAddress, String givenName,
			String lastname, Long orgId, Long confId) {
		this.email = emailAddress;
		this.givenName = givenName;
		this.lastname = lastname;
		this.confId = confId;
		this.setActive(true);
	}
	
	/**
	 * Always throws, because a sign-up session is driven through completeSignUp.
	 */
	@Override
	@Deprecated
	public Map<String, Object> startSession(OnboardingHandler.SessionState state, LoginMethod loginMethod, String pwHash, SecSignIdWebServerRequest ssiweb, RequestContext ctx, Connection con)
		throws RestException {
		throw new RestException("This method is not supported for a SignUp session!");
	}
	
	/**
	 * For a non-null ID, opens a type 15 onboarding session and hands over any pending password.
	 * It then ends this sign-up session and returns the map from the onboarding session's final
	 * processing step. A null ID returns null.
	 */
	public Map<String, Object> completeSignUp(SecSignID id, SecSignIdWebServerRequest ssiweb, RequestContext ctx, Connection con)
		throws RestException {
		if (id != null) {
			final OnboardingHandler session = (OnboardingHandler) ssiweb.openSession(null, id.getUserName(), 15, true);
			session.authenticate(id, ssiweb, ctx, con);
			if (ssiweb.usesDatabaseTransaction())
				ssiweb.addCookie(session.createSessionCookie());
			if (StringUtil.hasText(getPendingPassword()))
				session.setPassword(getPendingPassword());
			session.processSession(ssiweb, ctx, con);
			if (session.isPendingSetup() && session.getSessionState() == OnboardingHandler.SessionState.ONBOARDING && session.getLoginMethod() == LoginMethod.PASSWORD)
				session.processSession(ssiweb, ctx, con); // a pending password step is processed once more
			// This sign-up session ends before the final step, and the returned map comes only
			// from the onboarding session.
			this.endSession();
			return session.processSession(ssiweb, ctx, con);
		}
		return null;
	}
	
	/**
	 * Starts the sign-up over, for a user whose data arrives from an external sign-up process: a
	 * finished sign-up and the user name chosen before are dropped and the session is active again.
	 * The e-mail address, the eID identification and the redirect target stay.
	 */
	public void reset() {
		this.userName = null;
		this.signUpDone = false;
		this.setActive(true);
	}
	
	public void setUserName(String userName) {
		this.userName = userName;
	}
	
	/**
	 * Returns the value set by setUserName, not the inherited getUserName.
	 */
	public String getSignUpUserName() {
		return userName;
	}
	
	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getGivenName() {
		return givenName;
	}

	public String getLastname() {
		return lastname;
	}

	/**
	 * Marks a sign-up of a user arriving from an external process (eID ident in the signature portal).
	 */
	public void setExternalUser(boolean externalUser) {
		this.externalUser = externalUser;
	}
	
	public String getOrganization() {
		return organization;
	}
	
	public Long getUserTypeId() {
		return userTypeId;
	}

	public EidIdentity getAuthenticator() {
		return authenticator;
	}

	public void setAuthenticator(EidIdentity authenticator) {
		this.authenticator = authenticator;
	}	

	public Long getConfId() {
		return confId;
	}

	/**
	 * The id of the sign-up invite the session was opened from, or null for a public sign-up.
	 */
	public Long getSignUpConfId() {
		return signUpConfId;
	}

	public void setSignUpConfId(Long signUpConfId) {
		this.signUpConfId = signUpConfId;
	}
	
	@Override
	protected String getSessionCookieName() {
		return "secsign-server-signup";
	}
	
	@Override
	public boolean isSecondFactorRequired(){
		return false;
	}
	
	@Override
	public boolean isAccountInactive(){
		return !this.isActive();
	}

	public boolean isSignUpDone() {
		return signUpDone;
	}

	public void setSignUpDone(boolean signUpDone) {
		this.signUpDone = signUpDone;
	}

	public SignUpConf getSignUpConf() {
		return signUpConf;
	}

	public void setSignUpConf(SignUpConf signUpConf) {
		this.signUpConf = signUpConf;
	}

	public Date getCreatedDate() {
		return createdDate;
	}

	public void setCreatedDate(Date date) {
		this.createdDate = date;
	}

	public void setUserTypeId(Long userTypeId) {
		this.userTypeId = userTypeId;
	}
	
}
