/*
 * Repository contract for WorkflowHistory, adding nothing beyond the inherited EntityDao
 * operations.
 */
package welroren.secsignerext;

import welroren.workflow.bo.WorkflowHistory;

public interface WorkflowHistoryRepository extends EntityDao<WorkflowHistory> {

}
