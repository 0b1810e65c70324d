/*
 * Holds one note record as plain data: a portfolio id, a portfolio step id, a user id and the note
 * text. Each getter and setter passes its value through unchanged with no checks, so any field may
 * be null. The attribute name list is exposed through the overridden defAttributes.
 */
package welroren.workflow.bo;

import java.util.Date;
import welroren.secsignerext.BusinessObject;

/**
 * A note written in a portfolio, with its author and step.
 */
public class WorkflNotesHistory extends BusinessObject
{
  private static final long serialVersionUID = 20261217001L;

  /**
   * Attribute names in a fixed order; the array is static, so every instance shares it.
   */
  private static final String[] attributeNames = {
    "portfolioId",
    "workflPfStepId",
    "userIdId",
    "note",
    "createdDate"
  };

  private Long portfolioId;
  private Long workflPfStepId;
  private Long userIdId;
  private String note;

  /**
   * Returns the same shared array on each call rather than a copy, so callers must not write into
   * it.
   */
  @Override
  public String[] defAttributes()
  {
    return attributeNames;
  }

  public Long getPortfolioId()
  {
    return portfolioId;
  }

  public void setPortfolioId(Long portfolioId)
  {
    this.portfolioId = portfolioId;
  }

  public Long getWorkflPfStepId()
  {
    return workflPfStepId;
  }

  public void setWorkflPfStepId(Long workflPfStepId)
  {
    this.workflPfStepId = workflPfStepId;
  }

  public Long getUserIdId()
  {
    return userIdId;
  }

  public void setUserIdId(Long userIdId)
  {
    this.userIdId = userIdId;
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
