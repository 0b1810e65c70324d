package welroren.secsignerext;

/**
 * A node of a parsed XPath expression. A leaf counts as one token; CompositeExpr sums its children.
 */
public abstract class ExpressionNode {

    /** The number of tokens this node spans. */
    public int size() {
        return 1;
    }

    /**
     * The node as text for debugging, one line; the indent is only prefixed when childrenOnly is true.
     */
    public String dump(String indent, boolean childrenOnly) {
        return (childrenOnly ? indent : "") + toString();
    }
}
