/*
 * Repository contract for WorkflowPreset, with only the inherited EntityDao operations.
 */
package welroren.secsignerext;

import welroren.workflow.bo.WorkflowPreset;

public interface WorkflowPresetRepository extends EntityDao<WorkflowPreset> {}
