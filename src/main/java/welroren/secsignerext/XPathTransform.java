package welroren.secsignerext;

import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;

/**
 * A dsig XPath expression transformation.<br>
 * This transformation works on the input node set and evaluates
 * the embedded XPath expression on each node. Nodes are kept in
 * the result nodeset if the expression result is true.
 */
public class XPathTransform extends Transform  {
    private String expression;
    private XPathExpression compiledXPath;
    private NamespaceMap namespaces;
    private XmlElement element;

    /**
     * Creates a dsig xpath transformation.
     *
     * @param elem the dsig:Transform element with transform algorithm "http://www.w3.org/TR/1999/REC-xpath-19991116"
     * @param signatureNSPrefix the namespace prefix for creating signature and signature content nodes
     * @throws ParseException if the XPath expression is missing or could not be parsed
     */
    public XPathTransform(XmlElement elem, String signatureNSPrefix) throws ParseException {
        super(signatureNSPrefix);
        element = elem;
        // Only the first XPath child is read.
        XmlElement expr = elem.getChildElement("XPath");
        if (null == expr) throw new ParseException("No XPath element found in DSig XPath " + elem, 0);

        TextNode xpath = expr.getTextChild();
        if (null == xpath) throw new ParseException("No text node found in XPath transform " + elem, 0);

        this.expression = xpath.getText();
        // Compiled once, so syntax errors surface as ParseException when the transform is
        // constructed.
        compiledXPath = XPathFactory.compile(expression);

        namespaces = new NamespaceMap();
        // Prefixes come from the Transform element's declarations, overridden by the XPath child's.
        Map<String,String> namespaceMap = new HashMap<>(elem.getNamespaces());
        namespaceMap.putAll(expr.getNamespaces());
        namespaceMap.forEach(namespaces::put);
    }

    /**
     * Creates a dsig xpath transformation.
     *
     * @param expression the XPath expression to evaluate
     * @param signatureNSPrefix the namespace prefix for creating signature and signature content nodes
     */
    public XPathTransform(String expression, String signatureNSPrefix) throws ParseException {
        super(signatureNSPrefix);
        this.expression = expression;
        compiledXPath = XPathFactory.compile(expression);

        namespaces = new NamespaceMap();
        // Only the signature prefix is bound here, so the expression can use no other prefix.
        namespaces.put(signatureNSPrefix, "http://www.w3.org/2000/09/xmldsig#");
    }

    @Override
    public NodeSet apply(WrappedNode root, NodeSet nodeset, Resolver ctx) throws ParseException {
        NodeSet result = new NodeSet();
        // Each node is evaluated on its own with position and size 1, and it is kept when the
        // result is true. The result keeps the input order.
        for (XmlNode node : nodeset) {
            int position = 1;
            int size = 1;
            // The Transform element is the here() node for every evaluation.
            XmlElement contextNode = element;
            EvalContext context = new EvalContext(node, size, position, contextNode, namespaces);
            if (compiledXPath.evaluate(context).booleanValue().value) result.addNode(node);
        }
        return result;
    }

    @Override
    public XmlElement toXml() throws ParseException {
        // Built once with a nested XPath child that uses the signature prefix; later calls return
        // the cached element.
        if (null == this.element) {
            element = super.toXml();
            element.setAttribute("Algorithm", "http://www.w3.org/TR/1999/REC-xpath-19991116");
            XmlElement elem = new XmlElement(getAlgorithm(),"XPath");
            element.appendChild(elem);
            elem.appendChild(new TextNode(this.expression));
        }
        return element;
    }

    @Override
    public String getDescription() {
        return "XPath";
    }

    @Override
    public int getKind() {
        return 2;
    }
}
