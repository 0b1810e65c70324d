package welroren.secsignerext;

/**
 * One setting of a directory configuration: a value stored for an org.
 */
public interface DirConfigEntry {

    void setOrgId(Long orgId);

    void setValue(String value);
}
