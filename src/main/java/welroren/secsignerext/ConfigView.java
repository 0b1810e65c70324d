package welroren.secsignerext;

/**
 * Read-only view of how an org inherits one configuration: its name, the inheritance type and
 * whether the configuration is visible and editable for the org.
 */
public interface ConfigView {

    String getConfigName();

    Long getInheritanceType();

    Boolean getVisible();

    Boolean getEditable();
}
