/*
 * Repository contract for WorkflPfStep records, adding nothing to EntityDao.
 */
package welroren.secsignerext;

import welroren.workflow.bo.WorkflPfStep;

public interface WorkflPfStepService extends EntityDao<WorkflPfStep> {
}
