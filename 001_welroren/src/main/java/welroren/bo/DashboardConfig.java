package welroren.bo;

import welroren.secsignerext.BusinessObject;
import welroren.secsignerext.ConfigItem;
import welroren.secsignerext.ConfigMapping;
import welroren.secsignerext.OrgDashboardConfigService;

/**
 * Links this item to OrgDashboardConfigService through the ConfigMapping annotation.
 */
@ConfigMapping(type = OrgDashboardConfigService.class)
public class DashboardConfig extends BusinessObject implements ConfigItem {
  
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

  public void setValue(String value) {
    this.value = value;
  }

  @Override
  public void setConfigName(String configName) {
    this.configName = configName;
  }
  
}
