/*
 * Grants a user group access to a data item as a pair of ids, each with a plain getter and setter.
 * Nothing here checks the ids, so either may be null.
 */
package welroren.workflow.bo;

import welroren.secsignerext.BusinessObject;

/**
 * Access of a user group to a data item.
 */
public class DataItemAccess extends BusinessObject
{
  private static final long serialVersionUID = 20261217001L;

  private static final String[] attributeNames = {
    "dataItemId",
    "userGroupId"
  };

  private Long dataItemId;
  private Long userGroupId;

  @Override
  public String[] defAttributes()
  {
    return attributeNames;
  }

  public Long getDataItemId()
  {
    return dataItemId;
  }

  public void setDataItemId(Long dataItemId)
  {
    this.dataItemId = dataItemId;
  }

  public Long getUserGroupId()
  {
    return userGroupId;
  }

  public void setUserGroupId(Long userGroupId)
  {
    this.userGroupId = userGroupId;
  }
}
