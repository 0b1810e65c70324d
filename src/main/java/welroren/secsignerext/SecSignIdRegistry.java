package welroren.secsignerext;

import org.jetbrains.annotations.NotNull;

import welroren.mobile.bo.SecSignID;

/**
 * Registry to enable fast mapping of user-id ({@link Long}) to {@link SecSignID} and user-name ({@link String}) to {@link SecSignID}
 * regarding organization id !
 */
public class SecSignIdRegistry extends AbsentFallbackCache<SecSignIdRegistry.OrgSignIdMap> {

    /**
     * Each organization gets its own map, so the same user id or name in two organizations
     * resolves to different entries.
     */
    public SecSignIdRegistry() {
        super(orgId -> new SecSignIdRegistry.OrgSignIdMap());
    }

    /**
     * Adds the specified secidentid to this registry.
     *
     * @param signId secidentid to be added
     */
    public void register(final SecSignID signId) {
        // A null SecSignID is silently ignored.
        if (signId == null) {
            return;
        }
        // The name is stored lowercased, so "Alice" and "alice" find the same entry through
        // findByName.
        get(signId.getOrgId()).put(signId.getUserIdId(), signId.getUserName().toLowerCase(), signId);
    }

    /**
     * Gets a corresponding {@link SecSignID} by specified user-id.
     *
     * @param userId user-id for which a {@link SecSignID } should be obtained
     * @return corresponding {@link SecSignID } or null if no {@link SecSignID } defined for a specified user-id
     */
    public SecSignID findById(@NotNull final Long userId, @NotNull final Long orgId) {
        return get(orgId).getByFirstKey(userId);
    }

    /**
     * Gets a corresponding {@link SecSignID} for a specified user-name.
     *
     * @param userName user-name for which a {@link SecSignID } should be obtained
     * @return corresponding {@link SecSignID } or null if no {@link SecSignID } defined for a specified user-name
     */
    public SecSignID findByName(@NotNull final String userName, @NotNull final Long orgId) {
        // Lowercased to match the key form written by register.
        return get(orgId).getBySecondKey(userName.toLowerCase());
    }

    /**
     * {@link DoubleKeyMap} implementation to ease up {@link SecSignID} handling !
     * <p>
     * Note: In this case the key for second mapping is {@link String} !
     */
    static class OrgSignIdMap extends DoubleKeyMap<Long, String, SecSignID> {

    }
}
