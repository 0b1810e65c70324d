/*
 * Repository contract for WorkflDocTmplt records that also requires a refresh operation.
 */
package welroren.secsignerext;

import welroren.workflow.bo.WorkflDocTmplt;

public interface WorkflDocTmpltService extends EntityDao<WorkflDocTmplt> {
  void refresh();
}
