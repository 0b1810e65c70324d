package welroren.secsignerext;

import org.bouncycastle.asn1.ASN1Encodable;

/**
 * An LDAP search filter (RFC 4511, Filter ::= CHOICE {...}). Each kind of filter is a
 * context-specific tagged element; subclasses build that element.
 */
public abstract class LdapFilter extends AsnObject {

    /** Context tag of the "or" choice. */
    public static final int TAG_OR = 1;

    /** Context tag of the "present" choice. */
    public static final int TAG_PRESENT = 7;

    /**
     * The filter as a tagged ASN.1 element.
     *
     * @return The element.
     */
    protected abstract Asn1Element toElement();

    @Override
    public ASN1Encodable toAsn1() {
        return toElement().toAsn1();
    }

    /**
     * Builds the filter held by the given element, by its context tag.
     *
     * @param a_element The ASN.1 element.
     * @return The filter.
     * @throws LdapFilterException If the element is no filter, or a kind of filter not supported here.
     */
    public static LdapFilter parse(Asn1Element a_element) throws LdapFilterException {
        if (a_element == null) {
            throw new LdapFilterException("No LDAP filter given.");
        }
        switch (a_element.getTagNo()) {
        case TAG_OR:
            return new LdapOrFilter(a_element);
        case TAG_PRESENT:
            return new LdapPresentFilter(a_element);
        default:
            throw new LdapFilterException("The LDAP filter with tag [" + a_element.getTagNo() + "] is not supported.");
        }
    }
}
