package welroren.secsignerext;

import java.text.ParseException;

/**
 * A path expression represents the path to a sequence of nodes within the current document
 * or a reference to a root node.<br>
 * An absolute path with predecessor (like //a) says that the second
 * part of the path is located somewhere below the root node. An absolute path without
 * predecessor (like / or /a) says that the second part of the path is located exactly
 * below the root node.
 */
public class PathExpression  extends NodeSetExpr {
    private NodeSetExpr step;
    private boolean withChildren;

    /**
     * Creates a new path expression with the specified predecessor (or root node) operation
     * and a following step. The step is optional.
     *
     * @param step the expression to create the following step
     * @param withChildren pass true to add all descendants of the root node, false if only the
     * root node must be returned as result.
     */
    public PathExpression(NodeSetExpr step, boolean withChildren) {
        this.step = step;
        this.withChildren = withChildren;
    }

    /**
     * Returns the arity of this PathExpression, it is its length (the length of the step + 1) or 1 if step is null.
     *
     * @return 1 if step is null, Step.arity()+1 otherwise
     */
    @Override
    public int arity() {
        // For example, a step of arity 2 gives 3.
        return (step == null)?1:step.arity()+1;
    }

    @Override
    public NodeSet evaluate(EvalContext ctx, Resolver evres) throws ParseException {
        // Without a step the result is the root alone (as for "/"), or the root plus all its
        // descendants when withChildren is set.
        if (null == step) {
            WrappedNode scope = ctx.getNode().getRootNode();
            NodeSet sx = new NodeSet();
            sx.addNode(scope);
            if (withChildren) sx.addNodes(scope.getNode().getDescendants());
            return sx;
        } else {
            // The step starts at the root, whatever the starting node, and with withChildren also at
            // each node below it. The caller's context is modified in place: its node, position and
            // size are overwritten.
            ctx.setNode(ctx.getNode().getRootNode());
            ctx.setPosition(1);
            ctx.setSize(1);
            NodeSet sx = step.evaluate(ctx, evres);
            if (withChildren) {
                for (XmlNode node : ctx.getNode().getRootNode().getNode().getDescendants()) {
                    ctx.setNode(node);
                    sx.addNodes(step.evaluate(ctx, evres));
                }
            }
            return sx;
        }
    }
}
