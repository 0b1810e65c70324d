/*
 * Carries a user's verified identity as nullable fields with plain accessors, and reports its
 * fourteen attribute names through defAttributes. The provider is held only as a bare Integer in
 * identUserType. IdentUserType.Type yields such values, for example 1 for SIGN_ME, but nothing
 * here checks that a stored number matches one of them. Setters neither copy nor validate their
 * input.
 */
package welroren.secpki.bo;

import java.util.Date;
import welroren.secsignerext.BusinessObject;

/**
 * A user whose identity a provider verified.
 */
public class IdentifiedUser extends BusinessObject
{
  private static final long serialVersionUID = 20261217001L;

  /**
   * One name per field, in declaration order, so searchText and filterValue are listed alongside
   * the stored identity data.
   */
  private static final String[] attributeNames = {
    "signMeIdentityId",
    "emailAddress",
    "externalUserId",
    "identityId",
    "orgId",
    "userIdId",
    "validUntil",
    "identUserType",
    "firstName",
    "lastName",
    "birthDate",
    "lastUpdate",
    "searchText",
    "filterValue"
  };

  private Long signMeIdentityId;
  private String emailAddress;
  private Long externalUserId;
  /**
   * A String identifier kept apart from the numeric signMeIdentityId and externalUserId. This
   * class keeps no link between the three.
   */
  private String identityId;
  private Long orgId;
  private Long userIdId;
  /**
   * The stored Date reference is returned as is, and nothing here compares it with the current
   * time.
   */
  private Date validUntil;
  /**
   * Null when unset, so getIdentUserType().intValue() on a fresh object throws
   * NullPointerException.
   */
  private Integer identUserType;
  private String firstName;
  private String lastName;
  private Date birthDate;
  private Date lastUpdate;
  private String searchText;
  private String filterValue;

  @Override
  public String[] defAttributes()
  {
    // Returns the shared static array, not a copy.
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

  public String getFirstName()
  {
    return firstName;
  }

  public void setFirstName(String firstName)
  {
    this.firstName = firstName;
  }

  public String getLastName()
  {
    return lastName;
  }

  public void setLastName(String lastName)
  {
    this.lastName = lastName;
  }

  public Date getBirthDate()
  {
    return birthDate;
  }

  public void setBirthDate(Date birthDate)
  {
    this.birthDate = birthDate;
  }

  public Date getLastUpdate()
  {
    return lastUpdate;
  }

  public void setLastUpdate(Date lastUpdate)
  {
    this.lastUpdate = lastUpdate;
  }

  public String getSearchText()
  {
    return searchText;
  }

  public void setSearchText(String searchText)
  {
    this.searchText = searchText;
  }

  public String getFilterValue()
  {
    return filterValue;
  }

  public void setFilterValue(String filterValue)
  {
    this.filterValue = filterValue;
  }
}
