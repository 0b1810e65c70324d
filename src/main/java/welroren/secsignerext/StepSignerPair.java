package welroren.secsignerext;

import welroren.workflow.bo.WflPfStepSigner;
import welroren.workflow.bo.WorkflPfStep;

/**
 * A step processed by its active signer: the step as it was before and the signer who acted.
 */
public class StepSignerPair extends StepHolder {

    private WorkflPfStep originalStep;
    private WflPfStepSigner signer;

    public WorkflPfStep getOriginalStep() {
        return originalStep;
    }

    public void setOriginalStep(WorkflPfStep originalStep) {
        this.originalStep = originalStep;
    }

    public WflPfStepSigner getSigner() {
        return signer;
    }

    public void setSigner(WflPfStepSigner signer) {
        this.signer = signer;
    }
}
