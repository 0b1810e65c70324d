/*
 * Mutable StepHolder pairing a workflow portfolio step with a step signer; both fields start null
 * and change only through the plain setters.
 */
package welroren.secsignerext;

import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflStepSigner;

public class PfStepSignerHolder extends StepHolder {
    private WorkflPfStep pfStep;
    private WorkflStepSigner stepSigner;

    public WorkflPfStep getPfStep() {
        return pfStep;
    }

    public void setPfStep(WorkflPfStep pfStep) {
        this.pfStep = pfStep;
    }

    public WorkflStepSigner getStepSigner() {
        return stepSigner;
    }

    public void setStepSigner(WorkflStepSigner stepSigner) {
        this.stepSigner = stepSigner;
    }
}
