/*
 * Holds the configuration of one remote signature provider as a business object. This covers
 * endpoints and URLs, client ids and secrets, passwords, binary certificate, keystore and
 * truststore data, signature-kind flags and organisation ids. defAttributes reports sixty-seven
 * attribute names to the base class; sixty-six have a field and accessors here, while name has
 * none. Values are stored and returned unchanged. Six Boolean flags also get an is-method that
 * turns null into false, and belongsToDifferentOrg compares the two organisation ids.
 */
package welroren.secpki.bo;

import welroren.secsignerext.BusinessObject;

/**
 * A remote signature provider with its endpoints, credentials and the signature kinds it offers.
 */
public class RemoteSigProv extends BusinessObject
{
  /**
   * Changing this value makes objects serialized under the old one fail to deserialize with an
   * InvalidClassException.
   */
  private static final long serialVersionUID = 20261217001L;

  /**
   * There are sixty-seven names, in the order of the fields below. The exception is name, which
   * has no field here and sits between mabWellKnownUrl and pades. Removing a field without
   * removing its name here leaves the name reported.
   */
  private static final String[] attributeNames = {
    "accountHost",
    "accountPath",
    "active",
    "apiBaseUrl",
    "baseUrl",
    "certificate",
    "clientId",
    "clientSecret",
    "cms",
    "defaultAuthId",
    "httpBasicAuthPwd",
    "httpBasicAuthUser",
    "keystore",
    "keystorePassword",
    "language",
    "mabWellKnownUrl",
    "name",
    "pades",
    "partnerAccount",
    "partnerAccountPwd",
    "password",
    "pendingEndpoint",
    "profile",
    "providerId",
    "providerType",
    "redirectUri",
    "redirectUrl",
    "sealing",
    "servicePassword",
    "serviceUrl",
    "serviceUsername",
    "signEndpoint",
    "signUnit",
    "signUnitId",
    "subject",
    "timestamp",
    "truststore",
    "type",
    "typeId",
    "url",
    "user",
    "advancedSignature",
    "digitalSeal",
    "euRegion",
    "qualifiedSignature",
    "simpleSignature",
    "advancedSigAllowed",
    "claimedIdentity",
    "cloudSigCBaseUrl",
    "cloudSigcAccountId",
    "deleted",
    "digSealSigAllowed",
    "flag",
    "mabClientId",
    "mabClientSecret",
    "mabRedirectUri",
    "orgId",
    "ownerOrgId",
    "partnerRole",
    "pendingUrl",
    "prefIdentVerType",
    "qualSigAllowed",
    "remSigProvTypeId",
    "signMeApiUrl",
    "signMeWebUrl",
    "signUrl",
    "verifyEvidenceUrl"
  };

