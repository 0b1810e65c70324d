package welroren.secsignerext;

/**
 * An organisation's configuration entry stored under its config name, such as DashboardConfig. Its
 * key is the org and the name together (getIdName "orgId,name").
 */
public interface ConfigItem {

    void setOrgId(Long orgId);

    void setConfigName(String configName);
}
