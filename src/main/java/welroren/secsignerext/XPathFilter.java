package welroren.secsignerext;

import java.text.ParseException;
import java.util.Map;

/**
 * A dsg filter2 XPath filter.<br>
 * This filter evaluates the path expression stored in a dsig filter2 expression
 * element and combines it with the current nodeset according to the specified
 * filter kind (1 intersect, 2 subtract, 3 union).
 */
public class XPathFilter {
    /**
     * The expression is kept as given and compiled anew on each evaluate call.
     */
    private String xpath;
    /**
     * 1 intersect, 2 subtract, 3 union; the constructor allows no other value.
     */
    private int type;
    private Map<String,String> namespaces;
    private XmlElement element;

    /**
     * Creates an XPath filter.
     *
     * @param filter    the name of the dsig filter2 filter attribute (intersect, subtract, union)
     * @param xpath     the XPath expression
     * @param namespaces the namespace prefixes used by the expression
     * @throws ParseException if the filter name is invalid
     */
    public XPathFilter(String filter, String xpath, Map<String, String> namespaces) throws ParseException {
        // Names are matched case-insensitively. Any other name throws ParseException, and a null
        // name throws NullPointerException.
        if (filter.equalsIgnoreCase("intersect")) this.type = 1;
        else if (filter.equalsIgnoreCase("subtract")) this.type = 2;
        else if (filter.equalsIgnoreCase("union")) this.type = 3;
        else throw new ParseException("Unknown filter " + filter, 0);
        this.xpath = xpath;
        this.namespaces = namespaces;
    }

    /**
     * Evaluates this XPath filter expression and changes the given nodeset according to the
     * specified kind.
     *
     * @param root the root node of the current document for evaluating absolute paths
     * @param nodeset the current node set
     * @param ctx the current evaluation context
     * @return the filtered node set
     * @throws ParseException if the XPath could not be evaluated
     */
    public NodeSet evaluate(WrappedNode root, NodeSet nodeset, Resolver ctx) throws ParseException {
        long ltime0, ltime;
        String str;
        NodeSet resultSet;
        // A fresh map is built for each call, so the dsig and xades entries added below never
        // reach this.namespaces.
        NamespaceMap prefixes = new NamespaceMap();
        if (this.namespaces != null) {
            this.namespaces.forEach(prefixes::put);
        }
        // element is passed as the here() node; it stays null until setElement or toXml is called.
        EvalContext context = new EvalContext(root, 1, 1, element, prefixes);
        // Absolute paths are evaluated with the resolver. Relative paths try the node-set compiler
        // first and fall back to the general evaluator.
        if (this.xpath.startsWith("/")) {

            ltime = System.currentTimeMillis();
            NodeSetExpr expr = XPathFactory.compileAbsolute(this.xpath);
            ltime0 = System.currentTimeMillis();
            str = "XPath expression parsed in " + (ltime0 - ltime) + "ms.";
            Logger.debug(str);

            ltime = System.currentTimeMillis();
            resultSet = expr.evaluate(context, ctx);
            ltime0 = System.currentTimeMillis();
            str = "XPath expression evaluated in " + (ltime0 - ltime) + "ms.";
            Logger.debug(str);

        } else {

            ltime = System.currentTimeMillis();
            NodeSetExpr exprOpti = XPathFactory.tryCompileNodeSet(this.xpath);
            ltime0 = System.currentTimeMillis();
            str = "XPath expression parsed in " + (ltime0 - ltime) + "ms.";
            Logger.debug(str);

            if (exprOpti != null) {
                ltime = System.currentTimeMillis();
                resultSet = exprOpti.evaluate(context);
                ltime0 = System.currentTimeMillis();
                str = "XPath expression evaluated in " + (ltime0 - ltime) + "ms.";
                Logger.debug(str);
            } else {
                // Only the general evaluator path gets these two prefixes, and they replace any
                // declarations with the same prefix taken from the element.
                prefixes.put("dsig","http://www.w3.org/2000/09/xmldsig#");
                prefixes.put("xades","http://uri.etsi.org/01903/v1.3.2#");
                context.setNamespaces(prefixes);

                ltime = System.currentTimeMillis();
                XPathExpression evaluator = XPathFactory.compile(this.xpath);
                ltime0 = System.currentTimeMillis();
                str = "XPath expression parsed in " + (ltime0 - ltime) + "ms.";
                Logger.debug(str);

                ltime = System.currentTimeMillis();
                XValue val = evaluator.evaluate(context);
                ltime0 = System.currentTimeMillis();
                str = "XPath expression evaluated in " + (ltime0 - ltime) + "ms.";
                Logger.debug(str);

                resultSet = val.toNodeSet();
            }
        }

        ltime = System.currentTimeMillis();
        NodeSet sXS = new NodeSet();
        // Each selected node brings its whole subtree. For example, selecting one Signature
        // element adds its descendants too, so a subtract filter removes the entire signature.
        for (XmlNode node : resultSet) {
            sXS.addNode(node);
            sXS.addNodes(node.getDescendants());
        }
        ltime0 = System.currentTimeMillis();
        str = "NodeSet S' created in " + (ltime0 - ltime) + "ms.";
        str += " NodeSet S' contains " + sXS.size() + " nodes.";
        Logger.debug(str);

        ltime = System.currentTimeMillis();
        NodeSet sXS1 = null;
        // Anything other than 1 or 2 is treated as union.
        switch (this.type) {
            case 1:
                sXS1 = NodeSet.intersect(nodeset, sXS);
                break;
            case 2:
                sXS1 = NodeSet.subtract(nodeset, sXS);
                break;
            default:
                sXS1 = NodeSet.union(nodeset, sXS);
                break;
        }
        ltime0 = System.currentTimeMillis();
        str = "Transformed NodeSet S'' created in " + (ltime0 - ltime) + "ms.";
        str += " NodeSet was created by " + ((this.type == 1)?"intersection":((this.type == 2)?"subtraction":"union"));
        str += " and contains " + sXS1.size() + " nodes.";
        Logger.debug(str);

        return sXS1;
    }

