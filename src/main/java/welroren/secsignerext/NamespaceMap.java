/*
 * Binds namespace prefixes to URIs in a hash map. A later put for the same prefix replaces the
 * earlier binding, and get returns null for an unbound prefix.
 */
package welroren.secsignerext;

import java.util.HashMap;

public class NamespaceMap {
    private HashMap<String, String> values = new HashMap<String, String>();

    public NamespaceMap() {
        // empty
    }

    public void put(String prefix, String uri) {
        this.values.put(prefix, uri);
    }

    public String get(String prefix) {
        return this.values.get(prefix);
    }
}
