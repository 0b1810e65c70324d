/*
 * Holds the workflow settings of one organisation, identified by orgId, in two layers: typed
 * nullable columns with getters and setters (many Booleans also have an is-method that reads null
 * as false), and a string property map keyed in lowercase. getValue, getBooleanValue and
 * getIntValue look a key up in the map first and fall back to the column getter found by
 * reflection, so a map entry shadows a column of the same name. Settings kept only in the map have
 * typed getters that read the map directly. isActionAllowed and its variants test action type ids
 * against the comma-separated lists in allowedActions, externalActions and visibleActions.
 */
package welroren.workflow.bo;

import java.lang.reflect.Method;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import welroren.secsignerext.BusinessObject;
import welroren.secsignerext.Logger;
import welroren.secsignerext.PdfDocument;

/**
 * The workflow configuration of an organisation: typed settings stored as columns, plus a property
 * map (settings rows and extra keys, by lowercase key) that getValue reads before the columns.
 */
public class WorkflowConf extends BusinessObject
{
  private static final long serialVersionUID = 20261217001L;

  /**
   * defAttributes returns these names. getValue does not consult this array; it finds a column
   * through its public getter. A column added here therefore also needs a public no-argument get
   * or is method before getValue can read it.
   */
  private static final String[] attributeNames = {
    "actionOrder",
    "aiServerUrl",
    "archiveEmailAddress",
    "archiveMaxAgeDays",
    "archivePortfolioRetention",
    "checkInterval",
    "closuresAllowed",
    "closuresEnabled",
    "createTimestamp",
    "defaultActionId",
    "defaultSignerId",
    "delegatesEnabled",
    "directSigning",
    "emailAddressOnCancel",
    "emailAddressOnError",
    "expiredPortfolioRetention",
    "externalSignersEnabled",
    "finishedPortfolioRetention",
    "languageIndex",
    "lockDuration",
    "order",
    "orgId",
    "placeholderSignersEnabled",
    "remSigAccntInactiveDays",
    "remSigAccntUnusedDays",
    "required",
    "sealConfig",
    "sealTemplate",
    "sealingEnabled",
    "signaturePage",
    "signerReminderDays",
    "signerReminderInterval",
    "signingEnabled",
    "signingTimeOffset",
    "substitutesEnabled",
    "userGroupSignersEnabled",
    "addressBookSearchEnabled",
    "aiServerEnabled",
    "allowRegistrationDataChangesExternal",
    "allowRegistrationDataChangesInternal",
    "allowUserAccountExternal",
    "allowUserAccountInternal",
    "anonymizeExternalUsers",
    "autoSigPosEnabled",
    "collectionEnabled",
    "collectionSigningEnabled",
    "contingentSearchEnabled",
    "emailOtpForAccess",
    "externalSearchEnabled",
    "externalShadowAccount",
    "firstNameNormalized",
    "informStarterOnExpiry",
    "informStarterOnReminder",
    "initialsAllowed",
    "internalShadowAccount",
    "landlineNr",
    "lastNameNormalized",
    "mailOtpRequired",
    "mobilePhoneNr",
    "postalCapable",
    "pseudonymization",
    "pseudonymizeExternal",
    "pseudonymizeInternal",
    "remoteAdvancedSignatureAllowed",
    "remoteQualifiedSignatureAllowed",
    "remoteSealAllowed",
    "remoteSimpleSignatureAllowed",
    "replaceUnsafeFilenameChars",
    "saveAccountExternal",
    "saveDataInProfile",
    "saveExternalAccount",
    "scopeRestricted",
    "sealApprovalEnforced",
    "sealApprovalRequired",
    "secSignerAvailable",
    "shadowAccountsExternalUser",
    "shadowAccountsInternalUser",
    "showAllPhoneNrFields",
    "showIdentButtonExternal",
    "showIdentButtonInternal",
    "showLandlineNrFields",
    "showMobilePhoneNrFields",
    "sigApprovalUpdateEnabled",
    "simpleSignatureAllowed",
    "smsOtpDisabled",
    "smsOtpForAccess",
    "smsOtpRequired",
    "splitNamesEnabled",
    "stepAccessUpdateEnabled",
    "tenantSearchEnabled",
    "userGroupSearchAllowed",
    "accessOptionDefault",
    "accessOptionEnabled",
    "modifiedBy",
    "modifiedDate",
    "postalDistributionEnabled",
    "postalEnabled",
    "showExternalRmSigRegBtn",
    "showRmSigRegBtn",
    "signDocuments",
    "signProtocols",
    "timestampDocuments",
    "timestampProtocols",
    "identMatchEnabled",
    "allowedActions",
    "externalActions",
    "visibleActions",
    "delegateApprovalRequired",
    "uniqueWorkflowNames"
  };

