/*
 * External signature session that also records a step signer id and whether signer data was
 * applied. applySignerData builds a step signer from the request's contact data and passes it to
 * resolveSignerEmail. Any exception in that process is wrapped in a RestException.
 */
package welroren.secsignerext;

import java.net.InetAddress;

import welroren.workflow.bo.WflPfStepSigner;

public class RenewableExternSession extends ExternalSignatureSession {
    private Long stepSignerId;
    private boolean signed;

    public RenewableExternSession(String baseUrl, String leaId, InetAddress ip, String email, Long stepId) throws RestException {
        super(baseUrl, leaId, ip, email, stepId);
    }

    @Override
    public int getSecretLength() {
        // Overrides the base class's secret length with a fixed 24.
        return 24;
    }

    public Long getStepSignerId() {
        return stepSignerId;
    }

    public void setStepSignerId(Long stepSignerId) {
        this.stepSignerId = stepSignerId;
    }

    public boolean isSigned() {
        return signed;
    }

    public void applySignerData(WorkflowItem signingRequest) throws RestException {
        try {
            // The flag is set before conversion, so it stays true even when conversion fails and
            // RestException is thrown.
            this.signed = true;
            WflPfStepSigner stepSigner = new WflPfStepSigner();
            ContactDirPerson contactData = signingRequest.getStep();
            // A request without contact data still produces a step signer, only without an e-mail
            // address.
            if (contactData != null) {
                stepSigner.setEmailAddress(contactData.getEmailAddress());
            }
            this.resolveSignerEmail(stepSigner);
        } catch (Exception e) {
            throw new RestException("Error while converting step signer data", e);
        }
    }
}
