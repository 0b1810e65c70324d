package welroren.secsignerext;

import java.text.ParseException;

/**
 * Canonicalization method with inclusive and exclusive transformations.
 */
public class C14nTransform  extends Transform {
    private boolean inclusive;

    /**
     * Creates a C14N transformation based on the given parameters.
     *
     * @param inclusive true for inclusive C14n, false for exclusive C14n
     * @param prefix    the signature prefix this transform is based on
     */
    public C14nTransform(boolean inclusive, String prefix) {
        super(prefix);
        this.inclusive = inclusive;
    }

    /**
     * @return true if this transformation is an inclusive canonicalization
     */
    public boolean isInclusive() {
        return inclusive;
    }

    /**
     * The node set is returned unchanged. Kind 3 marks this transform as the canonicalization
     * step.
     */
    @Override
    public NodeSet apply(WrappedNode root, NodeSet nodeset, Resolver ctx) {
        return nodeset;
    }

    @Override
    public XmlElement toXml() throws ParseException {
        XmlElement xe = super.toXml();
        // Always writes one of these two URIs, so a comments or 1.1 variant read by create is
        // written back as plain inclusive or exclusive.
        xe.setAttribute("Algorithm", inclusive ? "http://www.w3.org/TR/2001/REC-xml-c14n-20010315" : "http://www.w3.org/2001/10/xml-exc-c14n#");
        return xe;
    }

    @Override
    public String getDescription() {
        return "Canonicalization " + (inclusive ? "" : "exclusive ") + "C14N";
    }

    @Override
    public int getKind() {
        return 3;
    }
}