    /**
     * Sets the XPath element associated with this filter.
     */
    public void setElement(XmlElement element) {
        this.element = element;
    }

    /**
     * @return the dsig filter2 XPath expression attribute value
     */
    public String getXPath() {
        return this.xpath;
    }

    /**
     * Serializes this xpath filter to a DOM element.
     *
     * @return the DOM representation of this xpath filter
     * @throws ParseException if the serialization failed
     */
    public XmlElement toXml() throws ParseException {
        String filterAttr;
        switch (this.type) {
            case 1:
                filterAttr = "intersect";
                break;
            case 2:
                filterAttr = "subtract";
                break;
            case 3:
                filterAttr = "union";
                break;
            default:
                throw new ParseException("Unknown filter type " + this.type, 0);
        }
        // The element is always written with the prefix "dsig-xpath", plus the stored namespace
        // declarations.
        XmlElement elem = new XmlElement("dsig-xpath","XPath");

        // apply namespaces
        if (namespaces != null && !namespaces.isEmpty()) {
            for (Map.Entry<String, String> entry : namespaces.entrySet()) {
                elem.setNamespace(entry.getKey(), entry.getValue());
            }
        }

        elem.setAttribute("Filter", filterAttr);
        elem.appendChild(new TextNode(this.xpath));
        // The new element replaces the stored one, so later evaluations use it as the here() node.
        this.element = elem;
        return elem;
    }

    /**
     * Returns the kind of this XPath filter.
     *
     * @return 1 for intersect, 2 for subtract or 3 for union
     */
    public int getType() {
        return this.type;
    }

    /**
     * Returns the string representation of this XPath filter.
     *
     * @return the string containing a textual representation
     */
    @Override
    public String toString() {
        String s = "undefined";
        switch (this.type) {
            case 1:
                s = "intersect";
                break;
            case 2:
                s = "subtract";
                break;
            case 3:
                s = "union";
                break;
        }
        return s + ": " + this.xpath;
    }
}
