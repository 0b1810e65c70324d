/*
 * WorkflowStepKind subtype exposing a step signer through a getter only.
 */
package welroren.secsignerext;

import welroren.workflow.bo.WorkflStepSigner;

public class StepSignerHolder extends WorkflowStepKind {
    private WorkflStepSigner stepSigner;

    public WorkflStepSigner getStepSigner() {
        return stepSigner;
    }
}
