package welroren.secsignerext;

import java.util.Collection;
import java.util.HashSet;

import org.jetbrains.annotations.NotNull;

/**
 * A cache for data process permissions.
 */
public final class PermissionCache
{
	/**
	 * A name rejected once stays here for as long as the class is loaded. clearCache() does not
	 * touch it.
	 */
	@NotNull
	private static Collection<String> rejectedNames = new HashSet<>();
	/**
	 * Shared denied entries with no process. isFullyPermitted() is false for both; they differ
	 * only in isPersistent().
	 */
	@NotNull
	private static final PermissionEntry DENIED = new PermissionEntry(null, false, false);
	@NotNull
	private static final PermissionEntry DENIED_PERSISTENT = new PermissionEntry(null, false, true);

	/**
	 * Checks whether the named data process is allowed. Names once rejected are rejected directly.
	 * @param dataProcessName Name of the working data process
	 * @param resultSupplier Supplier of the check
	 * @return If the named process is allowed
     */
	public static boolean checkPermission(@NotNull final String dataProcessName, final ResultSupplier resultSupplier)
	{
		return checkAndRecord(dataProcessName, false, false, resultSupplier);
	}

	/**
	 * Checks the process name with the given resultSupplier and records a rejected name.
	 * @param dataProcessName The name of the process
	 * @param persistentProcess passed on to the check
     * @param optimized passed on to the check
	 * @param resultSupplier A supplier of the check
     * @return if the named process is permitted
     */
	public static boolean checkAndRecord(@NotNull final String dataProcessName, final boolean persistentProcess, final boolean optimized, final ResultSupplier resultSupplier)
	{
		// Only rejections are remembered. A permitted name is checked again on every call with a
		// fresh result from the supplier.
		if (PermissionCache.rejectedNames.contains(dataProcessName))
		{
			return false;
		}

		boolean isPermitted = resultSupplier.createResult().isAllowed(dataProcessName, persistentProcess, optimized);
		if (!isPermitted)
		{
			PermissionCache.rejectedNames.add(dataProcessName);
		}
		return isPermitted;
	}

	/**
	 * Retrieve a static denied entry.
	 * @return The non-persitent entry.
     */
	@NotNull
	public static PermissionEntry getDenied()
	{
		return DENIED;
	}

	/**
	 * Retrieve a static denied entry.
	 * @return The persistent entry.
	 */
	@NotNull
	public static PermissionEntry getDeniedPersistent()
	{
		return DENIED_PERSISTENT;
	}

	/**
	 * Creates an expiry policy for this cache.
	 * @return A cache expiry policy.
	 */
	@NotNull
	private static ServerCacheConfig createExpiryPolicy()
	{
		// The configured seconds are turned into milliseconds, e.g. 300 gives 300,000.
		return new ServerCacheConfig((long) (RequestContext.current().getServerConfig().getPermissionCacheSeconds() * 1000));
	}

    /**
     * Get the cache of this type for the session.
     * @return The cache of the session.
     */
	@NotNull
    private static Cache < String, PermissionEntry > cacheByName(@NotNull final SessionContext sessionContext)
    {
		// One cache per session, keyed by data process name.
		return CacheManager.getInstance().getOrCreateSessionCacheFor(PermissionCache.class, sessionContext, String.class, PermissionEntry.class);
    }

	@NotNull
	private static Cache< PermissionKey, PermissionEntry> keyedCache()
	{
		// One cache for the whole server, keyed by PermissionKey, with expiry taken from the
		// permission cache seconds.
		return CacheManager.getInstance().getOrCreateServerCacheWithConfig(PermissionCache.class, PermissionKey.class, PermissionEntry.class, PermissionCache::createExpiryPolicy);
	}

	public static PermissionEntry getCachedByName(@NotNull final String name, @NotNull final SessionContext sessionContext)
    {
        return cacheByName(sessionContext).get(name);
    }

    @NotNull
    public static synchronized PermissionEntry putCachedByName(@NotNull final String name, @NotNull final PermissionEntry entry, @NotNull final SessionContext sessionContext)
    {
        return cacheByName(sessionContext).put(name, entry);
    }

	public static PermissionEntry getCached(@NotNull final PermissionKey permissionKey)
	{
		return keyedCache().get(permissionKey);
	}

	@NotNull
	public static synchronized PermissionEntry putCached(@NotNull final PermissionKey permisionKey, @NotNull final PermissionEntry entry)
	{
		return keyedCache().put(permisionKey, entry);
	}

	/**
	 * Wipe all data from the keyed cache and the session caches of the user.
	 */
	public static synchronized void clearCache(@NotNull final Long userId)
	{
		// The keyed cache is shared, so it is emptied for all users. Session caches are cleared
		// only for the given user.
		keyedCache().clearAll();
		CacheManager.getInstance().clearSessionCaches(userId, PermissionCache.class);
	}
}
