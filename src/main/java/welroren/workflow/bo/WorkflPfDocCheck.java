/*
 * Ties a document to a portfolio and one portfolio step through three boxed Long ids that start
 * null; accessors set and return them without checks, and defAttributes exposes the three
 * attribute names in field order.
 */
package welroren.workflow.bo;

import welroren.secsignerext.BusinessObject;

/**
 * A workfl pf doc check record.
 */
public class WorkflPfDocCheck extends BusinessObject
{
  private static final long serialVersionUID = 20261217001L;

  /**
   * Static and shared by every instance; each name matches a field below.
   */
  private static final String[] attributeNames = {
    "documentId",
    "workflPfId",
    "workflPfStepId"
  };

  private Long documentId;
  private Long workflPfId;
  private Long workflPfStepId;

  /**
   * Hands back the shared array, not a copy.
   */
  @Override
  public String[] defAttributes()
  {
    return attributeNames;
  }

  public Long getDocumentId()
  {
    return documentId;
  }

  public void setDocumentId(Long documentId)
  {
    this.documentId = documentId;
  }

  public Long getWorkflPfId()
  {
    return workflPfId;
  }

  public void setWorkflPfId(Long workflPfId)
  {
    this.workflPfId = workflPfId;
  }

  public Long getWorkflPfStepId()
  {
    return workflPfStepId;
  }

  public void setWorkflPfStepId(Long workflPfStepId)
  {
    this.workflPfStepId = workflPfStepId;
  }
}
