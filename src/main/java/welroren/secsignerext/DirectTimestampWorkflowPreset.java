/*
 * Workflow preset for a direct timestamp; it applies the timestamp action type through the
 * inherited overload and names the single timestamp service. It sets no personal-signature flag.
 */
package welroren.secsignerext;

import java.util.Collections;
import java.util.List;

import welroren.workflow.bo.WorkflActionType;
import welroren.workflow.bo.WorkflowConf;
import welroren.workflow.bo.WorkflowPreset;

public class DirectTimestampWorkflowPreset extends WorkflowPresetWithServices {

    public DirectTimestampWorkflowPreset() {
        super("DirectTimestampWorkflowPreset", //NON-NLS
            "70000996: 89000016",
            "",
            "82000008"); // workflow configuration id
    }

    @Override
    public void applyPreset(WorkflowConf selectedConf, WorkflowPreset wfPreset, boolean undo) {

        // Delegates straight away, with undo passed through and wfPreset otherwise unmodified.
        applyPreset(selectedConf, wfPreset, undo, WorkflActionType.Types.TIMESTAMP);
    }

    @Override
    public List<String> getServiceNames() {
        // Immutable one-element list; callers cannot extend it.
        return Collections.singletonList("welroren.secsignid.rest.signatureportal.v1.TimeStamp.Signature");
    }
}
