package welroren.secsignerext;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

/**
 * A key/value cache. Entries expire after the cache's limit (milliseconds, 0 = never) or the
 * lifetime given to put. Subclasses may choose another store and guard access to it.
 */
public class Cache<K, V> {

    /**
     * A cache not used for this long counts as idle.
     */
    private static final long IDLE_MILLIS = 30L * 60 * 1000;

    private Map<K, CacheEntry<V>> store;

    private long limit;

    private volatile long lastAccess = System.currentTimeMillis();

    public Cache() {
    }

    /**
     * The types are those of the caches a CacheManager keeps apart by key and value type.
     */
    protected Cache(@NotNull final Class<K> keyType, @NotNull final Class<V> valueType) {
    }

    protected Map<K, CacheEntry<V>> createStore() {
        return new ConcurrentHashMap<>();
    }

    protected synchronized Map<K, CacheEntry<V>> activeStore() {
        if (store == null) {
            store = createStore();
        }
        lastAccess = System.currentTimeMillis();
        return store;
    }

    /**
     * Creates the store now rather than on first use.
     */
    public Cache<K, V> initialize() {
        activeStore();
        return this;
    }

    /**
     * Builds a key from a name and its parts: keyOf("a", "b", "c") gives "a:b@c".
     */
    public static String keyOf(Object name, Object... parts) {
        return name + ":" + Arrays.stream(parts).map(String::valueOf).collect(Collectors.joining("@"));
    }

    /**
     * Whether the cache is bound to its session's life: while true (the default), a session cache
     * cannot be used once its session has ended.
     */
    private volatile boolean sessionScoped = true;

    public Cache<K, V> setSessionScoped(boolean sessionScoped) {
        this.sessionScoped = sessionScoped;
        return this;
    }

    public boolean isSessionScoped() {
        return sessionScoped;
    }

    public void setLimit(long limit) {
        this.limit = limit;
    }

    public Cache<K, V> withTtl(int ttlMs) {
        setLimit(ttlMs);
        return this;
    }

    public int getSessionHash() {
        return 0;
    }

    public boolean isIdle() {
        return System.currentTimeMillis() - lastAccess > IDLE_MILLIS;
    }

    public Optional<V> lookup(K key) {
        CacheEntry<V> entry = activeStore().get(key);
        if (entry == null) {
            return Optional.empty();
        }
        if (entry.isExpired()) {
            activeStore().remove(key, entry);
            return Optional.empty();
        }
        return Optional.ofNullable(entry.getValue());
    }

    public V get(K key) {
        return lookup(key).orElse(null);
    }

    public boolean containsKey(K key) {
        return lookup(key).isPresent();
    }

    public V put(K key, V value) {
        return put(key, value, limit);
    }

    public V put(K key, V value, long lifetimeMs) {
        activeStore().put(key, new CacheEntry<>(value, lifetimeMs));
        return value;
    }

    public V remove(K key) {
        CacheEntry<V> entry = activeStore().remove(key);
        return entry == null ? null : entry.getValue();
    }

    /**
     * Returns the cached value, or computes, stores and returns it. A null result is not stored.
     */
    public V getOrCompute(K key, Supplier<? extends V> compute) {
        Optional<V> cached = lookup(key);
        if (cached.isPresent()) {
            return cached.get();
        }
        V value = compute.get();
        if (value != null) {
            put(key, value);
        }
        return value;
    }

    public Set<V> getAll(Collection<K> keys) {
        Set<V> result = new HashSet<>();
        for (K key : keys) {
            lookup(key).ifPresent(result::add);
        }
        return result;
    }

    public Set<K> getMissing(Collection<K> keys) {
        return keys.stream().filter(key -> !containsKey(key)).collect(Collectors.toSet());
    }

    /**
     * Drops the entries whose key matches the filter.
     */
    public void removeIf(java.util.function.Predicate<? super K> filter) {
        activeStore().keySet().removeIf(filter);
    }

    public void clearAll() {
        activeStore().clear();
    }

    /**
     * Drops every entry, bypassing any guard of activeStore, so holders of this cache see it empty.
     */
    public synchronized void invalidate() {
        if (store != null) {
            store.clear();
        }
    }
}
