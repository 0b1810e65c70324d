package welroren.secsignerext;

import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;

/**
 * The dsig filter2 transformation.<br>
 * This transformation implements the "intersect", "subtract" and "union" algorithms.
 * They all work on XPath expressions to select a subset of nodes that remains in
 * (intersect) or is removed from (subtract) the input node set.
 * The "union" algorithm takes the filtered part and adds it to the input nodeset.
 */
public class XPathFilter2Transform  extends Transform {
    /**
     * Applied in array order. apply may swap the first two entries in place.
     */
    private XPathFilter[] filters;

    /**
     * Creates a filter2 transform.
     *
     * @param filters the filters to use in order
     */
    public XPathFilter2Transform(XPathFilter[] filters, String signatureNSPrefix) {
        super(signatureNSPrefix);
        this.filters = filters;
    }

    /**
     * Creates a dsig filter2 transform from XML element.
     *
     * @param signatureNSPrefix the namespace prefix for creating signature and signature content nodes
     * @throws ParseException thrown when parsing the element went wrong
     */
    public XPathFilter2Transform(XmlElement elem, String signatureNSPrefix) throws ParseException {
        super(signatureNSPrefix);
        // A null result is rejected. An element with no XPath children yields an empty filter
        // array, so apply intersects the input with the starting set only.
        XmlElement[] xpathElments = elem.getChildElements("XPath");
        if (null == xpathElments) throw new ParseException("No XPath element found in DSig filter2 " + elem, 0);
        filters = new XPathFilter[xpathElments.length];
        for (int inc = 0; inc < xpathElments.length; inc++) {
            XmlElement xpathElem = xpathElments[inc];
            String filterAttr = xpathElem.getAttribute("Filter");
            if (filterAttr == null)
                throw new ParseException("No filter found in XPath in DSig filter2 " + xpathElments, 0);
            TextNode xpath = xpathElem.getTextChild();
            if (null == xpath)
                throw new ParseException("No text node found in XPath in DSig filter2 " + xpathElments, 0);
            // The XPath element's namespace declarations are copied so prefixes used in the
            // expression resolve.
            Map<String,String> prefixes = new HashMap<>(xpathElem.getNamespaces());
            filters[inc] = new XPathFilter(filterAttr, xpath.getText(), prefixes);
            // The element becomes the here() node when the filter is evaluated.
            filters[inc].setElement(xpathElem);
        }
    }

    @Override
    public NodeSet apply(WrappedNode root, NodeSet nodeset, Resolver ctx) throws ParseException {
        NodeSet sx;
        // Reuses a cached DepthFirstList only when root is the resolver's context node; otherwise
        // it starts from all descendants of root.
        if (ctx != null && root == ctx.getContext()) {
            sx = ctx.getVariable("DepthFirstList");
            if (sx == null) sx = root.getDescendants();
        } else sx = root.getDescendants();
        if (this.filters.length == 2) {
            String xpath0 = this.filters[0].getXPath();
            String xpath1 = this.filters[1].getXPath();
            // Matches a subtract of Signature elements followed by a filter on namespace URIs. The
            // swap changes this.filters permanently, so a later toXml writes the swapped order.
            if (this.filters[0].getType() == 2 && xpath0.equals("here()/ancestor-or-self::*/*[local-name()='Signature']") && xpath1.startsWith("here()/ancestor-or-self::*") && (xpath1.indexOf("namespace-uri()!='http://www.w3.org/2000/09/xmldsig#'") > 0) && (xpath1.indexOf("namespace-uri()!='http://www.w3.org/2002/06/xmldsig-filter2'") > 0)) {
                Logger.debug("Swap transform steps to increase transformation speed, namespace filter can be executed first.");
                XPathFilter h = this.filters[0];
                this.filters[0] = this.filters[1];
                this.filters[1] = h;
            }
        }
        // Each filter starts from the previous filter's result.
        for (XPathFilter current : this.filters) {
            sx = current.evaluate(root, sx, ctx);
        }
        // The final intersection keeps only nodes of the input set, even when a union filter added
        // others.
        return NodeSet.intersect(nodeset, sx);
    }

    @Override
    public XmlElement toXml() throws ParseException {
        XmlElement elem = super.toXml();
        elem.setAttribute("Algorithm", "http://www.w3.org/2002/06/xmldsig-filter2");
        for (XPathFilter filter : this.filters) {
            elem.appendChild(filter.toXml());
        }
        return elem;
    }

    @Override
    public String getDescription() {
        return "Digital signature filter 2";
    }

    @Override
    public int getKind() {
        return 1;
    }
}
