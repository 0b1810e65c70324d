package welroren.secsignerext;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * This class manages caches for registree classes. The (server and session) caches are stored at the server.
 * Local caches are stored in a thread local map that is accessible only for the current thread.
 */
public class CacheManager {
    // The one and only instance of CacheManager
    private static CacheManager INSTANCE = new CacheManager();

    // The caches for the server scope are stored in this map, where the registree class name is the key
    @NotNull
    private final ConcurrentMap<String, RegistreeCaches> serverCaches = new ConcurrentHashMap<>();

    // The caches for the session scope are stored in this map per SessionKey, each keyed by the registree class name
    @NotNull
    private final ConcurrentMap<SessionKey, Map<String, RegistreeCaches>> sessionCaches = new ConcurrentHashMap<>();

    // The caches for the local scope are stored in thread local maps, a separate map for each thread
    @NotNull
    private final ThreadLocal<Map<String, RegistreeCaches>> threadCaches = ThreadLocal.withInitial(HashMap::new);

    /**
     * The instance of CacheManager. This is a singleton.
     *
     * @return the singleton instance
     */
    public static CacheManager getInstance() {
        return INSTANCE;
    }

    /**
     * Hide constructor. This is a singleton
     */
    private CacheManager() {
    }

    /**
     * Registrees are keyed by class name, so two classes with the same name from different class
     * loaders share one entry.
     */
    private final <R> RegistreeCaches getCacheByClass(@NotNull Map<String, RegistreeCaches> caches, @NotNull Class<R> registree) {
        return getCacheByName(caches, CacheKeys.nameOf(registree));
    }

    private final <R> RegistreeCaches getCacheByName(@NotNull Map<String, RegistreeCaches> caches, @NotNull String registree) {
        // Always creates an empty RegistreeCaches on first lookup; use findCache where a lookup
        // must not create anything.
        return caches.computeIfAbsent(registree, $ -> new RegistreeCaches());
    }

    @NotNull
    private final <R, K, V> Cache<K, V> getOrCreateCache(@NotNull Map<String, RegistreeCaches> caches, @NotNull Class<R> registree, @NotNull Class<K> keyType,
                                                         @NotNull Class<V> valueType, @NotNull Supplier<Cache<K, V>> factory) {
        // The factory runs only when no cache exists yet for this registree and key/value pair.
        // Later calls with a different factory get the existing cache.
        return getCacheByClass(caches, registree).getOrCreate(keyType, valueType, factory);
    }

    @NotNull
    private final <R, K, V> Cache<K, V> getOrCreateNamedCache(@NotNull Map<String, RegistreeCaches> caches, @NotNull String registree, @NotNull Class<K> keyType,
                                                         @NotNull Class<V> valueType, @NotNull Supplier<Cache<K, V>> factory) {
        return getCacheByName(caches, registree).getOrCreate(keyType, valueType, factory);
    }

    /**
     * Returns null when the registree never got a cache in this map. Unlike getCacheByName, it
     * creates nothing.
     */
    private final <R> RegistreeCaches findCache(@NotNull Map<String, RegistreeCaches> caches, @NotNull Class<R> registree) {
        return caches.get(CacheKeys.nameOf(registree));
    }

    /**
     * Stored in the calling thread's map, so each thread gets its own instance, and a cache
     * created on one thread is not visible on another.
     */
    @NotNull
    public <R, K, V> Cache<K, V> getOrCreateThreadCache( @NotNull Class<R> registreeClass,
                                                         @NotNull Class<K> keyClass,
                                                        @NotNull Class<V> valueClass) {
        Class<K> finalKeyClass = keyClass;
        Class<V> finalValueClass = valueClass;
        return getOrCreateCache(threadScopeCaches(), registreeClass, keyClass, valueClass, () -> new PlainCache<>(finalKeyClass, finalValueClass));
    }

    /**
     * Keyed by the object's identity string rather than a registree class, so objects of the same
     * class with equal hashCode share one cache.
     */
    @NotNull
    public <K, V> Cache<K, V> getOrCreateObjectCache(@NotNull Object obj, @NotNull Class<K> keyClass, @NotNull Class<V> valueClass) {
        String name = objectCacheName(obj);
        Class<K> finalKeyClass = keyClass;
        Class<V> finalValueClass = valueClass;
        return getOrCreateNamedCache(threadScopeCaches(), name, keyClass, valueClass, () -> new PlainCache<>(finalKeyClass, finalValueClass));
    }