  /**
   * Kept as the raw string; nothing in this class parses or checks it.
   */
  private String actionOrder;
  private String aiServerUrl;
  private String archiveEmailAddress;
  private Integer archiveMaxAgeDays;
  private Integer archivePortfolioRetention;
  private Integer checkInterval;
  private Boolean closuresAllowed;
  private Boolean closuresEnabled;
  private Boolean createTimestamp;
  /**
   * Plain id value; nothing here checks it against the allowed action lists.
   */
  private Long defaultActionId;
  private Long defaultSignerId;
  private Boolean delegatesEnabled;
  private Boolean directSigning;
  private String emailAddressOnCancel;
  private String emailAddressOnError;
  private Integer expiredPortfolioRetention;
  private Boolean externalSignersEnabled;
  private Integer finishedPortfolioRetention;
  private Integer languageIndex;
  private Integer lockDuration;
  private Integer order;
  /**
   * Key of the configuration, as named by getIdName; it stays null until setOrgId is called.
   */
  private Long orgId;
  private Boolean placeholderSignersEnabled;
  private Integer remSigAccntInactiveDays;
  private Integer remSigAccntUnusedDays;
  private Boolean required;
  private Long sealConfig;
  private Long sealTemplate;
  private Boolean sealingEnabled;
  private Integer signaturePage;
  private Integer signerReminderDays;
  private Integer signerReminderInterval;
  private Boolean signingEnabled;
  private Integer signingTimeOffset;
  private Boolean substitutesEnabled;
  private Boolean userGroupSignersEnabled;
  /**
   * From here to userGroupSearchAllowed, every Boolean column has a get method returning the
   * nullable value and an is method returning primitive true only for Boolean.TRUE.
   */
  private Boolean addressBookSearchEnabled;
  private Boolean aiServerEnabled;
  private Boolean allowRegistrationDataChangesExternal;
  private Boolean allowRegistrationDataChangesInternal;
  private Boolean allowUserAccountExternal;
  private Boolean allowUserAccountInternal;
  private Boolean anonymizeExternalUsers;
  private Boolean autoSigPosEnabled;
  private Boolean collectionEnabled;
  private Boolean collectionSigningEnabled;
  private Boolean contingentSearchEnabled;
  private Boolean emailOtpForAccess;
  private Boolean externalSearchEnabled;
  private Boolean externalShadowAccount;
  private Boolean firstNameNormalized;
  private Boolean informStarterOnExpiry;
  private Boolean informStarterOnReminder;
  private Boolean initialsAllowed;
  private Boolean internalShadowAccount;
  private Boolean landlineNr;
  private Boolean lastNameNormalized;
  private Boolean mailOtpRequired;
  private Boolean mobilePhoneNr;
  private Boolean postalCapable;
  private Boolean pseudonymization;
  private Boolean pseudonymizeExternal;
  private Boolean pseudonymizeInternal;
  private Boolean remoteAdvancedSignatureAllowed;
  private Boolean remoteQualifiedSignatureAllowed;
  private Boolean remoteSealAllowed;
  private Boolean remoteSimpleSignatureAllowed;
  private Boolean replaceUnsafeFilenameChars;
  private Boolean saveAccountExternal;
  private Boolean saveDataInProfile;
  private Boolean saveExternalAccount;
  private Boolean scopeRestricted;
  private Boolean sealApprovalEnforced;
  private Boolean sealApprovalRequired;
  private Boolean secSignerAvailable;
  private Boolean shadowAccountsExternalUser;
  private Boolean shadowAccountsInternalUser;
  private Boolean showAllPhoneNrFields;
  private Boolean showIdentButtonExternal;
  private Boolean showIdentButtonInternal;
  private Boolean showLandlineNrFields;
  private Boolean showMobilePhoneNrFields;
  private Boolean sigApprovalUpdateEnabled;
  private Boolean simpleSignatureAllowed;
  private Boolean smsOtpDisabled;
  private Boolean smsOtpForAccess;
  private Boolean smsOtpRequired;
  private Boolean splitNamesEnabled;
  private Boolean stepAccessUpdateEnabled;
  private Boolean tenantSearchEnabled;
  private Boolean userGroupSearchAllowed;
  /**
   * From accessOptionDefault through timestampProtocols there are only nullable getters. Callers
   * must handle null themselves, or use getBooleanValue, which treats null as false.
   */
  private Boolean accessOptionDefault;
  private Boolean accessOptionEnabled;
  private Long modifiedBy;
  private Boolean postalDistributionEnabled;
  private Boolean postalEnabled;
  private Boolean showExternalRmSigRegBtn;
  private Boolean showRmSigRegBtn;
  private Boolean signDocuments;
  private Boolean signProtocols;
  private Boolean timestampDocuments;
  private Boolean timestampProtocols;
  private Boolean identMatchEnabled;
  /**
   * Comma-separated action type ids read by listed. Null or blank means no restriction, so every
   * action type is allowed.
   */
  private String allowedActions;
  /**
   * Same format as allowedActions. An id counts as external only when it also passes
   * allowedActions; blank means every allowed id is external.
   */
  private String externalActions;
  /**
   * Same format and rule as externalActions, used by isActionVisible.
   */
  private String visibleActions;
  /**
   * Read only by requiresDelegateApproval, independently of delegatesEnabled.
   */
  private Boolean delegateApprovalRequired;
  private Boolean uniqueWorkflowNames;

  @Override
  public String[] defAttributes()
  {
    // Returns the shared static array itself, the same one for every instance.
    return attributeNames;
  }

  /**
   * One config per organisation, keyed by orgId like StripeConfig: updates go through
   * OrgConfigInheritance.updateOrgConfig, not the auto-id methods.
   */
  @Override
  public String getIdName()
  {
    return "orgId";
  }

  @Override
  public boolean isSimpleIdentifiable()
  {
    return false;
  }

  public String getActionOrder()
  {
    return actionOrder;
  }

  public void setActionOrder(String actionOrder)
  {
    this.actionOrder = actionOrder;
  }

  public String getAiServerUrl()
  {
    return aiServerUrl;
  }

  public void setAiServerUrl(String aiServerUrl)
  {
    this.aiServerUrl = aiServerUrl;
  }

  public String getArchiveEmailAddress()
  {
    return archiveEmailAddress;
  }

  public void setArchiveEmailAddress(String archiveEmailAddress)
  {
    this.archiveEmailAddress = archiveEmailAddress;
  }

  public Integer getArchiveMaxAgeDays()
  {
    return archiveMaxAgeDays;
  }

  public void setArchiveMaxAgeDays(Integer archiveMaxAgeDays)
  {
    this.archiveMaxAgeDays = archiveMaxAgeDays;
  }

  public Integer getArchivePortfolioRetention()
  {
    return archivePortfolioRetention;
  }

  public void setArchivePortfolioRetention(Integer archivePortfolioRetention)
  {
    this.archivePortfolioRetention = archivePortfolioRetention;
  }

  public Integer getCheckInterval()
  {
    return checkInterval;
  }

  public void setCheckInterval(Integer checkInterval)
  {
    this.checkInterval = checkInterval;
  }

  public Boolean getClosuresAllowed()
  {
    return closuresAllowed;
  }

  public void setClosuresAllowed(Boolean closuresAllowed)
  {
    this.closuresAllowed = closuresAllowed;
  }

  public Boolean getClosuresEnabled()
  {
    return closuresEnabled;
  }

  public void setClosuresEnabled(Boolean closuresEnabled)
  {
    this.closuresEnabled = closuresEnabled;
  }

  public Boolean getCreateTimestamp()
  {
    return createTimestamp;
  }

  public void setCreateTimestamp(Boolean createTimestamp)
  {
    this.createTimestamp = createTimestamp;
  }

  public Long getDefaultActionId()
  {
    return defaultActionId;
  }

  public void setDefaultActionId(Long defaultActionId)
  {
    this.defaultActionId = defaultActionId;
  }

  public Long getDefaultSignerId()
  {
    return defaultSignerId;
  }

  public void setDefaultSignerId(Long defaultSignerId)
  {
    this.defaultSignerId = defaultSignerId;
  }

  public Boolean getDelegatesEnabled()
  {
    // allowsSignerDelegation reads the column through this getter; a null value there means
    // delegation is off.
    return delegatesEnabled;
  }

  public void setDelegatesEnabled(Boolean delegatesEnabled)
  {
    this.delegatesEnabled = delegatesEnabled;
  }

  public Boolean getDirectSigning()
  {
    return directSigning;
  }

  public void setDirectSigning(Boolean directSigning)
  {
    this.directSigning = directSigning;
  }

  public String getEmailAddressOnCancel()
  {
    return emailAddressOnCancel;
  }

  public void setEmailAddressOnCancel(String emailAddressOnCancel)
  {
    this.emailAddressOnCancel = emailAddressOnCancel;
  }

  public String getEmailAddressOnError()
  {
    return emailAddressOnError;
  }

  public void setEmailAddressOnError(String emailAddressOnError)
  {
    this.emailAddressOnError = emailAddressOnError;
  }

  public Integer getExpiredPortfolioRetention()
  {
    return expiredPortfolioRetention;
  }

