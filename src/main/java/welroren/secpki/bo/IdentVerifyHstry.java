/*
 * Holds one logged identity verification as nullable fields with plain getters and setters, and
 * overrides defAttributes from BusinessObject to report the attribute names. Setters store values
 * as given and check nothing, so a field that was never set reads back as null. Both setUserName
 * and setExternalUsername write the single userName field.
 */
package welroren.secpki.bo;

import java.util.Date;
import welroren.secsignerext.BusinessObject;

/**
 * A logged identity verification of a user.
 */
public class IdentVerifyHstry extends BusinessObject
{
  private static final long serialVersionUID = 20261217001L;

  /**
   * Fifteen names, one for each field below and in the same order. The one static array is shared
   * by every instance.
   */
  private static final String[] attributeNames = {
    "identificationId",
    "identificationType",
    "clientAddress",
    "dateValid",
    "orgId",
    "startDate",
    "userAgent",
    "userId",
    "userIdId",
    "userName",
    "department",
    "emailAddress",
    "firstName",
    "lastName",
    "remSigProvTypeId"
  };

  private String identificationId;
  private String identificationType;
  private String clientAddress;
  /**
   * Setter and getter pass the Date reference through without copying it, so a caller that changes
   * that Date object also changes this record.
   */
  private Date dateValid;
  private Long orgId;
  private Date startDate;
  private String userAgent;
  private Long userId;
  /**
   * A separate Long from userId. Setting one never touches the other.
   */
  private Long userIdId;
  private String userName;
  private String department;
  private String emailAddress;
  private String firstName;
  private String lastName;
  private Long remSigProvTypeId;

  @Override
  public String[] defAttributes()
  {
    // Returns the shared static array itself, not a copy. A caller that writes into it changes the
    // names that every instance reports.
    return attributeNames;
  }

  public String getIdentificationId()
  {
    return identificationId;
  }

  public void setIdentificationId(String identificationId)
  {
    this.identificationId = identificationId;
  }

  public String getIdentificationType()
  {
    return identificationType;
  }

  public void setIdentificationType(String identificationType)
  {
    this.identificationType = identificationType;
  }

  public String getClientAddress()
  {
    return clientAddress;
  }

  public void setClientAddress(String clientAddress)
  {
    this.clientAddress = clientAddress;
  }

  public Date getDateValid()
  {
    return dateValid;
  }

  public void setDateValid(Date dateValid)
  {
    this.dateValid = dateValid;
  }

  public Long getOrgId()
  {
    return orgId;
  }

  public void setOrgId(Long orgId)
  {
    this.orgId = orgId;
  }

  public Date getStartDate()
  {
    return startDate;
  }

  public void setStartDate(Date startDate)
  {
    this.startDate = startDate;
  }

  public String getUserAgent()
  {
    return userAgent;
  }

  public void setUserAgent(String userAgent)
  {
    this.userAgent = userAgent;
  }

  public Long getUserId()
  {
    return userId;
  }

  public void setUserId(Long userId)
  {
    this.userId = userId;
  }

  public Long getUserIdId()
  {
    return userIdId;
  }

  public void setUserIdId(Long userIdId)
  {
    this.userIdId = userIdId;
  }

  public String getUserName()
  {
    return userName;
  }

  public void setUserName(String userName)
  {
    this.userName = userName;
  }

  /**
   * An entry of an external signer (no userIdId) carries the signer's external user name as its
   * user name.
   */
  public void setExternalUsername(String externalUsername)
  {
    // Overwrites the same field that setUserName writes, so whichever of the two is called last
    // decides what getUserName returns. There is no separate field for the external name.
    this.userName = externalUsername;
  }

  public String getDepartment()
  {
    return department;
  }

  public void setDepartment(String department)
  {
    this.department = department;
  }

  public String getEmailAddress()
  {
    return emailAddress;
  }

  public void setEmailAddress(String emailAddress)
  {
    this.emailAddress = emailAddress;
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

  public Long getRemSigProvTypeId()
  {
    return remSigProvTypeId;
  }

  /**
   * Nullable Long, stored as given. Unboxing an unset value throws NullPointerException.
   */
  public void setRemSigProvTypeId(Long remSigProvTypeId)
  {
    this.remSigProvTypeId = remSigProvTypeId;
  }
}
