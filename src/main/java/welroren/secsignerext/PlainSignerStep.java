package welroren.secsignerext;

import welroren.workflow.bo.WorkflPortfolio;
import welroren.workflow.bo.WorkflStepSigner;

/**
 * Invites a signer whose step has become the current one.
 */
public class PlainSignerStep extends StepStatus {

    public PlainSignerStep(WorkflStepSigner signer, WorkflPortfolio portfolio) {
        super(signer, portfolio);
    }

    @Override
    protected int getPatternTypeId() {
        return 23;
    }
}
