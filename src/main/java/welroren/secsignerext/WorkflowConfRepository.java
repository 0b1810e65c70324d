/*
 * Repository contract for WorkflowConf with only the inherited EntityDao operations.
 */
package welroren.secsignerext;

import welroren.workflow.bo.WorkflowConf;

public interface WorkflowConfRepository extends EntityDao<WorkflowConf> {

}
