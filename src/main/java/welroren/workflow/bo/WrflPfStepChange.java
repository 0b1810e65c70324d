/*
 * Records one change to a portfolio step as four persisted attributes: the step id, the id of
 * whoever made the change, the date and a note.
 */
package welroren.workflow.bo;

import java.util.Date;
import welroren.secsignerext.BusinessObject;

/**
 * A change made to a portfolio step after it started: who changed it, when and why.
 */
public class WrflPfStepChange extends BusinessObject
{
  private static final long serialVersionUID = 20261217001L;

  private static final String[] attributeNames = {
    "workflPfStepId",
    "changedBy",
    "changeDate",
    "note"
  };

  private Long workflPfStepId;
  private Long changedBy;
  private Date changeDate;
  private String note;

  @Override
  public String[] defAttributes()
  {
    return attributeNames;
  }

  public Long getWorkflPfStepId()
  {
    return workflPfStepId;
  }

  public void setWorkflPfStepId(Long workflPfStepId)
  {
    this.workflPfStepId = workflPfStepId;
  }

  public Long getChangedBy()
  {
    return changedBy;
  }

  public void setChangedBy(Long changedBy)
  {
    this.changedBy = changedBy;
  }

  public Date getChangeDate()
  {
    return changeDate;
  }

  /**
   * The Date is stored by reference, and java.util.Date is mutable. A caller that later changes
   * its Date object therefore also changes this record's changeDate.
   */
  public void setChangeDate(Date changeDate)
  {
    this.changeDate = changeDate;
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
