/*
 * StepHolder carrying a primary and a fallback step signer. The setters accept only the
 * WflPfStepSigner subtype, while the getters return the broader WorkflStepSigner type.
 */
package welroren.secsignerext;

import welroren.workflow.bo.WflPfStepSigner;
import welroren.workflow.bo.WorkflStepSigner;

public class StepSignerPairHolder extends StepHolder {
    private WorkflStepSigner stepSigner;
    private WorkflStepSigner fallbackStepSigner;

    public WorkflStepSigner getStepSigner() {
        return stepSigner;
    }

    public void setStepSigner(WflPfStepSigner sigAssignment) {
        this.stepSigner = sigAssignment;
    }

    public WorkflStepSigner getFallbackStepSigner() {
        return fallbackStepSigner;
    }

    public void setFallbackStepSigner(WflPfStepSigner fallbackAssignment) {
        this.fallbackStepSigner = fallbackAssignment;
    }
}
