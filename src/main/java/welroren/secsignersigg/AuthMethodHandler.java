/*
 * Serves the login or enrollment step in which the user picks an authentication method, using
 * serverSession cast to OnboardingHandler. A read returns the active method code and the distinct
 * codes of allowed and already set-up methods, plus a description for each allowed code. When a
 * current session is already active, or there is no unfinished onboarding session, the read
 * returns only a redirect to "/". An update takes newAuthMethod or authAuthMethod, has the session
 * select it and merges the session's next-step result into the response. Deletes are refused.
 */
package welroren.secsignersigg;

import welroren.secsignerext.RestException;

import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import welroren.mobile.bo.LoginType;
import welroren.secsignerext.Logger;
import welroren.secsignerext.RequestContext;
import welroren.secsignerext.LoginMethod;
import welroren.secsignerext.OnboardingHandler;
import welroren.secsignerext.OtpCapable;
import welroren.secsignerext.RestRequest;
import welroren.secsignerext.ServerSession;

public class AuthMethodHandler extends RestRequest implements
        OtpCapable
{
    public static String AUTH_METHOD_PATH = "rest/login/v1/AuthMethod";


    /**
     * Admits the base class's read and update method set; handleDelete throws in any case if it is
     * reached.
     */
    @Override
    protected Set<Integer> getAllowedMethods()
    {
        return READ_UPDATE_METHODS;
    }

    /** A step of the login: it runs in the login session, before any login. */
    @Override
    protected boolean requiresLogin(Connection conn)
    {
        return false;
    }

    /**
     * Fills result only while no current session is active and serverSession is an unfinished
     * OnboardingHandler; a non-null serverSession of any other type throws ClassCastException at
     * the isFinished check.
     */
    @Override
    protected void handleRequest(RequestContext ctx, Connection conn)
    {
        ServerSession accessPassSession = getCurrentSession();
        if (accessPassSession == null || !accessPassSession.isActive())
        {
            if ((this.serverSession != null) && (!((OnboardingHandler) this.serverSession).isFinished()))
            {
                OnboardingHandler loginSession = (OnboardingHandler) this.serverSession;
                Set<LoginMethod> allowedLoginMethods = loginSession.getAllowedLoginMethods();
                Set<LoginMethod> setLoginMethods = loginSession.getSetupLoginMethods();
                LoginMethod activeLoginMethod = loginSession.getActiveLoginMethod();

                // Get only distinct IDs
                Integer[] allowedIds = allowedLoginMethods.stream().map(x -> x.getCode()).distinct().<Integer> toArray(Integer[]::new);
                Integer[] setIds = setLoginMethods.stream().map(x -> x.getCode()).distinct().<Integer> toArray(Integer[]::new);
                // A session with no active method puts null under activeAuthMethod rather than
                // leaving the key out.
                Integer activeId = (activeLoginMethod == null) ? null : activeLoginMethod.getCode();
                result.put("activeAuthMethod", activeId);
                result.put("allowedAuthMethods", allowedIds);
                result.put("setupAuthMethods", setIds);

                /* ****************************************
                 * Show list of possible authentication methods.
                 * ****************************************/
                Map<String, Object> descriptions = new HashMap<String, Object>();
                // Keys are the codes as strings, so code 3 goes under "3"; because the codes are
                // distinct, each key is put once.
                for (Integer i : allowedIds)
                {
                    descriptions.put(i.toString(), LoginType.getDescription(i));
                }
                result.put("AuthMethodDescriptions", descriptions);
            }
            else
            {
                // There is no onboarding session, or it has already finished: any partial result
                // is dropped and the client is sent to "/".
                result.clear();
                result.put("sendredirect", "/");
            }
        }
        else
        {
            // A current session that is already active gets no method data, only the redirect to
            // "/".
            result.clear();
            result.put("sendredirect", "/");
        }
    }

    /**
     * newAuthMethod wins when both parameters are sent. On an enrollment session, a code that maps
     * to an allowed method not yet set up starts onboarding and returns continueLogin's result. On
     * any other session type, selectLoginMethod decides. A false result, an unknown code or no
     * parameter at all ends in notAllowed.
     */
    @Override
    protected void handleUpdate(RequestContext ctx, Connection conn)
            throws RestException
    {
        // A null serverSession passes the cast and is rejected below. A session of another type
        // throws ClassCastException here.
        OnboardingHandler loginSession = (OnboardingHandler) this.serverSession;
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
        if (hasRequestParam("newAuthMethod"))
        {
            // Integer.valueOf throws NumberFormatException on non-numeric text, and this method
            // does not catch it; fromCode can return null, which is handled below.
            LoginMethod newLoginMethod = LoginMethod.fromCode(Integer
                    .valueOf(getRequestParam("newAuthMethod")));
            // This is logged before the null check, so an unknown code is logged as null.
            Logger.info("Login: The user '" + loginSession.getUserId()
                    + "' selected " + newLoginMethod + " as their login method.");

            if (newLoginMethod == null)
            {
                methodSelected = false;
            }
            else
            {
                // Enrollment sessions check the method themselves and finish the request here, so
                // they never reach the redirect block below.
                if (loginSession instanceof EnrollmentSession)
                {
                    EnrollmentSession es = (EnrollmentSession) loginSession;
                    Set<LoginMethod> allowedLoginMethods = loginSession.getAllowedLoginMethods();
                    Set<LoginMethod> setLoginMethods = loginSession.getSetupLoginMethods();
                    // Check if it is allowed to change the login method
                    if (!allowedLoginMethods.contains(newLoginMethod))
                    {
                        // A method that the session does not allow is reported as an unknown value
                        // of newAuthMethod.
                        throw unknownPostedValue("newAuthMethod");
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
                    }

                    // The enrollment session decides the next step; the return keeps the generic
                    // redirect below from also being merged.
                    result.putAll(es.continueLogin(
                            this,
                            ctx,
                            conn));
                    return;
                }

                // Other session types accept or reject the method; false leads to notAllowed
                // below.
                methodSelected = loginSession.selectLoginMethod(newLoginMethod);
            }
        }
        else if (hasRequestParam("authAuthMethod"))
        {
            // The raw integer goes straight to selectAuthMethod without a fromCode lookup;
            // non-numeric text throws NumberFormatException.
            methodSelected = loginSession.selectAuthMethod(Integer.valueOf(getRequestParam("authAuthMethod")));
        }
        else
        {
            methodSelected = false;
        }

        // On success the step is completed with null flow, method and redirect, leaving the next
        // step to OnboardingHandler.
        if (methodSelected)
        {
            /* ****************************************
             * Continue the login with the selected method.
             * ****************************************/
            result.putAll(loginSession.buildRedirectResult(null,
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
    protected void handleDelete(RequestContext ctx, Connection conn)
            throws RestException
    {
        throw methodNotAllowed();
    }
}
