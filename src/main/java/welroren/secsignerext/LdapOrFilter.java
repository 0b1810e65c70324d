package welroren.secsignerext;

import java.text.ParseException;
import java.util.Collection;
import java.util.LinkedList;

/**
 * This class represents an LDAP OR filter (see RFC 4511).
 */
public class LdapOrFilter extends LdapFilter {

	/**
	 * The collection of sub-filters, connected by a logical OR operator.
	 */
	private Collection<LdapFilter> children = new LinkedList<>();

	/**
	 * Creates an empty OR filter.
	 */
	public LdapOrFilter() {
	}

	/**
	 * Creates an OR filter based on the given ASN.1 element.
	 *
	 * @param a_element The ASN.1 element
	 * @throws LdapFilterException If the ASN.1 element does not contain a proper LDAP filter.
	 */
	public LdapOrFilter(Asn1Element a_element) throws LdapFilterException {
		/*
			From RFC 4511, in ASN.1 syntax:

			Filter ::= CHOICE {
			...
				or              [1] SET SIZE (1..MAX) OF filter Filter,
			...
			}
		*/
		Asn1Sequence tSubFilters;
		try {
			// Universal tag 17 is the ASN.1 SET holding the sub filters.
			tSubFilters = (Asn1Sequence) a_element.getContent(17);
		} catch (ParseException a_e) {
			throw new LdapFilterException(
					"The sub filters in an LDAP OR-filter cannot be parsed: " + a_e.getMessage(), a_e);
		}
		/* Add each sub filter from the set to this OR filter. */
		for (int fIdx = 0; fIdx < tSubFilters.size(); fIdx++) {
			Asn1Element tSubFilterElement = (Asn1Element) tSubFilters.get(fIdx);
			// Each sub filter is parsed by LdapFilter.parse in set order; its LdapFilterException
			// passes through.
			children.add(LdapFilter.parse(tSubFilterElement));
		}
	}

	/**
	 * Adds the given filter to the list of comparison filters in this OR filter.
	 *
	 * @param a_filter The filter to add.
	 */
	public void addChild(LdapFilter a_filter) {
		children.add(a_filter);
	}

	@Override
	protected Asn1Element toElement() {
		/* The filter: Construct a SET OF for all filters. */
		Asn1Sequence tSeq = new Asn1Sequence(true);
		// The children go into a SET OF, which is then wrapped with context tag 1, the "or"
		// choice.
		for (LdapFilter fSubFilter : children) {
			tSeq.add(fSubFilter);
		}
		/* Return the filter as a tagged element with tag 1.*/
		return new Asn1Element(tSeq, 1, false, true, true);
	}

	@Override
	public String toString() {
		StringBuilder tBuilder = new StringBuilder();
		// There is a space after the bar and no separators, e.g. "(| (cn=*)(sn=*))"; an empty
		// filter prints "(| )".
		tBuilder.append("(| ");
		if (children != null) {
			for (LdapFilter child : children) {
				tBuilder.append(child.toString());
			}
		}
		tBuilder.append(")");
		return tBuilder.toString();
	}
}
