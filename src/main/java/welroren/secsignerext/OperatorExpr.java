/*
 * Recognizes an XPath operator at a given position and wraps its text with a numeric type code.
 * The codes are < 0, > 1, <= 2, >= 3, // 4, / 5, | 6, + 7, - 8, = 9, != 10, * 11, and 12, or 13,
 * mod 14, div 15. MultiplicativeExpr relies on the codes 11, 14 and 15.
 */
package welroren.secsignerext;

public class OperatorExpr extends CompositeExpr {
    private int operatorType;
    
    public OperatorExpr(int operatorType, String name) {
        this.operatorType = operatorType;
        addStep(new XPathToken(name));
    }
    
    /**
     * Recognises an operator at position offset of exprString. Returns null when none matches.
     */
    public static OperatorExpr parseOperator(String exprString, int offset) {
        String name = null;
        int n;
        // Each test is a starts-with check at offset, because indexOf returns offset only when the
        // match begins there. An offset past the end makes indexOf return -1, so the method
        // returns null.
        if (exprString.indexOf("//", offset) == offset) {
            name = "//";
            n = 4;
        } else if (exprString.indexOf(47, offset) == offset) {
            name = "/";
            n = 5;
        } else if (exprString.indexOf(124, offset) == offset) {
            name = "|";
            n = 6;
        } else if (exprString.indexOf(43, offset) == offset) {
            name = "+";
            n = 7;
        } else if (exprString.indexOf(45, offset) == offset) {
            name = "-";
            n = 8;
        } else if (exprString.indexOf(61, offset) == offset) {
            name = "=";
            n = 9;
        } else if (exprString.indexOf("!=", offset) == offset) {
            name = "!=";
            n = 10;
        } else if (exprString.indexOf("<=", offset) == offset) {
            // Two-character operators are tested before their one-character prefixes ("//" before
            // "/", "<=" before "<", ">=" before ">"), so "<=" is not read as "<".
            name = "<=";
            n = 2;
        } else if (exprString.indexOf(60, offset) == offset) {
            name = "<";
            n = 0;
        } else if (exprString.indexOf(">=", offset) == offset) {
            name = ">=";
            n = 3;
        } else if (exprString.indexOf(62, offset) == offset) {
            name = ">";
            n = 1;
        } else if (exprString.indexOf(42, offset) == offset) {
            name = "*";
            n = 11;
        } else if (exprString.indexOf("and", offset) == offset) {
            name = "and";
            n = 12;
        } else if (exprString.indexOf("or", offset) == offset) {
            name = "or";
            n = 13;
        } else if (exprString.indexOf("mod", offset) == offset) {
            name = "mod";
            n = 14;
        } else if (exprString.indexOf("div", offset) == offset) {
            name = "div";
            n = 15;
        } else {
            return null;
        }
        return new OperatorExpr(n, name);
    }

    public int getOperatorType() {
        return this.operatorType;
    }
}
