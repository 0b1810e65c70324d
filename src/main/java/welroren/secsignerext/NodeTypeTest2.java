package welroren.secsignerext;

/**
 * A node test that filters nodes by their node type.
 */
public class NodeTypeTest2  extends NodeTest {
    private int nodeType;

    /**
     * Creates a node type test.
     *
     * @param nodeType the node type to test for
     */
    public NodeTypeTest2(int nodeType) {
        // A node type test carries no axis.
        super(null);
        this.nodeType = nodeType;
    }

    @Override
    public int arity() {
        // Node types 6 and 4 report arity 0; every other type reports 1.
        switch (this.nodeType) {
            case 6:
            case 4:
                return 0;
        }
        return 1;
    }

    @Override
    public int getNodeType() {
        return nodeType;
    }
}
