package welroren.secsignerext;

import java.util.HashMap;
import java.util.Map;

/**
 * The document-wide part of an XPath evaluation in an XML signature: the root element the signature container was
 * loaded from, and the node-set variables computed over it. "DepthFirstList" is the document's nodes in document
 * order, computed once and shared by every transform that starts at the root.
 */
public class Resolver {
    private XmlElement root;
    private final Map<String, NodeSet> variables = new HashMap<>();

    /** Sets the document root; variables computed for an earlier root are dropped. */
    public void setRoot(XmlElement root) {
        this.root = root;
        variables.clear();
    }

    /** The document root the variables are computed over, null before setRoot. */
    public NodeBase getContext() {
        return root;
    }

    /**
     * Returns the node set bound to the name, or null for an unknown name. The "DepthFirstList" of the root is
     * computed on first use and kept.
     */
    public NodeSet getVariable(String name) {
        NodeSet value = variables.get(name);
        if (null == value && "DepthFirstList".equals(name) && null != root) {
            value = root.getDescendants();
            variables.put(name, value);
        }
        return value;
    }
}
