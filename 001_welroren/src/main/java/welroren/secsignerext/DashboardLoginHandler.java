package welroren.secsignerext;

import java.net.InetAddress;
import java.sql.Connection;
import java.util.Set;

import welroren.mobile.bo.SecSignID;

/**
 * The login form of the dashboard. A GET shows the login page (as JSON: the step of the login in
 * progress); a POST with "secsignid" opens the login session of that ID (session type 15), a POST
 * with "password" (and "otp" where the ID logs in with password and TOTP) takes its password step.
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
            result.putAll(((OnboardingHandler) serverSession).buildSessionMap(serverSession.getServerId(), conn));
        }
    }

    @Override
    protected void handleUpdate(final RequestContext ctx, final Connection conn) throws RestException {
        final String userName = getRequestParam("secsignid");
        if (StringUtil.hasText(userName)) {
            final SecSignID id = loadSecSignId(userName, ctx, conn);
            if (serverSession instanceof OnboardingHandler) {
                serverSession.endSession();
            }
            final OnboardingHandler login = (OnboardingHandler) openSession(null, id.getUserName(), 15, true);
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
        final LoginMethod step = OnboardingHandler.checkState(login, OnboardingHandler.SessionState.LOGIN, LoginMethod.TOTP_WITH_PW)
                ? LoginMethod.TOTP_WITH_PW : LoginMethod.PASSWORD;
        if (!OnboardingHandler.checkState(login, OnboardingHandler.SessionState.LOGIN, step)) {
            result.putAll(login.getStateResult(OnboardingHandler.SessionState.LOGIN, step));
            return;
        }
        final SecSignID id = login.getSecSignId();
        boolean valid;
        try {
            valid = getSecSignIdBl().checkPassword(id, getRequestParam("password"), false, conn);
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
        result.putAll(login.buildRedirectResult(OnboardingHandler.SessionState.LOGIN, step, null, this, ctx, conn));
    }

    @Override
    protected void handleDelete(final RequestContext ctx, final Connection conn) throws RestException {
        throw methodNotAllowed();
    }
}
