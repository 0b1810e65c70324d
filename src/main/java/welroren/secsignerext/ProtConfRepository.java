/*
 * Repository contract for WorkflProtConf with only the inherited EntityDao operations.
 */
package welroren.secsignerext;

import welroren.workflow.bo.WorkflProtConf;

public interface ProtConfRepository extends EntityDao<WorkflProtConf> {}
