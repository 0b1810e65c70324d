/*
 * Holds a session id with its org, user and expiry date as a BusinessObject whose attribute names
 * come from defAttributes. Nothing here compares expiryDate with the current time, so the caller
 * decides whether a session has lapsed.
 */
package welroren.secpki.bo;

import java.util.Date;
import welroren.secsignerext.BusinessObject;

/**
 * A TLS session of a user, kept for session resumption.
 */
public class TLSSession extends BusinessObject
{
  private static final long serialVersionUID = 20261217001L;

  private static final String[] attributeNames = {
    "orgId",
    "userIdId",
    "sessionId",
    "expiryDate"
  };

  private Long orgId;
  private Long userIdId;
  private String sessionId;
  private Date expiryDate;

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

  public Long getUserIdId()
  {
    return userIdId;
  }

  public void setUserIdId(Long userIdId)
  {
    this.userIdId = userIdId;
  }

  public String getSessionId()
  {
    return sessionId;
  }

  public void setSessionId(String sessionId)
  {
    this.sessionId = sessionId;
  }

  public Date getExpiryDate()
  {
    return expiryDate;
  }

  /**
   * Keeps the Date by reference, so a caller that later changes its Date object also moves this
   * expiry.
   */
  public void setExpiryDate(Date expiryDate)
  {
    this.expiryDate = expiryDate;
  }
}
