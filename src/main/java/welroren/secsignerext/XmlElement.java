package welroren.secsignerext;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.text.ParseException;

/**
 * An XML element: a name with optional prefix, the namespaces it declares, attributes (values
 * unescaped) and child nodes (elements and TextNodes). Child lookups by name compare the local
 * name, or the whole tag name when the name asked for has a prefix; a null name matches any element.
 */
public class XmlElement extends NodeBase implements NamedNode {

    private static final String XML_NAMESPACE = "http://www.w3.org/XML/1998/namespace";

    private final String prefix;
    private final String name;
    private final Map<String, String> namespaces = new LinkedHashMap<>();
    private final Map<String, String> attributes = new LinkedHashMap<>();
    private final List<NodeBase> children = new ArrayList<>();

    /** An element prefix:name, or just name when the prefix is null or empty. */
    public XmlElement(String prefix, String name) {
        this.prefix = StringUtil.isEmpty(prefix) ? null : prefix;
        this.name = name;
    }

    // ------------------------------------------------------------------ names and namespaces

    public String getName() {
        return name;
    }

    @Override
    public String getLocalName() {
        return name;
    }

    @Override
    public String getPrefix() {
        return prefix;
    }

    /** The name as written: prefix:name or name. */
    public String getTagName() {
        return prefix == null ? name : prefix + ':' + name;
    }

    /** Declares the namespace URI for the prefix on this element (null or "" for the default namespace). */
    public void declareNamespace(String nsPrefix, String uri) {
        namespaces.put(StringUtil.nullToEmpty(nsPrefix), uri);
    }

    public void addNamespace(String nsPrefix, String uri) {
        declareNamespace(nsPrefix, uri);
    }

    public void setNamespace(String nsPrefix, String uri) {
        declareNamespace(nsPrefix, uri);
    }

    @Override
    public String getNamespaceUri(String nsPrefix) {
        String key = StringUtil.nullToEmpty(nsPrefix);
        if ("xml".equals(key)) {
            return XML_NAMESPACE;
        }
        return namespaces.containsKey(key) ? namespaces.get(key) : super.getNamespaceUri(nsPrefix);
    }

    @Override
    public NavigableMap<String, String> getNamespaces() {
        NavigableMap<String, String> result = super.getNamespaces();
        result.putAll(namespaces);
        return result;
    }

    // ------------------------------------------------------------------ attributes

    /** The attribute value, or null. */
    public String getAttribute(String attributeName) {
        return attributes.get(attributeName);
    }

    public void setAttribute(String attributeName, String value) {
        attributes.put(attributeName, value);
    }

    public void removeAttribute(String attributeName) {
        attributes.remove(attributeName);
    }

    /** The attribute names in the order they were set. */
    public List<String> getAttributeNames() {
        return new ArrayList<>(attributes.keySet());
    }

    // ------------------------------------------------------------------ children

    /** Adds the node as last child; a node that had another parent is moved here. */
    public void addChild(NodeBase child) {
        NodeBase oldParent = child.getParent();
        if (oldParent instanceof XmlElement) {
            ((XmlElement) oldParent).children.removeIf(c -> c == child);
        }
        child.setParent(this);
        children.add(child);
    }

    public void appendChild(NodeBase child) {
        addChild(child);
    }

    @Override
    List<NodeBase> childList() {
        return children;
    }

    public Iterator<NodeBase> getChildNodes() {
        return children.iterator();
    }

    /** The child elements. */
    public List<XmlElement> getChildren() {
        List<XmlElement> result = new ArrayList<>();
        for (NodeBase child : children) {
            if (child instanceof XmlElement) {
                result.add((XmlElement) child);
            }
        }
        return result;
    }

    /** The child elements of that name. */
    public XmlElement[] getChildren(String childName) {
        return getChildren().stream().filter(e -> e.hasName(childName)).toArray(XmlElement[]::new);
    }

    public XmlElement[] getChildElements(String childName) {
        return getChildren(childName);
    }

    /** The child elements of that name (all for null), or null when there is none. */
    public XmlElement[] getChildrenByName(String childName) {
        XmlElement[] result = childName == null ? getChildren().toArray(new XmlElement[0]) : getChildren(childName);
        return result.length == 0 ? null : result;
    }

    /** The first child element of that name, or null. */
    public XmlElement getChild(String childName) {
        XmlElement[] found = getChildren(childName);
        return found.length == 0 ? null : found[0];
    }

    public XmlElement getChildElement(String childName) {
        return getChild(childName);
    }