  private String accountHost;
  private String accountPath;
  /**
   * The Boolean fields have three states: null, true and false. Only active, advancedSignature,
   * digitalSeal, euRegion, qualifiedSignature and simpleSignature get an is-method that maps null
   * to false. Code reading any other flag through its getter, such as cms or qualSigAllowed, must
   * handle null itself.
   */
  private Boolean active;
  private String apiBaseUrl;
  private String baseUrl;
  /**
   * certificate, keystore, keystorePassword and truststore are byte arrays kept by reference. The
   * setters store the array given and the getters return that same array, so filling or clearing
   * it from outside changes this provider.
   */
  private byte[] certificate;
  private String clientId;
  private String clientSecret;
  private Boolean cms;
  private String defaultAuthId;
  private String httpBasicAuthPwd;
  private String httpBasicAuthUser;
  private byte[] keystore;
  /**
   * keystorePassword is a byte array, while every other password and secret here is a String.
   */
  private byte[] keystorePassword;
  private String language;
  private String mabWellKnownUrl;
  private Boolean pades;
  private String partnerAccount;
  private String partnerAccountPwd;
  private String password;
  /**
   * pendingEndpoint and pendingUrl, like signEndpoint and signUrl, are independent Strings with no
   * link between them.
   */
  private String pendingEndpoint;
  private String profile;
  private Long providerId;
  /**
   * providerType is an Integer, while type, typeId and remSigProvTypeId are Longs.
   * Integer.valueOf(3).equals(Long.valueOf(3)) is false, so compare numeric values when matching
   * these against each other or against Long ids.
   */
  private Integer providerType;
  /**
   * redirectUri and redirectUrl are two distinct fields with separate accessors; setting one
   * leaves the other as it was.
   */
  private String redirectUri;
  private String redirectUrl;
  private Boolean sealing;
  private String servicePassword;
  private String serviceUrl;
  private String serviceUsername;
  private String signEndpoint;
  private String signUnit;
  /**
   * signUnit (a String) and signUnitId (a Long) are set separately, and nothing here keeps them in
   * step.
   */
  private Long signUnitId;
  private String subject;
  /**
   * timestamp is a Boolean flag, not a time value, and has no is-method, so the caller must handle
   * a null.
   */
  private Boolean timestamp;
  private byte[] truststore;
  private Long type;
  private Long typeId;
  private String url;
  private String user;
  private Boolean advancedSignature;
  private Boolean digitalSeal;
  private Boolean euRegion;
  private Boolean qualifiedSignature;
  private Boolean simpleSignature;
  /**
   * advancedSigAllowed, digSealSigAllowed and qualSigAllowed are separate from advancedSignature,
   * digitalSeal and qualifiedSignature. Setting one of a pair does not change the other, and only
   * the latter three have is-methods.
   */
  private Boolean advancedSigAllowed;
  private String claimedIdentity;
  private String cloudSigCBaseUrl;
  private String cloudSigcAccountId;
  /**
   * deleted is only stored here. isActive looks only at active, so a provider with deleted true
   * and active true still reports active.
   */
  private Boolean deleted;
  private Boolean digSealSigAllowed;
  private Boolean flag;
  private String mabClientId;
  private String mabClientSecret;
  private String mabRedirectUri;
  /**
   * orgId and ownerOrgId are the two values belongsToDifferentOrg compares.
   */
  private Long orgId;
  private Long ownerOrgId;
  private String partnerRole;
  private String pendingUrl;
  private String prefIdentVerType;
  private Boolean qualSigAllowed;
  /**
   * remSigProvTypeId is a plain Long; this class does not load or check the provider type it
   * names.
   */
  private Long remSigProvTypeId;
  private String signMeApiUrl;
  private String signMeWebUrl;
  private String signUrl;
  private String verifyEvidenceUrl;

  @Override
  public String[] defAttributes()
  {
    // Returns the shared static array itself, so writing into it changes the reported names for
    // every instance.
    return attributeNames;
  }

  /**
   * The getters and setters store and return values unchanged, with no null check, trimming or URL
   * validation.
   */
  public String getAccountHost()
  {
    return accountHost;
  }

  public void setAccountHost(String accountHost)
  {
    this.accountHost = accountHost;
  }

  public String getAccountPath()
  {
    return accountPath;
  }

  public void setAccountPath(String accountPath)
  {
    this.accountPath = accountPath;
  }

  public Boolean getActive()
  {
    return active;
  }

  /**
   * Boolean.TRUE.equals gives true only for a stored TRUE; null and FALSE both give false. With
   * active null, getActive() returns null while isActive() returns false.
   */
  public boolean isActive()
  {
    return Boolean.TRUE.equals(active);
  }

  public void setActive(Boolean active)
  {
    this.active = active;
  }

  public String getApiBaseUrl()
  {
    return apiBaseUrl;
  }

  public void setApiBaseUrl(String apiBaseUrl)
  {
    this.apiBaseUrl = apiBaseUrl;
  }

  public String getBaseUrl()
  {
    return baseUrl;
  }

  public void setBaseUrl(String baseUrl)
  {
    this.baseUrl = baseUrl;
  }

  public byte[] getCertificate()
  {
    return certificate;
  }

  public void setCertificate(byte[] certificate)
  {
    this.certificate = certificate;
  }

  public String getClientId()
  {
    return clientId;
  }

  public void setClientId(String clientId)
  {
    this.clientId = clientId;
  }

  public String getClientSecret()
  {
    return clientSecret;
  }

