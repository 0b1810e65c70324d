/*
 * Holds one workflow context record as nullable fields with plain getters and setters, on top of
 * the BusinessObject base. Its static name list, returned by defAttributes, is the link between
 * this field set and anything that works through attribute names. No method checks, converts or
 * relates values: each setter stores its argument as given, null included, and each getter returns
 * that same reference.
 */
package welroren.workflow.bo;

import welroren.secsignerext.BusinessObject;

/**
 * A workflow context of an organisation: its menu entry, support contact and the signer kinds it
 * allows.
 */
public class WorkflowContext extends BusinessObject
{
  /**
   * If instances go through Java serialization, this value is compared when one is read back, so
   * changing it makes earlier serialized forms unreadable; the other classes in this package use
   * the same number.
   */
  private static final long serialVersionUID = 20261217001L;

  /**
   * The String and Long names come first in alphabetical order, then the Boolean flags, then
   * index. The entries description, name and shortName have no field declared in this class.
   * Nothing here ties a name to its field, so the list and the fields must be kept in step by
   * hand.
   */
  private static final String[] attributeNames = {
    "description",
    "eMailGroupId",
    "menuItemLabel",
    "name",
    "note",
    "orgId",
    "selectItemLabel",
    "shortName",
    "supportEmailAddress",
    "supportEndDay",
    "supportEndHour",
    "supportInfoTemplate",
    "supportManual",
    "supportMessage",
    "supportPhoneNumber",
    "supportStartDay",
    "supportStartHour",
    "supportWebsite",
    "addMenuItem",
    "allowExternalUser",
    "allowPlaceholder",
    "allowUser",
    "allowUserGroups",
    "index"
  };

  private Long eMailGroupId;
  private String menuItemLabel;
  private String note;
  private Long orgId;
  private String selectItemLabel;
  private String supportEmailAddress;
  /**
   * The day and hour fields for support start and end are Longs with no range check, so any value,
   * negative or null included, is kept as given.
   */
  private Long supportEndDay;
  private Long supportEndHour;
  private String supportInfoTemplate;
  private String supportManual;
  private String supportMessage;
  private String supportPhoneNumber;
  private Long supportStartDay;
  private Long supportStartHour;
  private String supportWebsite;
  /**
   * The flags use the Boolean wrapper, so each starts as null rather than false; unboxing one
   * before it is set, for example in an if condition, throws NullPointerException.
   */
  private Boolean addMenuItem;
  private Boolean allowExternalUser;
  private Boolean allowPlaceholder;
  private Boolean allowUser;
  private Boolean allowUserGroups;
  private Long index;

  @Override
  public String[] defAttributes()
  {
    // Returns the static array itself rather than a copy, so all instances share it and a caller
    // that writes into it changes the names every later call sees.
    return attributeNames;
  }

  public String getDescription()
  {
    // No description field is declared in this class, so this reads the one inherited from the
    // superclass.
    return description;
  }

  public Long getEMailGroupId()
  {
    return eMailGroupId;
  }

  public void setEMailGroupId(Long eMailGroupId)
  {
    this.eMailGroupId = eMailGroupId;
  }

  public String getMenuItemLabel()
  {
    return menuItemLabel;
  }

  public void setMenuItemLabel(String menuItemLabel)
  {
    this.menuItemLabel = menuItemLabel;
  }

  public String getNote()
  {
    return note;
  }

  public void setNote(String note)
  {
    this.note = note;
  }

  public Long getOrgId()
  {
    return orgId;
  }

  public void setOrgId(Long orgId)
  {
    this.orgId = orgId;
  }

  public String getSelectItemLabel()
  {
    return selectItemLabel;
  }

  public void setSelectItemLabel(String selectItemLabel)
  {
    this.selectItemLabel = selectItemLabel;
  }

  public String getSupportEmailAddress()
  {
    return supportEmailAddress;
  }

  public void setSupportEmailAddress(String supportEmailAddress)
  {
    this.supportEmailAddress = supportEmailAddress;
  }

  public Long getSupportEndDay()
  {
    return supportEndDay;
  }

  public void setSupportEndDay(Long supportEndDay)
  {
    this.supportEndDay = supportEndDay;
  }

  public Long getSupportEndHour()
  {
    return supportEndHour;
  }

  public void setSupportEndHour(Long supportEndHour)
  {
    this.supportEndHour = supportEndHour;
  }

  public String getSupportInfoTemplate()
  {
    return supportInfoTemplate;
  }

  public void setSupportInfoTemplate(String supportInfoTemplate)
  {
    this.supportInfoTemplate = supportInfoTemplate;
  }

  public String getSupportManual()
  {
    return supportManual;
  }

  public void setSupportManual(String supportManual)
  {
    this.supportManual = supportManual;
  }

  public String getSupportMessage()
  {
    return supportMessage;
  }

  public void setSupportMessage(String supportMessage)
  {
    this.supportMessage = supportMessage;
  }

  public String getSupportPhoneNumber()
  {
    return supportPhoneNumber;
  }

  public void setSupportPhoneNumber(String supportPhoneNumber)
  {
    this.supportPhoneNumber = supportPhoneNumber;
  }

  public Long getSupportStartDay()
  {
    return supportStartDay;
  }

  public void setSupportStartDay(Long supportStartDay)
  {
    this.supportStartDay = supportStartDay;
  }

  public Long getSupportStartHour()
  {
    return supportStartHour;
  }

  public void setSupportStartHour(Long supportStartHour)
  {
    this.supportStartHour = supportStartHour;
  }

  public String getSupportWebsite()
  {
    return supportWebsite;
  }

  public void setSupportWebsite(String supportWebsite)
  {
    this.supportWebsite = supportWebsite;
  }

  public Boolean getAddMenuItem()
  {
    return addMenuItem;
  }

  public void setAddMenuItem(Boolean addMenuItem)
  {
    this.addMenuItem = addMenuItem;
  }

  public Boolean getAllowExternalUser()
  {
    return allowExternalUser;
  }

  public void setAllowExternalUser(Boolean allowExternalUser)
  {
    this.allowExternalUser = allowExternalUser;
  }

  public Boolean getAllowPlaceholder()
  {
    return allowPlaceholder;
  }

  public void setAllowPlaceholder(Boolean allowPlaceholder)
  {
    this.allowPlaceholder = allowPlaceholder;
  }

  public Boolean getAllowUser()
  {
    return allowUser;
  }

  public void setAllowUser(Boolean allowUser)
  {
    this.allowUser = allowUser;
  }

  public Boolean getAllowUserGroups()
  {
    return allowUserGroups;
  }

  public void setAllowUserGroups(Boolean allowUserGroups)
  {
    this.allowUserGroups = allowUserGroups;
  }

  public Long getIndex()
  {
    return index;
  }

  public void setIndex(Long index)
  {
    // Stores the index as given; no range or uniqueness check is made, so null, negative or
    // repeated values pass through.
    this.index = index;
  }
}
