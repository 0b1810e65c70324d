package welroren.secsignerext;

/**
 * An organisation's configuration entry whose value can be set, such as PortalConfig. Its key is
 * the org and the setting name together (getIdName "orgId,name").
 */
public interface ConfigSettable {

    void setOrgId(Long orgId);

    void setValue(String value);
}
