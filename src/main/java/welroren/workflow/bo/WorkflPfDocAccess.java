/*
 * Links one document to a portfolio and to a step, holding both workflowStepId and workflPfStepId,
 * plus whether that step may sign the document and the document's index. All fields are boxed and
 * start null; getters and setters pass them through unchanged. defAttributes exposes the attribute
 * names in field order.
 */
package welroren.workflow.bo;

import welroren.secsignerext.BusinessObject;

/**
 * Access of a portfolio step to a portfolio document: whether the step sees and signs it.
 */
public class WorkflPfDocAccess extends BusinessObject
{
  private static final long serialVersionUID = 20261217001L;

  /**
   * Seven names in the same order as the fields, shared across instances as a static array.
   */
  private static final String[] attributeNames = {
    "documentId",
    "portfolioId",
    "workflDocumentId",
    "workflowStepId",
    "workflPfStepId",
    "signable",
    "docIndex"
  };

  private Long documentId;
  private Long portfolioId;
  private Long workflDocumentId;
  private Long workflowStepId;
  private Long workflPfStepId;
  /**
   * Boxed, so null means the flag was never set and is distinct from false.
   */
  private Boolean signable;
  /**
   * Boxed Integer, unlike the Long ids; null when no position was set.
   */
  private Integer docIndex;

  /**
   * Returns the static array itself; callers must not change its entries.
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

  public Long getPortfolioId()
  {
    return portfolioId;
  }

  public void setPortfolioId(Long portfolioId)
  {
    this.portfolioId = portfolioId;
  }

  public Long getWorkflDocumentId()
  {
    return workflDocumentId;
  }

  public void setWorkflDocumentId(Long workflDocumentId)
  {
    this.workflDocumentId = workflDocumentId;
  }

  public Long getWorkflowStepId()
  {
    return workflowStepId;
  }

  public void setWorkflowStepId(Long workflowStepId)
  {
    this.workflowStepId = workflowStepId;
  }

  public Long getWorkflPfStepId()
  {
    return workflPfStepId;
  }

  public void setWorkflPfStepId(Long workflPfStepId)
  {
    this.workflPfStepId = workflPfStepId;
  }

  /**
   * Returns the stored Boolean, which may be null; Boolean.TRUE.equals(getSignable()) treats null
   * as not signable.
   */
  public Boolean getSignable()
  {
    return signable;
  }

  public void setSignable(Boolean signable)
  {
    this.signable = signable;
  }

  public Integer getDocIndex()
  {
    return docIndex;
  }

  public void setDocIndex(Integer docIndex)
  {
    this.docIndex = docIndex;
  }
}
