/*
 * Repository contract for WorkflDocument records that also requires a refresh operation.
 */
package welroren.secsignerext;

import welroren.workflow.bo.WorkflDocument;

public interface WorkflDocumentService extends EntityDao<WorkflDocument> {
  void refresh();
}
