package welroren.secsignerext;

import java.net.InetAddress;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import welroren.mobile.bo.SecSignID;
import welroren.user.bo.IdProfile;

/**
 * The login form of the dashboard. A GET shows the login page (as JSON: the step of the login in
 * progress); a POST with "secsignid" opens the login session of that ID (session type 15; a SAML
 * login goes on in its own session, an OIDC authorization request in the new one), a POST
 * with "password" (and "otp" where the ID logs in with password and TOTP) takes its password step,
 * and for an ID that logs in with password and mail OTP a POST with "otp" the one-time password
 * mailed after the password.
 * The other steps have their own handlers; the session says which one comes next.
 */
public class DashboardLoginHandler extends RestRequest implements OtpCapable {

    @Override
    protected Set<Integer> getAllowedMethods() {
        return READ_UPDATE_METHODS;
    }

    @Override
    protected boolean requiresLogin(final Connection conn) {
        return false;
    }

    @Override
    protected void handleRequest(final RequestContext ctx, final Connection conn) throws RestException {
        final ServerSession session = getCurrentSession();
        if (session != null && session.isActive() && session.hasUserOrSecSignId()) {
            result.put("sendredirect", "/");
        } else if (serverSession instanceof OnboardingHandler) {
            result.putAll(((OnboardingHandler) serverSession).getStepMap());
        }
    }

    @Override
    protected void handleUpdate(final RequestContext ctx, final Connection conn) throws RestException {
        final String userName = getRequestParam("secsignid");
        if (StringUtil.hasText(userName)) {
            final SecSignID id = loadSecSignId(userName, ctx, conn);
            // a SAML login goes on in its session; the login session takes on the OIDC client's authorization request
            final OidcSession oidc = serverSession instanceof OidcSession ? (OidcSession) serverSession
                    : serverSession instanceof OnboardingHandler ? ((OnboardingHandler) serverSession).getOidcSession() : null;
            if (oidc != null || serverSession instanceof OnboardingHandler && !(serverSession instanceof SamlLoginSession)) {
                serverSession.endSession();
            }
            final OnboardingHandler login = serverSession instanceof SamlLoginSession ? (OnboardingHandler) serverSession
                    : (OnboardingHandler) openSession(null, id.getUserName(), 15, true);
            login.setOidcSession(oidc);
            final String redirect = getRedirectUrl();
            login.setRedirectTarget(redirect == null ? null : "/" + StringUtil.removePrefix(redirect, "/"));
            login.authenticate(id, this, ctx, conn);
            result.putAll(login.processSession(this, ctx, conn));
            return;
        }
        if (!(serverSession instanceof OnboardingHandler)) {
            throw new RestException("No login in progress. Error code: LOGIN-RTL-D1", 400);
        }
        final OnboardingHandler login = (OnboardingHandler) serverSession;
        LoginMethod step = LoginMethod.PASSWORD;
        for (final LoginMethod method : new LoginMethod[] { LoginMethod.TOTP_WITH_PW, LoginMethod.MAIL_OTP_WITH_PW }) {
            if (OnboardingHandler.checkState(login, OnboardingHandler.SessionState.LOGIN, method)) {
                step = method;
            }
        }
        if (!OnboardingHandler.checkState(login, OnboardingHandler.SessionState.LOGIN, step)) {
            result.putAll(login.getStateResult(OnboardingHandler.SessionState.LOGIN, step));
            return;
        }
        final SecSignID id = login.getSecSignId();
        boolean valid;
        try {
            if (step == LoginMethod.MAIL_OTP_WITH_PW) {
                valid = getAuthService().verifyEmailOtp(loadEmailAddress(id, conn), getRequestParam("otp"), id.getOrgId(), conn);
            } else {
                valid = getSecSignIdBl().checkPassword(id, getRequestParam("password"), false, conn);
            }
            if (valid && step == LoginMethod.TOTP_WITH_PW) {
                final InetAddress client = getClientAddress();
                valid = TotpOnboardingPage.verifyTotp(id.getTotpSecret(), id, getRequestParam("otp"), client != null ? client.getHostAddress() : null,
                        getBaseUrl(), getRequest().getUserAgent(), login.getTotpDrift(), ctx, conn);
            }
        } catch (SecSignIdException | EmailPatternException e) {
            throw new RestException(e.getMessage(), 500, e);
        }
        if (!valid) {
            throw new RestException("The password or the one-time password of '" + id.getUserName() + "' is wrong.", 401);
        }
        if (step == LoginMethod.PASSWORD && login.getLoginMethod() == LoginMethod.MAIL_OTP_WITH_PW) {
            // the step after the password: the one-time password goes to the ID's e-mail address
            final Map<String, Object> data = new HashMap<>();
            data.put("SECSIGNID", id.getUserName());
            data.put("USER_NAME", id.getUserName());
            try {
                getAuthService().createEmailOtp(loadEmailAddress(id, conn), 68, data, id.getOrgId(), conn);
            } catch (EmailPatternException e) {
                throw new RestException("Cannot send the one-time password of '" + id.getUserName() + "' by e-mail: " + e.getMessage(), 500, e);
            }
        }
        result.putAll(login.buildRedirectResult(OnboardingHandler.SessionState.LOGIN, step, null, this, ctx, conn));
    }

    private static String loadEmailAddress(final SecSignID id, final Connection conn) throws RestException {
        try {
            final IdProfile profile = DaoFactory.getDao(IdProfileDao.class).findBySecSignId(id, conn);
            return profile == null ? null : profile.getEmailAddress();
        } catch (SQLException e) {
            throw new RestException("Cannot read the profile of '" + id.getUserName() + "'.", 500, e);
        }
    }

    @Override
    protected void handleDelete(final RequestContext ctx, final Connection conn) throws RestException {
        throw methodNotAllowed();
    }
}
