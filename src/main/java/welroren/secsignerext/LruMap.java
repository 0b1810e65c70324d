package welroren.secsignerext;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A map that holds at most maxEntries entries; adding more drops the one added first. Reading an
 * entry leaves the order alone, so the map can be read while its keys are iterated.
 */
public class LruMap<K, V> extends LinkedHashMap<K, V> {

    private static final long serialVersionUID = 1L;

    private final int maxEntries;

    public LruMap(int maxEntries, int initialCapacity) {
        super(initialCapacity, 0.75f, false);
        this.maxEntries = maxEntries;
    }

    @Override
    protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
        return size() > maxEntries;
    }
}
