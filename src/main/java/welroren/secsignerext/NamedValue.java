package welroren.secsignerext;

/**
 * A value to store under a name: the label is the setting's name, the key its value type
 * ("string", "boolean", "numeric" or "date").
 */
public class NamedValue {

    private String key;
    private String label;
    private Object value;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }
}
