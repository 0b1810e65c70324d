/*
 * Holds the runtime state of one step in a running portfolio on top of what it inherits from
 * WorkflowStep: its action type, position index, the portfolio and workflowStepId it belongs to,
 * who processed it and when, and several status flags. The flags are boxed Booleans, so each can
 * be true, false or null; isProcessed and isSigPosBySigner collapse null to false, while finished,
 * active, deleted and skipped are exposed only through raw Boolean getters. defAttributes returns
 * this class's own sixteen names.
 */
package welroren.workflow.bo;

import java.util.Date;

/**
 * A step of a running portfolio. It extends the template step it was made from (workflowStepId).
 */
public class WorkflPfStep extends WorkflowStep
{
  private static final long serialVersionUID = 20261217001L;

  /**
   * Sixteen names in one static array shared by all steps.
   */
  private static final String[] attributeNames = {
    "actionTypeId",
    "finished",
    "index",
    "processed",
    "processedBy",
    "signerRef",
    "uploadNote",
    "workflPortfolioId",
    "workflowActionId",
    "workflowStepId",
    "placeholder",
    "sigPosBySigner",
    "active",
    "deleted",
    "skipped",
    "processedDate"
  };

  private Long actionTypeId;
  private Boolean finished;
  /**
   * Boxed Long, so null means no position set; compare with equals, not ==, since two Long objects
   * holding 200 are outside the small cached range and are distinct objects.
   */
  private Long index;
  private Boolean processed;
  private Long processedBy;
  private String signerRef;
  private String uploadNote;
  private Long workflPortfolioId;
  private Long workflowStepId;
  private Boolean sigPosBySigner;
  private Boolean active;
  private Boolean deleted;
  private Boolean skipped;
  private Date processedDate;

  /**
   * Returns only this class's own array; this method does not merge in the WorkflowStep list, and
   * callers get the same shared array each time.
   */
  @Override
  public String[] defAttributes()
  {
    return attributeNames;
  }

  public Long getActionTypeId()
  {
    return actionTypeId;
  }

  public void setActionTypeId(Long actionTypeId)
  {
    this.actionTypeId = actionTypeId;
  }

  public Boolean getFinished()
  {
    return finished;
  }

  public void setFinished(Boolean finished)
  {
    this.finished = finished;
  }

  public Long getIndex()
  {
    return index;
  }

  public void setIndex(Long index)
  {
    this.index = index;
  }

  public Boolean getProcessed()
  {
    return processed;
  }

  /**
   * Treats null as false: returns true only when processed holds Boolean.TRUE, so a step whose
   * flag was never set counts as unprocessed, while getProcessed still exposes the null.
   */
  public boolean isProcessed()
  {
    return Boolean.TRUE.equals(processed);
  }

  public void setProcessed(Boolean processed)
  {
    this.processed = processed;
  }

  public Long getProcessedBy()
  {
    return processedBy;
  }

  public void setProcessedBy(Long processedBy)
  {
    this.processedBy = processedBy;
  }

  public String getSignerRef()
  {
    return signerRef;
  }

  public void setSignerRef(String signerRef)
  {
    this.signerRef = signerRef;
  }

  public String getUploadNote()
  {
    return uploadNote;
  }

  public void setUploadNote(String uploadNote)
  {
    this.uploadNote = uploadNote;
  }

  public Long getWorkflPortfolioId()
  {
    return workflPortfolioId;
  }

  public void setWorkflPortfolioId(Long workflPortfolioId)
  {
    this.workflPortfolioId = workflPortfolioId;
  }

  public Long getWorkflowStepId()
  {
    return workflowStepId;
  }

  public void setWorkflowStepId(Long workflowStepId)
  {
    this.workflowStepId = workflowStepId;
  }

  public Boolean getSigPosBySigner()
  {
    return sigPosBySigner;
  }

  /**
   * Same null-as-false rule as isProcessed: null or false both give false.
   */
  public boolean isSigPosBySigner()
  {
    return Boolean.TRUE.equals(sigPosBySigner);
  }

  public void setSigPosBySigner(Boolean sigPosBySigner)
  {
    this.sigPosBySigner = sigPosBySigner;
  }

  public Boolean getActive()
  {
    return active;
  }

  public void setActive(Boolean active)
  {
    this.active = active;
  }

  public Boolean getDeleted()
  {
    return deleted;
  }

  public void setDeleted(Boolean deleted)
  {
    this.deleted = deleted;
  }

  public Boolean getSkipped()
  {
    return skipped;
  }

  public void setSkipped(Boolean skipped)
  {
    this.skipped = skipped;
  }

  public Date getProcessedDate()
  {
    return processedDate;
  }

  /**
   * Keeps the caller's Date reference as is; setProcessed does not set it, so the flag and the
   * date are updated separately.
   */
  public void setProcessedDate(Date processedDate)
  {
    this.processedDate = processedDate;
  }
}
