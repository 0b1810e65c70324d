package welroren.secsignerext;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import welroren.mobile.bo.SecSignID;
import welroren.user.bo.ExtPersonData;

/**
 * Base of the REST resources through which an integrating service authenticates a SecSign ID in
 * two steps (TwoStepAuth, TokenAuthSession, TransactionRelease): it starts an authentication
 * session for the user (GET without path parameter, or POST after a password check), polls its
 * state by the authentication session id (GET &lt;id&gt;; state 3 = authenticated) and may cancel
 * it (DELETE &lt;id&gt;). Each authentication session is held by a server session of type 8 bound
 * to it, through which the state is read and the session cancelled.
 */
public abstract class AbstractAuthHandler extends RestRequest {

	/** Type of the server sessions holding the authentication sessions. */
	protected static final int AUTH_SESSION_TYPE = 8;

	/** The code with which SessionServer.createSession makes that session (AuthSessionData); its code 8 makes an EidServerSession. */
	private static final int AUTH_SESSION_CREATE_CODE = 14; // AuthSessionData, the type-8 session TransactionReleaseHandler casts to

	/** Person data type of the external person id. */
	private static final int EXT_PERSON_ID_TYPE = 14;

	/** State of the authentication session read by the last state query (3 = authenticated). */
	protected int state;

	/** The same state, under the name the boss API resource reads. */
	protected int authState;

	/**
	 * The transaction to confirm (request parameter "transactioninfo") of the session started by
	 * {@link #startSessionFor}, or null for a plain login.
	 */
	protected String transactionInfo;

	/** The process logger, for the resources that log through an instance. */
	protected final Logger logger = Logger.getInstance();

	/** The server session of the authentication session started or read last by this request. */
	private ServerSession authServerSession;

	/** GET starts a session or reads its state, DELETE cancels it. */
	@Override
	protected Set<Integer> getAllowedMethods() {
		return READ_DELETE_METHODS;
	}

	/**
	 * Without path parameter: starts an authentication session for the SecSign ID of the request
	 * parameter "secsignid". With one: the state of the authentication session with that id.
	 */
	@Override
	protected void handleRequest(RequestContext ctx, Connection conn) throws SQLException, ServiceException, RestException {
		if (getParamCount() == 0) {
			result = startSessionFor(getRequestParam("secsignid"), ctx, conn);
		} else if (getParamCount() == 1) {
			final long authSessionId = Long.parseLong(getParamAt(0));
			result = getSessionState(authSessionId, findAuthServerSession(authSessionId, getOrgId()), ctx, conn);
		} else {
			throw wrongParameterCount();
		}
	}

	@Override
	protected void handleUpdate(RequestContext ctx, Connection conn) throws SQLException, ServiceException, RestException {
		throw methodNotAllowed();
	}

	/** Cancels the authentication session whose id is the single path parameter. */
	@Override
	protected void handleDelete(RequestContext ctx, Connection conn) throws SQLException, ServiceException, RestException {
		if (getParamCount() == 1) {
			final long authSessionId = Long.parseLong(getParamAt(0));
			result = cancelAuthSession(authSessionId, findAuthServerSession(authSessionId, getOrgId()), ctx, conn);
		} else {
			throw wrongParameterCount();
		}
	}

	// ------------------------------------------------------------------ starting

	/**
	 * Starts an authentication session for the SecSign ID, to be confirmed on the user's mobile
	 * device, and opens the server session of type 8 that holds it. The request parameters
	 * "servicename", "serviceaddress", "apimethod", "pluginname", "showaccesspass" and
	 * "transactioninfo" describe it. A user without an active device gets no session: the result
	 * then carries the reason as "exception".
	 *
	 * @return authsessionid, authsessionstate, authsessionicondata, secsignid, servicename and
	 *         serviceaddress; or exception
	 */
	protected Map<String, Object> startSessionFor(String secSignId, RequestContext ctx, Connection conn) throws RestException {
		if (StringUtil.isEmpty(secSignId)) {
			throw new RestException("Cannot request an authentication session. No SecSign ID is given.", 400);
		}
		final String userName = secSignId.trim().toLowerCase();
		transactionInfo = getRequestParam("transactioninfo");
		String serviceName = getRequestParam("servicename");
		if (serviceName == null) {
			serviceName = "SecSign ID Server";
		}
		String serviceAddress = getRequestParam("serviceaddress");
		if (serviceAddress == null) {
			serviceAddress = "";
		}
		final String showAccessPass = getRequestParam("showaccesspass");

		final Map<String, Object> response = new HashMap<>();
		try {
			final AuthSession authSession = createAuthSession(userName, serviceName, serviceAddress, getRequestParam("apimethod"),
					getRequestParam("pluginname"), showAccessPass == null || Boolean.parseBoolean(showAccessPass), true, false, null, 0,
					null, null, conn);
			authServerSession = openSession(null, userName, AUTH_SESSION_CREATE_CODE, false);
			authServerSession.setAuthSession(authSession);

			response.put("secsignid", userName);
			response.put("servicename", serviceName);
			response.put("serviceaddress", serviceAddress);
			response.put("authsessionid", authSession.getId());
			response.put("authsessionstate", Integer.valueOf(authSession.getState()));
			if (authSession.getIconData() != null) {
				response.put("authsessionicondata", new String(Base64Util.encode(authSession.getIconData(), false), StandardCharsets.UTF_8));
			}
			Logger.logInfo("Started authentication session " + authSession.getId() + " for SecSign ID '" + userName + "' ("
					+ getPackagePath() + ").");
		} catch (RestException e) {
			// 2000006: the user cannot confirm a session (no active device); reported, not thrown.
			if (e.getCode() != 2000006) {
				throw e;
			}
			Logger.logWarning("No authentication session for SecSign ID '" + userName + "': " + e.getMessage());
			response.put("exception", e.formatMessage(true, getLanguageCode()));
		}
		return response;
	}

