/*
 * Carries the fields of one remote signature log entry as a business object: user and login names,
 * network origin, document, portfolio and step references, a hash, a certificate name and a log
 * time. defAttributes reports the attribute names to the base class. Each value is set and read
 * through plain accessors with no checks. The entry keeps both an inherited userId and its own
 * userIdId, and they are written independently.
 */
package welroren.secpki.bo;

import java.util.Date;
import welroren.secsignerext.BusinessObject;

/**
 * A logged remote signature transaction.
 */
public class RemoteSigHstry extends BusinessObject
{
  private static final long serialVersionUID = 20261217001L;

  /**
   * There are twenty-five names. The first, userId, has no field declared here; setUserId writes
   * an inherited field of that name. The other twenty-four match the fields below in the same
   * order.
   */
  private static final String[] attributeNames = {
    "userId",
    "actionTypeId",
    "certificateName",
    "department",
    "emailAddress",
    "externalLoginId",
    "firstName",
    "hash",
    "host",
    "ipAddress",
    "lastName",
    "logTime",
    "logType",
    "orgId",
    "remoteSigProcId",
    "remoteSigType",
    "signatureType",
    "transactId",
    "userIdId",
    "userName",
    "portfolioId",
    "stepId",
    "documentId",
    "documentName",
    "browser"
  };

  /**
   * actionTypeId is an Integer while the other numeric ids here, including logType and
   * remoteSigType, are Longs, so equals between them and an Integer is false.
   */
  private Integer actionTypeId;
  private String certificateName;
  private String department;
  private String emailAddress;
  private String externalLoginId;
  private String firstName;
  /**
   * hash is kept as a String; this class does not compute, encode or check it.
   */
  private String hash;
  private String host;
  private String ipAddress;
  private String lastName;
  /**
   * getLogTime returns the stored Date itself, so changing it from outside changes this log entry.
   */
  private Date logTime;
  private Long logType;
  private Long orgId;
  private String remoteSigProcId;
  private Long remoteSigType;
  private String signatureType;
  private String transactId;
  private Long userIdId;
  private String userName;
  /**
   * portfolioId, stepId and documentId are plain Long references, null when not set; no lookup
   * happens here.
   */
  private Long portfolioId;
  private Long stepId;
  private Long documentId;
  private String documentName;
  private String browser;

  @Override
  public String[] defAttributes()
  {
    // Returns the shared static array, not a copy, so writing into it changes the names for every
    // instance.
    return attributeNames;
  }

  /**
   * Writes the userId field inherited from BusinessObject. This class declares no getter for it
   * and does not touch userIdId, so the two ids are set independently and can disagree.
   */
  public void setUserId(Long userId)
  {
    this.userId = userId;
  }

  public Integer getActionTypeId()
  {
    return actionTypeId;
  }

  public void setActionTypeId(Integer actionTypeId)
  {
    this.actionTypeId = actionTypeId;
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

  public String getExternalLoginId()
  {
    return externalLoginId;
  }

  public void setExternalLoginId(String externalLoginId)
  {
    this.externalLoginId = externalLoginId;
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

  public String getHost()
  {
    return host;
  }

  public void setHost(String host)
  {
    this.host = host;
  }

  public String getIpAddress()
  {
    return ipAddress;
  }

  public void setIpAddress(String ipAddress)
  {
    this.ipAddress = ipAddress;
  }

  public String getLastName()
  {
    return lastName;
  }

  public void setLastName(String lastName)
  {
    this.lastName = lastName;
  }

  public Date getLogTime()
  {
    return logTime;
  }

  public void setLogTime(Date logTime)
  {
    this.logTime = logTime;
  }

  public Long getLogType()
  {
    return logType;
  }

  public void setLogType(Long logType)
  {
    this.logType = logType;
  }

  public Long getOrgId()
  {
    return orgId;
  }

  public void setOrgId(Long orgId)
  {
    this.orgId = orgId;
  }

  public String getRemoteSigProcId()
  {
    return remoteSigProcId;
  }

  public void setRemoteSigProcId(String remoteSigProcId)
  {
    this.remoteSigProcId = remoteSigProcId;
  }

  public Long getRemoteSigType()
  {
    return remoteSigType;
  }

  public void setRemoteSigType(Long remoteSigType)
  {
    this.remoteSigType = remoteSigType;
  }

  public String getSignatureType()
  {
    return signatureType;
  }

  public void setSignatureType(String signatureType)
  {
    this.signatureType = signatureType;
  }

  public String getTransactId()
  {
    return transactId;
  }

  public void setTransactId(String transactId)
  {
    this.transactId = transactId;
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

  public Long getPortfolioId()
  {
    return portfolioId;
  }

  public void setPortfolioId(Long portfolioId)
  {
    this.portfolioId = portfolioId;
  }

  public Long getStepId()
  {
    return stepId;
  }

  public void setStepId(Long stepId)
  {
    this.stepId = stepId;
  }

  public Long getDocumentId()
  {
    return documentId;
  }

  public void setDocumentId(Long documentId)
  {
    this.documentId = documentId;
  }

  public String getDocumentName()
  {
    return documentName;
  }

  public void setDocumentName(String documentName)
  {
    this.documentName = documentName;
  }

  /** The user agent of the browser the signature was requested from. */
  public String getBrowser()
  {
    return browser;
  }

  public void setBrowser(String browser)
  {
    this.browser = browser;
  }
}
