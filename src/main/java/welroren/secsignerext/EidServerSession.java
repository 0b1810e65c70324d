package welroren.secsignerext;

import java.net.InetAddress;

/**
 * Session of an eID identification: the request sent to the eID service, the URL the browser is
 * sent to, the state of the process, and the identified person once the service answers.
 */
public class EidServerSession extends ServerSession {

    private AuthnRequest eidRequest;
    private String redirectUrl;
    private String returnUrl;
    private EidProcessState processState;
    private EidIdentity authenticator;
    private String errorMessage;
    private boolean switchedToMobile;

    public EidServerSession(String serverId, String loginIdentifier, InetAddress clientAddress, String clientUserAgent, Long orgId) {
        super(serverId, loginIdentifier, clientAddress, clientUserAgent, orgId);
    }

    @Override
    public int getSessionType() {
        return 21;
    }

    public AuthnRequest getEidRequest() {
        return eidRequest;
    }

    public void setEidRequest(AuthnRequest eidRequest) {
        this.eidRequest = eidRequest;
    }

    public String getRedirectUrl() {
        return redirectUrl;
    }

    public void setRedirectUrl(String redirectUrl) {
        this.redirectUrl = redirectUrl;
    }

    /** The page the browser returns to, with the session's eidSessionId, once the eID service answered. */
    public String getReturnUrl() {
        return returnUrl;
    }

    public void setReturnUrl(String returnUrl) {
        this.returnUrl = returnUrl;
    }

    public EidProcessState getProcessState() {
        return processState;
    }

    public void setProcessState(EidProcessState processState) {
        this.processState = processState;
    }

    /** The identified person, once the eID service has answered. */
    public EidIdentity getAuthenticator() {
        return authenticator;
    }

    public void setAuthenticator(EidIdentity authenticator) {
        this.authenticator = authenticator;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    /** Whether the user continued the identification on a mobile device. */
    public boolean isSwitchedToMobile() {
        return switchedToMobile;
    }

    public void setSwitchedToMobile(boolean switchedToMobile) {
        this.switchedToMobile = switchedToMobile;
    }
}
