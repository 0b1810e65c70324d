/*
 * Builds a small namespaced element tree to check child lookup, text value, output escaping and
 * moving a node to a new parent, then checks how the XPath-style value classes format, parse,
 * divide, compare and convert strings, numbers, booleans and node sets.
 */
package welroren.secsignerext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.ParseException;

import org.junit.jupiter.api.Test;

class XmlElementTest {

    @Test
    void navigatesAndWritesTree() throws ParseException {
        XmlElement root = new XmlElement("ds", "Signature");
        root.declareNamespace("ds", "http://www.w3.org/2000/09/xmldsig#");
        XmlElement info = new XmlElement("ds", "SignedInfo");
        XmlElement value = new XmlElement("ds", "SignatureValue");
        value.setAttribute("Id", "a\"b");
        value.addChild(new TextNode("x<y", true));
        root.addChild(info);
        root.addChild(value);

        // getChild matches on the local name alone, findChild also takes the prefixed form, and a
        // missing child yields null.
        assertSame(value, root.getChild("SignatureValue"));
        assertSame(value, root.findChild("ds:SignatureValue"));
        assertNull(root.getChild("Object"));
        assertSame(root, value.getRoot());
        assertEquals("x<y", root.getStringValue());
        // Serialization escapes the quote in the attribute as &quot; and the less-than in text as
        // &lt;, and writes the childless SignedInfo as an empty tag.
        assertEquals("<ds:Signature xmlns:ds=\"http://www.w3.org/2000/09/xmldsig#\"><ds:SignedInfo/>"
                + "<ds:SignatureValue Id=\"a&quot;b\">x&lt;y</ds:SignatureValue></ds:Signature>", root.toXmlString());

        root.addChild(new XmlElement("ds", "SignedInfo"));
        // findChild requires a single match: after a second SignedInfo is added, the lookup throws
        // ParseException instead of picking one.
        assertThrows(ParseException.class, () -> root.findChild("SignedInfo"));
        // moving a node takes it out of its old parent
        info.addChild(value);
        // After the move, getChildren counts only direct children of root, while getElements still
        // finds the node one level down under SignedInfo.
        assertEquals(0, root.getChildren("SignatureValue").length);
        assertEquals(1, root.getElements("SignatureValue").length);
    }

    @Test
    void convertsValuesAsXPath() throws ParseException {
        assertEquals("3", new NumberValue(3.0).stringValue().toString());
        assertEquals("0.5", new NumberValue(1).divide(new NumberValue(2)).toString());
        assertEquals("Infinity", new NumberValue(1).divide(new NumberValue(0)).toString());
        assertEquals("NaN", new StringValue("1e3").numberValue().toString());
        // Modulo keeps the sign of the dividend like Java's %, so -7 mod 2 is -1; negative zero
        // below prints as "0".
        assertEquals("-1", new NumberValue(-7).mod(new NumberValue(2)).toString());
        assertEquals("0", new NumberValue(-0.0).toString());
        assertFalse(new StringValue("").booleanValue().value);
        assertFalse(new NumberValue(Double.NaN).booleanValue().value);
        // Surrounding blanks are trimmed and trailing zeros dropped, while the exponent form "1e3"
        // above is not read as a number and gives NaN.
        assertEquals("2.5", new StringValue(" 2.50 ").numberValue().toString());
        // Against a number the string is converted, so "1.0" equals 1; two strings compare as
        // text; against a boolean the non-empty "a" counts as true.
        assertTrue(XValue.compare(new StringValue("1.0"), new NumberValue(1), 9).value);
        assertFalse(XValue.compare(new StringValue("1.0"), new StringValue("1"), 9).value);
        assertTrue(XValue.compare(new StringValue("a"), new BooleanValue(true), 9).value);

        NodeSet nodes = new NodeSet();
        nodes.addNode(new TextNode("42"));
        // A node set equals a number or string when a node's text matches it; the non-empty set
        // does not equal false.
        assertTrue(new NumberValue(42).equalTo(nodes).value);
        assertTrue(new StringValue("42").equalTo(nodes).value);
        assertFalse(new BooleanValue(false).equalTo(nodes).value);
        assertThrows(ParseException.class, () -> new StringValue("x").toNodeSet());
    }
}
