/*
 * Workflow preset for a direct qualified remote signature: it marks the preset as a personal
 * signature, applies the qualified remote signature action type through the inherited overload,
 * and names the one REST service it relates to.
 */
package welroren.secsignerext;

import java.util.Collections;
import java.util.List;

import welroren.workflow.bo.WorkflActionType;
import welroren.workflow.bo.WorkflowConf;
import welroren.workflow.bo.WorkflowPreset;

public class DirectQualifiedRemoteSignatureWorkflowPreset extends WorkflowPresetWithServices {


    public DirectQualifiedRemoteSignatureWorkflowPreset() {
        super("DirectQualifiedRemoteSignatureWorkflowPreset", //NON-NLS
                "70000996: 89000006",
                "",
                "82001006"); // workflow configuration id
    }

    @Override
    public void applyPreset(WorkflowConf selectedConf, WorkflowPreset wfPreset, boolean undo) {

        wfPreset.setPersonalSignature(Boolean.TRUE);
        // The personal-signature flag is set to TRUE even when undo is true; only the delegated
        // call receives the undo flag.
        applyPreset(selectedConf, wfPreset, undo, WorkflActionType.Types.QUALIFIED_REMOTE_SIGNATURE);
    }

    @Override
    public List<String> getServiceNames() {
        // Immutable one-element list, so callers cannot add services to it.
        return Collections.singletonList("welroren.secsignid.rest.signatureportal.v1.RemoteSignature.Qualified.Signature");
    }

}
