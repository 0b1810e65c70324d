/*
 * Holds one editor preset as nullable fields with getters and setters over BusinessObject: ids
 * tying it to an action type, group and organisation, display texts, and a long run of Boolean
 * switches. defAttributes returns the static name list, which covers each field. No method reads
 * one switch to decide another, so combinations such as showBulkSignOnly set while allowBulkSign
 * is false are stored as given.
 */
package welroren.workflow.bo;

import welroren.secsignerext.BusinessObject;

/**
 * A preset of the workflow editor: the action type it starts with and which tabs and options the
 * editor shows.
 */
public class WorkflowPreset extends BusinessObject
{
  /**
   * Same value as the other classes in this package; if instances are serialized, changing it
   * makes earlier serialized forms unreadable.
   */
  private static final long serialVersionUID = 20261217001L;

  /**
   * Names exactly the 38 declared fields: the first 35 in alphabetical order, then allowName,
   * personalSignature and presetId. When a field is added, the list has to be extended by hand.
   */
  private static final String[] attributeNames = {
    "actionTypeId",
    "active",
    "allowBulkSign",
    "belongsToDifferentOrg",
    "directSignature",
    "groupId",
    "header",
    "infoText",
    "menuItemIndex",
    "menuItemLabel",
    "orgId",
    "presetName",
    "serverDefault",
    "showAllPosEditableBySigner",
    "showBulkSignOnly",
    "showMaintainOrderSigners",
    "showMenuItem",
    "showSigPosNav",
    "showWfActionTermination",
    "showWfEmailTemplates",
    "showWfInformSettings",
    "showWfManagers",
    "showWfName",
    "showWfNote",
    "showWfSealSettings",
    "tabAdvanced",
    "tabAuthentication",
    "tabFormRequest",
    "tabProcuration",
    "tabProfile",
    "tabRestrictions",
    "tabSignaturePage",
    "tabSignerEmail",
    "tabUpload",
    "wfName",
    "allowName",
    "personalSignature",
    "presetId"
  };

  private Long actionTypeId;
  /**
   * Like every Boolean here, this is a wrapper that starts as null; unboxing it before it is set
   * throws NullPointerException, so callers must treat null as its own state or give it a default.
   */
  private Boolean active;
  private Boolean allowBulkSign;
  /**
   * Unlike the other flags this is a String, not a Boolean, so comparisons must be made on its
   * text; null, empty or any other text is stored without a check.
   */
  private String belongsToDifferentOrg;
  private Boolean directSignature;
  /**
   * groupId, orgId and actionTypeId are plain Long references with no check here that they point
   * at anything, and each is null until set.
   */
  private Long groupId;
  private String header;
  private String infoText;
  /**
   * Stored as given, with no range or uniqueness check, so negative or repeated values pass
   * through.
   */
  private Long menuItemIndex;
  private String menuItemLabel;
  private Long orgId;
  private String presetName;
  /**
   * Kept per instance; nothing in this class stops several presets from all having it set to true.
   */
  private Boolean serverDefault;
  /**
   * The show switches, from here to showWfSealSettings, are independent of each other and of the
   * tab switches; setting one never changes another.
   */
  private Boolean showAllPosEditableBySigner;
  private Boolean showBulkSignOnly;
  private Boolean showMaintainOrderSigners;
  private Boolean showMenuItem;
  private Boolean showSigPosNav;
  private Boolean showWfActionTermination;
  private Boolean showWfEmailTemplates;
  private Boolean showWfInformSettings;
  private Boolean showWfManagers;
  private Boolean showWfName;
  private Boolean showWfNote;
  private Boolean showWfSealSettings;
  /**
   * The tab switches, through tabUpload, are each set on their own; no method here requires any of
   * them to be true.
   */
  private Boolean tabAdvanced;
  private Boolean tabAuthentication;
  private Boolean tabFormRequest;
  private Boolean tabProcuration;
  private Boolean tabProfile;
  private Boolean tabRestrictions;
  private Boolean tabSignaturePage;
  private Boolean tabSignerEmail;
  private Boolean tabUpload;
  /**
   * A separate field from presetName and showWfName; setting a name here does not touch that
   * switch, and setting the switch does not touch the name.
   */
  private String wfName;
  private Boolean allowName;
  private Boolean personalSignature;
  /**
   * Like all ids here, a nullable Long, so a new instance has no id until one is set.
   */
  private Long presetId;

