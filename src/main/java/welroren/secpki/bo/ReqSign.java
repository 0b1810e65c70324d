/*
 * Carries a sign request: the documents to sign, user, group and sign unit ids, softkey data,
 * timestamp and seal options, card-and-PIN waiting and application PIN credentials. getRequestName
 * names it Sign for the base request type. setApplicationPINAuthentication fills the three app PIN
 * fields in one call. cloneEveryThingButDocumentSigArray makes a copy with no documents, so the
 * same settings can be sent with different groups of documents.
 */
package welroren.secpki.bo;

import welroren.secpki.api.SecPKIRequest;

/**
 * Request to sign documents with the sign unit of a user or group.
 */
public class ReqSign extends SecPKIRequest implements Cloneable
{
  /**
   * Changing this value breaks deserialization of objects written under the old one.
   */
  private static final long serialVersionUID = 20261217001L;

  /**
   * documentSig is stored and returned as the same array reference, so changes to its elements
   * from outside reach this request. It is the one field the copy method clears.
   */
  private DocumentSig[] documentSig;
  private Boolean allowPseudonym;
  private byte[] encryptedSoftkey;
  private Boolean generateTimestamp;
  private Boolean includeToBeSignedData;
  private String softkeyPassword;
  private Boolean transferCompleteDocuments;
  private Integer userGroupId;
  /**
   * userId and userGroupId are Integers, while signUnitId and requestStartedByUserIdId are Longs.
   * Nothing here requires exactly one of them to be set.
   */
  private Integer userId;
  private Boolean waitForCardAndPin;
  /**
   * The timeout is an Integer with no range check; null and zero are stored as given.
   */
  private Integer waitForCardAndPinTimeoutSeconds;
  private Long signUnitId;
  private Boolean useSeal;
  private String appPinUser;
  private String appPinPassword;
  private String appPinSecret;
  /** The user (userIdId) on whose action the signature is requested, e.g. the signer of a portfolio step. */
  private Long requestStartedByUserIdId;

  public DocumentSig[] getDocumentSig()
  {
    return documentSig;
  }

  public void setDocumentSig(DocumentSig[] documentSig)
  {
    this.documentSig = documentSig;
  }

  public Boolean getAllowPseudonym()
  {
    return allowPseudonym;
  }

  public void setAllowPseudonym(Boolean allowPseudonym)
  {
    this.allowPseudonym = allowPseudonym;
  }

  public byte[] getEncryptedSoftkey()
  {
    return encryptedSoftkey;
  }

  public void setEncryptedSoftkey(byte[] encryptedSoftkey)
  {
    this.encryptedSoftkey = encryptedSoftkey;
  }

  public Boolean getGenerateTimestamp()
  {
    return generateTimestamp;
  }

  public void setGenerateTimestamp(Boolean generateTimestamp)
  {
    this.generateTimestamp = generateTimestamp;
  }

  public Boolean getIncludeToBeSignedData()
  {
    return includeToBeSignedData;
  }

  public void setIncludeToBeSignedData(Boolean includeToBeSignedData)
  {
    this.includeToBeSignedData = includeToBeSignedData;
  }

  public String getSoftkeyPassword()
  {
    return softkeyPassword;
  }

  public void setSoftkeyPassword(String softkeyPassword)
  {
    this.softkeyPassword = softkeyPassword;
  }

  public Boolean getTransferCompleteDocuments()
  {
    return transferCompleteDocuments;
  }

  public void setTransferCompleteDocuments(Boolean transferCompleteDocuments)
  {
    this.transferCompleteDocuments = transferCompleteDocuments;
  }

  public Integer getUserGroupId()
  {
    return userGroupId;
  }

  public void setUserGroupId(Integer userGroupId)
  {
    this.userGroupId = userGroupId;
  }

  public Integer getUserId()
  {
    return userId;
  }

  public void setUserId(Integer userId)
  {
    this.userId = userId;
  }

  public Boolean getWaitForCardAndPin()
  {
    return waitForCardAndPin;
  }

  public void setWaitForCardAndPin(Boolean waitForCardAndPin)
  {
    this.waitForCardAndPin = waitForCardAndPin;
  }

  public Integer getWaitForCardAndPinTimeoutSeconds()
  {
    return waitForCardAndPinTimeoutSeconds;
  }

  public void setWaitForCardAndPinTimeoutSeconds(Integer waitForCardAndPinTimeoutSeconds)
  {
    this.waitForCardAndPinTimeoutSeconds = waitForCardAndPinTimeoutSeconds;
  }

  public Long getSignUnitId()
  {
    return signUnitId;
  }

  public void setSignUnitId(Long signUnitId)
  {
    this.signUnitId = signUnitId;
  }

  public Boolean getUseSeal()
  {
    return useSeal;
  }

  public void setUseSeal(Boolean useSeal)
  {
    this.useSeal = useSeal;
  }

  public String getAppPinUser()
  {
    return appPinUser;
  }

  public void setAppPinUser(String appPinUser)
  {
    this.appPinUser = appPinUser;
  }

  public String getAppPinPassword()
  {
    return appPinPassword;
  }

  public void setAppPinPassword(String appPinPassword)
  {
    this.appPinPassword = appPinPassword;
  }

  public String getAppPinSecret()
  {
    return appPinSecret;
  }

  public void setAppPinSecret(String appPinSecret)
  {
    this.appPinSecret = appPinSecret;
  }

  public Long getRequestStartedByUserIdId()
  {
    return requestStartedByUserIdId;
  }

  public void setRequestStartedByUserIdId(Long requestStartedByUserIdId)
  {
    this.requestStartedByUserIdId = requestStartedByUserIdId;
  }

  @Override
  public String getRequestName()
  {
    // Returns a constant, the same for every instance whatever its fields hold.
    return "Sign";
  }

  /**
   * Overwrites all three app PIN fields together, so a null argument clears its field. The
   * separate setters change one field at a time.
   */
  public void setApplicationPINAuthentication(String user, String password, String secret)
  {
    this.appPinUser = user;
    this.appPinPassword = password;
    this.appPinSecret = secret;
  }

  /** A copy of this request without its documents, for sending the documents in several parts. */
  public ReqSign cloneEveryThingButDocumentSigArray()
  {
    try {
      // Only the copy's documentSig is then set to null. The original keeps its documents, and the
      // copy receives new ones through setDocumentSig.
      ReqSign copy = (ReqSign) clone();
      copy.documentSig = null;
      return copy;
    } catch (CloneNotSupportedException e) {
      // CloneNotSupportedException is checked. Wrapping it in the unchecked IllegalStateException
      // lets callers use this method without a throws clause.
      throw new IllegalStateException(e);
    }
  }
}
