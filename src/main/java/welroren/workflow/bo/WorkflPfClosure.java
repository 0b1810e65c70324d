/*
 * Holds the closure record of a portfolio as plain data: the portfolio id, the closing user id,
 * the closure date and a free-text note. Accessors store and return values as given, with no
 * checks, and the attribute name list comes from defAttributes.
 */
package welroren.workflow.bo;

import java.util.Date;
import welroren.secsignerext.BusinessObject;

/**
 * The closure of a portfolio: who closed it and when.
 */
public class WorkflPfClosure extends BusinessObject
{
  private static final long serialVersionUID = 20261217001L;

  /**
   * Four attribute names matching the four fields in order.
   */
  private static final String[] attributeNames = {
    "workflPortfolioId",
    "closedBy",
    "closureDate",
    "note"
  };

  private Long workflPortfolioId;
  private Long closedBy;
  private Date closureDate;
  private String note;

  /**
   * Hands back the shared static array, not a copy.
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

  public Long getClosedBy()
  {
    return closedBy;
  }

  public void setClosedBy(Long closedBy)
  {
    this.closedBy = closedBy;
  }

  public Date getClosureDate()
  {
    return closureDate;
  }

  /**
   * Keeps the caller's Date reference, so later changes to that Date object show through here.
   */
  public void setClosureDate(Date closureDate)
  {
    this.closureDate = closureDate;
  }

  public String getNote()
  {
    return note;
  }

  public void setNote(String note)
  {
    this.note = note;
  }
}