    @NotNull
    private final String objectCacheName(@NotNull Object obj) {
        Objects.requireNonNull(obj, "Cannot create name for cache from object. Object is null.");
        // Example: an object of class com.x.Foo with hashCode 255 gives "com.x.Foo@ff".
        return obj.getClass().getName() + '@' + Integer.toHexString(obj.hashCode());
    }

    @NotNull
    private final Map<String, RegistreeCaches> threadScopeCaches() {
        return threadCaches.get();
    }

    /**
     * Drops all caches of the calling thread (thread and local scope, object caches).
     */
    public void clearThreadCaches() {
        threadCaches.remove();
    }

    /**
     * Same as getOrCreateThreadCache: local scope means the calling thread.
     */
    @NotNull
    public <R, K, V> Cache<K, V> getOrCreateLocalCache(@NotNull Class<R> registree, @NotNull Class<K> keyType, @NotNull Class<V> valueType) {
        return getOrCreateThreadCache(registree, keyType, valueType);
    }

    @NotNull
    public <R, K, V> Cache<K, V> getOrCreateSessionCache(@NotNull SessionContext session, @NotNull Class<K> keyType, @NotNull Class<V> valueType) {
        // The registree is the runtime class of the session object.
        return getOrCreateSessionCacheFor(session.getClass(), session, keyType, valueType);
    }

    @NotNull
    public <R, K, V> Cache<K, V> getOrCreateSessionCacheFor(@NotNull Class<R> registree, @NotNull SessionContext session, @NotNull Class<K> keyType, @NotNull Class<V> valueType) {
        Objects.requireNonNull(session, "Cannot get or create a session scope cache. The session supplier is null.");
        // Rejected before the store is touched, so an inactive session never gets a store created
        // here.
        if (! session.isActive()) {
            throw new CacheException("Cannot get or create a session scope cache. The session is not active and the cache cannot be accessed.");
        }
        return getOrCreateCache(getSessionCaches(session), registree, keyType, valueType, () -> new SessionCache<>(session, keyType, valueType));
    }

    @NotNull
    private final Map<String, RegistreeCaches> getSessionCaches(@NotNull SessionContext session) {
        // One store per org and session pair. It remains until clearSession or
        // clearSessionsMatching removes it.
        return sessionCaches.computeIfAbsent(SessionKey.fromSession(session), $ -> new ConcurrentHashMap<>());
    }

    /**
     * Clears the session caches for the given registree with entries of the given key and value type in all
     * sessions of the given org.
     */
    public synchronized <R, K, V> void clearSessionCachesByTypes(@NotNull Long orgId, @NotNull Class<R> registree, @NotNull Class<K> keyClass, @NotNull Class<V> valueClass) {
        Objects.requireNonNull(orgId, "Cannot clear session scope caches for registree and key and value class. OrgId is null.");
        // Iterates over a snapshot of the stores, so sessions added meanwhile are not visited.
        for (Map<String, RegistreeCaches> sessionCaches : findSessionCachesByOrg(orgId)) {
            RegistreeCaches cache = findCache(sessionCaches, registree);
            if (cache == null) {  // this session has no caches for the registree
                continue;
            }
            // Empties the matching cache but keeps it registered.
            cache.clearEntry(keyClass, valueClass);
        }
    }

    /**
     * Invalidates the session caches for the given registree in all sessions of the given org whose
     * session hash equals the given value.
     */
    public synchronized <R> void clearSessionEntries(@NotNull Long orgId, @NotNull Class<R> registree, int scope) {
        Objects.requireNonNull(orgId, "Cannot clear session scope caches for registree class. OrgId is null.");
        for (Map<String, RegistreeCaches> sessionCaches : findSessionCachesByOrg(orgId)) {
            RegistreeCaches cache = findCache(sessionCaches, registree);
            if (cache == null) {  // this session has no caches for the registree
                continue;
            }
            cache.forEachCache((cachex) -> {
                if (cachex.getSessionHash() == scope) {
                    cachex.invalidate();
                }
            });
        }
    }

    /**
     * Clears all session caches for the given registree in all sessions of the given org
     */
    public synchronized <R> void clearSessionCaches(@NotNull Long orgId, @NotNull Class<R> registree) {
        Objects.requireNonNull(orgId, "Cannot clear session scope caches for registree class. OrgId is null.");
        for (Map<String, RegistreeCaches> sessionCaches : findSessionCachesByOrg(orgId)) {
            RegistreeCaches cache = findCache(sessionCaches, registree);
            if (cache == null) {  // this session has no caches for the registree
                continue;
            }
            // Invalidates and unregisters all caches of the registree, unlike clearEntry, which
            // keeps them.
            cache.clear();
        }
    }