  public void setClientSecret(String clientSecret)
  {
    this.clientSecret = clientSecret;
  }

  public Boolean getCms()
  {
    return cms;
  }

  public void setCms(Boolean cms)
  {
    this.cms = cms;
  }

  public String getDefaultAuthId()
  {
    return defaultAuthId;
  }

  public void setDefaultAuthId(String defaultAuthId)
  {
    this.defaultAuthId = defaultAuthId;
  }

  public String getHttpBasicAuthPwd()
  {
    return httpBasicAuthPwd;
  }

  public void setHttpBasicAuthPwd(String httpBasicAuthPwd)
  {
    this.httpBasicAuthPwd = httpBasicAuthPwd;
  }

  public String getHttpBasicAuthUser()
  {
    return httpBasicAuthUser;
  }

  public void setHttpBasicAuthUser(String httpBasicAuthUser)
  {
    this.httpBasicAuthUser = httpBasicAuthUser;
  }

  public byte[] getKeystore()
  {
    return keystore;
  }

  public void setKeystore(byte[] keystore)
  {
    this.keystore = keystore;
  }

  public byte[] getKeystorePassword()
  {
    return keystorePassword;
  }

  public void setKeystorePassword(byte[] keystorePassword)
  {
    this.keystorePassword = keystorePassword;
  }

  public String getLanguage()
  {
    return language;
  }

  public void setLanguage(String language)
  {
    this.language = language;
  }

  public String getMabWellKnownUrl()
  {
    return mabWellKnownUrl;
  }

  public void setMabWellKnownUrl(String mabWellKnownUrl)
  {
    this.mabWellKnownUrl = mabWellKnownUrl;
  }

  public Boolean getPades()
  {
    return pades;
  }

  public void setPades(Boolean pades)
  {
    this.pades = pades;
  }

  public String getPartnerAccount()
  {
    return partnerAccount;
  }

  public void setPartnerAccount(String partnerAccount)
  {
    this.partnerAccount = partnerAccount;
  }

  public String getPartnerAccountPwd()
  {
    return partnerAccountPwd;
  }

  public void setPartnerAccountPwd(String partnerAccountPwd)
  {
    this.partnerAccountPwd = partnerAccountPwd;
  }

  public String getPassword()
  {
    return password;
  }

  public void setPassword(String password)
  {
    this.password = password;
  }

  public String getPendingEndpoint()
  {
    return pendingEndpoint;
  }

  public void setPendingEndpoint(String pendingEndpoint)
  {
    this.pendingEndpoint = pendingEndpoint;
  }

  public String getProfile()
  {
    return profile;
  }

  public void setProfile(String profile)
  {
    this.profile = profile;
  }

  public Long getProviderId()
  {
    return providerId;
  }

  public void setProviderId(Long providerId)
  {
    this.providerId = providerId;
  }

  public Integer getProviderType()
  {
    return providerType;
  }

  public void setProviderType(Integer providerType)
  {
    this.providerType = providerType;
  }

  public String getRedirectUri()
  {
    return redirectUri;
  }

  public void setRedirectUri(String redirectUri)
  {
    this.redirectUri = redirectUri;
  }

  public String getRedirectUrl()
  {
    return redirectUrl;
  }

  public void setRedirectUrl(String redirectUrl)
  {
    this.redirectUrl = redirectUrl;
  }

  public Boolean getSealing()
  {
    return sealing;
  }

  public void setSealing(Boolean sealing)
  {
    this.sealing = sealing;
  }

  public String getServicePassword()
  {
    return servicePassword;
  }

  public void setServicePassword(String servicePassword)
  {
    this.servicePassword = servicePassword;
  }

  public String getServiceUrl()
  {
    return serviceUrl;
  }

  public void setServiceUrl(String serviceUrl)
  {
    this.serviceUrl = serviceUrl;
  }

  public String getServiceUsername()
  {
    return serviceUsername;
  }

  public void setServiceUsername(String serviceUsername)
  {
    this.serviceUsername = serviceUsername;
  }

  public String getSignEndpoint()
  {
    return signEndpoint;
  }

