/*
 * Holds one organisation's settings for the mail signature check: an SMTP port, security mode and
 * login, labels for valid, invalid and unsigned messages, alerting with its own sender, recipient,
 * subject and body, and separate receive and send-to connections, each with host, port, security,
 * authentication type and credentials. Beyond plain accessors the only logic is setOidcProvider,
 * which writes the same oAuthId field as setOAuthId. Four default constants are declared, but no
 * field is initialised from them.
 */
package welroren.secpki.bo;

import welroren.secsignerext.BusinessObject;

/**
 * The settings of the SMTP signature check of an organisation.
 */
public class SmtpCheckConfig extends BusinessObject
{
  private static final long serialVersionUID = 20261217001L;

  /**
   * Every field appears here exactly once, but the order differs from the declarations below:
   * dateCreated and createdBy are declared near the top and listed last.
   */
  private static final String[] attributeNames = {
    "orgId",
    "password",
    "checkEnabled",
    "checkSigned",
    "invalidSignatureLabel",
    "noSignatureLabel",
    "oAuthId",
    "port",
    "recipientPrefix",
    "retryCount",
    "securityMode",
    "showUnsigned",
    "signatureSuffix",
    "startTls",
    "userName",
    "validSignatureLabel",
    "verifyAll",
    "alertEnabled",
    "alertOnRecovery",
    "alertRecipient",
    "alertSender",
    "checkInterval",
    "mailBody",
    "mailSubject",
    "receiveHost",
    "receivePassword",
    "receivePort",
    "receiveSecurity",
    "receiveUsername",
    "recipientAddress",
    "sendToAuthPassword",
    "sendToAuthUsername",
    "sendToHost",
    "sendToPort",
    "sendToSecurity",
    "senderAddress",
    "sendToAuthType",
    "receiveAuthType",
    "dateCreated",
    "createdBy"
  };

  /**
   * All fields are boxed or reference types with no initializer, so a new instance holds null
   * everywhere, including the four fields that have DEFAULT_ constants.
   */
  private Long orgId;
  private java.util.Date dateCreated;
  private String createdBy;
  /**
   * Credentials such as password, receivePassword and sendToAuthPassword are plain Strings, stored
   * and returned exactly as set.
   */
  private String password;
  private Boolean checkEnabled;
  /**
   * checkEnabled and checkSigned are independent flags; they take the FALSE and TRUE defaults only
   * if a caller applies the constants.
   */
  private Boolean checkSigned;
  private String invalidSignatureLabel;
  private String noSignatureLabel;
  /**
   * Written both by setOAuthId and by setOidcProvider; whichever ran last decides the value.
   */
  private Long oAuthId;
  /**
   * port, securityMode and startTls sit beside separate receive and send-to port and security
   * fields; no code here copies values between these groups.
   */
  private Integer port;
  private String recipientPrefix;
  /**
   * No range check: null, zero and negative counts are all stored.
   */
  private Integer retryCount;
  private Integer securityMode;
  private Boolean showUnsigned;
  private String signatureSuffix;
  private Boolean startTls;
  private String userName;
  private String validSignatureLabel;
  /**
   * Shares its name with the verifyAll option of ReqVerifySignature, but this class does not pass
   * it on; each one is set separately.
   */
  private Boolean verifyAll;
  private Boolean alertEnabled;
  private Boolean alertOnRecovery;
  private String alertRecipient;
  private String alertSender;
  /**
   * This class sets no unit or bound for it.
   */
  private Integer checkInterval;
  private String mailBody;
  private String mailSubject;
  /**
   * receiveHost groups with receivePort, receiveSecurity, receiveUsername, receivePassword and
   * receiveAuthType into one connection's settings, all of which may be null at once.
   */
  private String receiveHost;
  private String receivePassword;
  private Integer receivePort;
  /**
   * Integer codes, like sendToSecurity and the two auth types, with no constants naming them apart
   * from the auth-type defaults.
   */
  private Integer receiveSecurity;
  private String receiveUsername;
  private String recipientAddress;
  private String sendToAuthPassword;
  private String sendToAuthUsername;
  /**
   * sendToHost forms one connection's settings with sendToPort, sendToSecurity, sendToAuthType and
   * the two sendToAuth credentials.
   */
  private String sendToHost;
  private Integer sendToPort;
  private Integer sendToSecurity;
  private String senderAddress;
  private Integer sendToAuthType;
  private Integer receiveAuthType;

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

