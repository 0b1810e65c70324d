package welroren.secsignerext;

/**
 * A JSON number: Long or BigInteger for integers, Double for numbers with fraction or exponent.
 */
public class JsonNumber extends JsonValue {

    public JsonNumber(Number value) {
        super(value);
    }

    public Number getValue() {
        return (Number) value;
    }
}
