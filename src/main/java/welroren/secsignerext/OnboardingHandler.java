package welroren.secsignerext;

import java.net.InetAddress;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import welroren.mobile.bo.GrpLoginMethod;
import welroren.mobile.bo.SecSignID;

/**
 * Session of the step-wise interactive login (session type 15). The user picks a login method;
 * the session then runs through its steps:
 * <ol>
 * <li>LOGIN: the user proves the identity with the step method: the chosen method if it is set
 * up (first its password where the method adds a second step to it), otherwise a method that is
 * set up (the mobile app first), which then confirms the setup of the chosen one;</li>
 * <li>ONBOARDING: only when the chosen method was not set up yet: the user sets it up;</li>
 * <li>COMPLETED: the session is logged in and the client goes on to the redirect target.</li>
 * </ol>
 * Step handlers ask {@link #checkState} whether their step is the current one, and report a done
 * step through {@link #completeStep} or {@link #buildRedirectResult}.
 */
public class OnboardingHandler extends ServerSession {

	/** The step of the login session. */
	public enum SessionState {
		LOGIN, ONBOARDING, COMPLETED
	}

	/** The cookie deleting the session id: while a response carries it, no user cookie is added. */
	public static final SessionCookie NO_SESSION_COOKIE = ServerSession.createSessionIdCookie();

	/** Where the client goes to run the current step: the login page, on the login paths that carry this session. */
	protected static final String LOGIN_PAGE = LoginRequestFactory.getLoginPath();

	private SecSignID secSignId;
	private SessionState sessionState = SessionState.LOGIN;
	/** The method the user logs in with once the session is completed. */
	private LoginMethod loginMethod;
	/** The method of the current step. */
	private LoginMethod stepMethod;
	private final Set<LoginMethod> allowedLoginMethods = EnumSet.noneOf(LoginMethod.class);
	private final Set<LoginMethod> setupLoginMethods = EnumSet.noneOf(LoginMethod.class);
	private String tempTotpSecret;
	private String redirectTarget;
	private String pendingPassword;
	/** The authorization request of an OIDC client that the completed login answers (OpenID_Authorize), or null. */
	private OidcSession oidcSession;

	public OnboardingHandler(String hostname, String loginIdentifier, InetAddress clientAddress, String clientHost, Long orgId) {
		super(hostname, loginIdentifier, clientAddress, clientHost, orgId);
	}

	@Override
	public int getSessionType() {
		return 15;
	}

	protected String getSessionName() {
		return "Login";
	}

	/** The login paths (rest/login/v1, rest/onboarding/v1) find the login session by this cookie. */
	@Override
	protected String getSessionCookieName() {
		return "secsign-server-login-onboarding";
	}

	// ------------------------------------------------------------------ state

	/** Whether the session is a login session in the given state with the given step method. */
	public static boolean checkState(final ServerSession session, final SessionState state, final LoginMethod method) {
		if (!(session instanceof OnboardingHandler))
			return false;
		final OnboardingHandler handler = (OnboardingHandler) session;
		return handler.sessionState == state && handler.stepMethod == method;
	}

	public static boolean isInState(final ServerSession session, final SessionState state, final LoginMethod method) {
		return checkState(session, state, method);
	}

	public SessionState getSessionState() {
		return sessionState;
	}

	public boolean isCompleted() {
		return sessionState == SessionState.COMPLETED;
	}

	public boolean isFinished() {
		return isCompleted();
	}

	/** Whether the chosen login method is not set up yet, so the login leads to its setup. */
	public boolean isPendingSetup() {
		return loginMethod != null && !setupLoginMethods.contains(loginMethod);
	}

	/** Whether this login confirms the setup of a new login method. */
	public boolean isOnboarding() {
		return sessionState == SessionState.ONBOARDING || isPendingSetup();
	}

	public LoginMethod getLoginMethod() {
		return loginMethod;
	}

	public LoginMethod getActiveLoginMethod() {
		return loginMethod;
	}

	public Set<LoginMethod> getAllowedLoginMethods() {
		return Collections.unmodifiableSet(allowedLoginMethods);
	}

