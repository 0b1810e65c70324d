package welroren.secsignerext;

import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;

import welroren.workflow.bo.WflPfStepSigner;
import welroren.workflow.bo.WorkflPortfolio;
import welroren.workflow.bo.WorkflStepSigner;

/**
 * A mail to one step signer about a change of a portfolio step. The subclass chooses the email pattern type
 * and may add pattern values.
 */
public abstract class StepStatus {

    protected final WorkflStepSigner signer;
    protected final WorkflPortfolio portfolio;

    protected StepStatus(WorkflStepSigner signer, WorkflPortfolio portfolio) {
        this.signer = signer;
        this.portfolio = portfolio;
    }

    /** The email pattern type of the mail (see OtpEMailGroup). */
    protected abstract int getPatternTypeId();

    protected Map<String, String> getPatternValues() {
        Map<String, String> values = new HashMap<>();
        values.put("WORKFLOW_NAME", portfolio.getTitle());
        values.put("WORKFLOW_STARTER_NAME", portfolio.getStartedByName());
        values.put("WORKLOW_SIGNER_NAME", signer.getSignerName());
        values.put("WORKLOW_SIGNER_TITLE", signer.getTitle());
        values.put("WORKLOW_SIGNER_FIRSTNAME", signer.getFirstName());
        values.put("WORKLOW_SIGNER_LASTNAME", signer.getLastName());
        values.put("WORKLOW_SIGNER_SECSIGNID", signer.getSecSignId());
        Long stepId = signer instanceof WflPfStepSigner ? ((WflPfStepSigner) signer).getWorkflPfStepId() : portfolio.getCurrentStepId();
        values.put("SIGNATURE_PORTAL_SIGNATURE_URL", SignatureUrls.buildEditorUrl(portfolio, stepId, signer.getSecSignId()));
        return values;
    }

    /**
     * Sends the mail in the signer's language with the portfolio's email group. A signer without email
     * address gets no mail (false).
     */
    public boolean send(Connection connection) throws EmailPatternException, ServiceException {
        String address = StringUtil.hasText(signer.getEmailAddress()) ? signer.getEmailAddress() : signer.getContactEmailAddress();
        if (!StringUtil.hasText(address)) {
            Logger.logWarning("Signer '" + signer.getSignerName() + "' of portfolio " + portfolio.getId() + " has no email address, no mail with pattern " + getPatternTypeId() + " is sent.");
            return false;
        }
        return EmailPatternUtils.createBuilderWithAddress(getPatternTypeId(), address, portfolio.getOrgId())
                .setSignatureId(portfolio.getEMailGroupId())
                .setLanguage(signer.getLanguage())
                .addPatterns(getPatternValues())
                .send(connection);
    }
}
