package welroren.secsignerext;

import java.text.ParseException;

/**
 * Transformations are used to prepare the content data to be resolved by a reference
 * during signature generation or verification.<br>
 * <br>
 * Transformations are implemented by deriving from Transform and implementing the apply()
 * routine.
 */
public abstract class Transform {
    /**
     * Holds the value given by the subclass constructor, which is the signature namespace prefix;
     * toXml uses it as the element prefix.
     */
    private String algorithm;

    protected Transform(String algorithm) {
        this.algorithm = algorithm;
    }

    /**
     * Applies the transformation transform on the nodeset.
     *
     * @param root the document root for this transformation
     * @param nodeset the nodeset to transform
     * @param ctx the current context
     * @return the transformed nodeset
     * @throws ParseException if the transformation could not be applied
     */
    public abstract NodeSet apply(WrappedNode root, NodeSet nodeset, Resolver ctx) throws ParseException;

    /**
     * Serializes this transformation to a DOM element.
     *
     * @return the DOM representation of this transformation
     * @throws ParseException if the serialization failed
     */
    protected XmlElement toXml() throws ParseException {
        // Only the bare Transform element is created here; subclasses add the Algorithm attribute
        // and any children.
        return new XmlElement(algorithm,"Transform");
    }

    /**
     * @return the namespace prefix used for the Transform element
     */
    public String getAlgorithm() {
        return algorithm;
    }

    /**
     * @return a human readable representation of this transformation
     */
    public abstract String getDescription();

    /**
     * Returns the kind of the transform for the transformers.
     *
     * @return 0 for context dependent transforms, 1 for node set transforms, 2 for XPath
     * transforms, 3 for canonicalization
     */
    public abstract int getKind();

    /**
     * Creates a transformation from an XML transform element.
     *
     * @param transformElem the transform as loaded from the dsig:Transform element
     * @param signatureNS the namespace prefix used for this transform
     * @return the created Transform for this element
     * @throws ParseException thrown, if the transform could not be created
     */
    public static Transform create(XmlElement transformElem, String signatureNS) throws ParseException {
        // The Algorithm attribute is required; without it no transform can be chosen.
        String algoAttr = transformElem.getAttribute("Algorithm");
        if (algoAttr==null)
            throw new ParseException("Algorithm attribute missing in DSig Transform " + transformElem, 0);

        // The first three URIs are compared case-insensitively, while the canonicalization checks
        // below are case-sensitive.
        if (algoAttr.equalsIgnoreCase("http://www.w3.org/2000/09/xmldsig#enveloped-signature")) {
            return new EnvelopedSignatureTransform(transformElem, signatureNS);
        }
        else if (algoAttr.equalsIgnoreCase("http://www.w3.org/2002/06/xmldsig-filter2")) {
            return new XPathFilter2Transform(transformElem, signatureNS);
        }
        else if (algoAttr.equalsIgnoreCase("http://www.w3.org/TR/1999/REC-xpath-19991116")) {
            return new XPathTransform(transformElem, signatureNS);
        }
        else if (algoAttr.startsWith("http://www.w3.org/") && algoAttr.indexOf("xml-exc-c14n")>0) {
            return new C14nTransform(false, signatureNS);
        }
        else if (algoAttr.startsWith("http://www.w3.org/") && algoAttr.indexOf("xml-c14n")>0) {
            return new C14nTransform(true, signatureNS);
        }

        // Anything not matched above is rejected instead of being ignored.
        throw new ParseException("Unknown transform algorithm: " + algoAttr, 0);
    }

}
