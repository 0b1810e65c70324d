/*
 * Repository contract for WorkflDocAccess rows, limited to inherited EntityDao operations.
 */
package welroren.secsignerext;

import welroren.workflow.bo.WorkflDocAccess;

public interface WorkflDocAccessRepository extends EntityDao<WorkflDocAccess> {

}