  public void setExpiredPortfolioRetention(Integer expiredPortfolioRetention)
  {
    this.expiredPortfolioRetention = expiredPortfolioRetention;
  }

  public Boolean getExternalSignersEnabled()
  {
    return externalSignersEnabled;
  }

  public void setExternalSignersEnabled(Boolean externalSignersEnabled)
  {
    this.externalSignersEnabled = externalSignersEnabled;
  }

  public Integer getFinishedPortfolioRetention()
  {
    return finishedPortfolioRetention;
  }

  public void setFinishedPortfolioRetention(Integer finishedPortfolioRetention)
  {
    this.finishedPortfolioRetention = finishedPortfolioRetention;
  }

  public Integer getLanguageIndex()
  {
    return languageIndex;
  }

  public void setLanguageIndex(Integer languageIndex)
  {
    this.languageIndex = languageIndex;
  }

  public Integer getLockDuration()
  {
    return lockDuration;
  }

  public void setLockDuration(Integer lockDuration)
  {
    this.lockDuration = lockDuration;
  }

  /**
   * Nullable Integer with no range check in this class.
   */
  public Integer getOrder()
  {
    return order;
  }

  public void setOrder(Integer order)
  {
    this.order = order;
  }

  public Long getOrgId()
  {
    return orgId;
  }

  public void setOrgId(Long orgId)
  {
    // Changing orgId changes the value that getIdName names as the key of this configuration.
    this.orgId = orgId;
  }

  public Boolean getPlaceholderSignersEnabled()
  {
    return placeholderSignersEnabled;
  }

  public void setPlaceholderSignersEnabled(Boolean placeholderSignersEnabled)
  {
    this.placeholderSignersEnabled = placeholderSignersEnabled;
  }

  public Integer getRemSigAccntInactiveDays()
  {
    return remSigAccntInactiveDays;
  }

  public void setRemSigAccntInactiveDays(Integer remSigAccntInactiveDays)
  {
    this.remSigAccntInactiveDays = remSigAccntInactiveDays;
  }

  public Integer getRemSigAccntUnusedDays()
  {
    return remSigAccntUnusedDays;
  }

  public void setRemSigAccntUnusedDays(Integer remSigAccntUnusedDays)
  {
    this.remSigAccntUnusedDays = remSigAccntUnusedDays;
  }

  public Boolean getRequired()
  {
    return required;
  }

  public void setRequired(Boolean required)
  {
    this.required = required;
  }

  public Long getSealConfig()
  {
    return sealConfig;
  }

  public void setSealConfig(Long sealConfig)
  {
    this.sealConfig = sealConfig;
  }

  public Long getSealTemplate()
  {
    return sealTemplate;
  }

  public void setSealTemplate(Long sealTemplate)
  {
    this.sealTemplate = sealTemplate;
  }

  public Boolean getSealingEnabled()
  {
    return sealingEnabled;
  }

  public void setSealingEnabled(Boolean sealingEnabled)
  {
    this.sealingEnabled = sealingEnabled;
  }

  public Integer getSignaturePage()
  {
    return signaturePage;
  }

  public void setSignaturePage(Integer signaturePage)
  {
    this.signaturePage = signaturePage;
  }

  public Integer getSignerReminderDays()
  {
    return signerReminderDays;
  }

  public void setSignerReminderDays(Integer signerReminderDays)
  {
    this.signerReminderDays = signerReminderDays;
  }

  public Integer getSignerReminderInterval()
  {
    return signerReminderInterval;
  }

  public void setSignerReminderInterval(Integer signerReminderInterval)
  {
    this.signerReminderInterval = signerReminderInterval;
  }

  public Boolean getSigningEnabled()
  {
    return signingEnabled;
  }

  public void setSigningEnabled(Boolean signingEnabled)
  {
    this.signingEnabled = signingEnabled;
  }

  public Integer getSigningTimeOffset()
  {
    return signingTimeOffset;
  }

  public void setSigningTimeOffset(Integer signingTimeOffset)
  {
    this.signingTimeOffset = signingTimeOffset;
  }

  public Boolean getSubstitutesEnabled()
  {
    return substitutesEnabled;
  }

  public void setSubstitutesEnabled(Boolean substitutesEnabled)
  {
    this.substitutesEnabled = substitutesEnabled;
  }

  public Boolean getUserGroupSignersEnabled()
  {
    return userGroupSignersEnabled;
  }

  public void setUserGroupSignersEnabled(Boolean userGroupSignersEnabled)
  {
    this.userGroupSignersEnabled = userGroupSignersEnabled;
  }

  public Boolean getAddressBookSearchEnabled()
  {
    return addressBookSearchEnabled;
  }

  public boolean isAddressBookSearchEnabled()
  {
    // A null column gives false, so an unset flag and an explicit FALSE look the same here;
    // getAddressBookSearchEnabled keeps the difference.
    return Boolean.TRUE.equals(addressBookSearchEnabled);
  }

  public void setAddressBookSearchEnabled(Boolean addressBookSearchEnabled)
  {
    this.addressBookSearchEnabled = addressBookSearchEnabled;
  }

  public Boolean getAiServerEnabled()
  {
    return aiServerEnabled;
  }

  public boolean isAiServerEnabled()
  {
    // Reads only the flag; it does not check whether aiServerUrl is set.
    return Boolean.TRUE.equals(aiServerEnabled);
  }

  public void setAiServerEnabled(Boolean aiServerEnabled)
  {
    this.aiServerEnabled = aiServerEnabled;
  }

  public Boolean getAllowRegistrationDataChangesExternal()
  {
    return allowRegistrationDataChangesExternal;
  }

  public boolean isAllowRegistrationDataChangesExternal()
  {
    return Boolean.TRUE.equals(allowRegistrationDataChangesExternal);
  }

  public void setAllowRegistrationDataChangesExternal(Boolean allowRegistrationDataChangesExternal)
  {
    this.allowRegistrationDataChangesExternal = allowRegistrationDataChangesExternal;
  }

  public Boolean getAllowRegistrationDataChangesInternal()
  {
    return allowRegistrationDataChangesInternal;
  }

  public boolean isAllowRegistrationDataChangesInternal()
  {
    return Boolean.TRUE.equals(allowRegistrationDataChangesInternal);
  }

  public void setAllowRegistrationDataChangesInternal(Boolean allowRegistrationDataChangesInternal)
  {
    this.allowRegistrationDataChangesInternal = allowRegistrationDataChangesInternal;
  }

  public Boolean getAllowUserAccountExternal()
  {
    return allowUserAccountExternal;
  }

  public boolean isAllowUserAccountExternal()
  {
    return Boolean.TRUE.equals(allowUserAccountExternal);
  }

  public void setAllowUserAccountExternal(Boolean allowUserAccountExternal)
  {
    this.allowUserAccountExternal = allowUserAccountExternal;
  }

  public Boolean getAllowUserAccountInternal()
  {
    return allowUserAccountInternal;
  }

