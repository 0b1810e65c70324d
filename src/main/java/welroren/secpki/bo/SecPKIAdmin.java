/*
 * Holds an organisation's default user group ID next to the organisation ID, with defAttributes
 * naming both properties to the BusinessObject base.
 */
package welroren.secpki.bo;

import welroren.secsignerext.BusinessObject;

/**
 * The PKI administration settings of an organisation.
 */
public class SecPKIAdmin extends BusinessObject
{
  private static final long serialVersionUID = 20261217001L;

  /**
   * Each name matches a field of this class; defAttributes returns this one array, not a copy, so
   * every instance shares it.
   */
  private static final String[] attributeNames = {
    "defaultUserGroupId",
    "orgId"
  };

  private Long defaultUserGroupId;
  private Long orgId;

  @Override
  public String[] defAttributes()
  {
    return attributeNames;
  }

  public Long getDefaultUserGroupId()
  {
    return defaultUserGroupId;
  }

  public void setDefaultUserGroupId(Long defaultUserGroupId)
  {
    this.defaultUserGroupId = defaultUserGroupId;
  }

  public Long getOrgId()
  {
    return orgId;
  }

  public void setOrgId(Long orgId)
  {
    this.orgId = orgId;
  }
}
