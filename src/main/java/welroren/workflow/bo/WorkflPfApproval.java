/*
 * Carries one approval record as plain mutable data: the portfolio and portfolio step it belongs
 * to, who approved and when, the outcome, the requested action and a state value. Getters and
 * setters pass values through unchanged with no validation, so every field starts null and may
 * stay null. The attribute name list is exposed through the overridden defAttributes.
 */
package welroren.workflow.bo;

import java.util.Date;
import welroren.secsignerext.BusinessObject;

/**
 * An approval given in a portfolio step.
 */
public class WorkflPfApproval extends BusinessObject
{
  private static final long serialVersionUID = 20261217001L;

  /**
   * Seven attribute names, one per field below and in the same order; the static array is shared
   * by all instances.
   */
  private static final String[] attributeNames = {
    "workflPortfolioId",
    "workflPfStepId",
    "approvedBy",
    "approvalDate",
    "approved",
    "actionId",
    "state"
  };

  private Long workflPortfolioId;
  private Long workflPfStepId;
  private Long approvedBy;
  private Date approvalDate;
  /**
   * Boxed Boolean, so it can hold true, false or null when never set; unboxing it into a boolean
   * while null throws NullPointerException.
   */
  private Boolean approved;
  /** What is asked for: 1 verification of signed documents, 2 signer delegation, 3 postal request. */
  private Long actionId;
  private Long state;

  /**
   * Returns the shared static array itself, so a caller that changed an entry would change it for
   * every instance.
   */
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

  /**
   * Returns the stored Boolean as is; test it with Boolean.TRUE.equals to treat null as false.
   */
  public Boolean getApproved()
  {
    return approved;
  }

  public void setApproved(Boolean approved)
  {
    this.approved = approved;
  }

  public Long getActionId()
  {
    return actionId;
  }

  public void setActionId(Long actionId)
  {
    this.actionId = actionId;
  }

  public Long getState()
  {
    return state;
  }

  public void setState(Long state)
  {
    this.state = state;
  }
}
