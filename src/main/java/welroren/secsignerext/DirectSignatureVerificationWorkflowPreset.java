/*
 * Workflow preset for direct signature verification; it applies the view-and-check action type
 * through the inherited overload and names the single verification service. It sets no
 * personal-signature flag, and its label pair uses a different first id from the other direct
 * presets.
 */
package welroren.secsignerext;

import java.util.Collections;
import java.util.List;

import welroren.workflow.bo.WorkflActionType;
import welroren.workflow.bo.WorkflowConf;
import welroren.workflow.bo.WorkflowPreset;

public class DirectSignatureVerificationWorkflowPreset extends WorkflowPresetWithServices {

    public DirectSignatureVerificationWorkflowPreset() {
        super("DirectSignatureVerificationWorkflowPreset", //NON-NLS
            "70001027: 89000023",
            "",
            "82000009"); // workflow configuration id
    }

    @Override
    public void applyPreset(WorkflowConf selectedConf, WorkflowPreset wfPreset, boolean undo) {

        // Delegates straight away, with undo passed through and wfPreset otherwise unmodified.
        applyPreset(selectedConf, wfPreset, undo, WorkflActionType.Types.VIEW_AND_CHECK);
    }

    @Override
    public List<String> getServiceNames() {
        // Immutable one-element list; callers cannot extend it.
        return Collections.singletonList("welroren.secsignid.rest.signatureportal.v1.Signature.Verification");
    }

}