  public boolean isAllowUserAccountInternal()
  {
    return Boolean.TRUE.equals(allowUserAccountInternal);
  }

  public void setAllowUserAccountInternal(Boolean allowUserAccountInternal)
  {
    this.allowUserAccountInternal = allowUserAccountInternal;
  }

  public Boolean getAnonymizeExternalUsers()
  {
    return anonymizeExternalUsers;
  }

  public boolean isAnonymizeExternalUsers()
  {
    return Boolean.TRUE.equals(anonymizeExternalUsers);
  }

  public void setAnonymizeExternalUsers(Boolean anonymizeExternalUsers)
  {
    this.anonymizeExternalUsers = anonymizeExternalUsers;
  }

  public Boolean getAutoSigPosEnabled()
  {
    return autoSigPosEnabled;
  }

  public boolean isAutoSigPosEnabled()
  {
    return Boolean.TRUE.equals(autoSigPosEnabled);
  }

  public void setAutoSigPosEnabled(Boolean autoSigPosEnabled)
  {
    this.autoSigPosEnabled = autoSigPosEnabled;
  }

  public Boolean getCollectionEnabled()
  {
    return collectionEnabled;
  }

  public boolean isCollectionEnabled()
  {
    return Boolean.TRUE.equals(collectionEnabled);
  }

  public void setCollectionEnabled(Boolean collectionEnabled)
  {
    this.collectionEnabled = collectionEnabled;
  }

  public Boolean getCollectionSigningEnabled()
  {
    return collectionSigningEnabled;
  }

  public boolean isCollectionSigningEnabled()
  {
    return Boolean.TRUE.equals(collectionSigningEnabled);
  }

  public void setCollectionSigningEnabled(Boolean collectionSigningEnabled)
  {
    this.collectionSigningEnabled = collectionSigningEnabled;
  }

  public Boolean getContingentSearchEnabled()
  {
    return contingentSearchEnabled;
  }

  public boolean isContingentSearchEnabled()
  {
    return Boolean.TRUE.equals(contingentSearchEnabled);
  }

  public void setContingentSearchEnabled(Boolean contingentSearchEnabled)
  {
    this.contingentSearchEnabled = contingentSearchEnabled;
  }

  public Boolean getEmailOtpForAccess()
  {
    return emailOtpForAccess;
  }

  public boolean isEmailOtpForAccess()
  {
    return Boolean.TRUE.equals(emailOtpForAccess);
  }

  public void setEmailOtpForAccess(Boolean emailOtpForAccess)
  {
    this.emailOtpForAccess = emailOtpForAccess;
  }

  public Boolean getExternalSearchEnabled()
  {
    return externalSearchEnabled;
  }

  public boolean isExternalSearchEnabled()
  {
    return Boolean.TRUE.equals(externalSearchEnabled);
  }

  public void setExternalSearchEnabled(Boolean externalSearchEnabled)
  {
    this.externalSearchEnabled = externalSearchEnabled;
  }

  public Boolean getExternalShadowAccount()
  {
    return externalShadowAccount;
  }

  public boolean isExternalShadowAccount()
  {
    return Boolean.TRUE.equals(externalShadowAccount);
  }

  public void setExternalShadowAccount(Boolean externalShadowAccount)
  {
    this.externalShadowAccount = externalShadowAccount;
  }

  public Boolean getFirstNameNormalized()
  {
    return firstNameNormalized;
  }

  public boolean isFirstNameNormalized()
  {
    return Boolean.TRUE.equals(firstNameNormalized);
  }

  public void setFirstNameNormalized(Boolean firstNameNormalized)
  {
    this.firstNameNormalized = firstNameNormalized;
  }

  public Boolean getInformStarterOnExpiry()
  {
    return informStarterOnExpiry;
  }

  public boolean isInformStarterOnExpiry()
  {
    return Boolean.TRUE.equals(informStarterOnExpiry);
  }

  public void setInformStarterOnExpiry(Boolean informStarterOnExpiry)
  {
    this.informStarterOnExpiry = informStarterOnExpiry;
  }

  public Boolean getInformStarterOnReminder()
  {
    return informStarterOnReminder;
  }

  public boolean isInformStarterOnReminder()
  {
    return Boolean.TRUE.equals(informStarterOnReminder);
  }

  public void setInformStarterOnReminder(Boolean informStarterOnReminder)
  {
    this.informStarterOnReminder = informStarterOnReminder;
  }

  public Boolean getInitialsAllowed()
  {
    return initialsAllowed;
  }

  public boolean isInitialsAllowed()
  {
    return Boolean.TRUE.equals(initialsAllowed);
  }

  public void setInitialsAllowed(Boolean initialsAllowed)
  {
    this.initialsAllowed = initialsAllowed;
  }

  public Boolean getInternalShadowAccount()
  {
    return internalShadowAccount;
  }

  public boolean isInternalShadowAccount()
  {
    return Boolean.TRUE.equals(internalShadowAccount);
  }

  public void setInternalShadowAccount(Boolean internalShadowAccount)
  {
    this.internalShadowAccount = internalShadowAccount;
  }

  public Boolean getLandlineNr()
  {
    return landlineNr;
  }

  public boolean isLandlineNr()
  {
    return Boolean.TRUE.equals(landlineNr);
  }

  public void setLandlineNr(Boolean landlineNr)
  {
    this.landlineNr = landlineNr;
  }

  public Boolean getLastNameNormalized()
  {
    return lastNameNormalized;
  }

  public boolean isLastNameNormalized()
  {
    return Boolean.TRUE.equals(lastNameNormalized);
  }

  public void setLastNameNormalized(Boolean lastNameNormalized)
  {
    this.lastNameNormalized = lastNameNormalized;
  }

  public Boolean getMailOtpRequired()
  {
    return mailOtpRequired;
  }

  public boolean isMailOtpRequired()
  {
    return Boolean.TRUE.equals(mailOtpRequired);
  }

  public void setMailOtpRequired(Boolean mailOtpRequired)
  {
    this.mailOtpRequired = mailOtpRequired;
  }

  public Boolean getMobilePhoneNr()
  {
    return mobilePhoneNr;
  }

  public boolean isMobilePhoneNr()
  {
    return Boolean.TRUE.equals(mobilePhoneNr);
  }

  public void setMobilePhoneNr(Boolean mobilePhoneNr)
  {
    this.mobilePhoneNr = mobilePhoneNr;
  }

  public Boolean getPostalCapable()
  {
    return postalCapable;
  }

  public boolean isPostalCapable()
  {
    return Boolean.TRUE.equals(postalCapable);
  }

  public void setPostalCapable(Boolean postalCapable)
  {
    this.postalCapable = postalCapable;
  }

  public Boolean getPseudonymization()
  {
    return pseudonymization;
  }

  public boolean isPseudonymization()
  {
    return Boolean.TRUE.equals(pseudonymization);
  }

  public void setPseudonymization(Boolean pseudonymization)
  {
    this.pseudonymization = pseudonymization;
  }

