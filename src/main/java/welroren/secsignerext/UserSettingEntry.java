package welroren.secsignerext;

/**
 * One user setting with its current value, as listed to the user: its value type ("string",
 * "boolean", "numeric" or "date"), name, display name (text code) and value.
 */
public class UserSettingEntry {

    private final String type;
    private final String name;
    private final String displayName;
    private final Object value;

    public UserSettingEntry(String type, String name, String displayName, Object value) {
        this.type = type;
        this.name = name;
        this.displayName = displayName;
        this.value = value;
    }

    public String getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public String getDisplayName() {
        return displayName;
    }

    public Object getValue() {
        return value;
    }
}
