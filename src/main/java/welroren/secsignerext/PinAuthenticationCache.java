/*
 * Caches successful PIN authentications in one server cache from the CacheManager. The key is
 * built from the authentication user id, the PIN and the org short name, and the value is a
 * reduced copy of the user id.
 */
package welroren.secsignerext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.pintan.bo.ReqPINAuthentication;
import welroren.user.bo.UserId;

public final class PinAuthenticationCache {

    @NotNull
    private static ServerCacheConfig createPinCache() {
        ServerConfig config = RequestContext.current().getServerConfig();
        // The configured seconds are turned into milliseconds, for example 30 becomes 30000.
        return new ServerCacheConfig((long) (config.getPinCacheSeconds() * 1000));
    }

    @NotNull
    private static Cache<ReqPINAuthentication, PinAuthenticationEntry> getPinCache() {
        return CacheManager.getInstance()
                .getOrCreateServerCacheWithConfig(PinAuthenticationCache.class, ReqPINAuthentication.class, PinAuthenticationEntry.class,
                        PinAuthenticationCache::createPinCache);
    }

    @NotNull
    private static ReqPINAuthentication newAuthentication(String authUserId, String pin, String orgShortName) {
        return new ReqPINAuthentication(authUserId, pin, orgShortName);
    }

    /**
     * @return null if there's no such PIN in the cache.
     */
    @Nullable
    public static PinAuthenticationEntry getAuthentication(String authUserId, String pin, String orgShortName) {
        // The key is built again from the three arguments on each call, so a hit depends on how
        // ReqPINAuthentication compares keys.
        return getPinCache().lookup(newAuthentication(authUserId, pin, orgShortName)).orElse(null);
    }

    /**
     * Storing and removing are synchronized on the class. Lookups are not.
     */
    public static synchronized void storeAuthentication(String authUserId, String pin, String orgShortName, UserId userId) {
        getPinCache().put(newAuthentication(authUserId, pin, orgShortName), new PinAuthenticationEntry(userId));
    }

    public static synchronized void removeByAccount(String account) {
        // A null account throws a NullPointerException.
        getPinCache().removeIf(authentication -> account.equals(authentication.getAccount()));
    }
}