	public Set<LoginMethod> getSetupLoginMethods() {
		return Collections.unmodifiableSet(setupLoginMethods);
	}

	/**
	 * Whether the client must prove the identity in the login step. Sessions whose identity was
	 * proven before they were opened (a finished sign-up) skip it.
	 */
	public boolean isSecondFactorRequired() {
		return true;
	}

	/** A temporary account whose restore is not finished cannot log in. */
	public boolean isAccountInactive() {
		return secSignId != null && Boolean.TRUE.equals(secSignId.getIsTempAccount()) && secSignId.getRestoreExpireDate() != null
				&& secSignId.getRestoreExpireDate().getTime() < System.currentTimeMillis();
	}

	// ------------------------------------------------------------------ identity

	public SecSignID getSecSignId() {
		return secSignId;
	}

	public String getLoginName() {
		return getLoginIdentifier();
	}

	@Override
	public String getUserName() {
		return secSignId != null ? secSignId.getUserName() : getLoginIdentifier();
	}

	/** The key the user is known by: the ID's name. */
	public String getUserKey() {
		return getLoginName();
	}

	/** A login session holds no user certificate; sessions for a service provider give theirs. */
	public byte[] getUserCertificate() {
		return null;
	}

	public ServerSession getSession() {
		return this;
	}

	public void setPassword(final String password) {
		this.pendingPassword = password;
	}

	protected String getPendingPassword() {
		return pendingPassword;
	}

	public void storeTotpSecret(final String secret) {
		this.tempTotpSecret = secret;
	}

	public String getTempTotpSecret() {
		return tempTotpSecret;
	}

	public Long getTotpDrift() {
		return secSignId != null ? secSignId.getTotpClockDrift() : null;
	}

	public void setRedirectTarget(final String target) {
		this.redirectTarget = target;
	}

	public OidcSession getOidcSession() {
		return oidcSession;
	}

	public void setOidcSession(final OidcSession oidcSession) {
		this.oidcSession = oidcSession;
	}

	/** Where the client goes once the login is completed. */
	public String getRedirectPath() {
		return StringUtil.hasText(redirectTarget) ? redirectTarget : "/";
	}

	// ------------------------------------------------------------------ steps

	/**
	 * Ties the session to the ID: which methods it has set up and may use. The methods it may use
	 * are those of its login groups for the dashboard; when these name none, its own login type
	 * (and while that is not set up its fallback), or any set-up one when it has none. The first
	 * login method is the ID's own login type if it may use it, else the first it may use.
	 */
	public boolean authenticate(final SecSignID id, final SecSignIdWebServerRequest ssiweb, final RequestContext ctx, final Connection con)
			throws RestException {
		if (id == null)
			throw new RestException("No SecSign ID to log in.", 400);
		this.secSignId = id;
		setLoginName(id.getUserName());
		setupLoginMethods.clear();
		final boolean hasPassword = StringUtil.hasText(id.getPassword());
		if (hasPassword) {
			setupLoginMethods.add(LoginMethod.PASSWORD);
			setupLoginMethods.add(LoginMethod.MAIL_OTP_WITH_PW);
			if (StringUtil.hasText(id.getTotpSecret()))
				setupLoginMethods.add(LoginMethod.TOTP_WITH_PW);
		}
		try {
			if (new AuthService(ctx).hasMobileDevices(id, con)) {
				setupLoginMethods.add(LoginMethod.TWO_FACTOR);
				setupLoginMethods.add(LoginMethod.TWO_STEP);
			}
		} catch (DatabaseException | EmailPatternException e) {
			throw new RestException("Cannot read the devices of '" + id.getUserName() + "'.", 500, e);
		}
		final LoginMethod own = LoginMethod.fromCode(id.getLoginTypeId());
		allowedLoginMethods.clear();
		try {
			for (final GrpLoginMethod method : UserGroupLoginUtils.getLoginMethods("DASHBOARD", id.getUserName(), getClientAddress(), this, id.getOrgId(), con)) {
				final LoginMethod groupMethod = LoginMethod.fromLongCode(method.getLoginMethodId());
				if (groupMethod != null)
					allowedLoginMethods.add(groupMethod);
			}
		} catch (ServiceException | SQLException e) {
			throw new RestException("Cannot read the login methods of '" + id.getUserName() + "'.", 500, e);
		}
		if (!allowedLoginMethods.isEmpty()) {
			selectMethod(allowedLoginMethods.contains(own) ? own : allowedLoginMethods.iterator().next());
			Logger.logInfo(getSessionName() + ": '" + id.getUserName() + "' logs in with " + loginMethod + " of its login groups, step " + stepMethod + ".");
			return true;
		}
		// an ID set to a login method logs in with it (or onboards it), never with a weaker set-up one
		if (own == null)
			allowedLoginMethods.addAll(setupLoginMethods);
		if (own != null) {
			allowedLoginMethods.add(own);
			// a method the ID is set to but has not set up is onboarded after a login with a set-up one
			if (own.getFallbackMethod() != null && !setupLoginMethods.contains(own))
				allowedLoginMethods.add(own.getFallbackMethod());
		}
		if (allowedLoginMethods.isEmpty())
			allowedLoginMethods.add(LoginMethod.TWO_FACTOR);
		selectMethod(own != null ? own : allowedLoginMethods.iterator().next());
		Logger.logInfo(getSessionName() + ": '" + id.getUserName() + "' logs in with " + loginMethod + ", step " + stepMethod + ".");
		return true;
	}

