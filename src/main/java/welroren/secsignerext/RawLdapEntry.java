package welroren.secsignerext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This class represents a LDAP entry.
 */
public class RawLdapEntry {

    /**
     * The distinguished name.
     */
    private String dn;

    /**
     * The corresponding attributes.
     */
    private HashMap<String, LdapAttribute> attributes = new HashMap<>();

    /**
     * All values of each attribute, as bytes, by attribute name.
     */
    private final Map<String, List<byte[]>> values;

    /**
     * Creates an entry with the given DN and with the given attributes.
     *
     * @param a_dn         The distinguished name.
     * @param a_attributes The attributes.
     */
    public RawLdapEntry(String a_dn, LdapAttribute[] a_attributes) {
        /* Sets the DN and builds the hash map of attributes. */
        dn = a_dn;
        values = new HashMap<>();
        // Attributes with the same name replace each other, so only the last is kept. getAttribute
        // lookups are exact and case-sensitive.
        for (LdapAttribute fAttribute : a_attributes) {
            attributes.put(fAttribute.getName(), fAttribute);
            values.computeIfAbsent(fAttribute.getName(), k -> new ArrayList<>()).add(fAttribute.getBytes());
        }
    }

    /**
     * Creates an entry of an LDAP search result: the DN and the undecoded values of the returned
     * attributes by attribute name; an attribute of several values is found by its last one.
     */
    public RawLdapEntry(String a_dn, Map<String, List<byte[]>> a_values) {
        dn = a_dn;
        values = a_values;
        for (Map.Entry<String, List<byte[]>> fValues : a_values.entrySet()) {
            if (!fValues.getValue().isEmpty()) {
                byte[] fLast = fValues.getValue().get(fValues.getValue().size() - 1);
                attributes.put(fValues.getKey(), new LdapAttribute(fValues.getKey(), null, fLast));
            }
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

    public Set<String> getAttributeNames() {
        return values.keySet();
    }

    /**
     * The values of the attribute, empty when the entry does not have it.
     */
    public List<byte[]> getValues(String a_name) {
        List<byte[]> res = values.get(a_name);
        return res != null ? res : Collections.emptyList();
    }
}
