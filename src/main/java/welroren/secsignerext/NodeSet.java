/*
 * Implements an ordered, duplicate-free node set that also acts as an expression value. A linked
 * list keeps document order and a hash set answers membership quickly. Both are created lazily and
 * both are null in the unused state. As a value, the set converts to the string of its first node
 * or "", to true when it is non-empty, and to a number through that string. Comparisons against
 * other values are handed back to those values.
 */
package welroren.secsignerext;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;

public class NodeSet extends XValue implements Iterable<XmlNode> {
    /**
     * Once created, this list and nodeSet must hold the same nodes. Every mutator below updates
     * both together.
     */
    private LinkedList<XmlNode> nodes;
    private HashSet<XmlNode> nodeSet;

    public NodeSet() {
        // empty
    }

    @Override
    public StringValue stringValue() {
        XmlNode firstNode = null;
        if (false == this.isEmpty()) {
            firstNode = this.get(0);
        }
        if (firstNode != null)
            return new StringValue(firstNode.toString());
        else
            return new StringValue("");
    }

    @Override
    public BooleanValue booleanValue() {
        return new BooleanValue(false == this.isEmpty());
    }

    @Override
    public NumberValue numberValue() {
        return this.stringValue().numberValue();
    }

    @Override
    public NodeSet toNodeSet() {
        return this;
    }

    /**
     * Returns false and leaves the set unchanged when the node is already present.
     */
    public boolean addNode(XmlNode node) {
        if (false == this.contains(node)) {
            return this.appendNode(node);
        }
        return false;
    }

    /**
     * Skips the membership check that addNode does and always returns true, so callers use it only
     * for nodes not yet present.
     */
    public boolean appendNode(XmlNode node) {
        if (this.nodes == null) {
            this.nodes = new LinkedList<>();
            this.nodeSet = new HashSet<>();
        }
        this.nodes.add(node);
        this.nodeSet.add(node);
        return true;
    }

    /**
     * Index 0 puts the node at the front. Other indexes go through LinkedList.add, which throws
     * IndexOutOfBoundsException when the index is above size. A node already present is ignored.
     */
    public void insertNode(int index, XmlNode node) {
        if (false == this.contains(node)) {
            if (this.nodes == null) {
                // create list
                this.nodes = new LinkedList<>();
                this.nodeSet = new HashSet<>();
            }
            if (index == 0) {
                this.nodes.addFirst(node);
            } else {
                this.nodes.add(index, node);
            }
            this.nodeSet.add(node);
        }
    }

    public void prependNode(XmlNode node) {
        this.insertNode(0, node);
    }

    public boolean addNodes(NodeSet nodes) {
        boolean changed = false;
        Iterator<XmlNode> it = nodes.iterator();
        while (it.hasNext()) {
            XmlNode node = it.next();
            // Uses |= rather than || so that adding continues after the first change. The result
            // is true when at least one node was new.
            changed |= this.addNode(node);
        }
        return changed;
    }

    public boolean appendNodes(NodeSet nodes) {
        boolean changed = false;
        Iterator<XmlNode> it = nodes.iterator();
        while (it.hasNext()) {
            XmlNode node = it.next();
            changed |= this.appendNode(node);
        }
        return changed;
    }

    /**
     * Always discards the current contents first. The result is false when the other set was never
     * initialized or is empty.
     */
    public boolean replaceNodes(NodeSet other) {
        this.nodes = new LinkedList<>();
        this.nodeSet = new HashSet<XmlNode>();
        if (other.nodes == null) {
            return false;
        }
        boolean changed = this.nodes.addAll(other.nodes);
        this.nodeSet.addAll(other.nodes);
        return changed;
    }

    @Override
    public Iterator<XmlNode> iterator() {
        if (this.nodes == null)
            return Collections.emptyIterator();
        return this.nodes.iterator();
    }

    public boolean contains(Object node) {
        // Creates the empty structures on first use, so an unused set becomes initialized but
        // still reports isEmpty as true.
        if (this.nodes == null) {
            this.nodes = new LinkedList<XmlNode>();
            this.nodeSet = new HashSet<XmlNode>();
        }
        return this.nodeSet.contains(node);
    }

    public XmlNode get(int index) {
        // Returns null only for a set that was never initialized. An initialized set still throws
        // IndexOutOfBoundsException for an index out of range, even when empty.
        if (this.nodes == null) {
            return null;
        }
        return this.nodes.get(index);
    }

    public boolean remove(Object node) {
        if (this.nodes == null) {
            return false;
        }
        boolean removed = this.nodes.remove(node);
        this.nodeSet.remove(node);
        return removed;
    }

    public void clear() {
        if (this.nodes == null) {
            return;
        }
        this.nodes = null;
        this.nodeSet = null;
    }

    public int size() {
        return this.nodes == null ? 0 : this.nodes.size();
    }

    /**
     * Checks hash membership first, so an absent node gives -1 without a list scan.
     */
    public int indexOf(XmlElement node) {
        if (false == this.contains(node)) {
            return -1;
        }
        return this.nodes.indexOf(node);
    }

    /**
     * Returns null for a never-initialized set and an empty array for an initialized empty one. A
     * node that is not an XmlElement makes the typed toArray throw ArrayStoreException.
     */
    public XmlElement[] toArray() {
        if (this.nodes == null) {
            return null;
        }
        return this.nodes.toArray(new XmlElement[0]);
    }

    public boolean isEmpty() {
        if (this.nodes == null)
            return true;
        return this.nodes.isEmpty();
    }

    /**
     * Matches when any node of this set has the same string form as any node of the other. For
     * example, {a, b} against {b, c} is true, and an empty set on either side gives false.
     */
    @Override
    public BooleanValue equalTo(NodeSet nodes) {
        for (XmlNode node : this) {
            for (XmlNode other : nodes) {
                if (node.toString().equals(other.toString()))
                    return new BooleanValue(true);
            }
        }
        return new BooleanValue(false);
    }

    @Override
    public BooleanValue accept(BooleanValue booleanValue, int operator) {
        return booleanValue.equalTo(this);
    }

    @Override
    public BooleanValue accept(NumberValue numberValue, int operator) {
        return numberValue.equalTo(this);
    }

    @Override
    public BooleanValue accept(StringValue stringValue, int operator) {
        return stringValue.equalTo(this);
    }

    @Override
    public String getTypeName() {
        return "node set";
    }

    /**
     * Keeps the left set's order. Calling contains on the right set may initialize its empty
     * structures.
     */
    public static NodeSet intersect(NodeSet left, NodeSet right) {
        NodeSet nodes = new NodeSet();
        for (XmlNode node : left) {
            if (right.contains(node)) {
                nodes.addNode(node);
            }
        }
        return nodes;
    }

    public static NodeSet subtract(NodeSet left, NodeSet right) {
        NodeSet nodes = new NodeSet();
        for (XmlNode node : left) {
            if (false == right.contains(node)) {
                nodes.addNode(node);
            }
        }
        return nodes;
    }

    /**
     * Lists the left nodes first, then the right nodes not already present.
     */
    public static NodeSet union(NodeSet left, NodeSet right) {
        NodeSet result = new NodeSet();
        result.addNodes(left);
        result.addNodes(right);
        return result;
    }
}
