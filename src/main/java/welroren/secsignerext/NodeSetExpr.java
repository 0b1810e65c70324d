/*
 * Base for expressions that yield a node set. The one-argument evaluate forwards with a null
 * resolver, so implementations must accept a null resolver.
 */
package welroren.secsignerext;

import java.text.ParseException;

public abstract class NodeSetExpr extends CompositeExpr {
    public abstract int arity();
    
    public NodeSet evaluate(EvalContext context) throws ParseException {
        return evaluate(context, null);
    }
    
    public abstract NodeSet evaluate(EvalContext context, Resolver resolver) throws ParseException;
}