	/**
	 * The authentication details after a verified password: the started authentication session
	 * (see {@link #startSessionFor}) and the user name as "secsignidusername".
	 */
	protected Map<String, Object> loadAuthDetails(String userName, RequestContext ctx, Connection conn) throws RestException {
		final Map<String, Object> details = startSessionFor(userName, ctx, conn);
		details.put("secsignidusername", userName);
		return details;
	}

	/**
	 * The server session of the given type that {@link #startSessionFor} opened for the SecSign
	 * ID in this request, so data can be added to it; otherwise a newly opened one.
	 */
	protected ServerSession openAuthSession(ServerSession existingSession, String secSignId, int sessionType, boolean showMessage)
			throws RestException {
		if (existingSession == null && authServerSession != null && authServerSession.getSessionType() == sessionType
				&& secSignId != null && secSignId.trim().equalsIgnoreCase(authServerSession.getLoginIdentifier())) {
			return authServerSession;
		}
		return openSession(existingSession, secSignId, sessionType == AUTH_SESSION_TYPE ? AUTH_SESSION_CREATE_CODE : sessionType, showMessage);
	}

	/**
	 * Sets the title of the transaction to confirm in the session, when one is given.
	 */
	protected void applyTransactionTitle(String title, AuthSessionData session, RequestContext ctx, Connection conn) {
		if (!StringUtil.isEmpty(title)) {
			session.setTransactionTitle(title);
		}
	}

	// ------------------------------------------------------------------ state and cancel

	/** The server sessions of this server (session manager). */
	protected SessionServer getSessionManager() {
		return getSessionServer();
	}

	/** The DAO configuration of this request. */
	protected DaoConfig getAppContext() {
		return getRequestContext();
	}

	/** The session token of the request (cookie, "secsign-sessionid" parameter or bearer token). */
	protected String getSessionToken() {
		return getSessionToken(getSessionCookieName());
	}

	/**
	 * The active server session of type 8 bound to the authentication session, or null.
	 */
	private ServerSession findAuthServerSession(long authSessionId, Long orgId) throws RestException {
		try {
			return getSessionManager().getSession(authSessionId, AUTH_SESSION_TYPE, orgId);
		} catch (ServiceException e) {
			throw new RestException("Cannot find the server session of authentication session " + authSessionId + ": " + e.getMessage(),
					500, e);
		}
	}

	/**
	 * The state of the authentication session held by the server session; sets {@link #state}.
	 * The result carries authsessionid, authsessionstate, secsignidusername and, once ended, a
	 * message.
	 *
	 * @throws RestException 404 if there is no such session
	 */
	protected Map<String, Object> getSessionState(long authSessionId, ServerSession session, RequestContext ctx, Connection conn)
			throws RestException {
		if (session == null) {
			throw new RestException("There is no authentication session " + authSessionId + ".", 404);
		}
		authServerSession = session;
		final Map<String, Object> response = getAuthSessionState(session, conn);
		final Object stateValue = response.get("authsessionstate");
		state = stateValue instanceof Integer ? ((Integer) stateValue).intValue() : 0;
		authState = state;
		final Object actualUser = response.get("secsignid");
		response.put("secsignidusername", actualUser != null ? actualUser : session.getLoginIdentifier());
		return response;
	}

	/** The state of the authentication session of the caller's organisation; sets {@link #state}. */
	protected Map<String, Object> getStepState(long authSessionId, SessionContext caller, RequestContext ctx, Connection conn)
			throws RestException {
		return getSessionState(authSessionId, findAuthServerSession(authSessionId, orgOf(caller)), ctx, conn);
	}

