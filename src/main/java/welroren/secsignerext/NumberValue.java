package welroren.secsignerext;

import java.math.BigDecimal;

public class NumberValue extends XValue {
    final double value;

    public NumberValue(double value) {
        this.value = value;
    }

    public NumberValue(long value) {
        this.value = value;
    }

    public NumberValue multiply(NumberValue other) {
        return new NumberValue(this.value * other.value);
    }

    public NumberValue divide(NumberValue other) {
        return new NumberValue(this.value / other.value);
    }

    /**
     * Truncating remainder: the result takes the sign of the dividend, as XPath's mod.
     */
    public NumberValue mod(NumberValue other) {
        return new NumberValue(this.value % other.value);
    }

    @Override
    public StringValue stringValue() {
        return new StringValue(this.toString());
    }

    /**
     * False for zero (either sign) and NaN.
     */
    @Override
    public BooleanValue booleanValue() {
        return new BooleanValue(this.value != 0 && false == Double.isNaN(this.value));
    }

    @Override
    public NumberValue numberValue() {
        return this;
    }

    /**
     * True when some node's string value, converted to a number, equals this number.
     */
    @Override
    public BooleanValue equalTo(NodeSet nodes) {
        for (XmlNode node : nodes) {
            if (new StringValue(node.toString()).numberValue().value == this.value)
                return new BooleanValue(true);
        }
        return new BooleanValue(false);
    }

    @Override
    public String getTypeName() {
        return "number";
    }

    /**
     * XPath number formatting: "NaN", "Infinity", "-Infinity", integers without a decimal point
     * (negative zero as "0"), other values in plain decimal notation without an exponent.
     */
    @Override
    public String toString() {
        if (Double.isNaN(this.value))
            return "NaN";
        if (Double.isInfinite(this.value))
            return this.value > 0 ? "Infinity" : "-Infinity";
        if (this.value == 0)
            return "0";
        return new BigDecimal(Double.toString(this.value)).stripTrailingZeros().toPlainString();
    }
}
