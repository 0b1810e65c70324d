/*
 * Workflow preset for a direct simple signature: it marks the preset as a personal signature,
 * applies the simple signature action type through the inherited overload, and names the single
 * local simple signature service.
 */
package welroren.secsignerext;

import java.util.Collections;
import java.util.List;

import welroren.workflow.bo.WorkflActionType;
import welroren.workflow.bo.WorkflowConf;
import welroren.workflow.bo.WorkflowPreset;

public class DirectSimpleSignatureWorkflowPreset extends WorkflowPresetWithServices {

    public DirectSimpleSignatureWorkflowPreset() {
        super("DirectSimpleSignatureWorkflowPreset", //NON-NLS
            "70000996: 89000001",
            "",
            "82001000"); // workflow configuration id
    }

    @Override
    public void applyPreset(WorkflowConf selectedConf, WorkflowPreset wfPreset, boolean undo) {

        wfPreset.setPersonalSignature(Boolean.TRUE);
        // The flag above is set to TRUE even when undo is true; only this delegated call receives
        // the undo flag.
        applyPreset(selectedConf, wfPreset, undo, WorkflActionType.Types.SIMPLE_SIGNATURE);
    }

    @Override
    public List<String> getServiceNames() {
        // Immutable one-element list; callers cannot extend it.
        return Collections.singletonList("welroren.secsignid.rest.signatureportal.v1.LocalSignature.Simple.Signature");
    }
}
