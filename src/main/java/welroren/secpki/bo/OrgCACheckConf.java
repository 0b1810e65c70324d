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
    "checkEnabled",
    "caCheckType"
  };

  private Long orgId;
  private Long trustedCAId;
  private Boolean checkEnabled;

  /** How certificates of the CA are checked; -1 for the server's default. */
  private Long caCheckType;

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

  public Long getCaCheckType()
  {
    return caCheckType;
  }

  public void setCaCheckType(Long caCheckType)
  {
    this.caCheckType = caCheckType;
  }

  /** Sets how certificates of the CA are checked; -1 for the server's default. */
  public void b(Long caCheckType)
  {
    this.caCheckType = caCheckType;
  }
}
