package welroren.workflow.bo;

import welroren.secsignerext.BusinessObject;
import welroren.secsignerext.WorkflowLinkHandler;

/**
 * Access to one workflow template for a user group, generic user group, external user group or
 * contact directory group. The link handler setters fill these fields under other names.
 */
public class WorkflAccess extends BusinessObject implements WorkflowLinkHandler {
  private static final long serialVersionUID = 20250724001L;
  /** The workflow template the access applies to */
  private Long workflowTemplateId;
  /** user group with access to the workflow template */
  private Long userGroupId;
  /** generic user group with access to the workflow template */
  private Long genericUserGroupId;
  /** external user group with access to the workflow template */
  private Long extUserGroup;
  /** user id (deprecated) */
  private String userIdId;
  /** contact directory group with access to the workflow template */
  private Long contactDirGroupId;
  
  private static final String[] attributeNames = {
    "workflowTemplateId",
    "userGroupId",
    "genericUserGroupId",
    "extUserGroup",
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

  @Override
  public void setTemplateId(Long templateId) {
    this.workflowTemplateId = templateId;
  }

  public Long getUserGroupId() {
    return userGroupId;
  }

  /**
   * setStepId stores into userGroupId, which getUserGroupId reads back.
   */
  @Override
  public void setStepId(Long stepId) {
    this.userGroupId = stepId;
  }

  public Long getGenericUserGroupId() {
    return genericUserGroupId;
  }

  /**
   * setPortfolioId stores into genericUserGroupId.
   */
  @Override
  public void setPortfolioId(Long portfolioId) {
    this.genericUserGroupId = portfolioId;
  }

  public Long getExtUserGroup() {
    return extUserGroup;
  }

  /**
   * setOrgId stores into extUserGroup.
   */
  @Override
  public void setOrgId(Long orgId) {
    this.extUserGroup = orgId;
  }

  /**
   * No setter for userIdId is defined in this class.
   */
  @Deprecated
  public String getUserIdId() {
    return userIdId;
  }

  public Long getContactDirGroupId() {
    return contactDirGroupId;
  }

  /**
   * setUserId stores into contactDirGroupId.
   */
  @Override
  public void setUserId(Long userId) {
    this.contactDirGroupId = userId;
  }

  public Long getWorkflowTemplateId() {
    return workflowTemplateId;
  }

  public void setWorkflowTemplateId(Long workflowTemplateId) {
    this.workflowTemplateId = workflowTemplateId;
  }

  public void setExtUserGroup(Long extUserGroup) {
    this.extUserGroup = extUserGroup;
  }

  /** Sets the workflow template the access applies to. */
  public void setWflTemplId(Long wflTemplId) {
    this.workflowTemplateId = wflTemplId;
  }

  public void setUserGroupId(Long userGroupId) {
    this.userGroupId = userGroupId;
  }

  public void setGenericUserGroupId(Long genericUserGroupId) {
    this.genericUserGroupId = genericUserGroupId;
  }

  /** Sets the user; the column holds the user ID as text. */
  public void setUserIdId(Long userIdId) {
    this.userIdId = userIdId == null ? null : userIdId.toString();
  }

  public void setContactDirGroupId(Long contactDirGroupId) {
    this.contactDirGroupId = contactDirGroupId;
  }
}
