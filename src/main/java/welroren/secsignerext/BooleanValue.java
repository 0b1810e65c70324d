/*
 * Holds one boolean as a value that can convert to a string ("true"/"false"), a number (1 or 0) or
 * itself, and compare against a node set.
 */
package welroren.secsignerext;

public class BooleanValue extends XValue {
    final boolean value;

    public BooleanValue(boolean value) {
        this.value = value;
    }

    @Override
    public StringValue stringValue() {
        return new StringValue(this.toString());
    }

    @Override
    public BooleanValue booleanValue() {
        return this;
    }

    @Override
    public NumberValue numberValue() {
        return new NumberValue(this.value ? 1 : 0);
    }

    /**
     * The node set is converted to a boolean: true when it is not empty.
     */
    @Override
    public BooleanValue equalTo(NodeSet nodes) {
        // A node set counts as true when it has nodes. So true equals a non-empty set and false
        // equals an empty set; either other pairing gives false.
        return new BooleanValue(this.value == !nodes.isEmpty());
    }

    @Override
    public String getTypeName() {
        return "boolean";
    }

    @Override
    public String toString() {
        return this.value ? "true" : "false";
    }
}
