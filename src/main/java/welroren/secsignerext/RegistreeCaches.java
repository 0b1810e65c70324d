/*
 * Holds the caches of one registree, one cache per pair of key type and value type. CacheManager
 * keeps one instance per registree name in each scope map and uses it to create, look up, clear
 * and invalidate the caches it contains.
 */
package welroren.secsignerext;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;

class RegistreeCaches {

    /**
     * The caches of this registree, keyed by their key and value types.
     * The key is formed of the concatenation of key class name + "::" + value class name
     */
    protected Map<String, Cache<?, ?>> caches = new ConcurrentHashMap<>();

    /**
     * For String keys and Integer values this gives "java.lang.String::java.lang.Integer", so one
     * registree holds at most one cache per type pair.
     */
    protected <K, V> String keyOf(@NotNull Class<K> keyClass, @NotNull Class<V> valueClass) {
        return CacheManager.CacheKeys.pairNameOf(keyClass, valueClass);
    }

    @NotNull
    public <K, V> Cache<K, V> getOrCreate(@NotNull Class<K> keyClass, @NotNull Class<V> valueClass, Supplier<Cache<K, V>> supplier) {
        String key = keyOf(keyClass, valueClass);
        // computeIfAbsent on the concurrent map runs the supplier only when the pair is absent, so
        // concurrent callers share the first cache created. The cast is unchecked because the map
        // stores wildcard types.
        return (Cache<K, V>) caches.computeIfAbsent(key, (a) -> supplier.get());
    }

    @SuppressWarnings("unchecked")
    public <K, V> Cache<K, V> get(@NotNull Class<K> keyClass, @NotNull Class<V> valueClass) {
        String key = keyOf(keyClass, valueClass);
        return (Cache<K, V>) caches.get(key);
    }

    /**
     * Each cache is invalidated before the map is emptied, so code still holding a previously
     * returned cache sees it invalidated.
     */
    public void clear() {
        caches.values().forEach(Cache::invalidate);
        caches.clear();
    }

    public void clearIdle() {
        // Idle caches are invalidated but stay in the map, so a later getOrCreate returns the same
        // instance.
        caches.values().stream().filter(Cache::isIdle).forEach(Cache::invalidate);
    }

    public <K, V> void clearEntry(@NotNull Class<K> keyClass, @NotNull Class<V> valueClass) {
        Cache<K, V> typedCache = get(keyClass, valueClass);
        if (typedCache == null) {
            return;
        }
        typedCache.clearAll();
    }

    public boolean isEmpty() {
        return caches.isEmpty();
    }

    public int size() {
        return caches.size();
    }

    public <K, V> Cache<K, V> mergeAll() {
        // Returns the first cache in iteration order; CacheManager.getServerCache calls this only
        // when exactly one cache is registered.
        return (Cache<K, V>) CollectionUtils.firstElement(caches.values());
    }

    public void forEachCache(Consumer<Cache<?, ?>> consumer) {
        caches.values().forEach(consumer);
    }
}
