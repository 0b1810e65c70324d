/*
 * Server-scope cache whose store is a ConcurrentHashMap; it can optionally take an entry limit
 * from a ServerCacheConfig.
 */
package welroren.secsignerext;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;

public class ServerCache<K, V> extends Cache<K, V> {

    ServerCache(@NotNull final Class<K> keyType, @NotNull final Class<V> valueType) {
        super(keyType, valueType);
    }

    ServerCache(@NotNull final Class<K> keyType, @NotNull final Class<V> valueType, @NotNull Supplier<ServerCacheConfig> cfgSupplier) {
        super(keyType, valueType);
        Objects.requireNonNull(cfgSupplier, "Server cache configuration supplier is null.");
        // The supplier is called once, at construction; when getLimit returns null, setLimit is
        // not called.
        ServerCacheConfig cfg = cfgSupplier.get();
        if (cfg.getLimit() != null) {
            setLimit(cfg.getLimit());
        }
    }

    @Override
    protected Map<K, CacheEntry<V>> createStore() {
        return new ConcurrentHashMap<>();
    }
}
