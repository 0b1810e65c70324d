package welroren.secsignerext;

import welroren.workflow.bo.WorkflPortfolio;
import welroren.workflow.bo.WorkflStepSigner;

/**
 * Reminds a signer of the current step to sign.
 */
public class ExternalSignerStep extends StepStatus {

    public ExternalSignerStep(WorkflStepSigner signer, WorkflPortfolio portfolio) {
        super(signer, portfolio);
    }

    @Override
    protected int getPatternTypeId() {
        return 24;
    }
}
