/*
 * Runs the two-factor step of a login through an authentication session tied to the user's
 * LoginSession. A read without a path reuses a pending or successful, unexpired auth session or
 * starts a new one, and returns what the client needs to show it. A read with a numeric auth
 * session ID polls that session's state; at state 3 it completes the login step and adds the
 * step's redirect result. A delete cancels the user's auth session. fetchAuthSessionState stores
 * the state in a field that buildAuthSessionResponse reads right afterwards.
 */
package welroren.secsignersigg;

import welroren.secsignerext.StringUtil;

import welroren.secsignerext.RestException;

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
import welroren.secsignerext.Logger;
import welroren.secsignerext.RequestContext;

public class TwoFactorLoginHandler extends RestRequestHandler implements LoginStepHandler
{
    /**
     * The last auth session created by startAuthSession in this handler; it is also stored in
     * userSession.
     */
    protected AuthSession authSession;
    /**
     * Written by fetchAuthSessionState and read by buildAuthSessionResponse, so it holds a
     * meaningful value only after a fetch in the same request.
     */
    protected int authSessionState;

    /**
     * Defaults to false; this class reads it only in startAuthSession.
     */
    protected boolean suppressPrompt;

    /**
     * Covers reads and cancels only; handlePost throws.
     */
    @Override
    protected Set<Integer> getValidStates()
    {
        return READ_DELETE_METHODS;
    }

    /**
     * Callers who are already logged in, and callers without an unfinished LoginSession, get only
     * a redirect to "/". A userSession of another type throws ClassCastException.
     */
    @Override
    protected void handleGet(RequestContext ctx, Connection conn) throws RestException
    {
        AccessPassSession accessPassSession = getAccessPassSession();
        if (accessPassSession == null || !accessPassSession.isLoggedIn())
        {
            if ((this.userSession != null) && (!((LoginSession) this.userSession).isCompleted()))
            {
                LoginSession loginSession = (LoginSession) this.userSession;
                
                /* ****************************************
                 * Continue with the two-factor login.
                 * ****************************************/
                if (LoginSession.isStepAllowed(this.userSession, LoginSession.Flow.LOGIN, LoginMethod.TWO_FACTOR))
                {
                    if (getPathSegmentCount() >= 1)
                    {
                        // Example: /123 polls auth session 123, while /abc or /1/2 fail with
                        // invalidPath.
                        if (getPathSegmentCount() != 1 || !StringUtil.isNumeric(getPathSegment(0)))
                            throw invalidPath();

                        /* ******************************
                         * The path segment is the authSessionId
                         * ******************************/
                        responseData = buildAuthSessionResponse(
                                Long.parseLong(getPathSegment(0)),
                                ctx,
                                conn);
                    }
                    else
                    {
                        // This local variable shadows the authSession field and is taken from the
                        // user session.
                        AuthSession authSession = this.userSession.getAuthSession();

                        // Search for an existing ongoing (pending or successful) two factor session for the user
                        if (authSession == null ||
                                (authSession.getState() != 1 &&
                                        authSession.getState() != 7 &&
                                        authSession.getState() != 3) ||
                                !authSession.getExpiry().after(new Date()))
                        {
                            // Reached when the user session has no auth session, or its auth
                            // session is not in state 1, 7 or 3 with an expiry after now. For
                            // example, state 4, or state 1 already expired, starts a new session.
                            responseData = buildLoginResponse(
                                    loginSession.getUserId(), 
                                    loginSession,
                                    ctx,
                                    conn);
                        }
                        else
                        {
                            /* ******************************
                             * Reuse the running two factor login
                             * ******************************/

                            addAuthSessionData(responseData, authSession);

                            String redirectUri;
                            try
                            {
                                redirectUri = ctx.getServerConfig().getIdServerUrl(loginSession.getServiceInfo()).toString();
                            }
                            catch (MalformedURLException e)
                            {
                                Logger.exception(e, "Can't get idserverurl");
                                redirectUri = StringUtil.removePrefix(getServerUrl(), "https://");
                            }
                            responseData.put("idserverurl", redirectUri);
                            responseData.put("appid", ctx.getServerConfig().getAppId());
                        }
                    }
                }
                else
                {
                    // A step that is not allowed now is answered with getStepRedirect's result for
                    // the login flow and the two-factor method.
                    responseData.putAll(loginSession.getStepRedirect(LoginSession.Flow.LOGIN, LoginMethod.TWO_FACTOR));
                }
            }
            else
            {
                responseData.clear();
                responseData.put("sendredirect", "/");
            }
        }
        else
        {
            responseData.clear();
            responseData.put("sendredirect", "/");
        }
    }

