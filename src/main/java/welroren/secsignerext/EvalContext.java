package welroren.secsignerext;

/**
 * The context of one XPath evaluation: the context node with its position in and the size of the current node set,
 * the here() node (the element holding the expression, for dsig transforms) and the prefix-to-URI bindings the
 * expression's names are resolved with.
 */
public class EvalContext {
    private static final String XML_NAMESPACE = "http://www.w3.org/XML/1998/namespace";

    private XmlNode node;
    private int size;
    private int position;
    private final XmlElement hereNode;
    private NamespaceMap namespaces;

    /**
     * @param node       the context node
     * @param size       the size of the node set the context node belongs to
     * @param position   the 1-based position of the context node in that set
     * @param hereNode   the element holding the expression, may be null
     * @param namespaces the namespace bindings of the expression, may be null
     */
    public EvalContext(XmlNode node, int size, int position, XmlElement hereNode, NamespaceMap namespaces) {
        this.node = node;
        this.size = size;
        this.position = position;
        this.hereNode = hereNode;
        this.namespaces = namespaces;
    }

    public XmlNode getNode() {
        return node;
    }

    public void setNode(XmlNode node) {
        this.node = node;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public XmlElement getHereNode() {
        return hereNode;
    }

    public void setNamespaces(NamespaceMap namespaces) {
        this.namespaces = namespaces;
    }

    /**
     * The URI bound to the prefix: from the expression's bindings, else from the declarations in scope at the here()
     * element; null when the prefix is not bound. The prefix "xml" is always bound.
     */
    public String lookupNamespaceUri(String prefix) {
        if ("xml".equals(prefix)) {
            return XML_NAMESPACE;
        }
        String uri = null == namespaces ? null : namespaces.get(prefix);
        if (null == uri && null != hereNode) {
            uri = hereNode.getNamespaceUri(prefix);
        }
        return uri;
    }
}
