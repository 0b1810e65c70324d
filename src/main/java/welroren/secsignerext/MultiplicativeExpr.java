/*
 * Evaluates multiplication, mod and div as a left-nested chain: each node's left operand is
 * another MultiplicativeExpr and its right is any evaluable. The operator codes are those that
 * OperatorExpr.parseOperator gives for "*", "mod" and "div".
 */
package welroren.secsignerext;

import java.text.ParseException;

public class MultiplicativeExpr extends CompositeExpr {
    private MultiplicativeExpr left;
    private Evaluable right;
    private int operator;

    public MultiplicativeExpr(MultiplicativeExpr left, Evaluable right,
            int operator) {
        this.left = left;
        this.right = right;
        this.operator = operator;
        addStep(this.left);
        addStep(this.right);
    }

    public MultiplicativeExpr(Evaluable right) {
        this.right = right;
        addStep(this.right);
    }

    /**
     * Adds one token for the operator when a left operand exists. For example, a * b with
     * one-token operands counts 1 + 1 + 1 = 3.
     */
    public int tokenCount() {
        int n = this.right.tokenCount();
        if (null != this.left) {
            n += this.left.tokenCount() + 1;
        }
        return n;
    }

    public XValue evaluate(EvalContext context) throws ParseException {
        // A node with a single operand returns the operand's value unchanged, without converting
        // it to a number.
        if (null == this.left) {
            return this.right.evaluate(context);
        }
        // The left operand is evaluated before the right, and both are converted to numbers.
        NumberValue leftValue = this.left.evaluate(context).numberValue();
        NumberValue rightValue = this.right.evaluate(context).numberValue();
        switch (this.operator) {
        case 11:
            return leftValue.multiply(rightValue);
        case 14:
            return leftValue.mod(rightValue);
        case 15:
            return leftValue.divide(rightValue);
        }
        throw new ParseException(
                "Illegal operator in MultiplicativeExpr " + this.operator, 0);
    }
}
