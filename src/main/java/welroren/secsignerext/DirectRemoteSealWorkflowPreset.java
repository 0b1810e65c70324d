/*
 * Workflow preset for a direct qualified remote electronic seal; it applies that action type
 * through the inherited overload and names the single remote digital seal service. Unlike the
 * signature presets, it leaves the personal-signature flag untouched.
 */
package welroren.secsignerext;

import java.util.Collections;
import java.util.List;

import welroren.workflow.bo.WorkflActionType;
import welroren.workflow.bo.WorkflowConf;
import welroren.workflow.bo.WorkflowPreset;

public class DirectRemoteSealWorkflowPreset extends WorkflowPresetWithServices {

    public DirectRemoteSealWorkflowPreset() {
        super("DirectRemoteSealWorkflowPreset", //NON-NLS
                "70000996: 89000014",
                "",
                "82001007"); // workflow configuration id
    }

    @Override
    public void applyPreset(WorkflowConf selectedConf, WorkflowPreset wfPreset, boolean undo) {

        // No personal-signature flag is set before delegating, so the seal preset keeps whatever
        // value wfPreset already holds.
        applyPreset(selectedConf, wfPreset, undo, WorkflActionType.Types.QUALIFIED_REMOTE_ELECTRONIC_SEAL);
    }

    @Override
    public List<String> getServiceNames() {
        // Immutable one-element list; callers cannot extend it.
        return Collections.singletonList("welroren.secsignid.rest.signatureportal.v1.RemoteSignature.DigitalSeal.Signature");
    }
}
