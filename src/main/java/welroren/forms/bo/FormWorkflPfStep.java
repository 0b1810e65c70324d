/*
 * Ties a form and a form instance to a workflPfStep record by id, with a sequence. The fields are
 * nullable wrappers with plain accessors, and the attribute list below sets which of them the
 * inherited BusinessObject handling sees.
 */
package welroren.forms.bo;

import welroren.secsignerext.BusinessObject;

/**
 * A form workfl pf step record.
 */
public class FormWorkflPfStep extends BusinessObject
{
  private static final long serialVersionUID = 20261217001L;

  /**
   * This is the order defAttributes returns: sequence first, then the three ids.
   */
  private static final String[] attributeNames = {
    "sequence",
    "formId",
    "formInstanceId",
    "workflPfStepId"
  };

  private Integer sequence;
  private Long formId;
  private Long formInstanceId;
  /**
   * Id of the workflPfStep record that this row belongs to.
   */
  private Long workflPfStepId;

  @Override
  public String[] defAttributes()
  {
    return attributeNames;
  }

  public Integer getSequence()
  {
    return sequence;
  }

  public void setSequence(Integer sequence)
  {
    this.sequence = sequence;
  }

  public Long getFormId()
  {
    return formId;
  }

  public void setFormId(Long formId)
  {
    this.formId = formId;
  }

  public Long getFormInstanceId()
  {
    return formInstanceId;
  }

  public void setFormInstanceId(Long formInstanceId)
  {
    this.formInstanceId = formInstanceId;
  }

  public Long getWorkflPfStepId()
  {
    return workflPfStepId;
  }

  public void setWorkflPfStepId(Long workflPfStepId)
  {
    this.workflPfStepId = workflPfStepId;
  }
}