  public Boolean getPseudonymizeExternal()
  {
    return pseudonymizeExternal;
  }

  public boolean isPseudonymizeExternal()
  {
    return Boolean.TRUE.equals(pseudonymizeExternal);
  }

  public void setPseudonymizeExternal(Boolean pseudonymizeExternal)
  {
    this.pseudonymizeExternal = pseudonymizeExternal;
  }

  public Boolean getPseudonymizeInternal()
  {
    return pseudonymizeInternal;
  }

  public boolean isPseudonymizeInternal()
  {
    return Boolean.TRUE.equals(pseudonymizeInternal);
  }

  public void setPseudonymizeInternal(Boolean pseudonymizeInternal)
  {
    this.pseudonymizeInternal = pseudonymizeInternal;
  }

  public Boolean getRemoteAdvancedSignatureAllowed()
  {
    return remoteAdvancedSignatureAllowed;
  }

  public boolean isRemoteAdvancedSignatureAllowed()
  {
    return Boolean.TRUE.equals(remoteAdvancedSignatureAllowed);
  }

  public void setRemoteAdvancedSignatureAllowed(Boolean remoteAdvancedSignatureAllowed)
  {
    this.remoteAdvancedSignatureAllowed = remoteAdvancedSignatureAllowed;
  }

  public Boolean getRemoteQualifiedSignatureAllowed()
  {
    return remoteQualifiedSignatureAllowed;
  }

  public boolean isRemoteQualifiedSignatureAllowed()
  {
    return Boolean.TRUE.equals(remoteQualifiedSignatureAllowed);
  }

  public void setRemoteQualifiedSignatureAllowed(Boolean remoteQualifiedSignatureAllowed)
  {
    this.remoteQualifiedSignatureAllowed = remoteQualifiedSignatureAllowed;
  }

  public Boolean getRemoteSealAllowed()
  {
    return remoteSealAllowed;
  }

  public boolean isRemoteSealAllowed()
  {
    return Boolean.TRUE.equals(remoteSealAllowed);
  }

  public void setRemoteSealAllowed(Boolean remoteSealAllowed)
  {
    this.remoteSealAllowed = remoteSealAllowed;
  }

  public Boolean getRemoteSimpleSignatureAllowed()
  {
    return remoteSimpleSignatureAllowed;
  }

  public boolean isRemoteSimpleSignatureAllowed()
  {
    return Boolean.TRUE.equals(remoteSimpleSignatureAllowed);
  }

  public void setRemoteSimpleSignatureAllowed(Boolean remoteSimpleSignatureAllowed)
  {
    this.remoteSimpleSignatureAllowed = remoteSimpleSignatureAllowed;
  }

  public Boolean getReplaceUnsafeFilenameChars()
  {
    return replaceUnsafeFilenameChars;
  }

  public boolean isReplaceUnsafeFilenameChars()
  {
    return Boolean.TRUE.equals(replaceUnsafeFilenameChars);
  }

  public void setReplaceUnsafeFilenameChars(Boolean replaceUnsafeFilenameChars)
  {
    this.replaceUnsafeFilenameChars = replaceUnsafeFilenameChars;
  }

  public Boolean getSaveAccountExternal()
  {
    return saveAccountExternal;
  }

  public boolean isSaveAccountExternal()
  {
    return Boolean.TRUE.equals(saveAccountExternal);
  }

  public void setSaveAccountExternal(Boolean saveAccountExternal)
  {
    this.saveAccountExternal = saveAccountExternal;
  }

  public Boolean getSaveDataInProfile()
  {
    return saveDataInProfile;
  }

  public boolean isSaveDataInProfile()
  {
    return Boolean.TRUE.equals(saveDataInProfile);
  }

  public void setSaveDataInProfile(Boolean saveDataInProfile)
  {
    this.saveDataInProfile = saveDataInProfile;
  }

  public Boolean getSaveExternalAccount()
  {
    return saveExternalAccount;
  }

  public boolean isSaveExternalAccount()
  {
    return Boolean.TRUE.equals(saveExternalAccount);
  }

  public void setSaveExternalAccount(Boolean saveExternalAccount)
  {
    this.saveExternalAccount = saveExternalAccount;
  }

  public Boolean getScopeRestricted()
  {
    return scopeRestricted;
  }

  public boolean isScopeRestricted()
  {
    return Boolean.TRUE.equals(scopeRestricted);
  }

  public void setScopeRestricted(Boolean scopeRestricted)
  {
    this.scopeRestricted = scopeRestricted;
  }

  public Boolean getSealApprovalEnforced()
  {
    return sealApprovalEnforced;
  }

  public boolean isSealApprovalEnforced()
  {
    return Boolean.TRUE.equals(sealApprovalEnforced);
  }

  public void setSealApprovalEnforced(Boolean sealApprovalEnforced)
  {
    this.sealApprovalEnforced = sealApprovalEnforced;
  }

  public Boolean getSealApprovalRequired()
  {
    return sealApprovalRequired;
  }

  public boolean isSealApprovalRequired()
  {
    return Boolean.TRUE.equals(sealApprovalRequired);
  }

  public void setSealApprovalRequired(Boolean sealApprovalRequired)
  {
    this.sealApprovalRequired = sealApprovalRequired;
  }

  public Boolean getSecSignerAvailable()
  {
    return secSignerAvailable;
  }

  public boolean isSecSignerAvailable()
  {
    return Boolean.TRUE.equals(secSignerAvailable);
  }

  public void setSecSignerAvailable(Boolean secSignerAvailable)
  {
    this.secSignerAvailable = secSignerAvailable;
  }

  public Boolean getShadowAccountsExternalUser()
  {
    return shadowAccountsExternalUser;
  }

  public boolean isShadowAccountsExternalUser()
  {
    return Boolean.TRUE.equals(shadowAccountsExternalUser);
  }

  public void setShadowAccountsExternalUser(Boolean shadowAccountsExternalUser)
  {
    this.shadowAccountsExternalUser = shadowAccountsExternalUser;
  }

  public Boolean getShadowAccountsInternalUser()
  {
    return shadowAccountsInternalUser;
  }

  public boolean isShadowAccountsInternalUser()
  {
    return Boolean.TRUE.equals(shadowAccountsInternalUser);
  }

  public void setShadowAccountsInternalUser(Boolean shadowAccountsInternalUser)
  {
    this.shadowAccountsInternalUser = shadowAccountsInternalUser;
  }

  public Boolean getShowAllPhoneNrFields()
  {
    return showAllPhoneNrFields;
  }

  public boolean isShowAllPhoneNrFields()
  {
    return Boolean.TRUE.equals(showAllPhoneNrFields);
  }

  public void setShowAllPhoneNrFields(Boolean showAllPhoneNrFields)
  {
    this.showAllPhoneNrFields = showAllPhoneNrFields;
  }

  public Boolean getShowIdentButtonExternal()
  {
    return showIdentButtonExternal;
  }

