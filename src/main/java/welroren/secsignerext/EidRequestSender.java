package welroren.secsignerext;

import java.sql.Connection;

/**
 * Starts an eID identification: opens the eID session that holds the request to the eID service
 * and the page the browser returns to. The browser is then sent to the session's redirect URL,
 * where {@link EidSamlProcessor} passes the request on to the eID service; once the service has
 * answered, the browser comes back to the return URL with the parameter eidSessionId.
 */
public final class EidRequestSender {

    private EidRequestSender() {
    }

    /**
     * @param request     the request that starts the identification
     * @param userName    the name of the person to identify, kept as the session's login identifier
     * @param authnRequest what the eID service is asked for
     * @param returnUrl   the page the browser returns to after the identification
     * @param purposeCode message code of the purpose of the identification
     * @param connection  the current connection
     * @return the new eID session, its redirect URL set
     */
    public static EidServerSession send(RestRequest request, String userName, AuthnRequest authnRequest, String returnUrl,
            String purposeCode, Connection connection) throws RestException {
        final ServerSession session = request.openSession(null, userName, 8, false);
        if (!(session instanceof EidServerSession)) {
            throw new RestException("Cannot open an eID session, got " + session.getClass(), 500);
        }
        final EidServerSession eidSession = (EidServerSession) session;
        eidSession.setEidRequest(authnRequest);
        eidSession.setReturnUrl(returnUrl);
        eidSession.setProcessState(EidProcessState.STARTED);
        eidSession.setRedirectUrl(StringUtil.removeTrailing(AppUrls.getBaseUrlByOrgId(request.getOrgId3()), "/")
                + "/eIdSamlRequest?eidSessionId=" + StringUtil.urlEncode(eidSession.getSessionId()));
        Logger.logInfo("eID identification (" + request.translate(purposeCode) + ") started in session "
                + eidSession.getSessionId() + "; the browser returns to " + returnUrl);
        return eidSession;
    }
}