  public void setSignEndpoint(String signEndpoint)
  {
    this.signEndpoint = signEndpoint;
  }

  public String getSignUnit()
  {
    return signUnit;
  }

  public void setSignUnit(String signUnit)
  {
    this.signUnit = signUnit;
  }

  public Long getSignUnitId()
  {
    return signUnitId;
  }

  public void setSignUnitId(Long signUnitId)
  {
    this.signUnitId = signUnitId;
  }

  public String getSubject()
  {
    return subject;
  }

  public void setSubject(String subject)
  {
    this.subject = subject;
  }

  public Boolean getTimestamp()
  {
    return timestamp;
  }

  public void setTimestamp(Boolean timestamp)
  {
    this.timestamp = timestamp;
  }

  public byte[] getTruststore()
  {
    return truststore;
  }

  public void setTruststore(byte[] truststore)
  {
    this.truststore = truststore;
  }

  public Long getType()
  {
    return type;
  }

  public void setType(Long type)
  {
    this.type = type;
  }

  public Long getTypeId()
  {
    return typeId;
  }

  public void setTypeId(Long typeId)
  {
    this.typeId = typeId;
  }

  public String getUrl()
  {
    return url;
  }

  public void setUrl(String url)
  {
    this.url = url;
  }

  public String getUser()
  {
    return user;
  }

  public void setUser(String user)
  {
    this.user = user;
  }

  public Boolean getAdvancedSignature()
  {
    return advancedSignature;
  }

  /**
   * Follows the same null-to-false rule as isActive. getAdvancedSignature still returns the raw
   * value, so a null stays visible there.
   */
  public boolean isAdvancedSignature()
  {
    return Boolean.TRUE.equals(advancedSignature);
  }

  public void setAdvancedSignature(Boolean advancedSignature)
  {
    this.advancedSignature = advancedSignature;
  }

  public Boolean getDigitalSeal()
  {
    return digitalSeal;
  }

  /**
   * Null counts as false here, exactly as in isActive.
   */
  public boolean isDigitalSeal()
  {
    return Boolean.TRUE.equals(digitalSeal);
  }

  public void setDigitalSeal(Boolean digitalSeal)
  {
    this.digitalSeal = digitalSeal;
  }

  public Boolean getEuRegion()
  {
    return euRegion;
  }

  /**
   * Null counts as false here, exactly as in isActive.
   */
  public boolean isEuRegion()
  {
    return Boolean.TRUE.equals(euRegion);
  }

  public void setEuRegion(Boolean euRegion)
  {
    this.euRegion = euRegion;
  }

  public Boolean getQualifiedSignature()
  {
    return qualifiedSignature;
  }

  /**
   * Null counts as false here, exactly as in isActive.
   */
  public boolean isQualifiedSignature()
  {
    return Boolean.TRUE.equals(qualifiedSignature);
  }

  public void setQualifiedSignature(Boolean qualifiedSignature)
  {
    this.qualifiedSignature = qualifiedSignature;
  }

  public Boolean getSimpleSignature()
  {
    return simpleSignature;
  }

  /**
   * Null counts as false here, exactly as in isActive.
   */
  public boolean isSimpleSignature()
  {
    return Boolean.TRUE.equals(simpleSignature);
  }

  public void setSimpleSignature(Boolean simpleSignature)
  {
    this.simpleSignature = simpleSignature;
  }

  public Boolean getAdvancedSigAllowed()
  {
    return advancedSigAllowed;
  }

  public void setAdvancedSigAllowed(Boolean advancedSigAllowed)
  {
    this.advancedSigAllowed = advancedSigAllowed;
  }

  public String getClaimedIdentity()
  {
    return claimedIdentity;
  }

  public void setClaimedIdentity(String claimedIdentity)
  {
    this.claimedIdentity = claimedIdentity;
  }

  public String getCloudSigCBaseUrl()
  {
    return cloudSigCBaseUrl;
  }

  public void setCloudSigCBaseUrl(String cloudSigCBaseUrl)
  {
    this.cloudSigCBaseUrl = cloudSigCBaseUrl;
  }

