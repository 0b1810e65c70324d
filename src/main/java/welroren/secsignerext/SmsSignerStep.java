package welroren.secsignerext;

import java.util.Map;

import welroren.workflow.bo.WorkflPortfolio;
import welroren.workflow.bo.WorkflStepSigner;

/**
 * Tells a signer of the former current step that a new step was inserted before his, so he signs later.
 */
public class SmsSignerStep extends StepStatus {

    private final StepHolder newStep;

    public SmsSignerStep(WorkflStepSigner signer, WorkflPortfolio portfolio, StepHolder newStep) {
        super(signer, portfolio);
        this.newStep = newStep;
    }

    @Override
    protected int getPatternTypeId() {
        return 26;
    }

    @Override
    protected Map<String, String> getPatternValues() {
        Map<String, String> values = super.getPatternValues();
        values.put("SIGNATURE_PORTAL_DASHBOARD_URL", SignatureUrls.buildEditorUrl(newStep.getPortfolio(), newStep.getStep().getId()));
        return values;
    }
}
