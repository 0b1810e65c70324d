/*
 * Holds an organisation's mail-sending settings as nullable fields with plain accessors, and names
 * them for BusinessObject through defAttributes. Most settings come in pairs: a value and a second
 * field of the same type whose name ends in Prop, for example the Integers prvPort and
 * prvPortProp. The class stores each side of a pair independently and never derives one from the
 * other. Four fields have no Prop partner: password, oAuthId, orgId and userName.
 */
package welroren.secpki.bo;

import welroren.secsignerext.BusinessObject;

/**
 * The mail server settings the administration mails of an organisation are sent with.
 */
public class MailAdminConfig extends BusinessObject
{
  private static final long serialVersionUID = 20261217001L;

  /**
   * Thirty-four names, one per field in declaration order. Each paired value name is directly
   * followed by its Prop name.
   */
  private static final String[] attributeNames = {
    "password",
    "fromAddress",
    "fromAddressProp",
    "minInterval",
    "minIntervalProp",
    "oAuthId",
    "ocspErrIntv",
    "ocspErrIntvProp",
    "orgId",
    "provider",
    "providerProp",
    "prvAuthPwd",
    "prvAuthPwdProp",
    "prvAuthUser",
    "prvAuthUserProp",
    "prvPlaintext",
    "prvPlaintextProp",
    "prvPort",
    "prvPortProp",
    "prvStartTls",
    "prvStartTlsProp",
    "prvTls",
    "prvTlsProp",
    "replyToAddress",
    "replyToAddressProp",
    "sendErrorMail",
    "sendErrorMailProp",
    "sendToTimeout",
    "sendToTimeoutProp",
    "startSendMail",
    "startSendMailProp",
    "toAddress",
    "toAddressProp",
    "userName"
  };

  /**
   * Held as a plain String exactly as set. Nothing in this class encodes or masks it, and it is
   * not related to prvAuthPwd or prvAuthPwdProp.
   */
  private String password;
  private String fromAddress;
  /**
   * Independent of fromAddress: setting one leaves the other untouched. A caller that needs the
   * two to agree must set both.
   */
  private String fromAddressProp;
  /**
   * Integer with no unit or range enforced here. Null means unset and must be tested before
   * unboxing.
   */
  private Integer minInterval;
  private Integer minIntervalProp;
  /**
   * Nullable Long with no Prop partner. This class holds only the number.
   */
  private Long oAuthId;
  /**
   * Like minInterval, any Integer is accepted, including zero and negatives, and the Prop partner
   * is kept separately.
   */
  private Integer ocspErrIntv;
  private Integer ocspErrIntvProp;
  private Long orgId;
  private String provider;
  private String providerProp;
  /**
   * A second credential String beside password, stored as given. prvAuthPwdProp is a separate
   * String that this class never syncs with it.
   */
  private String prvAuthPwd;
  private String prvAuthPwdProp;
  private String prvAuthUser;
  private String prvAuthUserProp;
  /**
   * prvPlaintext, prvStartTls and prvTls, with their Prop partners, are set independently. Nothing
   * here stops more than one of them from being true at once, and null stays distinct from false.
   */
  private Boolean prvPlaintext;
  private Boolean prvPlaintextProp;
  /**
   * Any Integer is stored as given, so zero, negative or oversized port numbers pass through
   * unchecked.
   */
  private Integer prvPort;
  private Integer prvPortProp;
  private Boolean prvStartTls;
  private Boolean prvStartTlsProp;
  private Boolean prvTls;
  private Boolean prvTlsProp;
  private String replyToAddress;
  private String replyToAddressProp;
  /**
   * sendErrorMail and startSendMail are Boolean switches with Prop partners, and each keeps the
   * three states null, false and true apart.
   */
  private Boolean sendErrorMail;
  private Boolean sendErrorMailProp;
  /**
   * Integer with no unit or bound checked here. Null means unset.
   */
  private Integer sendToTimeout;
  private Integer sendToTimeoutProp;
  private Boolean startSendMail;
  private Boolean startSendMailProp;
  /**
   * Stored as one String with no address-format check. toAddressProp is held apart from it.
   */
  private String toAddress;
  private String toAddressProp;
  private String userName;

  @Override
  public String[] defAttributes()
  {
    // Returns the shared static array itself, so writes into it affect every instance.
    return attributeNames;
  }

  public String getPassword()
  {
    return password;
  }

  public void setPassword(String password)
  {
    this.password = password;
  }

  public String getFromAddress()
  {
    return fromAddress;
  }

  public void setFromAddress(String fromAddress)
  {
    this.fromAddress = fromAddress;
  }

  public String getFromAddressProp()
  {
    return fromAddressProp;
  }

  public void setFromAddressProp(String fromAddressProp)
  {
    this.fromAddressProp = fromAddressProp;
  }

  public Integer getMinInterval()
  {
    return minInterval;
  }

  public void setMinInterval(Integer minInterval)
  {
    this.minInterval = minInterval;
  }

  public Integer getMinIntervalProp()
  {
    return minIntervalProp;
  }

  public void setMinIntervalProp(Integer minIntervalProp)
  {
    this.minIntervalProp = minIntervalProp;
  }

  public Long getOAuthId()
  {
    return oAuthId;
  }

  public void setOAuthId(Long oAuthId)
  {
    this.oAuthId = oAuthId;
  }

  public Integer getOcspErrIntv()
  {
    return ocspErrIntv;
  }

  public void setOcspErrIntv(Integer ocspErrIntv)
  {
    this.ocspErrIntv = ocspErrIntv;
  }

