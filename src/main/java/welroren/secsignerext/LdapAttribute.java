package welroren.secsignerext;

import java.nio.charset.StandardCharsets;

/**
 * One attribute of an LDAP entry read from LDIF: its name, its value as written, and for a
 * Base64 ("::") value the decoded bytes.
 */
public class LdapAttribute {

    /**
     * The attribute name.
     */
    private final String name;

    /**
     * The value as written in the LDIF (for a binary value the Base64 text).
     */
    private final String value;

    /**
     * The decoded binary value, or null for a printable value.
     */
    private final byte[] binaryValue;

    /**
     * Creates an attribute.
     *
     * @param a_name        The attribute name.
     * @param a_value       The value as written.
     * @param a_binaryValue The decoded binary value, or null for a printable value.
     */
    public LdapAttribute(String a_name, String a_value, byte[] a_binaryValue) {
        name = a_name;
        value = a_value;
        binaryValue = a_binaryValue;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public byte[] getBinaryValue() {
        return binaryValue;
    }

    public boolean isBinary() {
        return binaryValue != null;
    }

    /**
     * The value's bytes: the decoded bytes of a binary value, else the value in UTF-8.
     */
    public byte[] getBytes() {
        if (binaryValue != null) {
            return binaryValue;
        }
        return value == null ? null : value.getBytes(StandardCharsets.UTF_8);
    }

    @Override
    public String toString() {
        return name + (binaryValue != null ? ":: " : ": ") + value;
    }
}
