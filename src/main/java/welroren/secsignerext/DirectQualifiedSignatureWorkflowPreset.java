/*
 * Workflow preset for a direct qualified signature: it marks the preset as a personal signature,
 * applies the qualified signature action type through the inherited overload, and names the single
 * local qualified signature service.
 */
package welroren.secsignerext;

import java.util.Collections;
import java.util.List;

import welroren.workflow.bo.WorkflActionType;
import welroren.workflow.bo.WorkflowConf;
import welroren.workflow.bo.WorkflowPreset;

public class DirectQualifiedSignatureWorkflowPreset extends WorkflowPresetWithServices {


    public DirectQualifiedSignatureWorkflowPreset() {
        super("DirectQualifiedSignatureWorkflowPreset", //NON-NLS
                "70000996: 89000003",
                "",
                "82001002"); // workflow configuration id
    }

    @Override
    public void applyPreset(WorkflowConf selectedConf, WorkflowPreset wfPreset, boolean undo) {

        wfPreset.setPersonalSignature(Boolean.TRUE);
        // The flag above is set to TRUE whether or not undo is requested; only this call gets the
        // undo flag.
        applyPreset(selectedConf, wfPreset, undo, WorkflActionType.Types.QUALIFIED_SIGNATURE);
    }

    @Override
    public List<String> getServiceNames() {
        // Immutable one-element list; callers cannot extend it.
        return Collections.singletonList(
                "welroren.secsignid.rest.signatureportal.v1.LocalSignature.Qualified.Signature");
    }
}
