/*
 * Holds the settings of a certificate service manager link: a client id, a user, a password and a
 * URL. It also holds the sign unit id and organization id the link belongs to. defAttributes lists
 * all six fields in their declared order.
 */
package welroren.secpki.bo;

import welroren.secsignerext.BusinessObject;

/**
 * A cert service mgr record.
 */
public class CertServiceMgr extends BusinessObject
{
  private static final long serialVersionUID = 20261217001L;

  private static final String[] attributeNames = {
    "csmClientId",
    "csmPassword",
    "csmUrl",
    "csmUser",
    "signUnitId",
    "orgId"
  };

  private Long csmClientId;
  /**
   * Kept as a plain String. getCsmPassword returns it exactly as set, and setCsmPassword accepts
   * null.
   */
  private String csmPassword;
  private String csmUrl;
  private String csmUser;
  /**
   * Only a Long id is stored here, not the sign unit itself, so resolving it is left to the code
   * that reads this record.
   */
  private Long signUnitId;
  private Long orgId;

  @Override
  public String[] defAttributes()
  {
    return attributeNames;
  }

  public Long getCsmClientId()
  {
    return csmClientId;
  }

  public void setCsmClientId(Long csmClientId)
  {
    this.csmClientId = csmClientId;
  }

  public String getCsmPassword()
  {
    return csmPassword;
  }

  public void setCsmPassword(String csmPassword)
  {
    this.csmPassword = csmPassword;
  }

  public String getCsmUrl()
  {
    return csmUrl;
  }

  public void setCsmUrl(String csmUrl)
  {
    this.csmUrl = csmUrl;
  }

  public String getCsmUser()
  {
    return csmUser;
  }

  public void setCsmUser(String csmUser)
  {
    this.csmUser = csmUser;
  }

  public Long getSignUnitId()
  {
    return signUnitId;
  }

  public void setSignUnitId(Long signUnitId)
  {
    this.signUnitId = signUnitId;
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