    /**
     * Builds the onboarding prompt texts only while the login session is onboarding, and in that
     * case passes loginNotEnroll as false. refAuthSessionId stays 0 and no partner data is sent.
     */
    protected Map<String, Object> buildLoginResponse(
            String extGuid,
            LoginSession loginSession,
            RequestContext ctx,
            Connection connection) throws RestException
    {
        String tokenHMACSecret = TokenGenerator.generate(loginSession.getServiceInfo());
        String deviceName = "SecSign ID Server";
        boolean onboarding = loginSession.isOnboarding();
        boolean loginNotEnroll = !onboarding;
        boolean requireConfirmation = true;
        String onboardingTitle = null;
        String onboardingInfo = null;
        List<String[]> onboardingRows = null;
        int refAuthSessionId = 0;
        List<String> additionalInfo = null;
        if (onboarding)
        {
            onboardingTitle = "Confirm User to Onboard new Login Method";
            onboardingInfo = "Please allow " + tokenHMACSecret + " to onboard a new login method on the SecSign ID server for your user \"" + extGuid + "\":";
            onboardingRows = new ArrayList<>();
            // The row's first cell is empty; the second names the method being set up.
            onboardingRows.add(new String[] {"", "Allow setup of : " + loginSession.getOnboardingMethod().getDisplayName()});
        }
        // An OnboardingInfo is always passed, with all three fields null when the session is not
        // onboarding.
        return startAuthSession(extGuid, deviceName, tokenHMACSecret, loginNotEnroll, requireConfirmation, new OnboardingInfo(onboardingTitle, onboardingInfo, onboardingRows), refAuthSessionId, additionalInfo, ctx, connection);
    }

    /**
     * The response holds the user ID, the device name, the generated secret, the ID server URL and
     * the app ID, even when creation fails. Error code 2000006 is returned under "exception"
     * instead of being thrown; any other RestException propagates.
     */
    protected Map<String, Object> startAuthSession(
            String extGuid,
            String deviceName,
            String tokenHMACSecret,
            boolean loginNotEnroll,
            boolean requireConfirmation,
            OnboardingInfo authSessionOnboardingInfo,
            int refAuthSessionId,
            List<String> partnerData,
            RequestContext ctx,
            Connection conn) throws RestException
    {
        Map<String, Object> results = new HashMap<>();

        results.put("secsignid", extGuid);
        results.put("servicename", deviceName);
        results.put("serviceaddress", tokenHMACSecret);

        String redirectUri;
        try
        {
            // Uses this handler's getServiceInfo(), whereas the reuse path in handleGet uses the
            // login session's service info.
            redirectUri = ctx.getServerConfig().getIdServerUrl(getServiceInfo()).toString();
        }
        catch (MalformedURLException e)
        {
            Logger.exception(e, "Can't get idserverurl");
            redirectUri = StringUtil.removePrefix(getServerUrl(), "https://");
        }
        results.put("idserverurl", redirectUri);
        results.put("appid", ctx.getServerConfig().getAppId());

        /* ****************************************
         * Create the authentication session
         * ****************************************/
        try 
        {
            this.authSession = createAuthSession(
                    extGuid,
                    deviceName,
                    tokenHMACSecret,
                    "SecSign ID REST",
                    "SecSign ID Server",
                    loginNotEnroll,
                    requireConfirmation,
                    this.suppressPrompt,
                    authSessionOnboardingInfo,
                    refAuthSessionId,
                    partnerData,
                    null,
                    conn);

            addAuthSessionData(results, this.authSession);

            // Stored in the user session so that a later read without a path can reuse it and
            // doCancel can match its ID.
            this.userSession.setAuthSession(this.authSession);
        }
        catch (RestException ex)
        {
            // On this error code, neither the field nor the user session is updated.
            if (ex.getErrorCode() == 2000006)
            {
                results.put("exception", ex);
            }
            else
            {
                throw ex;
            }
        }
        return results;
    }

    /**
     * fetchAuthSessionState must run first, because it sets the authSessionState checked here.
     * Only state 3 adds the redirect URL and completeStep's result; other states return just the
     * state and the user name.
     */
    private final Map<String, Object> buildAuthSessionResponse(
                                                                long authSessionId,
                                                                RequestContext ctx,
                                                                Connection conn) throws RestException
    {
        /* ****************************************
         * Fetch the auth. session,
         * then take the appropriate action.
         * ****************************************/
        Map<String, Object> results = fetchAuthSessionState(authSessionId, this.userSession, ctx, conn);

        if (this.authSessionState == 3)
        {
            /* **************************************
             * Authentication succeeded: get redirect URL and add the login result.
             * **************************************/
            LoginSession ls = (LoginSession)this.userSession;
            try
            {
                String redirectUrl = getRedirectUrl(
                        ls.getRedirectTarget(),
                        true,
                        ctx,
                        conn);

                Map<String, Object> redirectResults = ls.completeStep(
                        LoginSession.Flow.LOGIN,
                        LoginMethod.TWO_FACTOR,
                        redirectUrl,
                        this,
                        ctx,
                        conn);
                results.putAll(redirectResults);
            }
            catch (SQLException | ServiceCallException e)
            {
                // Database or service failures while completing the step become 500.
                throw new RestException(
                        "Cannot get redirect url as the authentication session has state " + this.authSessionState,
                        500, e);
            }
        }

        return results;
    }

