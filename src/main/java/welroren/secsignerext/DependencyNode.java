/*
 * Builds a tree of resolved service instances and answers questions about it by a depth-first,
 * node-first walk from the node asked. DependencyResolver adds the owner's node as a child of each
 * new node, so a walk from the newest node runs up the chain of owners to the root. isDuplicated
 * and describePath use this to spot a service that already appears above itself.
 */
package welroren.secsignerext;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

/**
 *
 * Represents a node in the dependency resolution graph.
 * Used to detect cycles, duplicates, and build debug paths.
 *
 */
public class DependencyNode {

    private Object value;

    private List<DependencyNode> children = new ArrayList<>();

    public void setValue(Object value) {
        this.value = value;
    }

    public boolean isDuplicated(Object value) {
        // The node's own value counts once, so a count above 1 means the value also appears
        // further up. Equality uses equals on the given value, which must not be null.
        long l = this.countOccurrences(value);
        return l > 1;
    }

    private final long countOccurrences(Object value) {
        AtomicLong l = new AtomicLong(0);
        traverse(new NodeVisitor() {
            @Override
            public void visit(DependencyNode currentNode) {
                if (value.equals(currentNode.getValue())) {
                    l.incrementAndGet();
                }
            }
        });
        return l.get();
    }

    private final void traverse(NodeVisitor visitor) {
        visitor.visit(this);
        for (DependencyNode child : children) {
            child.traverse(visitor);
        }
    }

    public void addChild(DependencyNode childNode) {
        children.add(childNode);
    }

    @Override
    public String toString() {
        return "DependencyNode [instance=" + value + "]";
    }

    abstract class NodeVisitor {
        public abstract void visit(DependencyNode nodeToVisit);
    }

    public Object getValue() {
        return value;
    }

    public String describePath(Object beingAdded) {
        StringBuilder builder = new StringBuilder();
        traverse(new NodeVisitor() {
            @Override
            public void visit(DependencyNode nodeToVisit) {
                boolean isBeingAdded = beingAdded.equals(nodeToVisit.getValue());
                if (isBeingAdded) {
                    builder.append("[");
                }
                builder.append(nodeToVisit.getValue().getClass().getName());
                if (isBeingAdded) {
                    builder.append("]");
                }
                // Always true once a class name is appended, so every node is followed by the
                // separator and the last one is cut off below. Example: walking A, B, A while
                // adding A gives "[A] -> B -> [A]" with full class names.
                if (builder.length() != 0) {
                    builder.append(" -> ");
                }
            }
        });
        return builder.substring(0, builder.length() - " -> ".length());
    }

}
