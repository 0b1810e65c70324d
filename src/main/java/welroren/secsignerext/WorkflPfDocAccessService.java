/*
 * Repository contract for WorkflPfDocAccess records, adding nothing to EntityDao.
 */
package welroren.secsignerext;

import welroren.workflow.bo.WorkflPfDocAccess;

public interface WorkflPfDocAccessService extends EntityDao<WorkflPfDocAccess> {
}
