/*
 * Holds one cached value with its absolute expiry time in milliseconds; Cache.lookup checks
 * isExpired and removes stale entries.
 */
package welroren.secsignerext;

/**
 * One cached value with the time it expires (0 = never).
 */
public class CacheEntry<V> {

    private final V value;

    private final long expiresAt;

    public CacheEntry(V value, long lifetimeMs) {
        this.value = value;
        // Lifetime 500 at time 1000 gives 1500; zero or negative lifetimes give 0, which never
        // expires.
        this.expiresAt = lifetimeMs > 0 ? System.currentTimeMillis() + lifetimeMs : 0;
    }

    public V getValue() {
        return value;
    }

    public boolean isExpired() {
        return expiresAt != 0 && System.currentTimeMillis() > expiresAt;
    }
}
