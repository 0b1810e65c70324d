package welroren.secsignerext;

import java.text.ParseException;

/**
 * A compiled XPath 1.0 expression (see XPathFactory.compile); it can be evaluated any number of times.
 */
public class XPathExpression {
    private final String source;
    private final Evaluable expression;

    XPathExpression(String source, Evaluable expression) {
        this.source = source;
        this.expression = expression;
    }

    /** Evaluates the expression with the context's node, position, size, here() node and namespaces. */
    public XValue evaluate(EvalContext context) throws ParseException {
        return expression.evaluate(context);
    }

    @Override
    public String toString() {
        return source;
    }
}
