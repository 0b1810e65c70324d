package welroren.secsignerext;

/**
 * A JSON true or false.
 */
public class JsonBoolean extends JsonValue {

    public JsonBoolean(Boolean value) {
        super(value);
    }

    public Boolean getValue() {
        return (Boolean) value;
    }
}