	/**
	 * Whether the set-up method asks for the password in a step of its own before its second one
	 * (password and AccessPass, mail OTP or FIDO); password and TOTP take both in one step.
	 */
	private static boolean hasPasswordStep(final LoginMethod method) {
		return method != LoginMethod.PASSWORD && method != LoginMethod.TOTP_WITH_PW && method.getFallbackMethod() == LoginMethod.PASSWORD;
	}

	/** Chooses the method to log in with and the step method that proves the identity first. */
	private void selectMethod(final LoginMethod method) {
		this.loginMethod = method;
		this.sessionState = SessionState.LOGIN;
		if (setupLoginMethods.contains(method))
			stepMethod = hasPasswordStep(method) ? LoginMethod.PASSWORD : method;
		else if (setupLoginMethods.contains(LoginMethod.TWO_FACTOR))
			stepMethod = LoginMethod.TWO_FACTOR;
		else if (!setupLoginMethods.isEmpty())
			stepMethod = setupLoginMethods.iterator().next();
		else {
			// nothing set up yet: the method is set up right away
			sessionState = SessionState.ONBOARDING;
			stepMethod = method;
		}
	}

	/** Switches to another allowed login method while the login step is open. */
	public boolean selectLoginMethod(final LoginMethod method) {
		if (method == null || sessionState != SessionState.LOGIN || !allowedLoginMethods.contains(method))
			return false;
		selectMethod(method);
		return true;
	}

	/**
	 * Switches the method that proves the identity in the login step to another set-up one that
	 * takes a single step; only while the chosen method awaits its setup, else a weaker method
	 * would replace it.
	 */
	public boolean selectAuthMethod(final Integer code) {
		final LoginMethod method = LoginMethod.fromCode(code);
		if (method == null || sessionState != SessionState.LOGIN || !setupLoginMethods.contains(method) || !isPendingSetup()
				|| hasPasswordStep(method))
			return false;
		stepMethod = method;
		return true;
	}

	/** Moves on from the current step. */
	private void advance() {
		if (sessionState == SessionState.LOGIN && isPendingSetup()) {
			sessionState = SessionState.ONBOARDING;
			stepMethod = loginMethod;
		} else if (sessionState == SessionState.LOGIN && stepMethod == LoginMethod.PASSWORD && hasPasswordStep(loginMethod)) {
			// the second step: the app confirms a two-step login, the other methods take their own
			stepMethod = loginMethod == LoginMethod.TWO_STEP ? LoginMethod.TWO_FACTOR : loginMethod;
		} else {
			if (sessionState == SessionState.ONBOARDING)
				setupLoginMethods.add(loginMethod);
			sessionState = SessionState.COMPLETED;
			stepMethod = null;
		}
		Logger.logInfo(getSessionName() + ": '" + getLoginName() + "' is now in state " + sessionState + (stepMethod != null ? " with " + stepMethod : "") + ".");
	}

