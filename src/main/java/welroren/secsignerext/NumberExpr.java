/*
 * Builds a numeric literal from its source text. It records the text as tokens and parses the
 * value once at construction.
 */
package welroren.secsignerext;

public class NumberExpr extends CompositeExpr {

    private NumberValue value;

    /**
     * For example, "3" and "25" give the tokens 3, "." and 25 and the value 3.25.
     */
    public NumberExpr(String intPart, String fractPart) {
        this.addStep(new XPathToken(intPart));
        this.addStep(new XPathToken("."));
        this.addStep(new XPathToken(fractPart));
        double value = Double.parseDouble(intPart + "." + fractPart);
        this.value = new NumberValue(value);
    }

    public NumberExpr(String exprString) {
        this.addStep(new XPathToken(exprString));
        // Long.parseLong throws NumberFormatException for text that is not an integer or is
        // outside the long range.
        long value = Long.parseLong(exprString);
        this.value = new NumberValue(value);
    }

    public NumberValue getValue() {
        return this.value;
    }

    public static int principalNodeType() {
        return 1;
    }
}
