/*
 * Repository contract for WorkflPfUpldDoc, adding nothing beyond the inherited EntityDao
 * operations.
 */
package welroren.secsignerext;

import welroren.workflow.bo.WorkflPfUpldDoc;

public interface PfUpldDocRepository extends EntityDao<WorkflPfUpldDoc> {

}
