package welroren.secsignerext;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * Cache of one thread (local scope); its store is not synchronized.
 */
public class PlainCache<K, V> extends Cache<K, V> {

    PlainCache(@NotNull final Class<K> keyType, @NotNull final Class<V> valueType) {
        super(keyType, valueType);
    }

    @Override
    protected Map<K, CacheEntry<V>> createStore() {
        return new HashMap<>();
    }
}
