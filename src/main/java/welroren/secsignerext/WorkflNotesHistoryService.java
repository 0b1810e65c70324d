/*
 * Repository contract for WorkflNotesHistory records, adding nothing to EntityDao.
 */
package welroren.secsignerext;

import welroren.workflow.bo.WorkflNotesHistory;

public interface WorkflNotesHistoryService extends EntityDao<WorkflNotesHistory> {
}
