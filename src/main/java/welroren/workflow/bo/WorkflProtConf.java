/*
 * Holds the settings for a portfolio's signature protocol: which signer details are required,
 * which items are added, two masking settings, the language, and the org and session user they
 * belong to. All values sit in nullable fields with plain accessors, and their names reach
 * BusinessObject through defAttributes. Only the three required flags also have primitive
 * is-accessors that treat null as false.
 */
package welroren.workflow.bo;

import java.util.Date;
import welroren.secsignerext.BusinessObject;

/**
 * What the signature protocol of a portfolio contains.
 */
public class WorkflProtConf extends BusinessObject
{
  private static final long serialVersionUID = 20261217001L;

  /**
   * defAttributes returns this array as it is on every call, so the order here is the order
   * callers see.
   */
  private static final String[] attributeNames = {
    "addressRequired",
    "mobileRequired",
    "nameRequired",
    "addAcademicTitle",
    "addAuthInfo",
    "addBrowserUserAgent",
    "addDateOfBirth",
    "addDownloadHistory",
    "addEmailAddress",
    "addEmailHistory",
    "addFullName",
    "addIpAddress",
    "addLoginInfo",
    "addLtaInfo",
    "addPlaceOfBirth",
    "addPrtfMetadata",
    "addSigApprvInfo",
    "addTelephoneNumber",
    "addWflActionInfo",
    "languageId",
    "maskEmailAddress",
    "maskTelephoneNumber",
    "modifiedDate",
    "sessionUserId",
    "orgId"
  };

  /**
   * The three required flags are Boolean so an unset value stays null; the matching is-methods
   * read null as false.
   */
  private Boolean addressRequired;
  private Boolean mobileRequired;
  private Boolean nameRequired;
  /**
   * These add flags have only getters returning the raw Boolean, so callers must handle null
   * themselves, unlike with the three required flags.
   */
  private Boolean addAcademicTitle;
  private Boolean addAuthInfo;
  private Boolean addBrowserUserAgent;
  private Boolean addDateOfBirth;
  private Boolean addDownloadHistory;
  private Boolean addEmailAddress;
  private Boolean addEmailHistory;
  private Boolean addFullName;
  private Boolean addIpAddress;
  private Boolean addLoginInfo;
  private Boolean addLtaInfo;
  private Boolean addPlaceOfBirth;
  private Boolean addPrtfMetadata;
  private Boolean addSigApprvInfo;
  private Boolean addTelephoneNumber;
  private Boolean addWflActionInfo;
  /**
   * Integer id kept as given; this class maps it to no language.
   */
  private Integer languageId;
  /**
   * Stored as Integers rather than flags; no range is checked and this class does not interpret
   * the values.
   */
  private Integer maskEmailAddress;
  private Integer maskTelephoneNumber;
  /**
   * Id of a session user, kept apart from orgId; neither is checked here.
   */
  private Long sessionUserId;
  private Long orgId;

  @Override
  public String[] defAttributes()
  {
    return attributeNames;
  }

  public Boolean getAddressRequired()
  {
    return addressRequired;
  }

  /**
   * Boolean.TRUE.equals gives false for both null and FALSE, so an unset flag counts as not
   * required.
   */
  public boolean isAddressRequired()
  {
    return Boolean.TRUE.equals(addressRequired);
  }

  /**
   * Storing null is allowed; isAddressRequired then reports false while getAddressRequired reports
   * null.
   */
  public void setAddressRequired(Boolean addressRequired)
  {
    this.addressRequired = addressRequired;
  }

  public Boolean getMobileRequired()
  {
    return mobileRequired;
  }

  /**
   * Same null-as-false rule as isAddressRequired.
   */
  public boolean isMobileRequired()
  {
    return Boolean.TRUE.equals(mobileRequired);
  }

  public void setMobileRequired(Boolean mobileRequired)
  {
    this.mobileRequired = mobileRequired;
  }

  public Boolean getNameRequired()
  {
    return nameRequired;
  }

  /**
   * Same null-as-false rule as isAddressRequired.
   */
  public boolean isNameRequired()
  {
    return Boolean.TRUE.equals(nameRequired);
  }

  public void setNameRequired(Boolean nameRequired)
  {
    this.nameRequired = nameRequired;
  }

  /**
   * Returns null when unset; no add flag has an is-variant.
   */
  public Boolean getAddAcademicTitle()
  {
    return addAcademicTitle;
  }

  /**
   * The add-flag setters store null, true or false as given, and null reads back as null rather
   * than false.
   */
  public void setAddAcademicTitle(Boolean addAcademicTitle)
  {
    this.addAcademicTitle = addAcademicTitle;
  }