  @Override
  public String[] defAttributes()
  {
    // Returns the static array itself, so every instance shares it and writing into the returned
    // array changes the names for all of them.
    return attributeNames;
  }

  public Long getActionTypeId()
  {
    return actionTypeId;
  }

  public void setActionTypeId(Long actionTypeId)
  {
    this.actionTypeId = actionTypeId;
  }

  public Boolean getActive()
  {
    return active;
  }

  public void setActive(Boolean active)
  {
    this.active = active;
  }

  public Boolean getAllowBulkSign()
  {
    return allowBulkSign;
  }

  public void setAllowBulkSign(Boolean allowBulkSign)
  {
    // Stores this flag alone and leaves showBulkSignOnly as it was, so a caller that changes one
    // must decide the other itself.
    this.allowBulkSign = allowBulkSign;
  }

  public String getBelongsToDifferentOrg()
  {
    return belongsToDifferentOrg;
  }

  public void setBelongsToDifferentOrg(String belongsToDifferentOrg)
  {
    this.belongsToDifferentOrg = belongsToDifferentOrg;
  }

  public Boolean getDirectSignature()
  {
    return directSignature;
  }

  public void setDirectSignature(Boolean directSignature)
  {
    this.directSignature = directSignature;
  }

  public Long getGroupId()
  {
    return groupId;
  }

  public void setGroupId(Long groupId)
  {
    this.groupId = groupId;
  }

  public String getHeader()
  {
    return header;
  }

  public void setHeader(String header)
  {
    this.header = header;
  }

  public String getInfoText()
  {
    return infoText;
  }

  public void setInfoText(String infoText)
  {
    this.infoText = infoText;
  }

  public Long getMenuItemIndex()
  {
    return menuItemIndex;
  }

  public void setMenuItemIndex(Long menuItemIndex)
  {
    this.menuItemIndex = menuItemIndex;
  }

  public String getMenuItemLabel()
  {
    return menuItemLabel;
  }

  public void setMenuItemLabel(String menuItemLabel)
  {
    this.menuItemLabel = menuItemLabel;
  }

  public Long getOrgId()
  {
    return orgId;
  }

  public void setOrgId(Long orgId)
  {
    this.orgId = orgId;
  }

  public String getPresetName()
  {
    return presetName;
  }

  public void setPresetName(String presetName)
  {
    this.presetName = presetName;
  }

  public Boolean getServerDefault()
  {
    return serverDefault;
  }

  public void setServerDefault(Boolean serverDefault)
  {
    this.serverDefault = serverDefault;
  }

  public Boolean getShowAllPosEditableBySigner()
  {
    return showAllPosEditableBySigner;
  }

  public void setShowAllPosEditableBySigner(Boolean showAllPosEditableBySigner)
  {
    this.showAllPosEditableBySigner = showAllPosEditableBySigner;
  }

  public Boolean getShowBulkSignOnly()
  {
    return showBulkSignOnly;
  }

  public void setShowBulkSignOnly(Boolean showBulkSignOnly)
  {
    this.showBulkSignOnly = showBulkSignOnly;
  }

  public Boolean getShowMaintainOrderSigners()
  {
    return showMaintainOrderSigners;
  }

  public void setShowMaintainOrderSigners(Boolean showMaintainOrderSigners)
  {
    this.showMaintainOrderSigners = showMaintainOrderSigners;
  }

  public Boolean getShowMenuItem()
  {
    return showMenuItem;
  }

  public void setShowMenuItem(Boolean showMenuItem)
  {
    this.showMenuItem = showMenuItem;
  }

  public Boolean getShowSigPosNav()
  {
    return showSigPosNav;
  }

  public void setShowSigPosNav(Boolean showSigPosNav)
  {
    this.showSigPosNav = showSigPosNav;
  }

