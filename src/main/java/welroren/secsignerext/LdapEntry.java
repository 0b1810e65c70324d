package welroren.secsignerext;

import java.util.List;
import java.util.Map;

import welroren.user.bo.IdProfile;

/**
 * A user found at an external LDAP directory: its DN (null when the search did not return it),
 * its decoded attribute values by attribute name and, when built, the ID profile made from them.
 */
public class LdapEntry {

	private final String dn;

	private final String accountAttribute;

	private final IdProfile profile;

	private final Map<String, List<String>> attributes;

	public LdapEntry(final String dn, final String accountAttribute, final IdProfile profile,
			final Map<String, List<String>> attributes) {
		this.dn = dn;
		this.accountAttribute = accountAttribute;
		this.profile = profile;
		this.attributes = attributes;
	}

	public String getDn() {
		return dn;
	}

	public IdProfile getProfile() {
		return profile;
	}

	public Map<String, List<String>> getAttributes() {
		return attributes;
	}

	@Override
	public String toString() {
		List<String> account = attributes == null ? null : attributes.get(accountAttribute);
		return "LdapEntry(" + (dn != null ? dn : accountAttribute + "=" + account) + ")";
	}
}
