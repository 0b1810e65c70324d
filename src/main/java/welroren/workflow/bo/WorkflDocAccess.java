/*
 * Holds the rights that one workflow step has over one template document: whether the step may
 * access it and whether it may sign it. The step ID and the template document ID together name the
 * pair, and both identity flags are off.
 */
package welroren.workflow.bo;

import welroren.secsignerext.BusinessObject;

public class WorkflDocAccess extends BusinessObject {
  private static final long serialVersionUID = 20231205001L;

  private static final String[] attributeNames = {
    "workflowStepId",
    "workflDocTmpltId",
    "workflowDocAccess",
    "workflowDocSign"
  };

  private Long workflowStepId;
  private Long workflDocTmpltId;
  private Boolean workflowDocAccess;
  private Boolean workflowDocSign;

  @Override
  public String[] defAttributes() {
    return attributeNames;
  }

  @Override
  public boolean isIdentifiable() {
    return false;
  }

  @Override
  public boolean isSimpleIdentifiable() {
    return false;
  }

  public Long getWorkflowStepId() {
    return workflowStepId;
  }

  public void setWorkflowStepId(Long workflowStepId) {
    this.workflowStepId = workflowStepId;
  }

  public Long getWorkflDocTmpltId() {
    return workflDocTmpltId;
  }

  public void setWorkflDocTmpltId(Long workflDocTmpltId) {
    this.workflDocTmpltId = workflDocTmpltId;
  }

  public Boolean getWorkflowDocAccess() {
    return workflowDocAccess;
  }

  public void setWorkflowDocAccess(Boolean workflowDocAccess) {
    this.workflowDocAccess = workflowDocAccess;
  }

  public Boolean getWorkflowDocSign() {
    return workflowDocSign;
  }

  public void setWorkflowDocSign(Boolean workflowDocSign) {
    this.workflowDocSign = workflowDocSign;
  }

  /**
   * For step 5, document 7, access true and sign false, this gives "WorkflDocAccess (step=5,
   * templatedoc=7 > access= true, signable=false)". A null field prints as "null".
   */
  @Override
  public String toString() {
    return "WorkflDocAccess (step=" + workflowStepId + ", templatedoc=" + workflDocTmpltId + " > access= " + workflowDocAccess + ", signable=" + workflowDocSign + ")";
  }
}
