package welroren.secsignerext;

import welroren.workflow.bo.WorkflowConf;
import welroren.workflow.bo.WorkflowPreset;

/**
 * A built-in workflow preset: a named set of values that is applied to (or, with undo, taken back
 * from) a workflow configuration and the preset row that offers it in the portal menu. Each
 * subclass fixes one action type (WorkflActionType.Types).
 */
public abstract class WorkflowPresetBase {

    private final String presetName;
    private final String labelKey;
    private final String description;
    private final String confKey;

    /**
     * @param presetName  the preset's technical name (its class name)
     * @param labelKey    the message key(s) of the menu label, e.g. "70000996: 89000001"
     * @param description the description text, may be empty
     * @param confKey     the message key naming the workflow configuration it belongs to
     */
    protected WorkflowPresetBase(String presetName, String labelKey, String description, String confKey) {
        this.presetName = presetName;
        this.labelKey = labelKey;
        this.description = description;
        this.confKey = confKey;
    }

    public String getPresetName() {
        return presetName;
    }

    public String getLabelKey() {
        return labelKey;
    }

    public String getDescription() {
        return description;
    }

    public String getConfKey() {
        return confKey;
    }

    /**
     * Applies the preset to the selected configuration and preset row, or takes it back when undo
     * is set.
     */
    public abstract void applyPreset(WorkflowConf selectedConf, WorkflowPreset wfPreset, boolean undo);

    /**
     * Sets the preset's action type, or clears it on undo (as WorkflowPresetHandler clears the
     * action type of server default presets).
     */
    protected void applyPreset(WorkflowConf selectedConf, WorkflowPreset wfPreset, boolean undo, int actionTypeId) {
        wfPreset.setActionTypeId(undo ? null : Long.valueOf(actionTypeId));
    }
}