  public Boolean getShowWfActionTermination()
  {
    return showWfActionTermination;
  }

  public void setShowWfActionTermination(Boolean showWfActionTermination)
  {
    this.showWfActionTermination = showWfActionTermination;
  }

  public Boolean getShowWfEmailTemplates()
  {
    return showWfEmailTemplates;
  }

  public void setShowWfEmailTemplates(Boolean showWfEmailTemplates)
  {
    this.showWfEmailTemplates = showWfEmailTemplates;
  }

  public Boolean getShowWfInformSettings()
  {
    return showWfInformSettings;
  }

  public void setShowWfInformSettings(Boolean showWfInformSettings)
  {
    this.showWfInformSettings = showWfInformSettings;
  }

  public Boolean getShowWfManagers()
  {
    return showWfManagers;
  }

  public void setShowWfManagers(Boolean showWfManagers)
  {
    this.showWfManagers = showWfManagers;
  }

  public Boolean getShowWfName()
  {
    return showWfName;
  }

  public void setShowWfName(Boolean showWfName)
  {
    this.showWfName = showWfName;
  }

  public Boolean getShowWfNote()
  {
    return showWfNote;
  }

  public void setShowWfNote(Boolean showWfNote)
  {
    this.showWfNote = showWfNote;
  }

  public Boolean getShowWfSealSettings()
  {
    return showWfSealSettings;
  }

  public void setShowWfSealSettings(Boolean showWfSealSettings)
  {
    this.showWfSealSettings = showWfSealSettings;
  }

  public Boolean getTabAdvanced()
  {
    return tabAdvanced;
  }

  public void setTabAdvanced(Boolean tabAdvanced)
  {
    this.tabAdvanced = tabAdvanced;
  }

  public Boolean getTabAuthentication()
  {
    return tabAuthentication;
  }

  public void setTabAuthentication(Boolean tabAuthentication)
  {
    this.tabAuthentication = tabAuthentication;
  }

  public Boolean getTabFormRequest()
  {
    return tabFormRequest;
  }

  public void setTabFormRequest(Boolean tabFormRequest)
  {
    this.tabFormRequest = tabFormRequest;
  }

  public Boolean getTabProcuration()
  {
    return tabProcuration;
  }

  public void setTabProcuration(Boolean tabProcuration)
  {
    this.tabProcuration = tabProcuration;
  }

  public Boolean getTabProfile()
  {
    return tabProfile;
  }

  public void setTabProfile(Boolean tabProfile)
  {
    this.tabProfile = tabProfile;
  }

  public Boolean getTabRestrictions()
  {
    return tabRestrictions;
  }

  public void setTabRestrictions(Boolean tabRestrictions)
  {
    this.tabRestrictions = tabRestrictions;
  }

  public Boolean getTabSignaturePage()
  {
    return tabSignaturePage;
  }

  public void setTabSignaturePage(Boolean tabSignaturePage)
  {
    this.tabSignaturePage = tabSignaturePage;
  }

  public Boolean getTabSignerEmail()
  {
    return tabSignerEmail;
  }

  public void setTabSignerEmail(Boolean tabSignerEmail)
  {
    this.tabSignerEmail = tabSignerEmail;
  }

  public Boolean getTabUpload()
  {
    return tabUpload;
  }

  public void setTabUpload(Boolean tabUpload)
  {
    this.tabUpload = tabUpload;
  }

  public String getWfName()
  {
    return wfName;
  }

  public void setWfName(String wfName)
  {
    // Stores the string as given, with no trimming or length check.
    this.wfName = wfName;
  }

  public Boolean getAllowName()
  {
    return allowName;
  }

  public void setAllowName(Boolean allowName)
  {
    this.allowName = allowName;
  }

  public Boolean getPersonalSignature()
  {
    return personalSignature;
  }

  public void setPersonalSignature(Boolean personalSignature)
  {
    this.personalSignature = personalSignature;
  }

  public Long getPresetId()
  {
    return presetId;
  }

  public void setPresetId(Long presetId)
  {
    this.presetId = presetId;
  }
}
