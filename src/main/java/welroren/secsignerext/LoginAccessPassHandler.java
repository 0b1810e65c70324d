/*
 * Runs the two-factor step of a login that takes place inside an onboarding session. A read with
 * no path parameter reuses or creates an auth session and binds it to the server session. A read
 * with one numeric ID polls that session's state, and a delete with an ID cancels it. Before doing
 * either, reads redirect to the root if a login is no longer needed, or answer with the current
 * state if the onboarding session is not in LOGIN for two-factor. Polling stores the state in
 * authSessionState, which buildSessionById then reads to decide whether to add the onboarding
 * redirect.
 */
package welroren.secsignerext;

import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import welroren.mobile.bo.SecSignID;

public class LoginAccessPassHandler extends RestRequest implements OtpCapable
    {
    /**
     * Passed unchanged to createAuthSession in buildSessionResponse. Nothing in this class assigns
     * it, so it keeps its default of false unless a subclass sets it.
     */
    protected boolean keepAlive;
    /**
     * State last read by fetchSessionState. buildSessionById checks it right after that call, so
     * the fetch must run first or an earlier value decides the redirect.
     */
    protected int authSessionState;
    /**
     * Session created by the latest buildSessionResponse call. The case 0 branch of handleRequest
     * declares a local of the same name that hides this field.
     */
    protected AuthSession authSession;

    public LoginAccessPassHandler()
        {
        }

    /**
     * Reads and deletes only; handleUpdate also throws if an update arrives.
     */
    private static final Set<Integer> requestAndDeleteMethods = READ_DELETE_METHODS;

    @Override
    protected Set<Integer> getAllowedMethods()
        {
        return requestAndDeleteMethods;
        }

    /** A step of the login: it runs in the login session, before any login. */
    @Override
    protected boolean requiresLogin(Connection conn)
        {
        return false;
        }

    @Override
    protected void handleRequest(RequestContext context, Connection conn) throws RestException
        {
        ServerSession session = getCurrentSession();
        // Sends the client to the root when it already has an active session, has no login session
        // to continue, or has finished onboarding. The null test comes before the cast, so a
        // missing session never reaches it.
        if ((session != null && session.isActive()) || serverSession == null || ((OnboardingHandler)serverSession).isFinished())
            {
            result.clear();
            result.put("sendredirect", "/");
            return;
            }

        OnboardingHandler onboardingSession = (OnboardingHandler) serverSession;
        // Outside the two-factor LOGIN state, answers with the description the onboarding session
        // builds for that state and touches no auth session.
        if (!OnboardingHandler.isInState(serverSession, OnboardingHandler.SessionState.LOGIN, LoginMethod.TWO_FACTOR))
            {
            result.putAll(onboardingSession.buildStateResult(OnboardingHandler.SessionState.LOGIN, LoginMethod.TWO_FACTOR));
            return;
            }

        // No parameter starts or resumes authentication, one numeric parameter polls that auth
        // session, and any other count is rejected.
        switch (getParamCount())
            {
            case 0:
                AuthSession authSession = serverSession.getAuthSession();
                boolean getNewauthSession = true;
                // A bound session is reused only in state 1, 7 or 3 and before its expiration
                // date. For example, one in state 3 that expired a minute ago falls through, and a
                // new session is created.
                if (authSession != null && (authSession.getState() == 1 || authSession.getState() == 7 || authSession.getState() == 3)
                		&& authSession.getExpirationDate().after(new Date()))
                    {
                    fillAuthSessionMap(result, authSession);

                    String tempIdserverUrl;

                    try
                        {
                        tempIdserverUrl = context.getUrlBuilder().getServerUrl(onboardingSession.getOrgId()).toString();
                        }
                    catch (MalformedURLException e)
                        {
                        Logger.logStackTraceWithMessage(e, "Can't get idserverurl");
                        tempIdserverUrl = StringUtil.removePrefix(getBaseUrl(), "https://");
                        }

                    result.put("idserverurl", tempIdserverUrl);
                    result.put("appid", context.getServerConfig().getAppId());
                    getNewauthSession = false;
                    }

                // Nothing reusable was bound, so the result map is replaced by a fresh response
                // rather than merged into.
                if (getNewauthSession)
                    {
                    String secSignId = onboardingSession.getUserName();
                    result = buildLoginResponse(secSignId, onboardingSession, context, conn);
                    }
                break;
            case 1:
                // Checked before parsing, so a non-numeric ID is reported as a parse error that
                // names the value.
                if (!StringUtil.isNumeric(getParamAt(0)))
                    {
                    throw parseError(getParamAt(0));
                    }
                long authSessionId = Long.parseLong(getParamAt(0));
                result = buildSessionById(authSessionId, context, conn);
                break;
            default:
                throw wrongParameterCount();
            }
        }

    @Override
    protected void handleUpdate(RequestContext context, Connection conn) throws RestException
        {
        throw methodNotAllowed();
        }

    @Override
    protected void handleDelete(RequestContext context, Connection conn) throws RestException
        {
        // Without a login session there is nothing to cancel. The problem is logged and the answer
        // is the same authsessionstate 6 that a real cancel returns.
        OnboardingHandler onboardingSession = (OnboardingHandler) serverSession;
        if (onboardingSession == null)
            {
            Logger.logSevere("Login - AccessPass: Can't cancel the authSession as there is no login session.");
            result = Collections.singletonMap("authsessionstate", 6);
            return;
            }

        switch (getParamCount())
            {
            case 1:
                String idParam = getParamAt(0);
                if (!StringUtil.hasText(idParam))
                    throw wrongParameterCount();

                Long authSessionId = Long.valueOf(idParam);
                AuthSession cancelSession = serverSession.getAuthSession();

                // Only the auth session bound to this login session may be cancelled. A missing
                // binding or a different ID gives 400.
                if (cancelSession == null || !authSessionId.equals(cancelSession.getId()))
                    throw new RestException("The AuthSession requested to be deleted does not exist", HttpURLConnection.HTTP_BAD_REQUEST);
                
                Logger.logSevere("Login: Cancelling the authentication session with the ID: " + cancelSession.getId());
                // cancelSession logs out the whole server session when that session's recorded
                // auth session ID matches, and otherwise cancels through the auth service.
                result = cancelSession(authSessionId, serverSession, context, conn);
                break;
            default:
                throw wrongParameterCount();
            }
        }

    /**
     * Builds the text shown on the device, then creates the session. For onboarding it sets a
     * title, a message naming the GUI server and user, and one detail row with an empty label and
     * the new method's type name; otherwise all three stay null. It passes !isOnboarding() as
     * noDomainSelection, initial state 0 and no attributes to buildSessionResponse.
     */
    protected Map<String, Object> buildLoginResponse(String secSignId, OnboardingHandler session, RequestContext context, Connection conn) throws RestException
        {
        String guiServerUri = AppUrls.getBaseUrlByOrgId(session.getOrgId());
        String loginSessionTypeName = "SecSign ID Server";
        boolean onboardLogin = session.isOnboarding();
        boolean sendSmartphoneNotification = true;
        boolean showCancelButton = !onboardLogin;

        String title = null;
        String message = null;
        List<String[]> details = null;

        if (onboardLogin)
            {
            title = "Confirm User to Onboard new Login Method";
            message = "Please allow " + guiServerUri + " to onboard a new login method on the SecSign ID server for your user \"" + secSignId + "\":";
            details = new ArrayList<String[]>();
            String label = "";
            String value = "Allow setup of : " + session.getLoginMethod().getTypeName();
            details.add(new String[] { label, value });
            }

        AuthSessionRequest authSessionRequest = new AuthSessionRequest(title, message, details);

        return buildSessionResponse(secSignId, loginSessionTypeName, guiServerUri, showCancelButton, sendSmartphoneNotification, authSessionRequest, 0, null, context, conn);
        }

    /**
     * Creates an auth session, binds it to the server session, stores it in authSession, and
     * returns a new map with the user, service name and address, ID server URL, app ID and the
     * session's fields. A RestException with error code 2000006 is stored under "exception"
     * instead of thrown, so the caller gets a map without session fields; any other code is
     * rethrown.
     */
    protected Map<String, Object> buildSessionResponse(String secSignId, String senderId, String guiServerUri, boolean noDomainSelection, boolean sendSmartphoneNotification, AuthSessionRequest authSessionRequest, int state, List<String> attrs, RequestContext context, Connection conn) throws RestException
        {
        Map<String, Object> tmpResult = new HashMap<String, Object>();
        tmpResult.put("secsignid", secSignId);
        tmpResult.put("servicename", senderId);
        tmpResult.put("serviceaddress", guiServerUri);

        String tempIdserverUrl;
        try
            {
            tempIdserverUrl = context.getUrlBuilder().getServerUrl(getOrgId3()).toString();
            }
        catch (MalformedURLException e)
            {
            Logger.logStackTraceWithMessage(e, "Can't get idserverurl");
            tempIdserverUrl = StringUtil.removePrefix(getBaseUrl(), "https://");
            }

        tmpResult.put("idserverurl", tempIdserverUrl);
        tmpResult.put("appid", context.getServerConfig().getAppId());
        try
            {
            authSession = createAuthSession(secSignId, senderId, guiServerUri, "SecSign ID REST", "SecSign ID Server", noDomainSelection, sendSmartphoneNotification, keepAlive, authSessionRequest, state, attrs, null, conn);
            fillAuthSessionMap(tmpResult, authSession);
            // Binding happens only after creation succeeds, so a failed creation leaves the
            // previous binding as it was.
            serverSession.bindAuthSession(authSession); // Bind the authSession to the ServerSession
            }
        catch (RestException rexc)
            {
            if (rexc.getErrorCode() == 2000006)
                {
                tmpResult.put("exception", rexc);
                }
            else
                throw rexc;
            }
        return tmpResult;
        }

    /**
     * Polls the state and, when it is 3, adds the onboarding redirect for the stored user name. A
     * failed user-name lookup becomes a 500 that names the state.
     */
    private final Map<String, Object> buildSessionById(long authSessionId, RequestContext context, Connection conn) throws RestException
        {
        Map<String, Object> result = fetchSessionState(authSessionId, serverSession, context, conn);
        if (authSessionState == 3)
            {
            OnboardingHandler onboardingSession = (OnboardingHandler) serverSession;
            try
                {
                // The login name is mapped to the stored user name before the redirect is built
                // for it.
                String userName = resolveUserName(onboardingSession.getUserName(), true, context, conn);
                result.putAll(onboardingSession.buildRedirectResult(OnboardingHandler.SessionState.LOGIN, LoginMethod.TWO_FACTOR, userName, this, context, conn));
                }
            catch (ServiceException exc)
                {
                throw new RestException("Cannot get redirect url as the authentication session has state " + authSessionState, HttpURLConnection.HTTP_INTERNAL_ERROR, exc);
                }
            }
        return result;
        }

    /**
     * The user name of the SecSign ID as stored, for the name the user logged in with.
     *
     * @param required whether a missing SecSign ID is an error, else the given name is kept
     */
    private String resolveUserName(String loginName, boolean required, RequestContext context, Connection conn) throws ServiceException
        {
        try
            {
            SecSignID id = context.getAuthService().findSecSignId(loginName, getOrgId3(), required, conn);
            return id == null ? loginName : id.getUserName();
            }
        catch (EmailPatternException e)
            {
            // Rewrapped so callers deal only with ServiceException; the message keeps the login
            // name.
            throw new ServiceException("Cannot find the SecSign ID '" + loginName + "': " + e.getMessage(), e);
            }
        }

    /**
     * Reads the state from the auth service, records it in authSessionState, and returns a map
     * with the state and user name. Any failure of the lookup becomes a 404.
     */
    protected Map<String, Object> fetchSessionState(long authSessionId, ServerSession session, RequestContext context, Connection conn) throws RestException
        {
        AuthSessionStatus authSessionStatus;
        String userName;
        AuthService authService = getAuthService();
        try
            {
            // Without a server session the lookup is scoped by org only; with one, the session ID
            // is passed as well.
            if (session == null)
                {
                authSessionStatus = authService.fetchStateForOrg(authSessionId, getOrgId3());
                }
            else
                {
                authSessionStatus = authService.fetchState(authSessionId, session.getSessionId(), getOrgId3());
                }
            }
        catch (Exception e)
            {
            throw new RestException("Cannot get state of authentication session '" + authSessionId + "': " + e.getMessage(), HttpURLConnection.HTTP_NOT_FOUND, e);
            }
        authSessionState = authSessionStatus.getState();
        userName = authSessionStatus.getUserName();
        Logger.logInfo("Got auth session state " + AuthSessionStatus.getStateName(authSessionState) + " '" + authSessionState + "' of auth session '" + authSessionId + "' for SecSign ID user '" + userName + "'.");
        Map<String, Object> tmpResult = new HashMap<String, Object>();
        tmpResult.put("authsessionstate", authSessionState);
        tmpResult.put("secsignidusername", userName);
        return tmpResult;
        }

    /**
     * If the ID is the server session's own auth session, the whole server session is logged out.
     * Otherwise only the auth session is cancelled through the auth service, and a failure there
     * is reported as 404. Both paths return authsessionstate 6.
     */
    protected Map<String, Object> cancelSession(long authSessionId, ServerSession session, RequestContext context, Connection conn) throws RestException
        {
        if (session != null && session.getAuthSessionId() == authSessionId)
            {
            session.logoutSession(context, conn);
            }
        else
            {
            try
                {
                getAuthService().cancelAuthSession(authSessionId, null, "SecSign ID REST", getOrgId3(), conn);
                }
            catch (Exception e)
                {
                throw new RestException("AuthSession does not exist", HttpURLConnection.HTTP_NOT_FOUND, e);
                }
            }
        Logger.logTrace("Login: canceled the AccessPass AuthSession.");
        return Collections.singletonMap("authsessionstate", 6);
        }
    }
