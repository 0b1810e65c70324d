package welroren.secpki.bo;

import java.util.Date;
import welroren.secsignerext.BusinessObject;

/**
 * A user whose identity a provider verified.
 */
public class IdentifiedUser extends BusinessObject
{
  private static final long serialVersionUID = 20261217001L;

  private static final String[] attributeNames = {
    "signMeIdentityId",
    "emailAddress",
    "externalUserId",
    "identityId",
    "orgId",
    "userIdId",
    "validUntil",
    "identUserType"
  };

  private Long signMeIdentityId;
  private String emailAddress;
  private Long externalUserId;
  private String identityId;
  private Long orgId;
  private Long userIdId;
  private Date validUntil;
  private Integer identUserType;

  @Override
  public String[] defAttributes()
  {
    return attributeNames;
  }

  public Long getSignMeIdentityId()
  {
    return signMeIdentityId;
  }

  public void setSignMeIdentityId(Long signMeIdentityId)
  {
    this.signMeIdentityId = signMeIdentityId;
  }

  public String getEmailAddress()
  {
    return emailAddress;
  }

  public void setEmailAddress(String emailAddress)
  {
    this.emailAddress = emailAddress;
  }

  public Long getExternalUserId()
  {
    return externalUserId;
  }

  public void setExternalUserId(Long externalUserId)
  {
    this.externalUserId = externalUserId;
  }

  public String getIdentityId()
  {
    return identityId;
  }

  public void setIdentityId(String identityId)
  {
    this.identityId = identityId;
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

  public Date getValidUntil()
  {
    return validUntil;
  }

  public void setValidUntil(Date validUntil)
  {
    this.validUntil = validUntil;
  }

  public Integer getIdentUserType()
  {
    return identUserType;
  }

  public void setIdentUserType(Integer identUserType)
  {
    this.identUserType = identUserType;
  }
}
