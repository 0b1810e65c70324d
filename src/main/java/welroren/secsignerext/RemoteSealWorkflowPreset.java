/*
 * Workflow preset for a qualified remote electronic seal, built on WorkflowPresetBase; it names no
 * services and applies the seal action type without touching the personal-signature flag.
 */
package welroren.secsignerext;

import welroren.workflow.bo.WorkflActionType;
import welroren.workflow.bo.WorkflowConf;
import welroren.workflow.bo.WorkflowPreset;

public class RemoteSealWorkflowPreset extends WorkflowPresetBase {

    public RemoteSealWorkflowPreset() {
        super("RemoteSealWorkflowPreset", //NON-NLS
                "89000014", // Qualified remote seal
                "",
                "82000007"); // workflow configuration id
    }

    @Override
    public void applyPreset(WorkflowConf selectedConf, WorkflowPreset wfPreset, boolean undo) {

        // Delegates straight away, with undo passed through and wfPreset otherwise unmodified.
        applyPreset(selectedConf, wfPreset, undo, WorkflActionType.Types.QUALIFIED_REMOTE_ELECTRONIC_SEAL);
    }
}