  public Integer getOcspErrIntvProp()
  {
    return ocspErrIntvProp;
  }

  public void setOcspErrIntvProp(Integer ocspErrIntvProp)
  {
    this.ocspErrIntvProp = ocspErrIntvProp;
  }

  public Long getOrgId()
  {
    return orgId;
  }

  public void setOrgId(Long orgId)
  {
    this.orgId = orgId;
  }

  public String getProvider()
  {
    return provider;
  }

  public void setProvider(String provider)
  {
    this.provider = provider;
  }

  public String getProviderProp()
  {
    return providerProp;
  }

  public void setProviderProp(String providerProp)
  {
    this.providerProp = providerProp;
  }

  public String getPrvAuthPwd()
  {
    return prvAuthPwd;
  }

  public void setPrvAuthPwd(String prvAuthPwd)
  {
    this.prvAuthPwd = prvAuthPwd;
  }

  public String getPrvAuthPwdProp()
  {
    return prvAuthPwdProp;
  }

  public void setPrvAuthPwdProp(String prvAuthPwdProp)
  {
    this.prvAuthPwdProp = prvAuthPwdProp;
  }

  public String getPrvAuthUser()
  {
    return prvAuthUser;
  }

  public void setPrvAuthUser(String prvAuthUser)
  {
    this.prvAuthUser = prvAuthUser;
  }

  public String getPrvAuthUserProp()
  {
    return prvAuthUserProp;
  }

  public void setPrvAuthUserProp(String prvAuthUserProp)
  {
    this.prvAuthUserProp = prvAuthUserProp;
  }

  /**
   * Returns the wrapper, so a condition like if (getPrvPlaintext()) throws NullPointerException
   * when the value is unset. Unlike RemSigHstryConf, this class offers no is reader that maps null
   * to false.
   */
  public Boolean getPrvPlaintext()
  {
    return prvPlaintext;
  }

  public void setPrvPlaintext(Boolean prvPlaintext)
  {
    this.prvPlaintext = prvPlaintext;
  }

  public Boolean getPrvPlaintextProp()
  {
    return prvPlaintextProp;
  }

  public void setPrvPlaintextProp(Boolean prvPlaintextProp)
  {
    this.prvPlaintextProp = prvPlaintextProp;
  }

  public Integer getPrvPort()
  {
    return prvPort;
  }

  /**
   * Accepts null, which puts the port back to unset.
   */
  public void setPrvPort(Integer prvPort)
  {
    this.prvPort = prvPort;
  }

  public Integer getPrvPortProp()
  {
    return prvPortProp;
  }

  public void setPrvPortProp(Integer prvPortProp)
  {
    this.prvPortProp = prvPortProp;
  }

  public Boolean getPrvStartTls()
  {
    return prvStartTls;
  }

  public void setPrvStartTls(Boolean prvStartTls)
  {
    this.prvStartTls = prvStartTls;
  }

  public Boolean getPrvStartTlsProp()
  {
    return prvStartTlsProp;
  }

  public void setPrvStartTlsProp(Boolean prvStartTlsProp)
  {
    this.prvStartTlsProp = prvStartTlsProp;
  }

  public Boolean getPrvTls()
  {
    return prvTls;
  }

  public void setPrvTls(Boolean prvTls)
  {
    this.prvTls = prvTls;
  }

  public Boolean getPrvTlsProp()
  {
    return prvTlsProp;
  }

  public void setPrvTlsProp(Boolean prvTlsProp)
  {
    this.prvTlsProp = prvTlsProp;
  }

  public String getReplyToAddress()
  {
    return replyToAddress;
  }

  public void setReplyToAddress(String replyToAddress)
  {
    this.replyToAddress = replyToAddress;
  }

  public String getReplyToAddressProp()
  {
    return replyToAddressProp;
  }

  public void setReplyToAddressProp(String replyToAddressProp)
  {
    this.replyToAddressProp = replyToAddressProp;
  }

  public Boolean getSendErrorMail()
  {
    return sendErrorMail;
  }

  public void setSendErrorMail(Boolean sendErrorMail)
  {
    this.sendErrorMail = sendErrorMail;
  }

  public Boolean getSendErrorMailProp()
  {
    return sendErrorMailProp;
  }

  public void setSendErrorMailProp(Boolean sendErrorMailProp)
  {
    this.sendErrorMailProp = sendErrorMailProp;
  }

  public Integer getSendToTimeout()
  {
    return sendToTimeout;
  }

  public void setSendToTimeout(Integer sendToTimeout)
  {
    this.sendToTimeout = sendToTimeout;
  }

  public Integer getSendToTimeoutProp()
  {
    return sendToTimeoutProp;
  }

  public void setSendToTimeoutProp(Integer sendToTimeoutProp)
  {
    this.sendToTimeoutProp = sendToTimeoutProp;
  }

  public Boolean getStartSendMail()
  {
    return startSendMail;
  }

  public void setStartSendMail(Boolean startSendMail)
  {
    this.startSendMail = startSendMail;
  }

  public Boolean getStartSendMailProp()
  {
    return startSendMailProp;
  }

  public void setStartSendMailProp(Boolean startSendMailProp)
  {
    this.startSendMailProp = startSendMailProp;
  }

  public String getToAddress()
  {
    return toAddress;
  }

  public void setToAddress(String toAddress)
  {
    this.toAddress = toAddress;
  }

  public String getToAddressProp()
  {
    return toAddressProp;
  }

  public void setToAddressProp(String toAddressProp)
  {
    this.toAddressProp = toAddressProp;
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
