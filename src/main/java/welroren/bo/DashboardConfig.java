package welroren.bo;

import java.util.Date;

import welroren.secsignerext.BusinessObject;
import welroren.secsignerext.ConfigItem;
import welroren.secsignerext.ConfigMapping;
import welroren.secsignerext.OrgDashboardConfigService;
import welroren.secsignerext.OrgScoped;

/**
 * Links this item to OrgDashboardConfigService through the ConfigMapping annotation.
 */
@ConfigMapping(type = OrgDashboardConfigService.class)
public class DashboardConfig extends BusinessObject implements ConfigItem, OrgScoped {
  
  private static final long serialVersionUID = 20250715001L;

  private static final String[] attributeNames = new String[] {
    "orgId",
    "name",
    "value",
    "dateChanged",
    "modifiedBy",
  };
  
  @Override
  public String[] defAttributes() {
    return attributeNames;
  }
  
  private Long orgId;
  
  private String configName;

  private String value;

  private String modifiedBy;

  /**
   * Composite id given as a comma-separated column list: the org plus the config name.
   */
  @Override
  public String getIdName() {
    return "orgId,name";
  }

  @Override
  public boolean isSimpleIdentifiable() {
    return false;
  }
  
  @Override
  public boolean isIdentifiable() {
    return false;
  }

  /**
   * Overrides an inherited setter.
   */
  @Override
  public void setOrgId(Long orgId) {
    this.orgId = orgId;
  }
  
  public Long getOrgId() {
    return orgId;
  }

  public String getConfigName() {
    return configName;
  }

  /**
   * The column "name" holds the config name.
   */
  @Override
  public String getName() {
    return configName;
  }

  @Override
  public void setName(String name) {
    this.configName = name;
  }

  public String getValue() {
    return value;
  }

  /**
   * The column holds the value as text: numbers (ids, alignments, minutes) as well as texts
   * (language, region, service name). One setter, so the DAO's setter lookup is unambiguous.
   */
  @Override
  public void setValue(Object value) {
    this.value = value == null ? null : value.toString();
  }

  /**
   * The column "dateChanged" holds the modified date.
   */
  public Date getDateChanged() {
    return getModifiedDate();
  }

  public void setDateChanged(Date dateChanged) {
    setModifiedDate(dateChanged);
  }

  public String getModifiedBy() {
    return modifiedBy;
  }

  public void setModifiedBy(String modifiedBy) {
    this.modifiedBy = modifiedBy;
  }

  @Override
  public void setConfigName(String configName) {
    this.configName = configName;
  }
  
}
