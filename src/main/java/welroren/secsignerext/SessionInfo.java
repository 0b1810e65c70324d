package welroren.secsignerext;

/**
 * One parameter of an LLM tool: its name, description, JSON value type and whether the model
 * must supply it.
 */
public class SessionInfo {

    /**
     * JSON schema value types of tool parameters.
     */
    public enum ValueType {
        STRING("string"), NUMBER("number"), INTEGER("integer"), BOOLEAN("boolean");

        private final String typeName;

        ValueType(String typeName) {
            this.typeName = typeName;
        }

        public String getTypeName() {
            return typeName;
        }
    }

    private final String name;
    private final String description;
    private final ValueType target;
    private final boolean enabled;

    /**
     * @param enabled true if the parameter is required
     */
    public SessionInfo(String name, String description, ValueType target, boolean enabled) {
        this.name = name;
        this.description = description;
        this.target = target;
        this.enabled = enabled;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public ValueType getTarget() {
        return target;
    }

    /**
     * Whether the model must supply the parameter.
     */
    public boolean isEnabled() {
        return enabled;
    }
}