	protected Map<String, Object> loadAuthSession(long authSessionId, SessionContext caller, RequestContext ctx, Connection conn)
			throws RestException {
		return getStepState(authSessionId, caller, ctx, conn);
	}

	/**
	 * Cancels the authentication session held by the server session, if it still waits for the
	 * user, and ends the server session.
	 *
	 * @throws RestException 404 if there is no such session
	 */
	protected Map<String, Object> cancelAuthSession(long authSessionId, ServerSession session, RequestContext ctx, Connection conn)
			throws RestException {
		if (session == null) {
			throw new RestException("There is no authentication session " + authSessionId + ".", 404);
		}
		return cancelAuthSession(session, conn);
	}

	/** Cancels the authentication session of the caller's organisation. */
	protected Map<String, Object> cancelAuthSession(long authSessionId, SessionContext caller, RequestContext ctx, Connection conn)
			throws RestException {
		return cancelAuthSession(authSessionId, findAuthServerSession(authSessionId, orgOf(caller)), ctx, conn);
	}

	protected Map<String, Object> cancelStepAuth(long authSessionId, SessionContext caller, RequestContext ctx, Connection conn)
			throws RestException {
		return cancelAuthSession(authSessionId, caller, ctx, conn);
	}

	private Long orgOf(SessionContext caller) {
		return caller != null && caller.getOrgId() != null ? caller.getOrgId() : getOrgId();
	}

	// ------------------------------------------------------------------ authenticated user

	/**
	 * Logs in the server session holding the authentication session read last, once the user has
	 * confirmed it, so the session can be continued at the redirect target.
	 */
	protected void prepareAuthSession(RequestContext ctx, Connection conn, String secSignIdName) throws RestException {
		if (authServerSession == null || state != 3) {
			throw new RestException("The authentication session of SecSign ID '" + secSignIdName + "' is not authenticated.", 409);
		}
		authServerSession.attach(conn);
	}

	/**
	 * Adds the redirect of the authenticated user, as "sendredirect", to the result and logs in the
	 * server session holding the authentication session.
	 */
	protected void handleSessionRedirect(RequestContext ctx, Connection conn, String secSignIdName)
			throws SQLException, ServiceException, RestException {
		prepareAuthSession(ctx, conn, secSignIdName);
		result.put("sendredirect", buildRedirectUrl(loadSecSignId(secSignIdName, ctx, conn), true, ctx, conn));
	}

	/** The SecSign ID of the organisation whose stored redirect is used after the login. */
	protected SecSignID loadExtPersonRedirect(String secSignIdName, RequestContext ctx, Connection conn) throws RestException {
		return loadSecSignId(secSignIdName, ctx, conn);
	}

	/** The URL the user is sent to after the login (the stored redirect of the user or a default). */
	protected String buildRedirectUrl(SecSignID secSignId, boolean isOidc, RequestContext ctx, Connection conn)
			throws SQLException, ServiceException {
		return buildLoginRedirect(secSignId, isOidc, ctx, conn);
	}

	protected String buildRedirect(SecSignID secSignId, boolean isOidc, RequestContext ctx, Connection conn)
			throws SQLException, ServiceException {
		return buildRedirectUrl(secSignId, isOidc, ctx, conn);
	}

	/** The SecSign ID with the user name in the request's organisation; null if it may not exist. */
	protected SecSignID findSecSignId(String secSignIdName, boolean exist, RequestContext ctx, Connection conn) throws RestException {
		return findSecSignId(secSignIdName, getOrgId(), exist, ctx, conn);
	}

	/**
	 * The external person id (person data type 14) of the SecSign ID's user, or null when it has
	 * none. With several, the first is taken.
	 */
	protected String findExternalPersonId(String secSignIdName, RequestContext ctx, Connection conn) throws RestException {
		final SecSignID secSignId = loadSecSignId(secSignIdName, ctx, conn);
		try {
			final List<ExtPersonData> values = new ExtPersonDataDao(ctx, getAppContext())
					.findByUserAndType(secSignId.getUserIdId(), EXT_PERSON_ID_TYPE, conn);
			return values.isEmpty() ? null : values.get(0).getContent();
		} catch (SQLException | ServiceException e) {
			throw new RestException("Cannot read the external person id of SecSign ID '" + secSignIdName + "': " + e.getMessage(), 500, e);
		}
	}

	protected String resolveExtPersonId(String secSignIdName, RequestContext ctx, Connection conn) throws RestException {
		return findExternalPersonId(secSignIdName, ctx, conn);
	}
}
