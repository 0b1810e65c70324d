package welroren.secsignerext;

import java.io.IOException;
import java.io.Writer;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.NavigableMap;
import java.util.TreeMap;

/**
 * Base of the nodes of an XML tree (elements and text): the link to the parent, the children and
 * the XPath axes over them. Nodes are compared by identity.
 */
public abstract class NodeBase implements XmlNode {

    private NodeBase parent;

    public NodeBase getParent() {
        return parent;
    }

    void setParent(NodeBase parent) {
        this.parent = parent;
    }

    /** The child nodes in document order; none for a leaf. */
    public NodeSet children() {
        NodeSet result = new NodeSet();
        for (NodeBase child : childList()) {
            result.appendNode(child);
        }
        return result;
    }

    public NodeSet self() {
        NodeSet result = new NodeSet();
        result.addNode(this);
        return result;
    }

    /** The namespace URI the prefix stands for here (declared here or above), or null. */
    public String getNamespaceUri(String prefix) {
        return parent == null ? null : parent.getNamespaceUri(prefix);
    }

    /** The namespaces in scope here, prefix ("" for the default namespace) to URI. */
    public NavigableMap<String, String> getNamespaces() {
        return parent == null ? new TreeMap<>() : parent.getNamespaces();
    }

    /** The XPath string value: the text of this node and all below it. */
    public abstract String getStringValue() throws ParseException;

    /** Writes the node as XML. */
    public abstract void write(Writer writer) throws ParseException, IOException;

    /** The node as XML text. */
    public String serialize() throws ParseException {
        java.io.StringWriter w = new java.io.StringWriter();
        try {
            write(w);
        } catch (IOException e) {
            throw new IllegalStateException("Writing to a string failed.", e);
        }
        return w.toString();
    }

    /** Detaches the node and everything below it from each other, so that the tree can be collected. */
    public void release() {
        parent = null;
        List<NodeBase> children = childList();
        for (NodeBase child : children) {
            child.release();
        }
        children.clear();
    }

    @Override
    public NodeSet getDescendants() {
        NodeSet result = new NodeSet();
        for (NodeBase n : subtree()) {
            result.addNode(n);
        }
        return result;
    }

    @Override
    public NodeSet getNodesOnAxis(int axis) throws ParseException {
        List<NodeBase> nodes = new ArrayList<>();
        switch (axis) {
            case ANCESTOR_OR_SELF:
                nodes.add(this);
                // fall through
            case ANCESTOR:
                for (NodeBase p = parent; p != null; p = p.parent) {
                    nodes.add(p);
                }
                break;
            case CHILD:
                return children();
            case DESCENDANT_OR_SELF:
                return getDescendants();
            case DESCENDANT:
                nodes.addAll(subtree());
                nodes.remove(0);
                break;
            case FOLLOWING:
            case PRECEDING: {
                List<NodeBase> all = root().subtree();
                int index = indexOf(all, this);
                if (axis == FOLLOWING) {
                    nodes.addAll(all.subList(index + subtree().size(), all.size()));
                } else {
                    for (int i = index - 1; i >= 0; i--) {
                        if (!isAncestorOf(all.get(i), this)) {
                            nodes.add(all.get(i));
                        }
                    }
                }
                break;
            }
            case FOLLOWING_SIBLING:
            case PRECEDING_SIBLING:
                if (parent != null) {
                    List<NodeBase> siblings = parent.childList();
                    int index = indexOf(siblings, this);
                    if (axis == FOLLOWING_SIBLING) {
                        nodes.addAll(siblings.subList(index + 1, siblings.size()));
                    } else {
                        for (int i = index - 1; i >= 0; i--) {
                            nodes.add(siblings.get(i));
                        }
                    }
                }
                break;
            case PARENT:
                if (parent != null) {
                    nodes.add(parent);
                }
                break;
            case SELF:
                return self();
            default:
                throw new ParseException("The XPath axis " + axis + " is not supported.", 0);
        }
        NodeSet result = new NodeSet();
        for (NodeBase n : nodes) {
            result.appendNode(n);
        }
        return result;
    }

    @Override
    public WrappedNode getRootNode() {
        NodeBase top = root();
        if (top instanceof WrappedNode) {
            return (WrappedNode) top;
        }
        if (!(top instanceof XmlElement)) {
            throw new IllegalStateException("The node is not part of an element tree.");
        }
        return new WrappedNode((XmlElement) top);
    }

    /** The children as list; none for a leaf. */
    List<NodeBase> childList() {
        return new ArrayList<>();
    }

    /** This node and all below it in document order. */
    List<NodeBase> subtree() {
        List<NodeBase> result = new ArrayList<>();
        collect(this, result);
        return result;
    }

    private static void collect(NodeBase node, List<NodeBase> result) {
        result.add(node);
        for (NodeBase child : node.childList()) {
            collect(child, result);
        }
    }

    NodeBase root() {
        NodeBase n = this;
        while (n.parent != null) {
            n = n.parent;
        }
        return n;
    }

    private static boolean isAncestorOf(NodeBase candidate, NodeBase node) {
        for (NodeBase p = node.parent; p != null; p = p.parent) {
            if (p == candidate) {
                return true;
            }
        }
        return false;
    }

    private static int indexOf(List<NodeBase> list, NodeBase node) {
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i) == node) {
                return i;
            }
        }
        throw new IllegalStateException("The node is not in its tree.");
    }
}
