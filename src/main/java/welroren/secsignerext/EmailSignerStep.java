/*
 * Builds a step notification under its own pattern type, reusing every pattern value of StepStatus
 * and adding the name of the pair holder's fallback signer.
 */
package welroren.secsignerext;

import java.util.Map;

import welroren.workflow.bo.WorkflPortfolio;
import welroren.workflow.bo.WorkflStepSigner;

/**
 * Tells a signer that a delegate signs the step in his place.
 */
public class EmailSignerStep extends StepStatus {

    private final StepSignerPairHolder signers;

    public EmailSignerStep(WorkflStepSigner signer, WorkflPortfolio portfolio, StepSignerPairHolder signers) {
        super(signer, portfolio);
        this.signers = signers;
    }

    @Override
    protected int getPatternTypeId() {
        return 25;
    }

    @Override
    protected Map<String, String> getPatternValues() {
        // The map from StepStatus is changed in place, so it must be mutable.
        Map<String, String> values = super.getPatternValues();
        // The delegate is the fallback step signer of the holder passed at construction, not the
        // signer notified.
        values.put("WORKFLOW_SIGNER_DELEGATED_NAME", signers.getFallbackStepSigner().getSignerName());
        return values;
    }
}
