/*
 * Holds the persisted attributes of one upload request: its label, an enabled flag, a reminder
 * reference with an integer interval, and the ids of the template and workflow step it belongs to.
 */
package welroren.workflow.bo;

import welroren.secsignerext.BusinessObject;

/**
 * A document a workflow step asks its signer to upload, with its reminder.
 */
public class WorkflowUpldDoc extends BusinessObject
{
  private static final long serialVersionUID = 20261217001L;

  private static final String[] attributeNames = {
    "enabled",
    "interval",
    "label",
    "reminderId",
    "templateId",
    "workflowStepId"
  };

  private Boolean enabled;
  /**
   * An Integer rather than an int, so an unset interval reads back as null. This class does not
   * fix the unit of the value.
   */
  private Integer interval;
  private String label;
  private Long reminderId;
  private Long templateId;
  private Long workflowStepId;

  @Override
  public String[] defAttributes()
  {
    return attributeNames;
  }

  /**
   * Returns null when the flag was never set, so a caller testing it in an if must guard against
   * unboxing null.
   */
  public Boolean getEnabled()
  {
    return enabled;
  }

  public void setEnabled(Boolean enabled)
  {
    this.enabled = enabled;
  }

  public Integer getInterval()
  {
    return interval;
  }

  public void setInterval(Integer interval)
  {
    this.interval = interval;
  }

  public String getLabel()
  {
    return label;
  }

  public void setLabel(String label)
  {
    this.label = label;
  }

  public Long getReminderId()
  {
    return reminderId;
  }

  public void setReminderId(Long reminderId)
  {
    this.reminderId = reminderId;
  }

  public Long getTemplateId()
  {
    return templateId;
  }

  public void setTemplateId(Long templateId)
  {
    this.templateId = templateId;
  }

  public Long getWorkflowStepId()
  {
    return workflowStepId;
  }

  public void setWorkflowStepId(Long workflowStepId)
  {
    this.workflowStepId = workflowStepId;
  }
}
