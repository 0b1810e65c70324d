/*
 * Workflow preset for a direct qualified electronic seal; it applies that action type through the
 * inherited overload and names the single local digital seal service. The personal-signature flag
 * is not touched here.
 */
package welroren.secsignerext;

import java.util.Collections;
import java.util.List;

import welroren.workflow.bo.WorkflActionType;
import welroren.workflow.bo.WorkflowConf;
import welroren.workflow.bo.WorkflowPreset;

public class DirectSealSignatureWorkflowPreset extends WorkflowPresetWithServices {


    public DirectSealSignatureWorkflowPreset() {
        super("DirectSealSignatureWorkflowPreset", //NON-NLS
            "70000996: 89000004",
            "",
            "82001003"); // workflow configuration id
    }

    @Override
    public void applyPreset(WorkflowConf selectedConf, WorkflowPreset wfPreset, boolean undo) {

        // Delegates straight away, with undo passed through unchanged and wfPreset otherwise
        // unmodified.
        applyPreset(selectedConf, wfPreset, undo, WorkflActionType.Types.QUALIFIED_ELECTRONIC_SEAL);
    }

    @Override
    public List<String> getServiceNames() {
        // Immutable one-element list; callers cannot extend it.
        return Collections.singletonList("welroren.secsignid.rest.signatureportal.v1.LocalSignature.DigitalSeal.Signature");
    }

}
