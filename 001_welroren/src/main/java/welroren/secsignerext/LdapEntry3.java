package welroren.secsignerext;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * One raw search result of an LDAP connection: the DN and the undecoded values of the returned
 * attributes by attribute name.
 */
public class LdapEntry3 {

	private final String dn;

	private final Map<String, List<byte[]>> values;

	public LdapEntry3(final String dn, final Map<String, List<byte[]>> values) {
		this.dn = dn;
		this.values = values;
	}

	public String getDn() {
		return dn;
	}

	public Set<String> getAttributeNames() {
		return values.keySet();
	}

	/**
	 * The values of the attribute, empty when the entry does not have it.
	 */
	public List<byte[]> getValues(final String attributeName) {
		final List<byte[]> res = values.get(attributeName);
		return res != null ? res : Collections.emptyList();
	}
}
