/*
 * Repository contract for WorkflDocHistory records, adding nothing to EntityDao.
 */
package welroren.secsignerext;

import welroren.workflow.bo.WorkflDocHistory;

public interface WorkflDocHistoryService extends EntityDao<WorkflDocHistory> {
}
