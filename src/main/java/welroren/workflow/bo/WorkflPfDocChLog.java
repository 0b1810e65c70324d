/*
 * Records one change entry as plain data: the workflow document and the document check it relates
 * to, who made the change, when, and a free-text change type. Getters and setters carry values
 * through without checks, and defAttributes exposes the attribute names in field order.
 */
package welroren.workflow.bo;

import java.util.Date;
import welroren.secsignerext.BusinessObject;

/**
 * A change of a portfolio document: who changed it, when and how.
 */
public class WorkflPfDocChLog extends BusinessObject
{
  private static final long serialVersionUID = 20261217001L;

  /**
   * Five names, same order as the five fields; one static array shared by all entries.
   */
  private static final String[] attributeNames = {
    "workflDocumentId",
    "workflPfDocCheckId",
    "changedBy",
    "changeDate",
    "changeType"
  };

  private Long workflDocumentId;
  /** The document check this entry logs (WorkflPfDocCheck). */
  private Long workflPfDocCheckId;
  private Long changedBy;
  private Date changeDate;
  /**
   * Free text; no fixed set of values is enforced here.
   */
  private String changeType;

  /**
   * Returns the shared array itself, so it must be treated as read-only.
   */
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

  public Long getWorkflPfDocCheckId()
  {
    return workflPfDocCheckId;
  }

  public void setWorkflPfDocCheckId(Long workflPfDocCheckId)
  {
    this.workflPfDocCheckId = workflPfDocCheckId;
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
   * Stores the caller's mutable Date reference, so changing that object afterwards also changes
   * this entry.
   */
  public void setChangeDate(Date changeDate)
  {
    this.changeDate = changeDate;
  }

  public String getChangeType()
  {
    return changeType;
  }

  public void setChangeType(String changeType)
  {
    this.changeType = changeType;
  }
}
