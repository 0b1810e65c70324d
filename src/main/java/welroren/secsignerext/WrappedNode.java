/*
 * Adapts a single XmlElement to the NodeBase interface. It forwards namespace lookup, string value
 * and writing to the element. children always returns a new empty set, self returns a one-element
 * set holding the element, and getNamespaces returns null.
 */
package welroren.secsignerext;

import java.io.IOException;
import java.io.Writer;
import java.text.ParseException;
import java.util.NavigableMap;

public class WrappedNode  extends NodeBase {
    private XmlElement node;
    
    public WrappedNode(XmlElement node) {
        this.node = node;
    }
    
    @Override
    public NodeSet children() {
        return new NodeSet();
    }
    
    @Override
    public NodeSet self() {
        NodeSet result = new NodeSet();
        result.addNode((XmlNode) this.node);
        return result;
    }
    
    @Override
    public String getNamespaceUri(String prefix) {
        return this.node.getNamespaceUri(prefix);
    }
    
    @Override
    public NavigableMap<String, String> getNamespaces() {
        return null;
    }
    
    @Override
    public String getStringValue() throws ParseException {
        return this.node.getStringValue();
    }
    
    @Override
    public void write(Writer writer) throws ParseException, IOException  {
        this.node.write(writer);
    }
    
    public XmlElement getNode() {
        return this.node;
    }
}
