/*
 * Links an organisation id to an LTA access value and a group name, held as three nullable fields
 * with plain accessors. defAttributes reports their names in field order.
 */
package welroren.secpki.bo;

import welroren.secsignerext.BusinessObject;

/**
 * A orglta access record.
 */
public class OrgLTAAccess extends BusinessObject
{
  private static final long serialVersionUID = 20261217001L;

  private static final String[] attributeNames = {
    "ltaAccess",
    "orgId",
    "groupName"
  };

  /**
   * Free String. No set of allowed values is checked here.
   */
  private String ltaAccess;
  private Long orgId;
  private String groupName;

  @Override
  public String[] defAttributes()
  {
    return attributeNames;
  }

  public String getLtaAccess()
  {
    return ltaAccess;
  }

  public void setLtaAccess(String ltaAccess)
  {
    this.ltaAccess = ltaAccess;
  }

  public Long getOrgId()
  {
    return orgId;
  }

  public void setOrgId(Long orgId)
  {
    this.orgId = orgId;
  }

  public String getGroupName()
  {
    return groupName;
  }

  public void setGroupName(String groupName)
  {
    this.groupName = groupName;
  }
}
