package welroren.workflow.bo;

import java.util.Date;
import welroren.secsignerext.BusinessObject;

/**
 * An approval given in a portfolio step.
 */
public class WorkflPfApproval extends BusinessObject
{
  private static final long serialVersionUID = 20261217001L;

  private static final String[] attributeNames = {
    "workflPortfolioId",
    "workflPfStepId",
    "approvedBy",
    "approvalDate",
    "approved"
  };

  private Long workflPortfolioId;
  private Long workflPfStepId;
  private Long approvedBy;
  private Date approvalDate;
  private Boolean approved;

  @Override
  public String[] defAttributes()
  {
    return attributeNames;
  }

  public Long getWorkflPortfolioId()
  {
    return workflPortfolioId;
  }

  public void setWorkflPortfolioId(Long workflPortfolioId)
  {
    this.workflPortfolioId = workflPortfolioId;
  }

  public Long getWorkflPfStepId()
  {
    return workflPfStepId;
  }

  public void setWorkflPfStepId(Long workflPfStepId)
  {
    this.workflPfStepId = workflPfStepId;
  }

  public Long getApprovedBy()
  {
    return approvedBy;
  }

  public void setApprovedBy(Long approvedBy)
  {
    this.approvedBy = approvedBy;
  }

  public Date getApprovalDate()
  {
    return approvalDate;
  }

  public void setApprovalDate(Date approvalDate)
  {
    this.approvalDate = approvalDate;
  }

  public Boolean getApproved()
  {
    return approved;
  }

  public void setApproved(Boolean approved)
  {
    this.approved = approved;
  }
}
