package welroren.secsignerext;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A map that holds at most maxEntries entries; adding more drops the least recently used one.
 */
public class LruMap<K, V> extends LinkedHashMap<K, V> {

    private static final long serialVersionUID = 1L;

    private final int maxEntries;

    public LruMap(int maxEntries, int initialCapacity) {
        super(initialCapacity, 0.75f, true);
        this.maxEntries = maxEntries;
    }

    @Override
    protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
        return size() > maxEntries;
    }
}
