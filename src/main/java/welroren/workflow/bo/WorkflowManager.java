/*
 * Links one workflow template to a manager through five nullable Long ids with plain getters and
 * setters over BusinessObject. The fields and the attribute list match the observer class in this
 * package name for name. Nothing here requires any particular one of the user or group ids to be
 * set.
 */
package welroren.workflow.bo;

import welroren.secsignerext.BusinessObject;

/**
 * A manager of a workflow template: a user, group or directory group.
 */
public class WorkflowManager extends BusinessObject
{
  private static final long serialVersionUID = 20261217001L;

  /**
   * Each name matches a declared field, in alphabetical order.
   */
  private static final String[] attributeNames = {
    "contactDirGroupId",
    "genericUserGroupId",
    "userGroupId",
    "userIdId",
    "workflowTemplateId"
  };

  private Long contactDirGroupId;
  private Long genericUserGroupId;
  private Long userGroupId;
  private Long userIdId;
  private Long workflowTemplateId;

  @Override
  public String[] defAttributes()
  {
    // Returns the shared static array, not a copy, so writes into it affect every instance.
    return attributeNames;
  }

  public Long getContactDirGroupId()
  {
    return contactDirGroupId;
  }

  public void setContactDirGroupId(Long contactDirGroupId)
  {
    this.contactDirGroupId = contactDirGroupId;
  }

  public Long getGenericUserGroupId()
  {
    return genericUserGroupId;
  }

  public void setGenericUserGroupId(Long genericUserGroupId)
  {
    this.genericUserGroupId = genericUserGroupId;
  }

  public Long getUserGroupId()
  {
    return userGroupId;
  }

  public void setUserGroupId(Long userGroupId)
  {
    this.userGroupId = userGroupId;
  }

  public Long getUserIdId()
  {
    return userIdId;
  }

  public void setUserIdId(Long userIdId)
  {
    this.userIdId = userIdId;
  }

  public Long getWorkflowTemplateId()
  {
    return workflowTemplateId;
  }

  public void setWorkflowTemplateId(Long workflowTemplateId)
  {
    this.workflowTemplateId = workflowTemplateId;
  }
}