  public boolean isShowIdentButtonExternal()
  {
    return Boolean.TRUE.equals(showIdentButtonExternal);
  }

  public void setShowIdentButtonExternal(Boolean showIdentButtonExternal)
  {
    this.showIdentButtonExternal = showIdentButtonExternal;
  }

  public Boolean getShowIdentButtonInternal()
  {
    return showIdentButtonInternal;
  }

  public boolean isShowIdentButtonInternal()
  {
    return Boolean.TRUE.equals(showIdentButtonInternal);
  }

  public void setShowIdentButtonInternal(Boolean showIdentButtonInternal)
  {
    this.showIdentButtonInternal = showIdentButtonInternal;
  }

  public Boolean getShowLandlineNrFields()
  {
    return showLandlineNrFields;
  }

  public boolean isShowLandlineNrFields()
  {
    return Boolean.TRUE.equals(showLandlineNrFields);
  }

  public void setShowLandlineNrFields(Boolean showLandlineNrFields)
  {
    this.showLandlineNrFields = showLandlineNrFields;
  }

  public Boolean getShowMobilePhoneNrFields()
  {
    return showMobilePhoneNrFields;
  }

  public boolean isShowMobilePhoneNrFields()
  {
    return Boolean.TRUE.equals(showMobilePhoneNrFields);
  }

  public void setShowMobilePhoneNrFields(Boolean showMobilePhoneNrFields)
  {
    this.showMobilePhoneNrFields = showMobilePhoneNrFields;
  }

  public Boolean getSigApprovalUpdateEnabled()
  {
    return sigApprovalUpdateEnabled;
  }

  public boolean isSigApprovalUpdateEnabled()
  {
    return Boolean.TRUE.equals(sigApprovalUpdateEnabled);
  }

  public void setSigApprovalUpdateEnabled(Boolean sigApprovalUpdateEnabled)
  {
    this.sigApprovalUpdateEnabled = sigApprovalUpdateEnabled;
  }

  public Boolean getSimpleSignatureAllowed()
  {
    return simpleSignatureAllowed;
  }

  public boolean isSimpleSignatureAllowed()
  {
    return Boolean.TRUE.equals(simpleSignatureAllowed);
  }

  public void setSimpleSignatureAllowed(Boolean simpleSignatureAllowed)
  {
    this.simpleSignatureAllowed = simpleSignatureAllowed;
  }

  public Boolean getSmsOtpDisabled()
  {
    return smsOtpDisabled;
  }

  public boolean isSmsOtpDisabled()
  {
    // Returns false when the column is null, so an unset value reads as SMS OTP not disabled.
    return Boolean.TRUE.equals(smsOtpDisabled);
  }

  public void setSmsOtpDisabled(Boolean smsOtpDisabled)
  {
    this.smsOtpDisabled = smsOtpDisabled;
  }

  public Boolean getSmsOtpForAccess()
  {
    return smsOtpForAccess;
  }

  public boolean isSmsOtpForAccess()
  {
    return Boolean.TRUE.equals(smsOtpForAccess);
  }

  public void setSmsOtpForAccess(Boolean smsOtpForAccess)
  {
    this.smsOtpForAccess = smsOtpForAccess;
  }

  public Boolean getSmsOtpRequired()
  {
    return smsOtpRequired;
  }

  public boolean isSmsOtpRequired()
  {
    return Boolean.TRUE.equals(smsOtpRequired);
  }

  public void setSmsOtpRequired(Boolean smsOtpRequired)
  {
    this.smsOtpRequired = smsOtpRequired;
  }

  public Boolean getSplitNamesEnabled()
  {
    return splitNamesEnabled;
  }

  public boolean isSplitNamesEnabled()
  {
    return Boolean.TRUE.equals(splitNamesEnabled);
  }

  public void setSplitNamesEnabled(Boolean splitNamesEnabled)
  {
    this.splitNamesEnabled = splitNamesEnabled;
  }

  public Boolean getStepAccessUpdateEnabled()
  {
    return stepAccessUpdateEnabled;
  }

  public boolean isStepAccessUpdateEnabled()
  {
    return Boolean.TRUE.equals(stepAccessUpdateEnabled);
  }

  public void setStepAccessUpdateEnabled(Boolean stepAccessUpdateEnabled)
  {
    this.stepAccessUpdateEnabled = stepAccessUpdateEnabled;
  }

  public Boolean getTenantSearchEnabled()
  {
    return tenantSearchEnabled;
  }

  public boolean isTenantSearchEnabled()
  {
    return Boolean.TRUE.equals(tenantSearchEnabled);
  }

  public void setTenantSearchEnabled(Boolean tenantSearchEnabled)
  {
    this.tenantSearchEnabled = tenantSearchEnabled;
  }

  public Boolean getUserGroupSearchAllowed()
  {
    return userGroupSearchAllowed;
  }

  public boolean isUserGroupSearchAllowed()
  {
    return Boolean.TRUE.equals(userGroupSearchAllowed);
  }

  public void setUserGroupSearchAllowed(Boolean userGroupSearchAllowed)
  {
    this.userGroupSearchAllowed = userGroupSearchAllowed;
  }

  public Boolean getAccessOptionDefault()
  {
    // There is no is-method for this column, so null reaches the caller unchanged.
    return accessOptionDefault;
  }

  public void setAccessOptionDefault(Boolean accessOptionDefault)
  {
    this.accessOptionDefault = accessOptionDefault;
  }

  public Boolean getAccessOptionEnabled()
  {
    return accessOptionEnabled;
  }

  public void setAccessOptionEnabled(Boolean accessOptionEnabled)
  {
    this.accessOptionEnabled = accessOptionEnabled;
  }

  public Long getModifiedBy()
  {
    return modifiedBy;
  }

  public void setModifiedBy(Long modifiedBy)
  {
    this.modifiedBy = modifiedBy;
  }

  public Boolean getPostalDistributionEnabled()
  {
    return postalDistributionEnabled;
  }

  public void setPostalDistributionEnabled(Boolean postalDistributionEnabled)
  {
    this.postalDistributionEnabled = postalDistributionEnabled;
  }

  public Boolean getPostalEnabled()
  {
    return postalEnabled;
  }

  public void setPostalEnabled(Boolean postalEnabled)
  {
    this.postalEnabled = postalEnabled;
  }

  public Boolean getShowExternalRmSigRegBtn()
  {
    return showExternalRmSigRegBtn;
  }

  public void setShowExternalRmSigRegBtn(Boolean showExternalRmSigRegBtn)
  {
    this.showExternalRmSigRegBtn = showExternalRmSigRegBtn;
  }

  public Boolean getShowRmSigRegBtn()
  {
    return showRmSigRegBtn;
  }

  public void setShowRmSigRegBtn(Boolean showRmSigRegBtn)
  {
    this.showRmSigRegBtn = showRmSigRegBtn;
  }

  public Boolean getSignDocuments()
  {
    return signDocuments;
  }

