package welroren.secsignerext;

import java.util.regex.Pattern;

public class StringValue extends XValue {
    // XPath 1.0 Number: optional whitespace, optional minus, digits with an optional point,
    // optional whitespace.
    private static final Pattern NUMBER = Pattern.compile("[ \\t\\r\\n]*-?(\\d+(\\.\\d*)?|\\.\\d+)[ \\t\\r\\n]*");

    final String value;

    public StringValue(String value) {
        this.value = value;
    }

    @Override
    public StringValue stringValue() {
        return this;
    }

    @Override
    public BooleanValue booleanValue() {
        return new BooleanValue(false == this.value.isEmpty());
    }

    /**
     * Any string that is not an XPath number, the empty string included, gives NaN.
     */
    @Override
    public NumberValue numberValue() {
        if (false == NUMBER.matcher(this.value).matches()) {
            return new NumberValue(Double.NaN);
        }
        return new NumberValue(Double.parseDouble(this.value.trim()));
    }

    /**
     * True when some node's string value (its toString, as in NodeSet) equals this string.
     */
    @Override
    public BooleanValue equalTo(NodeSet nodes) {
        for (XmlNode node : nodes) {
            if (this.value.equals(node.toString()))
                return new BooleanValue(true);
        }
        return new BooleanValue(false);
    }

    @Override
    public String getTypeName() {
        return "string";
    }

    @Override
    public String toString() {
        return this.value;
    }
}
