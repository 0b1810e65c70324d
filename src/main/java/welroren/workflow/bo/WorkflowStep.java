package welroren.workflow.bo;

import welroren.secsignerext.BusinessObject;

/**
 * A step of a workflow template: its action, its position in the template and whether it is a
 * placeholder.
 */
public class WorkflowStep extends BusinessObject
{
  private static final long serialVersionUID = 20261217001L;

  private static final String[] attributeNames = {
    "templateId",
    "workflowActionId",
    "templateStep",
    "workflowIndex",
    "placeholder"
  };

  private Long templateId;
  private Long workflowActionId;
  private Boolean templateStep;
  private Long workflowIndex;
  private Boolean placeholder;

  @Override
  public String[] defAttributes()
  {
    return attributeNames;
  }

  public Long getTemplateId()
  {
    return templateId;
  }

  public void setTemplateId(Long templateId)
  {
    this.templateId = templateId;
  }

  public Long getWorkflowActionId()
  {
    return workflowActionId;
  }

  public void setWorkflowActionId(Long workflowActionId)
  {
    this.workflowActionId = workflowActionId;
  }

  public Boolean getTemplateStep()
  {
    return templateStep;
  }

  public boolean isTemplateStep()
  {
    return Boolean.TRUE.equals(templateStep);
  }

  public void setTemplateStep(Boolean templateStep)
  {
    this.templateStep = templateStep;
  }

  public Long getWorkflowIndex()
  {
    return workflowIndex;
  }

  public void setWorkflowIndex(Long workflowIndex)
  {
    this.workflowIndex = workflowIndex;
  }

  public Boolean getPlaceholder()
  {
    return placeholder;
  }

  public void setPlaceholder(Boolean placeholder)
  {
    this.placeholder = placeholder;
  }

  /**
   * A template step is its own workflow step, so this is its id. Portfolio steps override it with the
   * template step they were made from.
   */
  public Long getWorkflowStepId()
  {
    return getId();
  }

  public boolean isPlaceholder()
  {
    return Boolean.TRUE.equals(placeholder);
  }
}
