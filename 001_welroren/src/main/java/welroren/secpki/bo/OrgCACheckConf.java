package welroren.secpki.bo;

import welroren.secsignerext.BusinessObject;

/**
 * Whether an organisation checks certificates against a trusted CA.
 */
public class OrgCACheckConf extends BusinessObject
{
  private static final long serialVersionUID = 20261217001L;

  private static final String[] attributeNames = {
    "orgId",
    "trustedCAId",
    "checkEnabled"
  };

  private Long orgId;
  private Long trustedCAId;
  private Boolean checkEnabled;

  @Override
  public String[] defAttributes()
  {
    return attributeNames;
  }

  public Long getOrgId()
  {
    return orgId;
  }

  public void setOrgId(Long orgId)
  {
    this.orgId = orgId;
  }

  public Long getTrustedCAId()
  {
    return trustedCAId;
  }

  public void setTrustedCAId(Long trustedCAId)
  {
    this.trustedCAId = trustedCAId;
  }

  public Boolean getCheckEnabled()
  {
    return checkEnabled;
  }

  public void setCheckEnabled(Boolean checkEnabled)
  {
    this.checkEnabled = checkEnabled;
  }
}