  public String getPassword()
  {
    return password;
  }

  public void setPassword(String password)
  {
    this.password = password;
  }

  public Boolean getCheckEnabled()
  {
    return checkEnabled;
  }

  public void setCheckEnabled(Boolean checkEnabled)
  {
    this.checkEnabled = checkEnabled;
  }

  public Boolean getCheckSigned()
  {
    return checkSigned;
  }

  public void setCheckSigned(Boolean checkSigned)
  {
    this.checkSigned = checkSigned;
  }

  public String getInvalidSignatureLabel()
  {
    return invalidSignatureLabel;
  }

  public void setInvalidSignatureLabel(String invalidSignatureLabel)
  {
    this.invalidSignatureLabel = invalidSignatureLabel;
  }

  public String getNoSignatureLabel()
  {
    return noSignatureLabel;
  }

  public void setNoSignatureLabel(String noSignatureLabel)
  {
    this.noSignatureLabel = noSignatureLabel;
  }

  /**
   * Returns whatever the last call to setOAuthId or setOidcProvider stored.
   */
  public Long getOAuthId()
  {
    return oAuthId;
  }

  public void setOAuthId(Long oAuthId)
  {
    this.oAuthId = oAuthId;
  }

  /**
   * The OAuth provider whose token logs in to the send-to relay; stored as its ID.
   */
  public void setOidcProvider(welroren.mobile.bo.OidcIdentityProv oidcProvider)
  {
    // A null provider clears oAuthId; otherwise the provider's ID replaces any value set earlier
    // by setOAuthId.
    this.oAuthId = oidcProvider == null ? null : oidcProvider.getId();
  }

  public Integer getPort()
  {
    return port;
  }

  public void setPort(Integer port)
  {
    this.port = port;
  }

  public String getRecipientPrefix()
  {
    return recipientPrefix;
  }

  public void setRecipientPrefix(String recipientPrefix)
  {
    this.recipientPrefix = recipientPrefix;
  }

  public Integer getRetryCount()
  {
    return retryCount;
  }

  public void setRetryCount(Integer retryCount)
  {
    this.retryCount = retryCount;
  }

  public Integer getSecurityMode()
  {
    return securityMode;
  }

  public void setSecurityMode(Integer securityMode)
  {
    this.securityMode = securityMode;
  }

  public Boolean getShowUnsigned()
  {
    return showUnsigned;
  }

  public void setShowUnsigned(Boolean showUnsigned)
  {
    this.showUnsigned = showUnsigned;
  }

  public String getSignatureSuffix()
  {
    return signatureSuffix;
  }

  public void setSignatureSuffix(String signatureSuffix)
  {
    this.signatureSuffix = signatureSuffix;
  }

  public Boolean getStartTls()
  {
    return startTls;
  }

  public void setStartTls(Boolean startTls)
  {
    this.startTls = startTls;
  }

  public String getUserName()
  {
    return userName;
  }

  public void setUserName(String userName)
  {
    this.userName = userName;
  }

  public String getValidSignatureLabel()
  {
    return validSignatureLabel;
  }

  public void setValidSignatureLabel(String validSignatureLabel)
  {
    this.validSignatureLabel = validSignatureLabel;
  }

  public Boolean getVerifyAll()
  {
    return verifyAll;
  }

  public void setVerifyAll(Boolean verifyAll)
  {
    this.verifyAll = verifyAll;
  }

  public Boolean getAlertEnabled()
  {
    return alertEnabled;
  }

  public void setAlertEnabled(Boolean alertEnabled)
  {
    this.alertEnabled = alertEnabled;
  }

  public Boolean getAlertOnRecovery()
  {
    return alertOnRecovery;
  }

  public void setAlertOnRecovery(Boolean alertOnRecovery)
  {
    this.alertOnRecovery = alertOnRecovery;
  }

  public String getAlertRecipient()
  {
    return alertRecipient;
  }

  public void setAlertRecipient(String alertRecipient)
  {
    this.alertRecipient = alertRecipient;
  }

  public String getAlertSender()
  {
    return alertSender;
  }

  public void setAlertSender(String alertSender)
  {
    this.alertSender = alertSender;
  }

