/*
 * Handles two step authentication over REST. An update without URL parameters checks the password
 * through PasswordCheckAction. From the returned onboarding status it then flags that onboarding
 * is needed or starts an authentication session for the secsignid parameter. A request with one
 * parameter reads the step state and, in state 3, adds the external person id and a redirect. A
 * DELETE with one parameter cancels the step, and each of these three paths checks a data right
 * first.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.Set;

/**
 * Two step authentication handling.
 */
public class TwoStepAuthHandler extends AbstractAuthHandler {

    private static final Set<Integer> allowedCodes = ALL_METHODS;

    @Override
    protected Set<Integer> getAllowedMethods() {
        return allowedCodes;
    }

    @Override
    protected void handleRequest(RequestContext req, Connection con) throws RestException {
        if (getParamCount() == 0) {
            // Without URL parameters no right is checked and no session is touched; the existing
            // result only gains login set to true.
            result.put("login", Boolean.TRUE);
        } else if (getParamCount() == 1) {
            if (!hasDataRight("welroren.secsignid.rest.v2.TwoStepAuth.getTwoStepAuthState")) {
                throw new RestException(
                    "User '"
                        + serverSession.getUserName()
                        + "' is not allowed to check state of a two step authentication for a SecSign ID.",
                    403
                );
            }
            // getStepState replaces result, and state is read right after it, so the state 3 test
            // refers to this lookup.
            result = getStepState(Long.parseLong(getParamAt(0)), serverSession, req, con);
            if (state == 3) {
                String username = (String)result.get("secsignidusername");
                String extpersonid = findExternalPersonId(username, req, con);
                result.put("extpersonid", extpersonid);

                // Loading and building the redirect can fail with SQLException or
                // ServiceException, which become a 500. The person id lookup above runs outside
                // this guard.
                try {
                    result.put("sendredirect",
                        buildRedirect(loadExtPersonRedirect(username, req, con), true, req, con));
                } catch (SQLException | ServiceException e) {
                    throw new RestException(
                        "Cannot get redirect url as the authentication session has state " + state,
                        500,
                        e
                    );
                }
            }
        } else {
            throw wrongParameterCount();
        }
    }

    @Override
    protected void handleUpdate(RequestContext req, Connection con) throws SQLException, ServiceException, RestException {
        if (hasUrlParams()) {
            throw wrongParameterCount();
        }
        if (!hasDataRight("welroren.secsignid.rest.v2.TwoStepAuth.startTwoStepAuth")) {
            throw new RestException(
                "User '" + serverSession.getUserName() + "' is not allowed to start two step authentication for a SecSign ID.",
                403
            );
        }

        String username = getRequestParam(new String[]{"secsignid"});
        Logger.logInfo("Start two step authentication for SecSign ID '" + username + "'.");

        // The password check's map becomes the response. Its pwdcorrect entry is unboxed, so the
        // check must always supply it.
        result = createRequest(PasswordCheckAction.class, this).verifyPassword(true, req, con);
        boolean pwdCorrect = (Boolean)result.get("pwdcorrect");

        // only open a session when password alerting was successful
        if (!pwdCorrect) {
            Logger.logWarning(getPackagePath()
                + " ends with alerted wrong password for '"
                + username
                + "'.");
        } else {
            String status = (String)result.get("status");
            Boolean hasDevice = (Boolean)result.get("hasdevice");

            Logger.logSevere(
                "Check onboarding state (status="
                    + status
                    + " hasdevice="
                    + result.get("hasdevice")
                    + " resetpwd="
                    + result.get("resetpwd")
                    + ") to decide if an authentcation session "
                    + "shall be started."
            );
            // callonboarding is set for a pending status, or when hasdevice is missing or false.
            // These tests do not exclude the start below: status ONBOARDING_FINISHED with
            // hasdevice false both flags onboarding and starts a session.
            if ("ONBOARDING_PENDING".equals(status)) {
                result.put("callonboarding", Boolean.TRUE);
            } else if (hasDevice == null || !hasDevice.booleanValue()) {
                result.put("callonboarding", Boolean.TRUE);
            }

            // when onboarding has finished start an authentication session:
            if ("ONBOARDING_FINISHED".equals(status)) {
                // The session's entries are merged into the password check result, replacing any
                // keys of the same name.
                Map<String, Object> startSessionResult =
                    startSessionFor(getRequestParam(new String[]{"secsignid"}), req, con);
                result.putAll(startSessionResult);
            }
        }
    }

    @Override
    protected void handleDelete(RequestContext req, Connection con) throws RestException {
        if (getParamCount() == 1) {
            if (!hasDataRight("welroren.secsignid.rest.v2.TwoStepAuth.cancelTwoStepAuth")) {
                throw new RestException(
                    "User '"
                        + serverSession.getUserName()
                        + "' is not allowed to cancel two step authentication for a SecSign ID.",
                    403
                );
            }
            result = cancelStepAuth(Long.parseLong(getParamAt(0)), serverSession, req, con);
        } else {
            throw wrongParameterCount();
        }
    }

}
