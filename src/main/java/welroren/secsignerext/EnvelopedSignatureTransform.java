package welroren.secsignerext;

import java.text.ParseException;

/**
 * Enveloped signature transform.<br>
 * This transform filters the surrounding signature element from a document.
 * Typically this transform is used to sign documents that contain their signature.<br>
 * <br>
 * The transformation algorithm takes a node set and removes all nodes of the
 * enclosing Signature element.
 */
public class EnvelopedSignatureTransform extends Transform {
    /**
     * Either the source Transform element or the one built lazily by toXml. It is also the node
     * that here() refers to in the XPath below.
     */
    private XmlElement element;

    /**
     * Creates an enveloped signature transformation from a dsig:Transform element.
     *
     * @param elem the dsig:Transform element
     * @param dsXMLSignatureNamespacePrefix namespace prefix registered for XML DSIG namespace
     */
    public EnvelopedSignatureTransform(XmlElement elem, String dsXMLSignatureNamespacePrefix) {
        super(dsXMLSignatureNamespacePrefix);
        this.element = elem;
    }

    /**
     * Creates an enveloped signature transformation transform.
     */
    protected EnvelopedSignatureTransform(String prefix) {
        super(prefix);
    }

    @Override
    public NodeSet apply(WrappedNode root, NodeSet nodeset, Resolver ctx) throws ParseException {
        return applyToNode(root, null,nodeset, ctx);
    }

    /**
     * Applies the enveloped transformation to an input node set.
     * If no signature node is given, the enclosing signature element is selected by an
     * XPath expression. The nodes of the signature element are removed from the node set to
     * create the result node set.
     *
     * @param root the document root
     * @param nd the signature node, or null to determine it
     * @param nodeset the input node set
     * @param ctx the current context
     * @return the remaining nodes as a new node set
     * @throws ParseException if the XPath could not be evaluated
     */
    public NodeSet applyToNode(WrappedNode root, XmlNode nd, NodeSet nodeset, Resolver ctx) throws ParseException {
        String xpath;
        String prefix = getAlgorithm();
        // A null or empty prefix gives an unqualified name; for example, "ds" gives
        // "ds:Signature".
        String qualifiedPrefix = prefix != null && !prefix.isEmpty() ? prefix + ":" : "";
        if (nd == null) {
            // determine the enclosing signature element
            NamespaceMap prefixes = new NamespaceMap();
            // Binds the prefix to the XML DSIG namespace so the qualified step in the XPath
            // resolves.
            prefixes.put(prefix,"http://www.w3.org/2000/09/xmldsig#");
            prefixes.put("xades", "http://uri.etsi.org/01903/v1.3.2#");
            // Selects the nearest Signature ancestor of the Transform element that here() refers
            // to.
            xpath = "here()/ancestor::" + qualifiedPrefix + "Signature[1]";
            // toXml supplies the here() node, so element must be available or creatable at this
            // point.
            nd = XPathFactory.compile(xpath).evaluate(new EvalContext(root,1,1, this.toXml(),prefixes)).toNodeSet().get(0);
        }
        NodeSet sigNodes = nd.getNodesOnAxis(6);
        NodeSet result = new NodeSet();
        // The removals below act on result, so the caller's nodeset is left as passed in.
        result.replaceNodes(nodeset);
        for (int loop = 0; loop < sigNodes.size(); loop++) {
            XmlNode node = sigNodes.get(loop);
            // The Object cast selects the remove overload that takes an element.
            result.remove((Object) node);
        }
        return result;
    }

    @Override
    public XmlElement toXml() throws ParseException {
        // The element is built once and cached, so later calls return the same instance.
        if (null == this.element) {
            this.element = super.toXml();
            this.element.setAttribute("Algorithm", "http://www.w3.org/2000/09/xmldsig#enveloped-signature");
        }
        return this.element;
    }

    @Override
    public String getDescription() {
        return "Enveloped Signature with dSigNameSpacePrefix \"" + getAlgorithm() + "\"";
    }

    @Override
    public int getKind() {
        return 0;
    }
}
