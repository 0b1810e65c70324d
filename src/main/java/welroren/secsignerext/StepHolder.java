package welroren.secsignerext;

import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflPortfolio;

/**
 * The step a change concerns, with its portfolio where known (e.g. a step inserted, or a step
 * removed together with its signer).
 */
public class StepHolder extends WorkflowStepKind {

    private WorkflPortfolio portfolio;
    private WorkflPfStep step;

    public WorkflPortfolio getPortfolio() {
        return portfolio;
    }

    public void setPortfolio(WorkflPortfolio portfolio) {
        this.portfolio = portfolio;
    }

    public WorkflPfStep getStep() {
        return step;
    }

    public void setStep(WorkflPfStep step) {
        this.step = step;
    }
}
