package welroren.secsignerext;

import java.text.ParseException;

/**
 * A value of the XPath 1.0 engine: a node set, a boolean, a number or a string. Comparisons are
 * double-dispatched: the right operand's accept is called with the left operand.
 */
public abstract class XValue {

    public abstract StringValue stringValue();

    public abstract BooleanValue booleanValue();

    public abstract NumberValue numberValue();

    public abstract BooleanValue equalTo(NodeSet nodes);

    public abstract String getTypeName();

    /**
     * XPath 1.0 has no conversion to a node set, so only NodeSet answers this.
     */
    public NodeSet toNodeSet() throws ParseException {
        throw new ParseException("A " + this.getTypeName() + " cannot be converted to a node set", 0);
    }

    public BooleanValue accept(BooleanValue left, int operator) {
        return compare(left, this, operator);
    }

    public BooleanValue accept(NumberValue left, int operator) {
        return compare(left, this, operator);
    }

    public BooleanValue accept(StringValue left, int operator) {
        return compare(left, this, operator);
    }

    /**
     * Compares two non-node-set values with the codes of OperatorExpr.parseOperator: 0 "<", 1 ">",
     * 2 "<=", 3 ">=", 9 "=" and 10 "!=". For "=" and "!=" a boolean operand makes both booleans,
     * else a number operand makes both numbers, else strings are compared. The other operators
     * compare numbers.
     */
    static BooleanValue compare(XValue left, XValue right, int operator) {
        if (operator == 9 || operator == 10) {
            boolean equal;
            if (left instanceof BooleanValue || right instanceof BooleanValue) {
                equal = left.booleanValue().value == right.booleanValue().value;
            } else if (left instanceof NumberValue || right instanceof NumberValue) {
                equal = left.numberValue().value == right.numberValue().value;
            } else {
                equal = left.stringValue().value.equals(right.stringValue().value);
            }
            return new BooleanValue(equal == (operator == 9));
        }
        double l = left.numberValue().value;
        double r = right.numberValue().value;
        switch (operator) {
        case 0:
            return new BooleanValue(l < r);
        case 1:
            return new BooleanValue(l > r);
        case 2:
            return new BooleanValue(l <= r);
        case 3:
            return new BooleanValue(l >= r);
        }
        throw new IllegalArgumentException("Illegal comparison operator " + operator);
    }
}
