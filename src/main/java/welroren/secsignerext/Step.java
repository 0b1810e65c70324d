package welroren.secsignerext;

import java.text.ParseException;

/**
 * A step of a location path: the axis (node test), the test on the nodes of that axis (location
 * step) and an optional following step, which is evaluated from each node the step selects.
 */
public class Step extends NodeSetExpr {

    /** The XPath 1.0 axis names, numbered from 1 as in {@link XmlNode}. */
    private static final String[] AXES = {"ancestor", "ancestor-or-self", "attribute", "child", "descendant",
            "descendant-or-self", "following", "following-sibling", "namespace", "parent", "preceding",
            "preceding-sibling", "self"};

    private final NodeTest nodeTest;
    private final LocationStep locationStep;
    private final NodeSetExpr next;

    public Step(NodeTest nodeTest, LocationStep locationStep, NodeSetExpr next) {
        this.nodeTest = nodeTest;
        this.locationStep = locationStep;
        this.next = next;
        addStep(nodeTest);
        addStep(locationStep);
        if (next != null) {
            addStep(next);
        }
    }

    /** Node test and location step, plus the arity of the following step. */
    @Override
    public int arity() {
        return (next == null) ? 2 : next.arity() + 2;
    }

    @Override
    public NodeSet evaluate(EvalContext ctx, Resolver evres) throws ParseException {
        XmlNode node = ctx.getNode();
        NodeSet onAxis = node.getNodesOnAxis(getAxis());
        NodeSet selected = locationStep.filter(ctx, nodeTest.getNodeType(), onAxis);
        if (next == null) {
            return selected;
        }
        NodeSet result = new NodeSet();
        int position = 1;
        for (XmlNode n : selected) {
            ctx.setNode(n);
            ctx.setPosition(position++);
            ctx.setSize(selected.size());
            result.addNodes(next.evaluate(ctx, evres));
        }
        return result;
    }

    /** The axis code of the node test's axis name. */
    private int getAxis() throws ParseException {
        String name = ((XPathToken) ((AxisName) nodeTest.getStep(0)).getStep(0)).getText();
        for (int i = 0; i < AXES.length; i++) {
            if (AXES[i].equals(name)) {
                return i + 1;
            }
        }
        throw new ParseException("Unknown axis " + name, 0);
    }
}
