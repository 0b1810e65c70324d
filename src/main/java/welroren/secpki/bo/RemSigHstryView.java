/*
 * Carries one row of a remote signature history as nullable fields with plain accessors, and
 * reports its attribute names through defAttributes. The ids are Long wrappers and signatureMode
 * is an Integer. timestamp, hash and errorCode are kept as Strings, so this class does no date
 * parsing or hash decoding. Setters store values as given, without checks.
 */
package welroren.secpki.bo;

import java.util.Date;
import welroren.secsignerext.BusinessObject;

/**
 * A rem sig hstry view record.
 */
public class RemSigHstryView extends BusinessObject
{
  private static final long serialVersionUID = 20261217001L;

  /**
   * Names of this row's attributes. The one static array is shared by every instance and returned
   * as is.
   */
  private static final String[] attributeNames = {
    "certificateName",
    "createdDate",
    "department",
    "emailAddress",
    "errorCode",
    "firstName",
    "hash",
    "lastName",
    "messageId",
    "orgId",
    "providerId",
    "recipient",
    "refId",
    "secPkiAdminId",
    "signUserId",
    "signatureMode",
    "signatureType",
    "status",
    "timestamp",
    "transactId",
    "userName"
  };

  private String certificateName;
  private String department;
  private String emailAddress;
  private String errorCode;
  private String firstName;
  /**
   * Held as text exactly as set. No encoding is applied or checked here.
   */
  private String hash;
  private String lastName;
  private Long messageId;
  private Long orgId;
  private Long providerId;
  /**
   * Free String stored as given, with no address-format check.
   */
  private String recipient;
  /**
   * secPkiAdminId and signUserId are separate Longs. The class requires neither, so a row may
   * carry one, both or none.
   */
  private Long secPkiAdminId;
  private Long signUserId;
  /**
   * Integer wrapper, so unboxing an unset mode throws NullPointerException.
   */
  private Integer signatureMode;
  private String signatureType;
  /**
   * Long code with no enumeration or range enforced here. Null means unset.
   */
  private Long status;
  /**
   * A String rather than a Date, so any comparison of rows by this field compares text. This class
   * parses nothing.
   */
  private String timestamp;
  private String transactId;
  private String userName;

  @Override
  public String[] defAttributes()
  {
    // Returns the shared static array itself, not a copy.
    return attributeNames;
  }

  public String getCertificateName()
  {
    return certificateName;
  }

  public void setCertificateName(String certificateName)
  {
    this.certificateName = certificateName;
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

  public String getErrorCode()
  {
    return errorCode;
  }

  public void setErrorCode(String errorCode)
  {
    this.errorCode = errorCode;
  }

  public String getFirstName()
  {
    return firstName;
  }

  public void setFirstName(String firstName)
  {
    this.firstName = firstName;
  }

  public String getHash()
  {
    return hash;
  }

  public void setHash(String hash)
  {
    this.hash = hash;
  }

  public String getLastName()
  {
    return lastName;
  }

  public void setLastName(String lastName)
  {
    this.lastName = lastName;
  }

  public Long getMessageId()
  {
    return messageId;
  }

  public void setMessageId(Long messageId)
  {
    this.messageId = messageId;
  }

  public Long getOrgId()
  {
    return orgId;
  }

  public void setOrgId(Long orgId)
  {
    this.orgId = orgId;
  }

  public Long getProviderId()
  {
    return providerId;
  }

  public void setProviderId(Long providerId)
  {
    this.providerId = providerId;
  }

  public String getRecipient()
  {
    return recipient;
  }

  public void setRecipient(String recipient)
  {
    this.recipient = recipient;
  }

  public Long getSecPkiAdminId()
  {
    return secPkiAdminId;
  }

  public void setSecPkiAdminId(Long secPkiAdminId)
  {
    this.secPkiAdminId = secPkiAdminId;
  }

  public Long getSignUserId()
  {
    return signUserId;
  }

  public void setSignUserId(Long signUserId)
  {
    this.signUserId = signUserId;
  }

  public Integer getSignatureMode()
  {
    return signatureMode;
  }

  public void setSignatureMode(Integer signatureMode)
  {
    this.signatureMode = signatureMode;
  }

  public String getSignatureType()
  {
    return signatureType;
  }

  public void setSignatureType(String signatureType)
  {
    this.signatureType = signatureType;
  }

  public Long getStatus()
  {
    return status;
  }

  public void setStatus(Long status)
  {
    this.status = status;
  }

  public String getTimestamp()
  {
    return timestamp;
  }

  public void setTimestamp(String timestamp)
  {
    this.timestamp = timestamp;
  }

  public String getTransactId()
  {
    return transactId;
  }

  public void setTransactId(String transactId)
  {
    this.transactId = transactId;
  }

  public String getUserName()
  {
    return userName;
  }

  public void setUserName(String userName)
  {
    this.userName = userName;
  }
}