  public Integer getCheckInterval()
  {
    return checkInterval;
  }

  public void setCheckInterval(Integer checkInterval)
  {
    this.checkInterval = checkInterval;
  }

  public String getMailBody()
  {
    return mailBody;
  }

  public void setMailBody(String mailBody)
  {
    this.mailBody = mailBody;
  }

  public String getMailSubject()
  {
    return mailSubject;
  }

  public void setMailSubject(String mailSubject)
  {
    this.mailSubject = mailSubject;
  }

  public String getReceiveHost()
  {
    return receiveHost;
  }

  public void setReceiveHost(String receiveHost)
  {
    this.receiveHost = receiveHost;
  }

  public String getReceivePassword()
  {
    return receivePassword;
  }

  public void setReceivePassword(String receivePassword)
  {
    this.receivePassword = receivePassword;
  }

  public Integer getReceivePort()
  {
    return receivePort;
  }

  public void setReceivePort(Integer receivePort)
  {
    this.receivePort = receivePort;
  }

  public Integer getReceiveSecurity()
  {
    return receiveSecurity;
  }

  public void setReceiveSecurity(Integer receiveSecurity)
  {
    this.receiveSecurity = receiveSecurity;
  }

  public String getReceiveUsername()
  {
    return receiveUsername;
  }

  public void setReceiveUsername(String receiveUsername)
  {
    this.receiveUsername = receiveUsername;
  }

  public String getRecipientAddress()
  {
    return recipientAddress;
  }

  public void setRecipientAddress(String recipientAddress)
  {
    this.recipientAddress = recipientAddress;
  }

  public String getSendToAuthPassword()
  {
    return sendToAuthPassword;
  }

  public void setSendToAuthPassword(String sendToAuthPassword)
  {
    this.sendToAuthPassword = sendToAuthPassword;
  }

  public String getSendToAuthUsername()
  {
    return sendToAuthUsername;
  }

  public void setSendToAuthUsername(String sendToAuthUsername)
  {
    this.sendToAuthUsername = sendToAuthUsername;
  }

  public String getSendToHost()
  {
    return sendToHost;
  }

  public void setSendToHost(String sendToHost)
  {
    this.sendToHost = sendToHost;
  }

  public Integer getSendToPort()
  {
    return sendToPort;
  }

  public void setSendToPort(Integer sendToPort)
  {
    this.sendToPort = sendToPort;
  }

  public Integer getSendToSecurity()
  {
    return sendToSecurity;
  }

  public void setSendToSecurity(Integer sendToSecurity)
  {
    this.sendToSecurity = sendToSecurity;
  }

  public String getSenderAddress()
  {
    return senderAddress;
  }

  public void setSenderAddress(String senderAddress)
  {
    this.senderAddress = senderAddress;
  }

  public Integer getSendToAuthType()
  {
    return sendToAuthType;
  }

  public void setSendToAuthType(Integer sendToAuthType)
  {
    this.sendToAuthType = sendToAuthType;
  }

  public Integer getReceiveAuthType()
  {
    return receiveAuthType;
  }

  public void setReceiveAuthType(Integer receiveAuthType)
  {
    this.receiveAuthType = receiveAuthType;
  }

  /**
   * No code in this class uses these constants; a caller that wants the defaults has to read the
   * constants and apply them itself.
   */
  public static final Boolean DEFAULT_CHECK_ENABLED = Boolean.FALSE;
  public static final Boolean DEFAULT_CHECK_SIGNED = Boolean.TRUE;
  /**
   * Zero for both auth types, matching the Integer type of sendToAuthType and receiveAuthType.
   */
  public static final Integer DEFAULT_SEND_TO_AUTH_TYPE = 0;
  public static final Integer DEFAULT_RECEIVE_AUTH_TYPE = 0;

  /**
   * The accessors hand the same mutable Date in and out, so editing it changes the stored creation
   * time.
   */
  public java.util.Date getDateCreated()
  {
    return dateCreated;
  }

  public void setDateCreated(java.util.Date dateCreated)
  {
    this.dateCreated = dateCreated;
  }

  /**
   * A plain String; nothing in this class fills it in automatically.
   */
  public String getCreatedBy()
  {
    return createdBy;
  }

  public void setCreatedBy(String createdBy)
  {
    this.createdBy = createdBy;
  }
}