    /**
     * Only caches whose isIdle is true are invalidated, in every registree of every session of the
     * org. They stay registered.
     */
    public synchronized void clearOrgSessionCaches(@NotNull Long orgId) {
        Objects.requireNonNull(orgId, "Cannot clear session scope caches for registree class. OrgId is null.");
        for (Map<String, RegistreeCaches> sessionCaches : findSessionCachesByOrg(orgId)) {
            sessionCaches.values().forEach(RegistreeCaches::clearIdle);
        }
    }

    @NotNull
    private final List<Map<String, RegistreeCaches>> findSessionCachesByOrg(@NotNull Long orgId) {
        // Copied into a list so the callers' loops do not run over the live map.
        return sessionCaches.entrySet().stream()
                .filter(e -> e.getKey().matchesOrg(orgId))
                .map(Map.Entry::getValue)
                .collect(Collectors.toList());
    }

    /**
     * Clear all caches associated with a specific session
     */
    public void clearSession(@NotNull Long orgId, @NotNull String sessionId) {
        Objects.requireNonNull(sessionId, "Cannot clear session caches. The session id is null.");
        Objects.requireNonNull(orgId, "Cannot clear session caches. The org id is null.");
        // Getting the key registers it in sessionKeysByOrg if it is not there yet.
        clearSessionScope(SessionKey.of(orgId, sessionId));
    }

    private final void clearSessionScope(SessionKey key) {
        Map<String, RegistreeCaches> sessionStore = sessionCaches.get(key);
        if (sessionStore == null) {  // no caches for this session
            return;
        }
        Logger.logSevereSupplier(() -> "Clear session scope caches for session " + key);
        // Each cache is invalidated before the store is dropped, so Cache references still held
        // elsewhere see the invalidation.
        for (RegistreeCaches sessionCache : sessionStore.values()) {
            sessionCache.clear();
        }
        sessionStore.clear();
        // Only the store is removed; the interned key stays in sessionKeysByOrg.
        sessionCaches.remove(key);
    }

    /**
     * Clear all caches associated with any session that does not match the given predicate
     *
     * @param predicate Clear caches for all sessions that do not match the given predicate
     */
    public void clearSessionsMatching(@NotNull SessionPredicate predicate) {
        // the keys are collected first, since clearing a session removes its key from the map
        List<SessionKey> removeKeys = sessionCaches.keySet().stream().filter((k) -> ! predicate.test(k.orgId, k.sessionId)).collect(Collectors.toList());
        // Keys were collected into a list before any removal, so the map is never modified while
        // its key set is streamed.
        removeKeys.forEach(this::clearSessionScope);
    }

    /**
     * Clears the session cache of the given registree for the given key and value classes.
     */
    public <R, K, V> void clearSessionCacheFor(@NotNull SessionContext session, @NotNull Class<R> registree,
                      @NotNull Class<K> keyClass, @NotNull Class<V> valueClass) {
        Objects.requireNonNull(session, "Cannot get and clear a session scope cache. The session supplier is null.");
        if (!session.isActive()) {
            throw new CacheException("Cannot get and clear a session scope cache. The session is not active and the cache cannot be accessed.");
        }
        // Checked first because getSessionCaches would create an empty store for this session.
        if (! sessionCaches.containsKey(SessionKey.fromSession(session))) {
            // no caches exist for this session
            return;
        }
        RegistreeCaches cache = findCache(getSessionCaches(session), registree);
        if (cache == null) {
            return;
        }
        cache.clearEntry(keyClass, valueClass);
    }

    @NotNull
    public <R, K, V> Cache<K, V> getOrCreateGlobalCache(@NotNull Class<R> registree, @NotNull Class<K> keyClass,
                                                        @NotNull Class<V> valueClass) {
        // The same registree and key/value classes always yield the first cache created, including
        // one created with a config.
        return getOrCreateCache(serverCaches, registree, keyClass, valueClass, () -> new ServerCache<>(keyClass, valueClass));
    }

    @NotNull
    public <R, K, V> Cache<K, V> getOrCreateServerCacheWithConfig(@NotNull Class<R> registree, @NotNull Class<K> keyClass,
                                                        @NotNull Class<V> valueClass, @NotNull Supplier<ServerCacheConfig> cfg) {
        return getOrCreateCache(serverCaches, registree, keyClass, valueClass, () -> new ServerCache<>(keyClass, valueClass, cfg));
    }