  public Boolean getAddAuthInfo()
  {
    return addAuthInfo;
  }

  public void setAddAuthInfo(Boolean addAuthInfo)
  {
    this.addAuthInfo = addAuthInfo;
  }

  public Boolean getAddBrowserUserAgent()
  {
    return addBrowserUserAgent;
  }

  public void setAddBrowserUserAgent(Boolean addBrowserUserAgent)
  {
    this.addBrowserUserAgent = addBrowserUserAgent;
  }

  public Boolean getAddDateOfBirth()
  {
    return addDateOfBirth;
  }

  public void setAddDateOfBirth(Boolean addDateOfBirth)
  {
    this.addDateOfBirth = addDateOfBirth;
  }

  public Boolean getAddDownloadHistory()
  {
    return addDownloadHistory;
  }

  public void setAddDownloadHistory(Boolean addDownloadHistory)
  {
    this.addDownloadHistory = addDownloadHistory;
  }

  public Boolean getAddEmailAddress()
  {
    return addEmailAddress;
  }

  public void setAddEmailAddress(Boolean addEmailAddress)
  {
    this.addEmailAddress = addEmailAddress;
  }

  public Boolean getAddEmailHistory()
  {
    return addEmailHistory;
  }

  public void setAddEmailHistory(Boolean addEmailHistory)
  {
    this.addEmailHistory = addEmailHistory;
  }

  public Boolean getAddFullName()
  {
    return addFullName;
  }

  public void setAddFullName(Boolean addFullName)
  {
    this.addFullName = addFullName;
  }

  public Boolean getAddIpAddress()
  {
    return addIpAddress;
  }

  public void setAddIpAddress(Boolean addIpAddress)
  {
    this.addIpAddress = addIpAddress;
  }

  public Boolean getAddLoginInfo()
  {
    return addLoginInfo;
  }

  public void setAddLoginInfo(Boolean addLoginInfo)
  {
    this.addLoginInfo = addLoginInfo;
  }

  public Boolean getAddLtaInfo()
  {
    return addLtaInfo;
  }

  public void setAddLtaInfo(Boolean addLtaInfo)
  {
    this.addLtaInfo = addLtaInfo;
  }

  public Boolean getAddPlaceOfBirth()
  {
    return addPlaceOfBirth;
  }

  public void setAddPlaceOfBirth(Boolean addPlaceOfBirth)
  {
    this.addPlaceOfBirth = addPlaceOfBirth;
  }

  public Boolean getAddPrtfMetadata()
  {
    return addPrtfMetadata;
  }

  public void setAddPrtfMetadata(Boolean addPrtfMetadata)
  {
    this.addPrtfMetadata = addPrtfMetadata;
  }

  public Boolean getAddSigApprvInfo()
  {
    return addSigApprvInfo;
  }

  public void setAddSigApprvInfo(Boolean addSigApprvInfo)
  {
    this.addSigApprvInfo = addSigApprvInfo;
  }

  public Boolean getAddTelephoneNumber()
  {
    return addTelephoneNumber;
  }

  public void setAddTelephoneNumber(Boolean addTelephoneNumber)
  {
    this.addTelephoneNumber = addTelephoneNumber;
  }

  public Boolean getAddWflActionInfo()
  {
    return addWflActionInfo;
  }

  public void setAddWflActionInfo(Boolean addWflActionInfo)
  {
    this.addWflActionInfo = addWflActionInfo;
  }

  public Integer getLanguageId()
  {
    return languageId;
  }

  public void setLanguageId(Integer languageId)
  {
    this.languageId = languageId;
  }

  /**
   * Returns the stored Integer, possibly null; unboxing it to int without a check would throw.
   */
  public Integer getMaskEmailAddress()
  {
    return maskEmailAddress;
  }

  public void setMaskEmailAddress(Integer maskEmailAddress)
  {
    this.maskEmailAddress = maskEmailAddress;
  }

  public Integer getMaskTelephoneNumber()
  {
    return maskTelephoneNumber;
  }

  public void setMaskTelephoneNumber(Integer maskTelephoneNumber)
  {
    this.maskTelephoneNumber = maskTelephoneNumber;
  }

  /**
   * The Long id is returned as stored; nothing here fills it in from a session.
   */
  public Long getSessionUserId()
  {
    return sessionUserId;
  }

  public void setSessionUserId(Long sessionUserId)
  {
    this.sessionUserId = sessionUserId;
  }

  public Long getOrgId()
  {
    return orgId;
  }

  public void setOrgId(Long orgId)
  {
    this.orgId = orgId;
  }
}
