package welroren.bo;

import welroren.secsignerext.BusinessObject;

/**
 * A limit on an organisation, such as its number of users.
 */
public class OrgRestriction extends BusinessObject
{
  private static final long serialVersionUID = 20261217001L;

  private static final String[] attributeNames = {
    "maxSecSignIds",
    "maxSecSignUsers",
    "maxUsers",
    "orgId",
    "restrictionType"
  };

  private Long maxSecSignIds;
  private Long maxSecSignUsers;
  private Long maxUsers;
  private Long orgId;
  private String restrictionType;

  @Override
  public String[] defAttributes()
  {
    return attributeNames;
  }

  public Long getMaxSecSignIds()
  {
    return maxSecSignIds;
  }

  public void setMaxSecSignIds(Long maxSecSignIds)
  {
    this.maxSecSignIds = maxSecSignIds;
  }

  public Long getMaxSecSignUsers()
  {
    return maxSecSignUsers;
  }

  public void setMaxSecSignUsers(Long maxSecSignUsers)
  {
    this.maxSecSignUsers = maxSecSignUsers;
  }

  public Long getMaxUsers()
  {
    return maxUsers;
  }

  public void setMaxUsers(Long maxUsers)
  {
    this.maxUsers = maxUsers;
  }

  public Long getOrgId()
  {
    return orgId;
  }

  public void setOrgId(Long orgId)
  {
    this.orgId = orgId;
  }

  public String getRestrictionType()
  {
    return restrictionType;
  }

  public void setRestrictionType(String restrictionType)
  {
    this.restrictionType = restrictionType;
  }
}
