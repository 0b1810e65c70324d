package welroren.secsignersigg;

import welroren.secsignerext.RestException;

import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import welroren.mobile.bo.LoginType;
import welroren.secsignerext.Logger;
import welroren.secsignerext.RequestContext;

/**
 * GET lists the allowed, set-up and active login methods of the current login. POST switches the
 * login or auth method.
 */
public class AuthMethodHandler extends RestRequestHandler implements
        LoginStepHandler
{
    public static String AUTH_METHOD_PATH = "rest/login/v1/AuthMethod";


    @Override
    protected Set<Integer> getValidStates()
    {
        return selectionStates;
    }

    @Override
    protected void handleGet(RequestContext ctx, Connection conn)
    {
        AccessPassSession accessPassSession = getAccessPassSession();
        if (accessPassSession == null || !accessPassSession.isLoggedIn())
        {
            if ((this.userSession != null) && (!((LoginSession) this.userSession).isLoginDone(ctx, conn)))
            {
                LoginSession loginSession = (LoginSession) this.userSession;
                Set<LoginMethod> allowedLoginMethods = loginSession.getAllowedLoginMethods();
                Set<LoginMethod> setLoginMethods = loginSession.getSetupLoginMethods();
                LoginMethod activeLoginMethod = loginSession.getActiveLoginMethod();

                // Get only distinct IDs
                Integer[] allowedIds = allowedLoginMethods.stream().map(x -> x.getId()).distinct().<Integer> toArray(Integer[]::new);
                Integer[] setIds = setLoginMethods.stream().map(x -> x.getId()).distinct().<Integer> toArray(Integer[]::new);
                Integer activeId = (activeLoginMethod == null) ? null : activeLoginMethod.getId();
                // activeAuthMethod is null when no method is active yet.
                responseData.put("activeAuthMethod", activeId);
                responseData.put("allowedAuthMethods", allowedIds);
                responseData.put("setupAuthMethods", setIds);

                /* ****************************************
                 * Show list of possible authentication methods.
                 * ****************************************/
                Map<String, Object> descriptions = new HashMap<String, Object>();
                for (Integer i : allowedIds)
                {
                    // Descriptions are keyed by the ID as a string, e.g. 3 becomes "3".
                    descriptions.put(i.toString(), LoginType.getDescription(i));
                }
                responseData.put("AuthMethodDescriptions", descriptions);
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

    @Override
    protected void handlePost(RequestContext ctx, Connection conn)
            throws RestException
    {
        // A null userSession passes the cast and is rejected below. A session of another type
        // throws ClassCastException here.
        LoginSession loginSession = (LoginSession) this.userSession;
        if (loginSession == null)
        {
            Logger.info("Login - AuthMethod: Cannot change the login method as there is no session!");
            throw new RestException("This request is not allowed! Error code: LOGIN-RTL-B1");
        }
        /* ****************************************
         * Convert input string to requested login method;
         * Log.
         * ****************************************/

        boolean methodSelected;
        if (hasParameter("newAuthMethod"))
        {
            // Integer.valueOf throws NumberFormatException on non-numeric input. An ID with no
            // method yields null, which ends in notAllowed below.
            LoginMethod newLoginMethod = LoginMethod.fromId(Integer
                    .valueOf(getParameter(new String[] {"newAuthMethod"})));
            Logger.info("Login: The user '" + loginSession.getUserId()
                    + "' selected " + newLoginMethod + " as their login method.");

            if (newLoginMethod == null)
            {
                methodSelected = false;
            }
            else
            {
                // Enrollment sessions bypass selectLoginMethod. The method must be allowed, it is
                // onboarded if not yet set up, and the response comes from continueLogin.
                if (loginSession instanceof EnrollmentSession)
                {
                    EnrollmentSession es = (EnrollmentSession) loginSession;
                    Set<LoginMethod> allowedLoginMethods = loginSession.getAllowedLoginMethods();
                    Set<LoginMethod> setLoginMethods = loginSession.getSetupLoginMethods();
                    // Check if it is allowed to change the login method
                    if (!allowedLoginMethods.contains(newLoginMethod))
                    {
                        throw invalidParameter("newAuthMethod");
                    }

                    /* ****************************************
                     * Need to check if the to-be-logged-in method is setup already; if not, onboard it!
                     * ****************************************/
                    if (!setLoginMethods.contains(newLoginMethod))
                    {
                        Logger.info("Enrollment: The user '" + loginSession.getUserId() + "'s selected method is not yet setup and will be onboarded now.");
                        es.startOnboarding(newLoginMethod);
                    }
                    else
                    {
                        Logger.info("Enrollment: The user '" + loginSession.getUserId() + "'s selected method is already setup. Will now continue with the normal login.");
                        es.setLoginMethod(newLoginMethod);
                        es.continueLogin(this, ctx, conn);
                    }

                    responseData.putAll(es.continueLogin(
                            this,
                            ctx,
                            conn));
                    return;
                }

                // The login session decides whether the switch is allowed. false leads to
                // notAllowed below.
                methodSelected = loginSession.selectLoginMethod(newLoginMethod);
            }
        }
        else if (hasParameter("authAuthMethod"))
        {
            // authAuthMethod is used only when newAuthMethod is absent.
            methodSelected = loginSession.selectAuthMethod(Integer.valueOf(getParameter(new String[] {"authAuthMethod"})));
        }
        else
        {
            methodSelected = false;
        }

        // On success the step is completed with null flow, method and redirect, leaving the next
        // step to LoginSession.
        if (methodSelected)
        {
            /* ****************************************
             * Continue the login with the selected method.
             * ****************************************/
            responseData.putAll(loginSession.completeStep(null,
                    null,
                    null,
                    this,
                    ctx, conn));
        }
        else
        {
            throw notAllowed("New login/auth method is not allowed!");
        }
    }

    @Override
    protected void doCancel(RequestContext ctx, Connection conn)
            throws RestException
    {
        throw methodNotAllowed();
    }
}