  public String getCloudSigcAccountId()
  {
    return cloudSigcAccountId;
  }

  public void setCloudSigcAccountId(String cloudSigcAccountId)
  {
    this.cloudSigcAccountId = cloudSigcAccountId;
  }

  public Boolean getDeleted()
  {
    return deleted;
  }

  public void setDeleted(Boolean deleted)
  {
    this.deleted = deleted;
  }

  public Boolean getDigSealSigAllowed()
  {
    return digSealSigAllowed;
  }

  public void setDigSealSigAllowed(Boolean digSealSigAllowed)
  {
    this.digSealSigAllowed = digSealSigAllowed;
  }

  public Boolean getFlag()
  {
    return flag;
  }

  public void setFlag(Boolean flag)
  {
    this.flag = flag;
  }

  public String getMabClientId()
  {
    return mabClientId;
  }

  public void setMabClientId(String mabClientId)
  {
    this.mabClientId = mabClientId;
  }

  public String getMabClientSecret()
  {
    return mabClientSecret;
  }

  public void setMabClientSecret(String mabClientSecret)
  {
    this.mabClientSecret = mabClientSecret;
  }

  public String getMabRedirectUri()
  {
    return mabRedirectUri;
  }

  public void setMabRedirectUri(String mabRedirectUri)
  {
    this.mabRedirectUri = mabRedirectUri;
  }

  public Long getOrgId()
  {
    return orgId;
  }

  public void setOrgId(Long orgId)
  {
    this.orgId = orgId;
  }

  public Long getOwnerOrgId()
  {
    return ownerOrgId;
  }

  public void setOwnerOrgId(Long ownerOrgId)
  {
    this.ownerOrgId = ownerOrgId;
  }

  public String getPartnerRole()
  {
    return partnerRole;
  }

  public void setPartnerRole(String partnerRole)
  {
    this.partnerRole = partnerRole;
  }

  public String getPendingUrl()
  {
    return pendingUrl;
  }

  public void setPendingUrl(String pendingUrl)
  {
    this.pendingUrl = pendingUrl;
  }

  public String getPrefIdentVerType()
  {
    return prefIdentVerType;
  }

  public void setPrefIdentVerType(String prefIdentVerType)
  {
    this.prefIdentVerType = prefIdentVerType;
  }

  public Boolean getQualSigAllowed()
  {
    return qualSigAllowed;
  }

  public void setQualSigAllowed(Boolean qualSigAllowed)
  {
    this.qualSigAllowed = qualSigAllowed;
  }

  public Long getRemSigProvTypeId()
  {
    return remSigProvTypeId;
  }

  public void setRemSigProvTypeId(Long remSigProvTypeId)
  {
    this.remSigProvTypeId = remSigProvTypeId;
  }

  public String getSignMeApiUrl()
  {
    return signMeApiUrl;
  }

  public void setSignMeApiUrl(String signMeApiUrl)
  {
    this.signMeApiUrl = signMeApiUrl;
  }

  public String getSignMeWebUrl()
  {
    return signMeWebUrl;
  }

  public void setSignMeWebUrl(String signMeWebUrl)
  {
    this.signMeWebUrl = signMeWebUrl;
  }

  public String getSignUrl()
  {
    return signUrl;
  }

  public void setSignUrl(String signUrl)
  {
    this.signUrl = signUrl;
  }

  public String getVerifyEvidenceUrl()
  {
    return verifyEvidenceUrl;
  }

  public void setVerifyEvidenceUrl(String verifyEvidenceUrl)
  {
    this.verifyEvidenceUrl = verifyEvidenceUrl;
  }

  /** Whether the provider was set up by another organisation than the one it serves. */
  public boolean belongsToDifferentOrg()
  {
    // True only when both ids are set and differ. equals compares the numbers, which matters for
    // Long: with ownerOrgId 1000 and orgId 1000 held in separate Long objects, == could be false
    // but equals is true, so the result is false. With 5 and 7 the result is true. With either id
    // null the result is false, so a provider missing one id is never reported as belonging to a
    // different organisation.
    return ownerOrgId != null && orgId != null && !ownerOrgId.equals(orgId);
  }
}