    /**
     * Without a session, the state is fetched by ID alone; with one, getStateForSession also
     * passes that session's ID. Any failure becomes 404.
     */
    protected Map<String, Object> fetchAuthSessionState(
                                                         long authSessionId,
                                                         AccessPassSession session,
                                                         RequestContext ctx, Connection conn) throws RestException
    {
        /* ****************************************
         * Get and check the current authentication session's status/state.
         * ****************************************/
        AuthSessionService authSessionService = getAuthSessionService();

        SessionState authSessionState;
        try
        {
            if (session == null)
            {
                authSessionState = authSessionService.getState(
                        authSessionId,
                        getServiceInfo());
            }
            else
            {
                authSessionState = authSessionService.getStateForSession(
                        authSessionId,
                        session.getSessionId(),
                        getServiceInfo());
            }
        }
        catch (Exception e)
        {
            throw new RestException(
                    "Cannot get state of authentication session '" + authSessionId + "': " + e.getMessage(),
                    404, e);
        }

        // Keep the state for buildAuthSessionResponse
        this.authSessionState = authSessionState.getState();
        // The user name reported with the state, returned as secsignidusername.
        String secSignIdUserName_firstResponseSecSign = authSessionState.getUserName();
        Logger.debug("Got auth session state " + SessionState.stateToString(this.authSessionState) + " '" + this.authSessionState + "' of auth session '" + authSessionId + "' for SecSign ID user '" + secSignIdUserName_firstResponseSecSign + "'.");

        Map<String, Object> results = new HashMap<>();
        results.put("authsessionstate", this.authSessionState);
        results.put("secsignidusername", secSignIdUserName_firstResponseSecSign);

        return results;
    }

    @Override
    protected void handlePost(RequestContext ctx, Connection conn)
            throws RestException
    {
        throw methodNotAllowed();
    }

    @Override
    protected void doCancel(RequestContext ctx, Connection conn)
            throws RestException
    {
        // Without a login session nothing is cancelled, but the reply still carries state 6, as it
        // does after a real cancel.
        if ((LoginSession) this.userSession==null)
        {
            Logger.info("Login - AccessPass: Can't cancel the authSession as there is no login session.");
            responseData = Collections.singletonMap("authsessionstate", 6);
            return;
        }

        // Only one numeric segment equal to the ID of the user session's current auth session is
        // accepted; for example, /42 while the current session is 41 gives 400.
        if (getPathSegmentCount() == 1)
        {
            String idstring = getPathSegment(0);
            if (StringUtil.isNumeric(idstring))
            {
                Long id = Long.valueOf(idstring);
                AuthSession as = this.userSession.getAuthSession();
                if (as == null || !id.equals(as.getId()))
                {
                    throw new RestException("The AuthSession requested to be deleted does not exist", 400);
                }

                Logger.info("Login: Cancelling the authentication session with the ID: " + as.getId());

                responseData = cancelAuthSession(id, this.userSession, ctx, conn);
            }
            else
            {
                throw invalidPath();
            }
        }
        else
        {
            throw invalidPath();
        }
    }

    /**
     * When the session is null or tracks a different auth session ID, the service cancels that ID
     * directly and any failure becomes 404; otherwise the access pass session cancels its own auth
     * session. Both paths reply with state 6.
     */
    protected Map<String, Object> cancelAuthSession(long sessionId, AccessPassSession session, RequestContext ctx,
            Connection conn) throws RestException
    {
        if (session == null || session.getAuthSessionId() != sessionId)
        {
            try
            {
                getAuthSessionService().cancel(sessionId, null, "SecSign ID REST", getServiceInfo(), conn);
            }
            catch (Exception ex)
            {
                throw new RestException("AuthSession does not exist", 404, ex);
            }
        }
        else
        {
            // The AuthSession belongs to the AccessPassSession: cancel it there
            session.cancelAuthSession(ctx, conn);
        }

        Logger.trace("Login: canceled the AccessPass AuthSession.");

        return Collections.singletonMap("authsessionstate", 6);
    }
}
