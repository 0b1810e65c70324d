package welroren.bo;

import welroren.secsignerext.BusinessObject;

/**
 * A limit on an organisation, such as its number of users. The maximum number of SecSign ID users
 * is one value, read and set under the names maxUsers, maxSecSignIds, maxSecSignUsers and maxUserNumber.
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
    return maxUsers;
  }

  public void setMaxSecSignIds(Long maxSecSignIds)
  {
    this.maxUsers = maxSecSignIds;
  }

  public Long getMaxSecSignUsers()
  {
    return maxUsers;
  }

  public void setMaxSecSignUsers(Long maxSecSignUsers)
  {
    this.maxUsers = maxSecSignUsers;
  }

  public Long getMaxUsers()
  {
    return maxUsers;
  }

  public void setMaxUsers(Long maxUsers)
  {
    this.maxUsers = maxUsers;
  }

  public Long getMaxUserNumber()
  {
    return maxUsers;
  }

  public void setMaxUserNumber(Long maxUserNumber)
  {
    this.maxUsers = maxUserNumber;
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
