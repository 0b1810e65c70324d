package welroren.secsignerext;

/**
 * A node with a (possibly prefixed) name, which XPath name tests match.
 */
public interface NamedNode {

    String getLocalName();

    /** The prefix of the name, or null. */
    String getPrefix();

    /** The namespace URI the prefix stands for where the node is, or null. */
    String getNamespaceUri(String prefix);
}
