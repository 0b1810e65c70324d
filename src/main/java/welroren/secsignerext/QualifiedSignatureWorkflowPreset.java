/*
 * Workflow preset for a qualified signature, built on WorkflowPresetBase: it names no services,
 * marks the preset as a personal signature, and applies the qualified signature action type.
 */
package welroren.secsignerext;

import welroren.workflow.bo.WorkflActionType;
import welroren.workflow.bo.WorkflowConf;
import welroren.workflow.bo.WorkflowPreset;

public class QualifiedSignatureWorkflowPreset extends WorkflowPresetBase {

    public QualifiedSignatureWorkflowPreset() {
        super("QualifiedSignatureWorkflowPreset", //NON-NLS
            "89000003", // Qualified signature
            "",
            "82000002"); // workflow configuration id
    }

    @Override
    public void applyPreset(WorkflowConf selectedConf, WorkflowPreset wfPreset, boolean undo) {

        wfPreset.setPersonalSignature(Boolean.TRUE);
        // The flag above is set to TRUE even on undo; only this inherited overload receives the
        // undo flag.
        applyPreset(selectedConf, wfPreset, undo, WorkflActionType.Types.QUALIFIED_SIGNATURE);
    }
}
