package welroren.secsignerext;

import java.util.List;

import welroren.workflow.bo.WorkflowConf;
import welroren.workflow.bo.WorkflowPreset;

/**
 * A direct-signature preset: the document is signed right away by the starting user, which needs
 * the rights named by {@link #getServiceNames()} (the services of the matching SignaturePortalGroup).
 */
public abstract class WorkflowPresetWithServices extends WorkflowPresetBase {

    protected WorkflowPresetWithServices(String presetName, String labelKey, String description, String confKey) {
        super(presetName, labelKey, description, confKey);
    }

    /**
     * The service (right) names a user needs to use this preset.
     */
    public abstract List<String> getServiceNames();

    /**
     * Besides the action type, switches direct signing on in the configuration and the preset, or
     * clears both on undo.
     */
    @Override
    protected void applyPreset(WorkflowConf selectedConf, WorkflowPreset wfPreset, boolean undo, int actionTypeId) {
        super.applyPreset(selectedConf, wfPreset, undo, actionTypeId);
        final Boolean direct = undo ? null : Boolean.TRUE;
        wfPreset.setDirectSignature(direct);
        selectedConf.setDirectSigning(direct);
    }
}
