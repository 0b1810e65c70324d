/*
 * Holds three nullable values for one workflow action: the id of its step, the id of its action
 * type and its index, each with a plain getter and setter. defAttributes overrides the
 * BusinessObject method to return the names of these three attributes.
 */
package welroren.workflow.bo;

import welroren.secsignerext.BusinessObject;

/**
 * An action of a workflow template step: its action type and its position in the step.
 */
public class WorkflowAction extends BusinessObject
{
  private static final long serialVersionUID = 20261217001L;

  /**
   * Each name matches a field and its getter and setter, so an added attribute needs an entry here
   * for defAttributes to report it.
   */
  private static final String[] attributeNames = {
    "workflowStepId",
    "wflActionTypeId",
    "actionIndex"
  };

  private Long workflowStepId;
  private Long wflActionTypeId;
  private Integer actionIndex;

  @Override
  public String[] defAttributes()
  {
    return attributeNames;
  }

  public Long getWorkflowStepId()
  {
    return workflowStepId;
  }

  public void setWorkflowStepId(Long workflowStepId)
  {
    this.workflowStepId = workflowStepId;
  }

  public Long getWflActionTypeId()
  {
    return wflActionTypeId;
  }

  public void setWflActionTypeId(Long wflActionTypeId)
  {
    this.wflActionTypeId = wflActionTypeId;
  }

  public Integer getActionIndex()
  {
    return actionIndex;
  }

  public void setActionIndex(Integer actionIndex)
  {
    this.actionIndex = actionIndex;
  }
}
