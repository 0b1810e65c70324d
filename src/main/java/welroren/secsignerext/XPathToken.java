package welroren.secsignerext;

/**
 * A leaf of a parsed XPath expression: the text of one token (an operator, "*", ":", a node type name, a number
 * or a prefix). Token is the PostScript token of the font reader.
 */
public class XPathToken extends ExpressionNode {
    private final String text;

    public XPathToken(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

    @Override
    public String toString() {
        return text;
    }
}
