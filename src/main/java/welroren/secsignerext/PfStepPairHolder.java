/*
 * Mutable StepHolder carrying two workflow portfolio steps, pfStep and nextPfStep; both start null
 * and the setters assign without checks.
 */
package welroren.secsignerext;

import welroren.workflow.bo.WorkflPfStep;

public class PfStepPairHolder extends StepHolder {
    private WorkflPfStep pfStep;
    private WorkflPfStep nextPfStep;

    public WorkflPfStep getPfStep() {
        return pfStep;
    }

    public void setPfStep(WorkflPfStep pfStep) {
        this.pfStep = pfStep;
    }

    public WorkflPfStep getNextPfStep() {
        return nextPfStep;
    }

    public void setNextPfStep(WorkflPfStep nextPfStep) {
        this.nextPfStep = nextPfStep;
    }
}
