/*
 * Records a refusal as a single workflow document id with a plain getter and setter and no checks,
 * so the id may be null.
 */
package welroren.workflow.bo;

import welroren.secsignerext.BusinessObject;

/**
 * A refusal recorded on a portfolio document.
 */
public class WflPfRefuse extends BusinessObject
{
  private static final long serialVersionUID = 20261217001L;

  private static final String[] attributeNames = {
    "workflDocumentId"
  };

  private Long workflDocumentId;

  @Override
  public String[] defAttributes()
  {
    return attributeNames;
  }

  public Long getWorkflDocumentId()
  {
    return workflDocumentId;
  }

  public void setWorkflDocumentId(Long workflDocumentId)
  {
    this.workflDocumentId = workflDocumentId;
  }
}
