package welroren.secsignerext;

import java.text.ParseException;

/**
 * A node of an XML tree as the XPath evaluation sees it. Axes are numbered in the order of the
 * XPath 1.0 axis names: 1 ancestor, 2 ancestor-or-self, 3 attribute, 4 child, 5 descendant,
 * 6 descendant-or-self, 7 following, 8 following-sibling, 9 namespace, 10 parent, 11 preceding,
 * 12 preceding-sibling, 13 self.
 */
public interface XmlNode {

    int ANCESTOR = 1;
    int ANCESTOR_OR_SELF = 2;
    int ATTRIBUTE = 3;
    int CHILD = 4;
    int DESCENDANT = 5;
    int DESCENDANT_OR_SELF = 6;
    int FOLLOWING = 7;
    int FOLLOWING_SIBLING = 8;
    int NAMESPACE = 9;
    int PARENT = 10;
    int PRECEDING = 11;
    int PRECEDING_SIBLING = 12;
    int SELF = 13;

    /** This node and all nodes below it, in document order. */
    NodeSet getDescendants();

    /** The nodes on the axis from this node; reverse axes nearest first. */
    NodeSet getNodesOnAxis(int axis) throws ParseException;

    /** The document root ("/") of the tree this node belongs to, wrapping its topmost element. */
    WrappedNode getRootNode();
}
