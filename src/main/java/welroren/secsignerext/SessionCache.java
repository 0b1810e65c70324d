/*
 * Cache bound to a SessionContext. Every access through activeStore checks that the session is
 * still usable, and clearAll empties Map or Collection values before the entries are dropped.
 * getSessionHash exposes the session's hash so that CacheManager.clearSessionEntries can choose
 * which caches to invalidate.
 */
package welroren.secsignerext;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.NotNull;

public class SessionCache<K, V> extends Cache<K, V> {

    private SessionContext session;

    SessionCache(@NotNull SessionContext session, @NotNull Class<K> keyType, @NotNull Class<V> valueType) {
        super(keyType, valueType);
        this.session = session;
    }

    @Override
    protected Map<K, CacheEntry<V>> createStore() {
        return new ConcurrentHashMap<>();
    }

    @Override
    protected Map<K, CacheEntry<V>> activeStore() {
        // Access is allowed when a session is set and it is either active or isSessionScoped is
        // false; otherwise a CacheException is thrown, which makes clearAll fail as well.
        if ((session != null) && (session.isActive() || !isSessionScoped())) {
            return super.activeStore();
        }
        throw new CacheException("The session the cache is bound to is not valid any longer. The cache cannot be accessed.");
    }

    @Override
    public void clearAll() {
        for (final CacheEntry<V> cr : this.activeStore().values()) {
            if (cr == null) {
                continue;
            }
            // Values are emptied in place, so any other reference to the same Map or Collection
            // also sees it empty.
            if (cr.getValue() instanceof Map) {
                ((Map<?, ?>)cr.getValue()).clear();
            } else if (cr.getValue() instanceof Collection) {
                ((Collection<?>)cr.getValue()).clear();
            }
        }
        super.clearAll();
    }

    @Override
    public int getSessionHash() {
        return session.getSessionHash();
    }
}
