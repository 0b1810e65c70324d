package welroren.secsignerext;

/**
 * The node test of a step on an axis. Node type tests carry no axis.
 */
public class NodeTest extends CompositeExpr {

    public NodeTest(AxisName axis) {
        if (axis != null) {
            addStep(axis);
        }
    }

    /** One argument: the axis. */
    public int arity() {
        return 1;
    }

    /** The principal node type of the axis, the element. */
    public int getNodeType() {
        return NodeTypeTest.principalNodeType();
    }
}