    /** The only child element of that name, or null; more than one is an error. */
    public XmlElement findChild(String childName) throws ParseException {
        XmlElement[] found = getChildren(childName);
        if (found.length > 1) {
            throw new ParseException("The element " + getTagName() + " has " + found.length + " child elements " + childName + ".", 0);
        }
        return found.length == 0 ? null : found[0];
    }

    /** The elements of that name at any depth below this one, in document order. */
    public XmlElement[] getElements(String elementName) {
        List<XmlElement> result = new ArrayList<>();
        for (NodeBase n : subtree()) {
            if (n != this && n instanceof XmlElement && ((XmlElement) n).hasName(elementName)) {
                result.add((XmlElement) n);
            }
        }
        return result.toArray(new XmlElement[0]);
    }

    /** The topmost element above (or this one). */
    public XmlElement getRoot() {
        NodeBase root = root();
        return root instanceof XmlElement ? (XmlElement) root : this;
    }

    /** Whether the element has the name; null matches every element. */
    private boolean hasName(String wanted) {
        return wanted == null || (wanted.indexOf(':') >= 0 ? wanted.equals(getTagName()) : wanted.equals(name));
    }

    // ------------------------------------------------------------------ text

    /** The first child text node, or null. */
    public TextNode getTextChild() {
        for (NodeBase child : children) {
            if (child instanceof TextNode) {
                return (TextNode) child;
            }
        }
        return null;
    }

    /** The text of the child text nodes; "" when there is none. */
    public String getText() {
        StringBuilder sb = new StringBuilder();
        for (NodeBase child : children) {
            if (child instanceof TextNode) {
                sb.append(((TextNode) child).getText());
            }
        }
        return sb.toString();
    }

    public String getTextValue() {
        return getText();
    }

    @Override
    public String getStringValue() {
        StringBuilder sb = new StringBuilder();
        for (NodeBase n : subtree()) {
            if (n instanceof TextNode) {
                sb.append(((TextNode) n).getText());
            }
        }
        return sb.toString();
    }

    // ------------------------------------------------------------------ writing

    @Override
    public void write(Writer writer) throws IOException {
        write(writer, new LinkedHashMap<>(), 0, 0);
    }

    public void writeTo(BufferedWriter writer) throws IOException {
        write(writer);
        writer.flush();
    }

    public String toXmlString() {
        return serialize(null, new LinkedHashMap<>(), 0);
    }

    /**
     * The element as XML text, after an XML declaration when encoding is given. Namespace
     * declarations already in declared (prefix to URI) are not repeated. With indent above 0 each
     * element starts on a new line, indented by that many spaces per level.
     */
    public String serialize(String encoding, Map<String, String> declared, int indent) {
        StringWriter w = new StringWriter();
        try {
            if (encoding != null) {
                w.write("<?xml version=\"1.0\" encoding=\"" + encoding + "\"?>");
            }
            write(w, new LinkedHashMap<>(declared), indent, 0);
        } catch (IOException e) {
            throw new IllegalStateException("Writing to a string failed.", e);
        }
        return w.toString();
    }

    private void write(Writer w, Map<String, String> declared, int indent, int level) throws IOException {
        if (indent > 0 && level > 0) {
            w.write("\n" + " ".repeat(indent * level));
        }
        w.write('<' + getTagName());
        Map<String, String> inScope = new LinkedHashMap<>(declared);
        for (Map.Entry<String, String> ns : namespaces.entrySet()) {
            if (!ns.getValue().equals(declared.get(ns.getKey()))) {
                w.write(" xmlns" + (ns.getKey().isEmpty() ? "" : ":" + ns.getKey()) + "=\"" + StringUtil.escapeXml(ns.getValue()) + '"');
                inScope.put(ns.getKey(), ns.getValue());
            }
        }
        for (Map.Entry<String, String> a : attributes.entrySet()) {
            w.write(' ' + a.getKey() + "=\"" + StringUtil.escapeXml(StringUtil.nullToEmpty(a.getValue())) + '"');
        }
        if (children.isEmpty()) {
            w.write("/>");
            return;
        }
        w.write('>');
        boolean elementChildren = false;
        for (NodeBase child : children) {
            if (child instanceof XmlElement) {
                ((XmlElement) child).write(w, inScope, indent, level + 1);
                elementChildren = true;
            } else {
                ((TextNode) child).write(w);
            }
        }
        if (indent > 0 && elementChildren) {
            w.write("\n" + " ".repeat(indent * level));
        }
        w.write("</" + getTagName() + '>');
    }

    @Override
    public String toString() {
        return toXmlString();
    }
}