  public void setSignDocuments(Boolean signDocuments)
  {
    this.signDocuments = signDocuments;
  }

  public Boolean getSignProtocols()
  {
    return signProtocols;
  }

  public void setSignProtocols(Boolean signProtocols)
  {
    this.signProtocols = signProtocols;
  }

  public Boolean getTimestampDocuments()
  {
    return timestampDocuments;
  }

  public void setTimestampDocuments(Boolean timestampDocuments)
  {
    this.timestampDocuments = timestampDocuments;
  }

  public Boolean getTimestampProtocols()
  {
    return timestampProtocols;
  }

  public void setTimestampProtocols(Boolean timestampProtocols)
  {
    this.timestampProtocols = timestampProtocols;
  }

  public Boolean getIdentMatchEnabled()
  {
    return identMatchEnabled;
  }

  public boolean isIdentMatchEnabled()
  {
    // identMatchEnabled has an is-method, unlike the columns declared around it, so null reads as
    // false here.
    return Boolean.TRUE.equals(identMatchEnabled);
  }

  public void setIdentMatchEnabled(Boolean identMatchEnabled)
  {
    this.identMatchEnabled = identMatchEnabled;
  }

  public String getAllowedActions()
  {
    // The raw comma-separated list; isActionAllowed interprets it through listed.
    return allowedActions;
  }

  public void setAllowedActions(String allowedActions)
  {
    this.allowedActions = allowedActions;
  }

  public String getExternalActions()
  {
    return externalActions;
  }

  public void setExternalActions(String externalActions)
  {
    this.externalActions = externalActions;
  }

  public String getVisibleActions()
  {
    return visibleActions;
  }

  public void setVisibleActions(String visibleActions)
  {
    this.visibleActions = visibleActions;
  }

  public Boolean getDelegateApprovalRequired()
  {
    return delegateApprovalRequired;
  }

  public void setDelegateApprovalRequired(Boolean delegateApprovalRequired)
  {
    this.delegateApprovalRequired = delegateApprovalRequired;
  }

  public Boolean getUniqueWorkflowNames()
  {
    return uniqueWorkflowNames;
  }

  public void setUniqueWorkflowNames(Boolean uniqueWorkflowNames)
  {
    this.uniqueWorkflowNames = uniqueWorkflowNames;
  }

  /** Settings and extra properties by lowercase key; they take precedence over the columns. */
  private Map<String, String> propertyMap = new HashMap<>();

  /**
   * Returns the live map, not a copy. Entries put through it must use lowercase keys, because
   * getValue lowercases the key before the lookup and would otherwise miss them.
   */
  public Map<String, String> getPropertyMap()
  {
    return propertyMap;
  }

  public void setPropertyMap(Map<?, ?> map)
  {
    // The old map is replaced, not merged, so earlier entries are dropped even when the new map
    // lacks their keys.
    propertyMap = new HashMap<>();
    // A null argument leaves an empty map; every lookup then falls through to the columns.
    if (map != null) {
      map.forEach((k, v) -> {
        // Entries with a null key are skipped; keys of other types are converted with toString.
        if (k != null) {
          // Keys are lowercased, so {"Concurrent": "1"} is stored as "concurrent" → "1". Two keys
          // differing only in case collide, and the one iterated last wins. A null value is stored
          // as null and still counts as present.
          propertyMap.put(k.toString().toLowerCase(), v == null ? null : v.toString());
        }
      });
    }
  }

  /**
   * The value of a key: from the property map when it holds the key, else from the column of that
   * name (compared without case), else null.
   */
  public String getValue(String key)
  {
    // A null key throws NullPointerException here. Lowercasing lets "SigningEnabled" and
    // "signingenabled" reach the same map entry and column.
    String k = key.toLowerCase();
    // containsKey is used rather than a null check, so a key stored with a null value returns null
    // and does not fall back to the column.
    if (propertyMap.containsKey(k)) {
      return propertyMap.get(k);
    }
    // getMethods lists the public methods, inherited ones included, so any public no-argument
    // getter matches, not only the columns. The order is unspecified: a column with both a get and
    // an is method may come back as null from one and as "false" from the other when it is null.
    for (Method m : getClass().getMethods()) {
      // The zero-parameter test excludes getValue(String) and the other lookups taking a key. For
      // example, "archivemaxagedays" matches getArchiveMaxAgeDays regardless of case.
      if (m.getParameterCount() == 0
          && (m.getName().equalsIgnoreCase("get" + k) || m.getName().equalsIgnoreCase("is" + k))) {
        try {
          // The result is converted with toString, so an Integer 30 gives "30" and Boolean.TRUE
          // gives "true".
          Object v = m.invoke(this);
          return v == null ? null : v.toString();
        } catch (ReflectiveOperationException e) {
          // A failed invocation is logged and the lookup ends with null; the remaining methods are
          // not tried.
          Logger.logStackTrace(e);
          return null;
        }
      }
    }
    // No map entry and no matching getter: unknown keys yield null rather than an error.
    return null;
  }

  /** "true" (any case) and "1" are true; anything else, or no value, is false. */
  public boolean getBooleanValue(String key)
  {
    String v = getValue(key);
    // Goes through getValue, so a map entry overrides the column: with signingEnabled TRUE and
    // "signingenabled" = "0" in the map, the result is false. " TRUE " and "1" give true; "yes",
    // "0" and null give false.
    return v != null && (Boolean.parseBoolean(v.trim()) || "1".equals(v.trim()));
  }

  /**
   * Whether step details name the signers of the next step: the setting "shownextsigner" of the
   * property map, or null when it is not set. Read from the map directly, as getValue falls back to
   * this getter for the key.
   */
  public Boolean getShowNextSigner()
  {
    String v = propertyMap.get("shownextsigner");
    // Once the key is present, the result is never null: " 1 " gives TRUE, "no" gives FALSE.
    return v == null ? null : Boolean.valueOf(Boolean.parseBoolean(v.trim()) || "1".equals(v.trim()));
  }

  /** Whether a PDF listing the portfolio documents is added when a step is signed: the setting "documentlistpdf" of the property map, or null when it is not set. */
  public Boolean getDocumentListPdf()
  {
    return propertyFlag("documentlistpdf");
  }

  /** Whether the protocol of a finished portfolio is also stored unsigned: the setting "saveunsignedprotocol" of the property map, or null when it is not set. */
  public Boolean getSaveUnsignedProtocol()
  {
    return propertyFlag("saveunsignedprotocol");
  }

  /** Whether portfolio details show the verification results of the signatures: the setting "showverificationresults" of the property map, or null when it is not set. */
  public Boolean getShowVerificationResults()
  {
    return propertyFlag("showverificationresults");
  }

  /** Whether portfolio details show the audit results: the setting "showauditresults" of the property map, or null when it is not set. */
  public Boolean getShowAuditResults()
  {
    return propertyFlag("showauditresults");
  }

  /** Whether portfolio details show the validation results: the setting "showvalidationresults" of the property map, or null when it is not set. */
  public Boolean getShowValidationResults()
  {
    return propertyFlag("showvalidationresults");
  }

