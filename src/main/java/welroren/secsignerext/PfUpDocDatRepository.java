/*
 * Repository contract for WorkflPfUpDocDat, adding nothing beyond the inherited EntityDao
 * operations.
 */
package welroren.secsignerext;

import welroren.workflow.bo.WorkflPfUpDocDat;

public interface PfUpDocDatRepository extends EntityDao<WorkflPfUpDocDat> {

}
