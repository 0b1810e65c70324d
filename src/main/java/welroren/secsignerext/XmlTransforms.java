package welroren.secsignerext;

/**
 * The transform chains a created XML signature reference can use.
 */
public final class XmlTransforms {
    private XmlTransforms() {
    }

    /** ENVELOPED_SIG: the signature lies inside the signed document and is removed before digesting. */
    public enum Kind {
        ENVELOPED_SIG
    }
}