	/** Starts the session in the given state and method and runs its first step. */
	public Map<String, Object> startSession(final SessionState state, final LoginMethod method, final String pwHash, final SecSignIdWebServerRequest ssiweb,
			final RequestContext ctx, final Connection con) throws RestException {
		if (secSignId == null)
			throw new RestException("The login session has no SecSign ID.", 400);
		if (method != null)
			selectMethod(method);
		if (state == SessionState.ONBOARDING && sessionState == SessionState.LOGIN) {
			sessionState = SessionState.ONBOARDING;
			stepMethod = loginMethod;
		}
		if (pwHash != null)
			setPassword(pwHash);
		return processSession(ssiweb, ctx, con);
	}

	/**
	 * Runs what the session can do without the client: a login step a sign-up has already proven,
	 * and the setup of a pending password. Returns the response for the client.
	 */
	public Map<String, Object> processSession(final SecSignIdWebServerRequest ssiweb, final RequestContext ctx, final Connection con) throws RestException {
		if (secSignId == null)
			throw new RestException("The login session has no SecSign ID.", 400);
		if (isAccountInactive())
			throw new RestException("The account of '" + secSignId.getUserName() + "' is inactive.", 403);
		if (sessionState == SessionState.LOGIN && !isSecondFactorRequired()) {
			while (sessionState == SessionState.LOGIN)
				advance();
		} else if (sessionState == SessionState.ONBOARDING && stepMethod == LoginMethod.PASSWORD && StringUtil.hasText(pendingPassword)) {
			try {
				new PasswordService(ctx, null).updatePassword(secSignId, pendingPassword, false, con);
			} catch (Exception e) {
				throw new RestException("Cannot store the password of '" + secSignId.getUserName() + "'.", 500, e);
			}
			pendingPassword = null;
			advance();
		}
		if (!isCompleted()) {
			final Map<String, Object> response = getStepMap();
			response.put("sendredirect", LOGIN_PAGE);
			return response;
		}
		return buildResponse(getServerId(), ssiweb, ctx, con);
	}

	/** The response for the current step: the session data and where the client goes next. */
	protected Map<String, Object> buildResponse(final String hostname, final SecSignIdWebServerRequest ssiweb, final RequestContext ctx, final Connection con)
			throws RestException {
		final Map<String, Object> response = getStepMap();
		if (isCompleted()) {
			attach(con);
			response.put("sendredirect", getRedirectPath());
		} else
			response.put("sendredirect", LOGIN_PAGE);
		return response;
	}

	public Map<String, Object> buildSessionMap(final String hostname, final Connection con) throws RestException {
		return getStepMap();
	}

	/** The ID and the step of the session, as the login page shows them. */
	public Map<String, Object> getStepMap() {
		final Map<String, Object> map = new HashMap<>();
		map.put("secsignid", getLoginName());
		map.put("loginstate", sessionState.name());
		if (stepMethod != null)
			map.put("authmethod", stepMethod.getCode());
		if (loginMethod != null)
			map.put("loginmethod", loginMethod.getCode());
		map.put("onboarding", isOnboarding());
		return map;
	}

	/** The answer to a step handler whose step is not the current one: the current step. */
	public Map<String, Object> getStateResult(final SessionState state, final LoginMethod method) {
		Logger.logWarning(getSessionName() + ": step " + state + "/" + method + " requested for '" + getLoginName() + "', but the session is in "
				+ sessionState + "/" + stepMethod + ".");
		final Map<String, Object> result = new HashMap<>();
		result.put("loginstate", sessionState.name());
		if (stepMethod != null)
			result.put("authmethod", stepMethod.getCode());
		result.put("sendredirect", isCompleted() ? getRedirectPath() : LOGIN_PAGE);
		return result;
	}

	public Map<String, Object> buildStateResult(final SessionState state, final LoginMethod method) {
		return getStateResult(state, method);
	}

