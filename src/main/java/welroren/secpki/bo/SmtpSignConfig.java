/*
 * Holds the settings of an organisation's SMTP signing gateway as a flat BusinessObject. Each
 * setting is one private boxed field with a getter and a setter, and a static array names them for
 * defAttributes. The setters store values without checks, so until a caller fills a field it may
 * be null, negative or empty. Fixed defaults for the algorithms and three flags sit at the end as
 * public constants. No method here reads those constants, so callers must apply them.
 */
package welroren.secpki.bo;

import welroren.secsignerext.BusinessObject;

/**
 * The settings of the SMTP signing gateway of an organisation.
 */
public class SmtpSignConfig extends BusinessObject
{
  private static final long serialVersionUID = 20261217001L;

  /**
   * The names match the field names and follow their declaration order below. defAttributes
   * reports only what is listed here, so a new setting needs its field, its accessors and an entry
   * here kept in step.
   */
  private static final String[] attributeNames = {
    "orgId",
    "password",
    "addTimestamp",
    "appendSignature",
    "archiveOriginal",
    "contactInfo",
    "detached",
    "embedCertificate",
    "longTermValidation",
    "oAuthId",
    "pageNumber",
    "pdfAConformant",
    "port",
    "positionX",
    "positionY",
    "requireCertificate",
    "retryCount",
    "securityMode",
    "showTimestamp",
    "signAttachments",
    "stampWidth",
    "userName",
    "visibleSignature",
    "visibleStamp",
    "checkRevocation",
    "connectionTimeout",
    "encryptEnabled",
    "errorRecipient",
    "keepOriginal",
    "keyAlias",
    "keystorePath",
    "listenHost",
    "listenPort",
    "maxConnections",
    "maxMessageSize",
    "notifyOnError",
    "readTimeout",
    "sendtoHost",
    "sendtoPort",
    "sendtoSender",
    "sendtoTlsMode",
    "signBody",
    "signEnabled",
    "signatureFormat",
    "signerName",
    "subjectPrefix",
    "timestampEnabled",
    "timestampUrl",
    "useStartTls",
    "hashAlgorithm",
    "signatureAlgorithm",
    "encryptionAlgorithm"
  };

  /**
   * Every field uses a wrapper type, so null is a third state beside false or zero. For example,
   * if (config.getSignEnabled()) throws NullPointerException on a config whose signEnabled was
   * never set.
   */
  private Long orgId;
  private String password;
  /**
   * addTimestamp, showTimestamp and timestampEnabled are independent flags. Nothing here makes one
   * imply another or requires timestampUrl to be set when any of them is true.
   */
  private Boolean addTimestamp;
  private Boolean appendSignature;
  private Boolean archiveOriginal;
  private String contactInfo;
  private Boolean detached;
  private Boolean embedCertificate;
  private Boolean longTermValidation;
  private Long oAuthId;
  private Integer pageNumber;
  private Boolean pdfAConformant;
  /**
   * port, listenPort and sendtoPort are separate Integers, each nullable and none range-checked,
   * so a value such as 70000 is stored as given.
   */
  private Integer port;
  /**
   * positionX, positionY and stampWidth are plain Integers with no unit or origin defined in this
   * class, and no check keeps them non-negative.
   */
  private Integer positionX;
  private Integer positionY;
  private Boolean requireCertificate;
  /**
   * Any Integer is accepted, including negative values, and zero and null stay distinct states.
   */
  private Integer retryCount;
  /**
   * securityMode and sendtoTlsMode are bare Integer codes with no named constants in this class,
   * which accepts any int for them.
   */
  private Integer securityMode;
  private Boolean showTimestamp;
  private Boolean signAttachments;
  private Integer stampWidth;
  private String userName;
  private Boolean visibleSignature;
  private Boolean visibleStamp;
  private Boolean checkRevocation;
  /**
   * connectionTimeout and readTimeout carry no unit in this class, and zero or negative values are
   * stored unchanged.
   */
  private Integer connectionTimeout;
  private Boolean encryptEnabled;
  /**
   * errorRecipient may stay null while notifyOnError is true, because the class does not link the
   * two.
   */
  private String errorRecipient;
  private Boolean keepOriginal;
  /**
   * keyAlias and keystorePath are separate Strings. Nothing here checks that the path exists or
   * that the alias is in that store.
   */
  private String keyAlias;
  private String keystorePath;
  /**
   * listenHost with listenPort and sendtoHost with sendtoPort form two host and port pairs. Each
   * half is set on its own, so one half can be filled while the other stays null.
   */
  private String listenHost;
  private Integer listenPort;
  private Integer maxConnections;
  /**
   * maxConnections and maxMessageSize are Integers, so the largest value they can hold is
   * Integer.MAX_VALUE, 2147483647.
   */
  private Integer maxMessageSize;
  private Boolean notifyOnError;
  private Integer readTimeout;
  private String sendtoHost;
  private Integer sendtoPort;
  /**
   * sendtoSender is a free String, and no address format is checked when it is set.
   */
  private String sendtoSender;
  private Integer sendtoTlsMode;
  private Boolean signBody;
  /**
   * signEnabled and encryptEnabled are separate flags with no rule here tying them, so both, one
   * or neither may be true.
   */
  private Boolean signEnabled;
  private String signatureFormat;
  private String signerName;
  private String subjectPrefix;
  private Boolean timestampEnabled;
  private String timestampUrl;
  private Boolean useStartTls;
  /**
   * The three algorithm fields stay null until set. getHashAlgorithm does not fall back to
   * DEFAULT_HASH_ALGORITHM, so a caller wanting the default must substitute it when the getter
   * returns null.
   */
  private String hashAlgorithm;
  private String signatureAlgorithm;
  private String encryptionAlgorithm;

