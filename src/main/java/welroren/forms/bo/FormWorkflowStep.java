/*
 * Links a form to a workflow step by id, with a sequence; unlike FormWorkflPfStep it carries no
 * form instance id.
 */
package welroren.forms.bo;

import welroren.secsignerext.BusinessObject;

/**
 * A form workflow step record.
 */
public class FormWorkflowStep extends BusinessObject
{
  private static final long serialVersionUID = 20261217001L;

  /**
   * Three attributes, all declared in this class; none of them is inherited.
   */
  private static final String[] attributeNames = {
    "formId",
    "sequence",
    "workflowStepId"
  };

  private Long formId;
  private Integer sequence;
  private Long workflowStepId;

  @Override
  public String[] defAttributes()
  {
    return attributeNames;
  }

  public Long getFormId()
  {
    return formId;
  }

  public void setFormId(Long formId)
  {
    this.formId = formId;
  }

  public Integer getSequence()
  {
    return sequence;
  }

  public void setSequence(Integer sequence)
  {
    this.sequence = sequence;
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
