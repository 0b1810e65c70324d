/*
 * Applies a location step's node test to an input node set and keeps the matching nodes in input
 * order, without duplicates. A step holds either a name test or a node-type test with an optional
 * predicate, and specificity ranks the step by whichever test it holds.
 */
package welroren.secsignerext;

import java.text.ParseException;
import java.util.Iterator;

public class LocationStep extends CompositeExpr {
    private NameTest nameTest;
    private NodeTypeTest nodeTypeTest;
    private Evaluable predicate;

    public LocationStep(NameTest nameTest) {
        this.nameTest = nameTest;
    }

    public LocationStep(NodeTypeTest nodeTypeTest,
            Evaluable predicate) {
        this.nodeTypeTest = nodeTypeTest;
        this.predicate = predicate;
    }

    public int specificity() {
        if (null != this.nameTest) {
            return this.nameTest.specificity();
        }
        // principalNodeType() returns 1, so a node-type step ranks 3 without a predicate and 4
        // with one.
        return NodeTypeTest.principalNodeType() + ((null == this.predicate) ? 2 : 3);
    }

    public NodeSet filter(EvalContext context, int principalNodeType, NodeSet nodes)
            throws ParseException {
        NodeSet result = new NodeSet();
        Iterator<XmlNode> it = nodes.iterator();
        while (it.hasNext()) {
            XmlNode node = it.next();
            // A node-type test ignores the principal type. A name test first requires the
            // principal type to match, and only nodes that pass reach the cast.
            if (null != this.nodeTypeTest) {
                if (this.nodeTypeTest.matches(node)) {
                    result.addNode(node);
                }
            } else if (NodeTypeTest.matchesPrincipal(node, principalNodeType)
                    && this.nameTest.matches(context, (NamedNode) node )) {
                result.addNode(node);
            } 
        } 
        return result;
    }
}