	/**
	 * Completes the step (state, method) and returns where the client goes next; a null state
	 * completes nothing and gives the current step. A completed session is logged in.
	 */
	public Map<String, Object> buildRedirectResult(final SessionState state, final LoginMethod method, final String userName, final RestRequest page,
			final RequestContext ctx, final Connection con) throws RestException {
		if (state != null) {
			if (!checkState(this, state, method))
				return getStateResult(state, method);
			advance();
		}
		final Map<String, Object> result = new HashMap<>();
		if (isCompleted()) {
			// a SAML login session answers the service provider (SamlLoginSession.buildResponse)
			if (this instanceof SamlLoginSession && page != null)
				return buildResponse(getServerId(), page, ctx, con);
			if (page != null)
				result.putAll(startDashboardSession(page, ctx, con));
			else
				attach(con);
			if (userName != null)
				result.put("username", userName);
			result.put("sendredirect", getRedirectPath());
		} else {
			result.put("loginstate", sessionState.name());
			result.put("authmethod", stepMethod.getCode());
			result.put("sendredirect", LOGIN_PAGE);
		}
		return result;
	}

	/**
	 * The completed login goes on in the dashboard session of the ID's user, which the request
	 * opens; the result logs it in and sets its cookie (see RestRequest#sessionRedirectResult). This
	 * login session ends.
	 */
	private Map<String, Object> startDashboardSession(final RestRequest page, final RequestContext ctx, final Connection con) throws RestException {
		final ServerSession dashboard = page.openSession(null, getLoginName(), 1, true);
		dashboard.setSecSignId(secSignId);
		try {
			dashboard.setUserId(DaoFactory.getDao(UserIdManager.class).getUserIdWithDetails(secSignId.getUserIdId(), con));
		} catch (SQLException | ServiceException e) {
			throw new RestException("Cannot read the user of '" + getLoginName() + "'.", 500, e);
		}
		if (oidcSession != null) {
			try {
				setRedirectTarget(page.buildLoginRedirectForSession(secSignId, true, oidcSession, ctx, con));
			} catch (SQLException | ServiceException e) {
				throw new RestException("Cannot answer the OIDC client of '" + getLoginName() + "': " + e.getMessage(), 500, e);
			}
		}
		logoutSession(ctx, con);
		page.addCookie(getCookie());
		return page.sessionRedirectResult(ctx, getRedirectPath(), con);
	}

	/** Completes the step (state, method); the ID's profile goes to the client with the redirect. */
	public Map<String, Object> completeStep(final SessionState state, final LoginMethod method, final String secsignIdInfo, final RestRequest page,
			final RequestContext ctx, final Connection con) throws RestException {
		final Map<String, Object> result = buildRedirectResult(state, method, null, page, ctx, con);
		if (isCompleted() && secsignIdInfo != null)
			result.put("secsignidinfo", secsignIdInfo);
		return result;
	}

	/** The data of the current step for a session opened from a sign-up invite. */
	public Map<String, Object> getOnboardingData(final SessionState state, final LoginMethod method, final String userName, final RestRequest page,
			final RequestContext ctx, final Connection con) throws RestException {
		return buildRedirectResult(state, method, userName, page, ctx, con);
	}

	/** Starts the session for an ID whose identity an outside provider has proven: the login step is done. */
	public void begin(final SecSignID id, final SecSignIdWebServerRequest ssiweb, final RequestContext ctx, final Connection con) throws RestException {
		authenticate(id, ssiweb, ctx, con);
		while (sessionState == SessionState.LOGIN)
			advance();
	}

	/** Goes on after the outside login; the target is where the client goes once the session is completed. */
	public Map<String, Object> process(final String target, final Connection con) throws RestException {
		if (target != null)
			setRedirectTarget(target);
		final Map<String, Object> result = buildSessionMap(getServerId(), con);
		if (isCompleted()) {
			attach(con);
			result.put("sendredirect", getRedirectPath());
		} else
			result.put("sendredirect", LOGIN_PAGE);
		return result;
	}
}
