package welroren.secsignerext;

/**
 * An equality filter "(attribute=value)" of an LDAP search (RFC 4515). The value is escaped, so it
 * matches literally; a value "*" stays a presence test.
 */
public class LdapAttributeFilter {

	private final String attribute;

	private final String value;

	public LdapAttributeFilter(final String attribute, final String value) {
		this.attribute = attribute;
		this.value = value;
	}

	public String getAttribute() {
		return attribute;
	}

	public String getValue() {
		return value;
	}

	@Override
	public String toString() {
		if ("*".equals(value)) {
			return "(" + attribute + "=*)";
		}
		final StringBuilder sb = new StringBuilder("(").append(attribute).append('=');
		for (char ch : String.valueOf(value).toCharArray()) {
			switch (ch) {
			case '*': sb.append("\\2a"); break;
			case '(': sb.append("\\28"); break;
			case ')': sb.append("\\29"); break;
			case '\\': sb.append("\\5c"); break;
			case '\0': sb.append("\\00"); break;
			default: sb.append(ch);
			}
		}
		return sb.append(')').toString();
	}
}
