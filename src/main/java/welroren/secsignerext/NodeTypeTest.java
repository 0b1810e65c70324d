/*
 * Maps an XPath node-type name to an internal code: comment 4, text 5, processing-instruction 6,
 * node 7. It then tests nodes against that code. Unknown names fail at construction, while comment
 * and processing-instruction are accepted then and fail only when a node is matched.
 */
package welroren.secsignerext;

import java.text.ParseException;

public class NodeTypeTest extends CompositeExpr {
    private int type;

    public NodeTypeTest(String name) throws ParseException {
        switch (name) {
            case "comment":
                this.type = 4;
                break;
            case "text":
                this.type = 5;
                break;
            case "processing-instruction":
                this.type = 6;
                break;
            case "node":
                this.type = 7;
                break;
            default:
                throw new ParseException("Unknown node type " + name, 0);
        }
        addStep(new XPathToken(name));
    }

    public int getType() {
        return this.type;
    }

    public boolean matches(XmlNode node)
            throws ParseException {
        // "text" matches only TextNode instances and "node" matches every node.
        switch (this.type) {
            case 4:
                throw new ParseException("Node type \"comment\" not supported.", 0);
            case 5:
                return node instanceof TextNode;
            case 6:
                throw new ParseException("Node type \"processing-instruction\" not supported.", 0);
            case 7:
                return true;
        }
        throw new ParseException("Illegal node type: " + this.type, 0);
    }

    /**
     * Principal types 1 and 3 both accept only XmlElement instances. Type 2 and any other value
     * throw ParseException.
     */
    public static boolean matchesPrincipal(XmlNode node, int principalType) throws ParseException {
        switch (principalType) {
            case 1:
                return node instanceof XmlElement;
            case 2:
                throw new ParseException("Principal node type name-space not supported.", 0);
            case 3:
                return node instanceof XmlElement;
        }
        throw new ParseException("Illegal principal node type: " + principalType, 0);
    }

    public static int principalNodeType() {
        return 1;
    }
}
