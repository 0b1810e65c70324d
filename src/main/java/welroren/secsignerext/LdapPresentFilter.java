package welroren.secsignerext;

import java.nio.charset.StandardCharsets;

/**
 * This class represents an LDAP present filter.
 */
public class LdapPresentFilter extends LdapFilter {

	/**
	 * The name of the searched attribute.
	 */
	private String attributeValue;

	/**
	 * Creates an LDAP present filter for the given predicate.
	 *
	 * @param a_attributeName The name of the attribute to check.
	 */
	public LdapPresentFilter(String a_attributeName) {
		// attributeValue holds the attribute name, not a value.
		attributeValue = a_attributeName;
	}

	/**
	 * Creates an LDAP present filter that represents the ASN.1 element.
	 *
	 * @param a_element The ASN.1 element.
	 * @throws LdapFilterException If the element contains an invalid ASN.1 structure.
	 */
	public LdapPresentFilter(Asn1Element a_element) throws LdapFilterException {
		// Any failure, including an element of another type, becomes LdapFilterException.
		try {
			// Universal tag 4 is an OCTET STRING; its bytes are read as UTF-8.
			Asn1OctetString tValue = (Asn1OctetString) a_element.getContent(4);
			attributeValue = new String(tValue.getOctets(), StandardCharsets.UTF_8);
		} catch (Exception a_e) {
			throw new LdapFilterException("The attribute description in an LDAP present-filter cannot be parsed: "
					+ a_e.getMessage(), a_e);
		}
	}

	/**
	 * Gets the attribute name.
	 *
	 * @return The attribute name.
	 */
	public String getAttributeName() {
		return attributeValue;
	}

	/**
	 * Context tag 7 is the "present" choice; the name is written as UTF-8.
	 */
	@Override
	protected Asn1Element toElement() {
		/* The filter. */
		Asn1OctetString tValue = new Asn1OctetString(attributeValue.getBytes(StandardCharsets.UTF_8));
		/* Return the filter as a tagged element with tag 7.*/
		return new Asn1Element(tValue, 7, false, true, true);
	}

	@Override
	public String toString() {
		// For example, "cn" gives "(cn=*)".
		return "(" + getAttributeName() + "=*)";
	}
}