    /**
     * Works only when the registree has exactly one server cache. K and V are unchecked and chosen
     * by the caller.
     */
    public <R, K, V> Cache<K, V> getServerCache(@NotNull Class<R> registree) {
        RegistreeCaches cacheSet = findCache(serverCaches, registree);
        if ((cacheSet == null) || cacheSet.isEmpty()) {
            throw new CacheException("Did not find any cache for registree '" + registree + "'. A cache must be registered first or access with getOrCreate.");
        }
        if (cacheSet.size() != 1) {
            throw new CacheException("Found more than one registered caches for registree '" + registree + "'. They key and values classes must be specified in order to access the cache.");
        }
        return cacheSet.mergeAll();
    }

    @NotNull
    public <R, K> Cache<Class<? extends K>, K> getOrCreateClassCache(@NotNull Class<R> registree, @NotNull Class<K> keyClass) {
        Class<K> finalKeyClass = keyClass;
        // getClass() on a Class is Class.class, so the pair name for keyClass com.x.Foo is
        // "java.lang.Class::com.x.Foo".
        Class<Class<? extends K>> keyClazz = (Class<Class<? extends K>>)finalKeyClass.getClass();
        return getOrCreateCache(serverCaches, registree, keyClazz, keyClass, () -> new ServerCache<>(keyClazz, finalKeyClass));
    }

    /**
     * The interned session keys per org id, mapped by session id.
     */
    static OrgObjectCache<Map<String, SessionKey>> sessionKeysByOrg = new AbsentFallbackCache<>((Long org) -> (new ConcurrentHashMap<>()));

    /**
     * The key of a session store: a pair of org id and session id.
     * It's immutable and is created only through {@link #of(Long, String)}. These objects serve as keys for distinguishing
     * stores between different orgs and sessions attached to them.
     */
    static final class SessionKey {
        @NotNull protected final Long orgId;
        @NotNull protected final String sessionId;

        /**
         * Zero means not yet computed. A hash that really is 0 is recomputed on each call, which
         * gives the same result.
         */
        private int cachedHash;

        // returns the interned key for the org and session id
        static SessionKey of(@NotNull Long orgId, @NotNull String sessionId) {
            // Keys are kept per org and reused by session id, so equal ids give the same instance.
            return sessionKeysByOrg.get(orgId).computeIfAbsent(sessionId, (String id) -> new SessionKey(orgId, sessionId));
        }

        static SessionKey fromSession(@NotNull SessionContext session) {
            return SessionKey.of(session.getOrgId(), session.getSessionId());
        }

        private SessionKey(@NotNull Long orgId, @NotNull String sessionId) {
            super();
            this.orgId = Objects.requireNonNull(orgId, "Cannot create session cache key. OrgId is null.");
            this.sessionId = Objects.requireNonNull(sessionId, "Cannot create session cache key. SessionId is null.");
        }

        public boolean matchesOrg(@NotNull Long searchId) {
            // Compared with equals, since == on Long fails for values outside the boxing cache.
            return this.orgId.equals(searchId);
        }

        @Override
        public int hashCode() {
            if (this.cachedHash == 0) {
                this.cachedHash = Objects.hash(orgId, sessionId);
            }
            return this.cachedHash;
        }

        @Override
        public boolean equals(final Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null || getClass() != obj.getClass()) {
                return false;
            }
            SessionKey other = (SessionKey) obj;
            // Value equality, so a key that is not interned still finds the same store.
            return this.orgId.equals(other.orgId) && this.sessionId.equals(other.sessionId);
        }

        @Override
        public String toString() {
            return sessionId + "@orgId=" + orgId;
        }
    }

    static final class CacheKeys {
        @NotNull
        static <R> String nameOf(Class<R> registree) {
            // A null registree throws NullPointerException here.
            return Objects.requireNonNull(registree).getName();
        }
        @NotNull
        static <K, V> String pairNameOf(@NotNull Class<K> keyClass, @NotNull Class<V> valueClass) {
            // Example: String keys with Integer values give "java.lang.String::java.lang.Integer".
            return keyClass.getName() + "::" + valueClass.getName();
        }
    }

    @FunctionalInterface
    public interface SessionPredicate {
        /**
         * sessionId may be null; orgId is never null for stored keys.
         */
        public boolean test(@NotNull Long orgId, @Nullable String sessionId);
    }
}
