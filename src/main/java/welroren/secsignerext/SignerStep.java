package welroren.secsignerext;

import java.net.InetAddress;

/**
 * Session of a signer who opened a signature portal permalink: the workflow template it belongs
 * to, the step signer it stands for, and whether the signer has signed up yet.
 */
// ExternalSignaturePage and EidIdentificationHandler expect it among the external sessions; its login identifier is the link secret
public class SignerStep extends ExternalSignatureSession {

    private Long templateId;
    private Long stepSignerId;
    private boolean signedUp;

    public SignerStep(String serverId, String loginIdentifier, InetAddress clientAddress, String clientUserAgent, Long orgId) {
        super(serverId, loginIdentifier, clientAddress, clientUserAgent, orgId);
    }

    @Override
    public int getSessionType() {
        return 24;
    }

    @Override
    protected String getSessionCookieName() {
        return "secsign-server-permalink-session-id";
    }

    public Long getTemplateId() {
        return templateId;
    }

    public void setTemplateId(Long templateId) {
        this.templateId = templateId;
    }

    public Long getStepSignerId() {
        return stepSignerId;
    }

    public void setStepSignerId(Long stepSignerId) {
        this.stepSignerId = stepSignerId;
    }

    public boolean isSignedUp() {
        return signedUp;
    }

    public void setSignedUp(boolean signedUp) {
        this.signedUp = signedUp;
    }
}