  /** Whether remote signatures of external signers may be downloaded as PDF: the setting "allowexternalpdfdownload" of the property map, or null when it is not set. */
  public Boolean getAllowExternalPdfDownload()
  {
    return propertyFlag("allowexternalpdfdownload");
  }

  /** Whether signature annotations of external signer sessions are drawn less visibly: the setting "lessvisiblesignature" of the property map, or null when it is not set. */
  public Boolean getLessVisibleSignature()
  {
    return propertyFlag("lessvisiblesignature");
  }

  /** Whether form fields that are not signed are flattened when a document is signed: the setting "flattenunsignedformfields" of the property map, or null when it is not set. */
  public Boolean getFlattenUnsignedFormFields()
  {
    return propertyFlag("flattenunsignedformfields");
  }

  /** Whether the signature level of uploaded signed documents is checked: the setting "niveaucheckenabled" of the property map; false when it is not set. */
  public boolean isNiveauCheckEnabled()
  {
    // Set-but-false and unset both come out as false, because the null from propertyFlag fails the
    // Boolean.TRUE test.
    return Boolean.TRUE.equals(propertyFlag("niveaucheckenabled"));
  }

  /** Whether uploaded signed documents are verified again when the step is approved: the setting "checkatapproval" of the property map; false when it is not set. */
  public boolean isCheckAtApproval()
  {
    return Boolean.TRUE.equals(propertyFlag("checkatapproval"));
  }

  /** Whether the steps of a preset workflow run concurrently: the setting "concurrent" of the property map; false when it is not set. */
  public boolean isConcurrent()
  {
    // "1" or "true" in the map under "concurrent" makes this true; any other value, or none, makes
    // it false.
    return Boolean.TRUE.equals(propertyFlag("concurrent"));
  }

  /** Whether the concurrent steps of a preset workflow are reviews: the setting "concurrentreview" of the property map; false when it is not set. */
  public boolean isConcurrentReview()
  {
    return Boolean.TRUE.equals(propertyFlag("concurrentreview"));
  }

  /** Whether the concurrent steps of a preset workflow are signatures: the setting "concurrentsign" of the property map; false when it is not set. */
  public boolean isConcurrentSign()
  {
    return Boolean.TRUE.equals(propertyFlag("concurrentsign"));
  }

  /** Whether the step of a preset workflow is a review: the setting "review" of the property map; false when it is not set. */
  public boolean isReview()
  {
    return Boolean.TRUE.equals(propertyFlag("review"));
  }

  /**
   * The wait period in milliseconds for the virus scan of uploaded documents: the setting
   * "waitperiod" of the property map, or null when it is not set or not a number.
   */
  public Long getWaitPeriod()
  {
    String v = propertyMap.get("waitperiod");
    try {
      // " 5000 " gives 5000. An empty string, "5s" or "1.5" throws NumberFormatException and ends
      // as null, the same as an unset key.
      return v == null ? null : Long.valueOf(v.trim());
    } catch (NumberFormatException e) {
      return null;
    }
  }

  /**
   * The estimated size in bytes of a PAdES signature, reserved for it in the PDF: the setting
   * "estimatedsize" of the property map, else the reserve PdfDocument uses by default.
   */
  public int getEstimatedSize()
  {
    // the setting key follows the getter name, like the other settings read here
    String v = propertyMap.get("estimatedsize");
    try {
      // "12000" gives 12000. Any value that does not parse as an int, such as "" or "12k", falls
      // back to PdfDocument.SIGNATURE_RESERVE.
      return v == null ? PdfDocument.SIGNATURE_RESERVE : Integer.parseInt(v.trim());
    } catch (NumberFormatException e) {
      return PdfDocument.SIGNATURE_RESERVE;
    }
  }

  /**
   * A flag of the property map, read from the map directly (getValue falls back to the getters for
   * the key); null when it is not set.
   */
  private Boolean propertyFlag(String key)
  {
    String v = propertyMap.get(key);
    // Distinguishes three states: null when the key is absent, TRUE for "true" in any case or "1"
    // after trimming, and FALSE for any other present value.
    return v == null ? null : Boolean.valueOf(Boolean.parseBoolean(v.trim()) || "1".equals(v.trim()));
  }

  /** The value as a number, or 0 when there is none or it is not a number. */
  public int getIntValue(String key)
  {
    String v = getValue(key);
    try {
      // Goes through getValue, so the map wins over a column. " 42 " gives 42. "4.5", "true", or a
      // number beyond the int range such as "3000000000" all give 0, the same as a missing key.
      return v == null ? 0 : Integer.parseInt(v.trim());
    } catch (NumberFormatException e) {
      return 0;
    }
  }

  /** Action types are allowed unless allowedActions lists the allowed ones. */
  public boolean isActionAllowed(int actionTypeId)
  {
    // With allowedActions "3, 7", id 7 is allowed and id 5 is not; with allowedActions null or
    // blank, every id is allowed.
    return listed(allowedActions, actionTypeId);
  }

  public boolean isActionAllowedExternally(int actionTypeId)
  {
    // Both lists must pass. With allowedActions "3,7" and externalActions "7,9", id 7 is allowed
    // externally, 9 fails allowedActions, and 3 fails externalActions.
    return isActionAllowed(actionTypeId) && listed(externalActions, actionTypeId);
  }

  public boolean isActionVisible(int actionTypeId)
  {
    // Visibility never widens the allowed set: an id missing from a non-blank allowedActions is
    // hidden whatever visibleActions holds.
    return isActionAllowed(actionTypeId) && listed(visibleActions, actionTypeId);
  }

  /** The context does not narrow the allowed action types further. */
  public boolean isActionTypeAllowedInContext(WorkflowContext context, int actionTypeId)
  {
    // The context is not read, so a null context gives the same result as isActionAllowed.
    return isActionAllowed(actionTypeId);
  }

  public boolean allowsSignerDelegation()
  {
    // A null delegatesEnabled counts as false, so delegation stays off until the column is set to
    // TRUE.
    return Boolean.TRUE.equals(getDelegatesEnabled());
  }

  public boolean requiresDelegateApproval()
  {
    // Does not check delegatesEnabled; it can report true while allowsSignerDelegation reports
    // false.
    return Boolean.TRUE.equals(delegateApprovalRequired);
  }

  /** Whether a comma-separated id list is empty (no restriction) or holds the id. */
  private static boolean listed(String list, int id)
  {
    // An empty list means no restriction, not "nothing allowed".
    if (list == null || list.isBlank()) {
      return true;
    }
    // Tokens are trimmed and compared as text with the decimal id. "3, 7" matches 7; "07" does not
    // match 7; an empty token from "3,,7" never matches; "-1" matches id -1.
    for (String s : list.split(",")) {
      if (s.trim().equals(String.valueOf(id))) {
        return true;
      }
    }
    // Reached only for a non-blank list without the id.
    return false;
  }
}
