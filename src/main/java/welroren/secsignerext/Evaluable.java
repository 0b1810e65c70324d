package welroren.secsignerext;

import java.text.ParseException;

/**
 * An XPath expression part that yields a value (node set, boolean, number or string) in a context.
 */
public abstract class Evaluable extends CompositeExpr {

    public abstract XValue evaluate(EvalContext context) throws ParseException;

    /** The number of tokens of this operand. */
    public int tokenCount() {
        return size();
    }
}
