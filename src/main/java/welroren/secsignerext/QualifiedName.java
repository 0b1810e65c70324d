/*
 * Holds one XPath name-test name as an expression node with an optional prefix.
 */
package welroren.secsignerext;

/**
 * A name in an XPath name test, "prefix:local" or "local" (prefix null).
 */
public class QualifiedName extends ExpressionNode {
    private final String prefix;
    private final String localName;

    public QualifiedName(String prefix, String localName) {
        this.prefix = prefix;
        this.localName = localName;
    }

    public String getPrefix() {
        return prefix;
    }

    public String getLocalName() {
        return localName;
    }

    @Override
    public int size() {
        // Counts tokens: a bare local name is one, while prefix, colon and local name make three.
        return null == prefix ? 1 : 3;
    }

    @Override
    public String toString() {
        return null == prefix ? localName : prefix + ":" + localName;
    }
}
