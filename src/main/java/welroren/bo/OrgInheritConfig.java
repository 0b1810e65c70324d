/*
 * Holds one configuration setting of an organisation, together with flags for how it is shown,
 * edited and passed on to sub-organisations. configName and value carry the setting itself. Every
 * attribute name that defAttributes returns has a matching field, getter and setter here. All
 * fields are wrapper types, so each reads as null until it is set.
 */
package welroren.bo;

import welroren.secsignerext.BusinessObject;

/**
 * How a setting of an organisation is inherited by its sub-organisations.
 */
public class OrgInheritConfig extends BusinessObject
{
  /**
   * Fixed serial version for Java serialization; changing it makes instances serialized under the
   * old value fail to deserialize.
   */
  private static final long serialVersionUID = 20261217001L;

  /**
   * These thirteen names follow the same order as the fields below. The same array instance is
   * returned by every defAttributes call on every instance, so callers must not write into it.
   */
  private static final String[] attributeNames = {
    "configName",
    "editable",
    "orgId",
    "priority",
    "value",
    "visible",
    "checkboxVisible",
    "customized",
    "inheritanceMode",
    "orgInheritTypeId",
    "readInherited",
    "version",
    "writeInherited"
  };

  private String configName;
  private Boolean editable;
  private Long orgId;
  private Long priority;
  private String value;
  private Boolean visible;
  private Boolean checkboxVisible;
  private Boolean customized;
  /**
   * A bare Long with no range check, so any number or null is stored as given.
   */
  private Long inheritanceMode;
  private Long orgInheritTypeId;
  /**
   * readInherited and writeInherited are independent Booleans: either may be true without the
   * other, and both are null until set.
   */
  private Boolean readInherited;
  /**
   * A plain Long that this class never increments; whoever calls the setter decides its value.
   */
  private Long version;
  private Boolean writeInherited;

  @Override
  public String[] defAttributes()
  {
    return attributeNames;
  }

  public String getConfigName()
  {
    return configName;
  }

  public void setConfigName(String configName)
  {
    this.configName = configName;
  }

  public Boolean getEditable()
  {
    return editable;
  }

  public void setEditable(Boolean editable)
  {
    this.editable = editable;
  }

  public Long getOrgId()
  {
    return orgId;
  }

  public void setOrgId(Long orgId)
  {
    this.orgId = orgId;
  }

  public Long getPriority()
  {
    return priority;
  }

  public void setPriority(Long priority)
  {
    this.priority = priority;
  }

  public String getValue()
  {
    return value;
  }

  public void setValue(String value)
  {
    this.value = value;
  }

  public Boolean getVisible()
  {
    return visible;
  }

  public void setVisible(Boolean visible)
  {
    this.visible = visible;
  }

  public Boolean getCheckboxVisible()
  {
    return checkboxVisible;
  }

  public void setCheckboxVisible(Boolean checkboxVisible)
  {
    this.checkboxVisible = checkboxVisible;
  }

  public Boolean getCustomized()
  {
    return customized;
  }

  public void setCustomized(Boolean customized)
  {
    this.customized = customized;
  }

  public Long getInheritanceMode()
  {
    return inheritanceMode;
  }

  public void setInheritanceMode(Long inheritanceMode)
  {
    this.inheritanceMode = inheritanceMode;
  }

  public Long getOrgInheritTypeId()
  {
    return orgInheritTypeId;
  }

  public void setOrgInheritTypeId(Long orgInheritTypeId)
  {
    this.orgInheritTypeId = orgInheritTypeId;
  }

  public Boolean getReadInherited()
  {
    return readInherited;
  }

  public void setReadInherited(Boolean readInherited)
  {
    this.readInherited = readInherited;
  }

  public Long getVersion()
  {
    return version;
  }

  public void setVersion(Long version)
  {
    this.version = version;
  }

  public Boolean getWriteInherited()
  {
    return writeInherited;
  }

  public void setWriteInherited(Boolean writeInherited)
  {
    this.writeInherited = writeInherited;
  }
}
