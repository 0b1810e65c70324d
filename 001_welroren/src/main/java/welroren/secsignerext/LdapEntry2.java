package welroren.secsignerext;

import java.util.HashMap;

/**
 * This class represents a LDAP entry.
 */
public class LdapEntry2 {

    /**
     * The distinguished name.
     */
    private String dn;

    /**
     * The corresponding attributes.
     */
    private HashMap<String, LdapAttribute> attributes = new HashMap<>();

    /**
     * Creates an entry with the given DN and with the given attributes.
     *
     * @param a_dn         The distinguished name.
     * @param a_attributes The attributes.
     */
    public LdapEntry2(String a_dn, LdapAttribute[] a_attributes) {
        /* Sets the DN and builds the hash map of attributes. */
        dn = a_dn;
        // Attributes with the same name replace each other, so only the last is kept. getAttribute
        // lookups are exact and case-sensitive.
        for (LdapAttribute fAttribute : a_attributes) {
            attributes.put(fAttribute.getName(), fAttribute);
        }
    }

    /**
     * Gets the distinguished name.
     *
     * @return The distinguished name.
     */
    public String getDn() {
        return dn;
    }

    /**
     * Gets the attribute with the given name.
     *
     * @param a_name The name.
     * @return The attribute or null, if the attribute name is not contained in the LDAP entry.
     */
    public LdapAttribute getAttribute(String a_name) {
        // Returns null for any name not given at construction.
        return attributes.get(a_name);
    }

}