  @Override
  public String[] defAttributes()
  {
    // Hands out the static array itself, so a caller writing into the returned array changes the
    // attribute list of every SmtpSignConfig.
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

  public Boolean getAddTimestamp()
  {
    return addTimestamp;
  }

  public void setAddTimestamp(Boolean addTimestamp)
  {
    this.addTimestamp = addTimestamp;
  }

  public Boolean getAppendSignature()
  {
    return appendSignature;
  }

  public void setAppendSignature(Boolean appendSignature)
  {
    this.appendSignature = appendSignature;
  }

  public Boolean getArchiveOriginal()
  {
    return archiveOriginal;
  }

  public void setArchiveOriginal(Boolean archiveOriginal)
  {
    this.archiveOriginal = archiveOriginal;
  }

  public String getContactInfo()
  {
    return contactInfo;
  }

  public void setContactInfo(String contactInfo)
  {
    this.contactInfo = contactInfo;
  }

  public Boolean getDetached()
  {
    return detached;
  }

  public void setDetached(Boolean detached)
  {
    this.detached = detached;
  }

  public Boolean getEmbedCertificate()
  {
    return embedCertificate;
  }

  public void setEmbedCertificate(Boolean embedCertificate)
  {
    this.embedCertificate = embedCertificate;
  }

  public Boolean getLongTermValidation()
  {
    return longTermValidation;
  }

  public void setLongTermValidation(Boolean longTermValidation)
  {
    this.longTermValidation = longTermValidation;
  }

  /**
   * By the JavaBeans naming rule, getOAuthId maps to the property OAuthId, not oAuthId, because
   * its first two letters are capitals. The attributeNames entry uses the field spelling oAuthId.
   */
  public Long getOAuthId()
  {
    return oAuthId;
  }

  public void setOAuthId(Long oAuthId)
  {
    this.oAuthId = oAuthId;
  }

  public Integer getPageNumber()
  {
    return pageNumber;
  }

  public void setPageNumber(Integer pageNumber)
  {
    this.pageNumber = pageNumber;
  }

  public Boolean getPdfAConformant()
  {
    return pdfAConformant;
  }

  public void setPdfAConformant(Boolean pdfAConformant)
  {
    this.pdfAConformant = pdfAConformant;
  }

  public Integer getPort()
  {
    return port;
  }

  public void setPort(Integer port)
  {
    this.port = port;
  }

  public Integer getPositionX()
  {
    return positionX;
  }

  public void setPositionX(Integer positionX)
  {
    this.positionX = positionX;
  }

  public Integer getPositionY()
  {
    return positionY;
  }

  public void setPositionY(Integer positionY)
  {
    this.positionY = positionY;
  }

  public Boolean getRequireCertificate()
  {
    return requireCertificate;
  }

  public void setRequireCertificate(Boolean requireCertificate)
  {
    this.requireCertificate = requireCertificate;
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

  public Boolean getShowTimestamp()
  {
    return showTimestamp;
  }

  public void setShowTimestamp(Boolean showTimestamp)
  {
    this.showTimestamp = showTimestamp;
  }

  public Boolean getSignAttachments()
  {
    return signAttachments;
  }

  public void setSignAttachments(Boolean signAttachments)
  {
    this.signAttachments = signAttachments;
  }

  public Integer getStampWidth()
  {
    return stampWidth;
  }

  public void setStampWidth(Integer stampWidth)
  {
    this.stampWidth = stampWidth;
  }

  public String getUserName()
  {
    return userName;
  }

  public void setUserName(String userName)
  {
    this.userName = userName;
  }

  public Boolean getVisibleSignature()
  {
    return visibleSignature;
  }

  public void setVisibleSignature(Boolean visibleSignature)
  {
    this.visibleSignature = visibleSignature;
  }

  public Boolean getVisibleStamp()
  {
    return visibleStamp;
  }

  public void setVisibleStamp(Boolean visibleStamp)
  {
    this.visibleStamp = visibleStamp;
  }

  public Boolean getCheckRevocation()
  {
    return checkRevocation;
  }

  public void setCheckRevocation(Boolean checkRevocation)
  {
    this.checkRevocation = checkRevocation;
  }

  public Integer getConnectionTimeout()
  {
    return connectionTimeout;
  }

  public void setConnectionTimeout(Integer connectionTimeout)
  {
    this.connectionTimeout = connectionTimeout;
  }

  public Boolean getEncryptEnabled()
  {
    return encryptEnabled;
  }

  public void setEncryptEnabled(Boolean encryptEnabled)
  {
    this.encryptEnabled = encryptEnabled;
  }

  public String getErrorRecipient()
  {
    return errorRecipient;
  }

  public void setErrorRecipient(String errorRecipient)
  {
    this.errorRecipient = errorRecipient;
  }

  public Boolean getKeepOriginal()
  {
    return keepOriginal;
  }

  public void setKeepOriginal(Boolean keepOriginal)
  {
    this.keepOriginal = keepOriginal;
  }

  public String getKeyAlias()
  {
    return keyAlias;
  }

  public void setKeyAlias(String keyAlias)
  {
    this.keyAlias = keyAlias;
  }

  public String getKeystorePath()
  {
    return keystorePath;
  }

  public void setKeystorePath(String keystorePath)
  {
    this.keystorePath = keystorePath;
  }

  public String getListenHost()
  {
    return listenHost;
  }

  public void setListenHost(String listenHost)
  {
    this.listenHost = listenHost;
  }

  public Integer getListenPort()
  {
    return listenPort;
  }

  public void setListenPort(Integer listenPort)
  {
    this.listenPort = listenPort;
  }

  public Integer getMaxConnections()
  {
    return maxConnections;
  }

  public void setMaxConnections(Integer maxConnections)
  {
    this.maxConnections = maxConnections;
  }

  public Integer getMaxMessageSize()
  {
    return maxMessageSize;
  }

  public void setMaxMessageSize(Integer maxMessageSize)
  {
    this.maxMessageSize = maxMessageSize;
  }

  public Boolean getNotifyOnError()
  {
    return notifyOnError;
  }

  public void setNotifyOnError(Boolean notifyOnError)
  {
    this.notifyOnError = notifyOnError;
  }

  public Integer getReadTimeout()
  {
    return readTimeout;
  }

  public void setReadTimeout(Integer readTimeout)
  {
    this.readTimeout = readTimeout;
  }

  public String getSendtoHost()
  {
    return sendtoHost;
  }

  public void setSendtoHost(String sendtoHost)
  {
    this.sendtoHost = sendtoHost;
  }

  public Integer getSendtoPort()
  {
    return sendtoPort;
  }

  public void setSendtoPort(Integer sendtoPort)
  {
    this.sendtoPort = sendtoPort;
  }

  public String getSendtoSender()
  {
    return sendtoSender;
  }

  public void setSendtoSender(String sendtoSender)
  {
    this.sendtoSender = sendtoSender;
  }

  public Integer getSendtoTlsMode()
  {
    return sendtoTlsMode;
  }

  public void setSendtoTlsMode(Integer sendtoTlsMode)
  {
    this.sendtoTlsMode = sendtoTlsMode;
  }

  public Boolean getSignBody()
  {
    return signBody;
  }

  public void setSignBody(Boolean signBody)
  {
    this.signBody = signBody;
  }

  /**
   * Returns null, not false, for a config that never had this set.
   * Boolean.TRUE.equals(getSignEnabled()) reads such a config as disabled without throwing.
   */
  public Boolean getSignEnabled()
  {
    return signEnabled;
  }

  public void setSignEnabled(Boolean signEnabled)
  {
    this.signEnabled = signEnabled;
  }

  public String getSignatureFormat()
  {
    return signatureFormat;
  }

  public void setSignatureFormat(String signatureFormat)
  {
    this.signatureFormat = signatureFormat;
  }

  public String getSignerName()
  {
    return signerName;
  }

  public void setSignerName(String signerName)
  {
    this.signerName = signerName;
  }

  public String getSubjectPrefix()
  {
    return subjectPrefix;
  }

  public void setSubjectPrefix(String subjectPrefix)
  {
    this.subjectPrefix = subjectPrefix;
  }

  public Boolean getTimestampEnabled()
  {
    return timestampEnabled;
  }

  public void setTimestampEnabled(Boolean timestampEnabled)
  {
    this.timestampEnabled = timestampEnabled;
  }

  public String getTimestampUrl()
  {
    return timestampUrl;
  }

  public void setTimestampUrl(String timestampUrl)
  {
    this.timestampUrl = timestampUrl;
  }

  public Boolean getUseStartTls()
  {
    return useStartTls;
  }

  public void setUseStartTls(Boolean useStartTls)
  {
    this.useStartTls = useStartTls;
  }

  public String getHashAlgorithm()
  {
    return hashAlgorithm;
  }

  public void setHashAlgorithm(String hashAlgorithm)
  {
    this.hashAlgorithm = hashAlgorithm;
  }

  public String getSignatureAlgorithm()
  {
    return signatureAlgorithm;
  }

  public void setSignatureAlgorithm(String signatureAlgorithm)
  {
    this.signatureAlgorithm = signatureAlgorithm;
  }

  public String getEncryptionAlgorithm()
  {
    return encryptionAlgorithm;
  }

  public void setEncryptionAlgorithm(String encryptionAlgorithm)
  {
    this.encryptionAlgorithm = encryptionAlgorithm;
  }

  /**
   * Nothing in this class references these constants. They are static and final, so all instances
   * share them and none can reassign them.
   */
  public static final String DEFAULT_HASH_ALGORITHM = "SHA-256";
  /**
   * Uses the standard Java Signature algorithm name form, pairing a SHA-256 digest with RSA.
   */
  public static final String DEFAULT_SIGNATURE_ALGORITHM = "SHA256withRSA";
  public static final String DEFAULT_ENCRYPTION_ALGORITHM = "AES-256-CBC";
  /**
   * Long-term validation and a required certificate default to true, and PDF/A conformance to
   * false, yet the matching fields still start null.
   */
  public static final Boolean DEFAULT_LONG_TERM_VALIDATION = Boolean.TRUE;
  public static final Boolean DEFAULT_PDF_A_CONFORMANT = Boolean.FALSE;
  public static final Boolean DEFAULT_REQUIRE_CERTIFICATE = Boolean.TRUE;
}
