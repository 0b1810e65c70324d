/*
 * Links a workflow template to one holder of admin rights: a user group, a generic user group, a
 * user or a contact directory group. The WorkflowLinkHandler setters write into these fields
 * rather than into fields of their own name. setPortfolioId fills userGroupId, setOrgId fills
 * genericUserGroupId, setStepId fills userIdId and setUserId fills contactDirGroupId. A caller
 * working through the interface must follow this mapping.
 */
package welroren.workflow.bo;

import welroren.secsignerext.BusinessObject;
import welroren.secsignerext.WorkflowLinkHandler;

public class WorkflAdmin extends BusinessObject implements WorkflowLinkHandler {
  private static final long serialVersionUID = 20250724001L;
  /** The workflow template the admin rights apply to */
  private Long workflowTemplateId;
  /** user group allowed to administer the template */
  private Long userGroupId;
  /** generic user group allowed to administer the template */
  private Long genericUserGroupId;
  /** user allowed to administer the template */
  private Long userIdId;
  /** contact directory group allowed to administer the template */
  private Long contactDirGroupId;
  
  /**
   * Lists the five stored attributes; neither shortName nor description is among them.
   */
  private static final String[] attributeNames = {
    "workflowTemplateId",
    "userGroupId",
    "genericUserGroupId",
    "userIdId",
    "contactDirGroupId"
  };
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

  /**
   * One of three setters that write workflowTemplateId, together with setWorkflowTemplateId and
   * setWflTemplId; whichever runs last decides the value.
   */
  @Override
  public void setTemplateId(Long templateId) {
    this.workflowTemplateId = templateId;
  }

  public Long getUserGroupId() {
    return userGroupId;
  }

  /**
   * A value passed as the interface's portfolio ID is stored as userGroupId, the same field that
   * setUserGroupId writes.
   */
  @Override
  public void setPortfolioId(Long userGroupId) {
    this.userGroupId = userGroupId;
  }

  public Long getGenericUserGroupId() {
    return genericUserGroupId;
  }

  @Override
  public void setOrgId(Long genericUserGroupId) {
    this.genericUserGroupId = genericUserGroupId;
  }

  public Long getUserIdId() {
    return userIdId;
  }

  /**
   * setStepId and setUserIdId both write userIdId, so either can set the user.
   */
  @Override
  public void setStepId(Long userIdId) {
    this.userIdId = userIdId;
  }

  public Long getContactDirGroupId() {
    return contactDirGroupId;
  }

  /**
   * setUserId stores its value in contactDirGroupId, not in userIdId; to set the user, use
   * setStepId or setUserIdId.
   */
  @Override
  public void setUserId(Long contactDirGroupId) {
    this.contactDirGroupId = contactDirGroupId;
  }

  public Long getWorkflowTemplateId() {
    return workflowTemplateId;
  }

  public void setWorkflowTemplateId(Long workflowTemplateId) {
    this.workflowTemplateId = workflowTemplateId;
  }

  /** Sets the workflow template the admin rights apply to. */
  public void setWflTemplId(Long wflTemplId) {
    this.workflowTemplateId = wflTemplId;
  }

  public void setUserGroupId(Long userGroupId) {
    this.userGroupId = userGroupId;
  }

  public void setGenericUserGroupId(Long genericUserGroupId) {
    this.genericUserGroupId = genericUserGroupId;
  }

  public void setUserIdId(Long userIdId) {
    this.userIdId = userIdId;
  }

  public void setContactDirGroupId(Long contactDirGroupId) {
    this.contactDirGroupId = contactDirGroupId;
  }
}
