package welroren.secsignerext;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Helper class to store and manage service sessions.
 */
public final class SessionStore {

    /**
     * Active sessions.
     */
    private final AbsentFallbackCache<Map<String, ServerSession>> sessionsByOrg =
        new AbsentFallbackCache<>(key -> new ConcurrentHashMap<>());

    /**
     * Sessions that behave like a session, but actually belong to another
     * session.
     *
     * @remark Key is an alias ID.
     * Value is a session ID.
     */
    private final AbsentFallbackCache<Map<String, String>> aliasesByOrg =
        new AbsentFallbackCache<>(key -> new ConcurrentHashMap<>());

    /**
     * Bundles sessions by user.
     *
     * The key is the user key of a session followed by "@" and the org ID.
     */
    private final Map<String, Set<ServerSession>> sessionsByUser;

    /**
     * sessionsByUser is made here, while the per-org maps come from the factories in the field
     * declarations, each one a ConcurrentHashMap.
     */
    SessionStore() {
        sessionsByUser = new ConcurrentHashMap<>();
    }

    @NotNull
    private final Map<String, ServerSession> sessionMap(
        @NotNull final Long orgId) {
        return sessionsByOrg.get(orgId);
    }

    @NotNull
    private final Map<String, String> aliasMap(@NotNull final Long orgId) {
        return aliasesByOrg.get(orgId);
    }

    /**
     * Add a session to the session list.
     *
     * @param session  ServerSession to add.
     *
     * @throws java.lang.IllegalArgumentException
     * If the session ID of the ServerSession is null.
     */
    final void addSession(@NotNull ServerSession session) {
        // Null and empty IDs are both rejected here, before anything is stored, so neither the org
        // map nor the user set ever gets an entry without an ID.
        if (StringUtil.isNullOrEmpty(session.getSessionId())) {
            throw new IllegalArgumentException("Cannot add session to list. "
                    + "Session ID is null.");
        }

        Map<String, ServerSession> sessionMap = sessionMap(session.getOrgId());
        // Holding the org map's lock makes the map insert and the user-set insert one step for the
        // other blocks that lock the same map. The user sets are plain HashSets and are only
        // changed while that lock is held.
        synchronized (sessionMap) {
            sessionMap.put(session.getSessionId(), session);

            /** --- update secSignId map --- */
            userSessionSet(session.getLogPrefix(), session.getOrgId())
                .add(session);
        }
    }


    /**
     * Check if a session exists in the session list.
     *
     * @param  orgId      ID of the org the session is registered for.
     * @param  sessionId  Session ID of the session to check.
     *
     * @return            True if the session exists in the session list.
     */
    final boolean containsSession(@NotNull final Long orgId,
                                  @Nullable final String sessionId) {
        return sessionMap(orgId).containsKey(sessionId);
    }

    /**
     * Determines whether a session exists and is active.
     *
     * @remark This method will return <code>false</code> if the session
     * has expired.
     *
     * @param sessionId  Session ID of the session to check.
     * @param orgId      ID of the org that the session is registered for.
     *
     * @return <code>true</code> if the session exists and is active.
     */
    final boolean isSessionActive(@NotNull final Long orgId,
                                  @Nullable final String sessionId) {
        // Only a real session ID passes this check. An alias ID therefore yields false, and its
        // alias entry is not used up.
        if (!containsSession(orgId, sessionId)) return false;
        ServerSession session = findSession(sessionId, orgId);
        // The session may be removed between the two lookups, so null is checked again.
        return session != null  &&  !session.isExpired()  &&  session
            .isActive();
    }

    private final Set<ServerSession> userSessionSet(
        @NotNull final String userName, @NotNull final Long orgId) {
        Objects.requireNonNull(userName, "Cannot get SessionId map because "
            + "session list key is null");
        Objects.requireNonNull(orgId, "Cannot get SessionId map because orgId "
            + "is null");
        // For example, userName "abc" and orgId 7 give the key "abc@7".
        final String key = userName + "@" + orgId;
        // An empty set is created and kept on the first request for a key, so asking about an
        // unknown user also adds an entry.
        return sessionsByUser.computeIfAbsent(key, (k) -> new HashSet<>());
    }

    /**
     * Get a ServerSession from the list.
     *
     * Use Java's "synchronized" keyword.
     *
     * @param  sessionOrAliasId  ID of the session to get.
     * @param  orgId             ID of the org the session is registered for.
     *
     * @return The ServerSession or null if the collection does not contain the
     * session.
     */
    final synchronized ServerSession getSession(
        @Nullable final String sessionOrAliasId, @NotNull final Long orgId) {
        // This locks the store instance, not the per-org map, so alias resolution through this
        // method runs one caller at a time.
        return findSession(sessionOrAliasId, orgId);
    }

    /**
     * Get a ServerSession from the list.
     *
     * @param   sessionOrAliasId  ID of the session to get.
     * @param   orgId             ID of the org the session is for.
     *
     * @return The ServerSession or null if the collection does not contain the
     * session.
     */
    private final ServerSession findSession(
        @Nullable final String sessionOrAliasId, @NotNull final Long orgId) {

        // A null org ID fails here, before any per-org map is created for it.
        Objects.requireNonNull(orgId, "Cannot get session. Org ID is null.");

        /** consistently handle a null sessionId */
        if (StringUtil.isNullOrEmpty(sessionOrAliasId)) return null;

        /**
         * An alias ID is resolved to the ID of the actual session. The alias
         * entry is removed when it is resolved.
         */
        final Map<String, String> theAliasesForOrg = aliasMap(orgId);
        final String actualSessionId;
        // An alias works only once: resolving it removes it, and a second lookup with the same
        // alias finds nothing unless that ID is also a session ID.
        if (theAliasesForOrg.containsKey(sessionOrAliasId)) {
            actualSessionId = theAliasesForOrg.remove(sessionOrAliasId);
        } else {
            actualSessionId = sessionOrAliasId;
        }

        // Returns null if the alias pointed to a session that has been removed since.
        return sessionMap(orgId).get(actualSessionId);
    }

    /**
     * Get the server session list.
     * @param orgId ID of the org for which to return the session list.
     *
     * @return collection of sever sessions or an empty collection if there are
     * currently no sessions in the session list.
     */
    final Collection<ServerSession> getSessions(Long orgId) {
        if (orgId == null) {
            throw new IllegalArgumentException("Cannot get session list. Org " +
                "ID is null.");
        }
        // This is a read-only live view, so later adds and removals in the org map show through
        // it.
        return Collections.unmodifiableCollection(sessionMap(orgId).values());
    }

    /**
     * Remove aliases for sessions that are removed by the session cleanup
     * mechanism.
     */
    final void pruneAliases() {
        aliasesByOrg.forEachEntry((orgId, aliasMap) -> {
            Map<String, ServerSession> sessionMap = sessionMap(orgId);
            // This drops every alias whose target session ID is no longer in the org's map. An org
            // that has aliases but no sessions loses all its aliases.
            aliasMap.values().removeIf(alias -> !sessionMap.containsKey(alias));
        });
    }

    /**
     * Find a server session bound to an authentication session.
     *
     * @param authId                ID of the authentication session.
     * @param serverSessionTypeId   Type of the server session.
     * @param orgId                 ID of the org the server session must be
     *                              registered for.
     *
     * @return
     * The server session or null if none bound to the authentication session
     * exists.
     *
     * @throws ServiceException if more than one server session bound to the
     * same authentication session exists.
     */
    final ServerSession findServerSession(final long authId,
                                          final int serverSessionTypeId,
                                          final Long orgId)
        throws ServiceException {
        /** check invalid parameters */
        if (orgId == null) {
            throw new IllegalArgumentException("Cannot get session list. Org " +
                "ID is null.");
        }

        /** get map with right IDs */
        final Map<String, ServerSession> sessionMap = sessionMap(orgId);
        // The scan holds the same lock as addSession and expireSessions, so those do not change
        // the map during it.
        synchronized (sessionMap) {
            /** get stream of available sessions */
            final List<ServerSession> sessionList = sessionMap.values()
                .parallelStream()
                .filter(session -> session.isActive()
                        &&  session.getSessionType() == serverSessionTypeId
                        &&  session.getAuthSessionId() == authId)
                .collect(Collectors.toList());

            /**
             * Sanity check: There should be at most 1 server session for any
             * auth session.
             */
            if (sessionList == null  ||  sessionList.isEmpty()) return null;
            // Two or more matches throw rather than picking one.
            if (sessionList.size() != 1) {
                throw new ServiceException("Found " + sessionList.size()
                    + " server sessions bind to the same authentication "
                    + "session.");
            }

            /** return server session */
            return sessionList.get(0);
        }
    }

    /**
     * Get all sessions of a session type.
     * @param type              Type of the sessions to get.
     * @param orgId             ID of the org the sessions are linked to.
     *
     * @return
     * A list with the sessions of the given type.
     */
    final @NotNull List<ServerSession> getSessionsByType(final int type,
            @NotNull final Long orgId) {
        Objects.requireNonNull(orgId, "Cannot get list of session with a " +
            "certain type. OrgId is null.");
        final Map<String, ServerSession> sessionMap = sessionMap(orgId);
        // Same lock as findServerSession, for the same reason.
        synchronized(sessionMap) {
            List<ServerSession> list = sessionMap.values().parallelStream()
                .filter(session -> session.getSessionType() == type)
                .collect(Collectors.toList());
            if (list == null) return Collections.emptyList();
            return list;
        }
    }


    /**
     * Find a sub session by its hash ID.
     *
     * @param hashId   ID of the sub session.
     * @param type     Type of sub session to check.
     * @param orgId    ID of the org the sub session is registered for.
     *
     * @return
     * The sub session if it exists, <code>null</code> otherwise.
     */
    final ServerSession findSessionById(final int hashId, final int type,
            @NotNull final Long orgId) {
        // The list order follows the map's iteration order, which is not defined. If several
        // sessions share a hashId, which one is returned is not fixed.
        final List<ServerSession> sessionList = getSessionsByType(type, orgId);
        for (ServerSession session : sessionList) {
            if (session.getHashId() == hashId) return session;
        }
        return null;
    }


    /**
     * Get all active SecSign ID sessions created by a certain user.
     *
     * @param userName  Name of the user which created the session.
     * @param orgId     ID of the org for which the sessions must be bound to.
     *
     * @return
     * A non-null collection of active sessions created by the user. An empty
     * collection, if no such sessions exist.
     */
    final @NotNull List<ServerSession> getUserSessionsOfType(
            @NotNull final String userName, final int type,
            @NotNull final Long orgId) {
        Objects.requireNonNull(userName, "Cannot get sessions for type. " +
            "Username is null.");
        Objects.requireNonNull(orgId, "Cannot get sessions for type. OrgId is " +
            "null.");

        // userName is matched against the log prefix that addSession used as the key. An unknown
        // user gets an empty set added.
        synchronized (sessionMap(orgId)) {
            final Set<ServerSession> sessionSet = userSessionSet(userName, orgId);
            return sessionSet.stream().filter(
                    session -> session.isActive()  &&  session.getSessionType() == type)
                .collect(Collectors.toList());
        }
    }


    /**
     * Get sessions of a certain type which are active, as a list of the given
     * class.
     *
     * The class of the sessions is not checked.
     *
     * @param userName  Collection all sessions for that user.
     * @param type      ID of the sessions to get.
     * @param orgId     ID of the org for which the session is assigned.
     * @param tClass    Element class of the returned list.
     *
     * @return
     * A non-null collection of active sessions created by the user. An empty
     * collection, if no such sessions exist.
     */
    final @NotNull <T extends ServerSession> List<T> getUserSessionsOfClass(
            @NotNull final String userName, final int type,
            @NotNull final Long orgId, @NotNull Class<T> tClass) {
        Objects.requireNonNull(userName, "Cannot get sessions for type. " +
            "Username is null.");
        Objects.requireNonNull(orgId, "Cannot get sessions for type. OrgId is " +
            "null.");

        List<T> result = new ArrayList<>();
        synchronized (sessionMap(orgId)) {
            final Set<ServerSession> sessionSet = userSessionSet(userName, orgId);
            for(ServerSession session : sessionSet) {
                if (session.isActive()  &&  session.getSessionType() == type) {
                    // The cast is not checked. A session of another class ends up in the list and
                    // fails only when the caller uses it as T.
                    result.add((T) session);
                }
            }
        }
        return result;
    }


    /**
     * Get the number of active sessions.
     *
     * @details
     * Definition of "active":
     * - session class is in the local session list
     * - session status == 0
     *
     * @return Number of sessions in the session list.
     */
    final int countActiveSessions() {
        int counter = 0;
        for (Long orgId : sessionsByOrg.keys()) {
            // Here "active" means status 0, not isActive() as used by the lookups above.
            counter += countActiveSessionsForOrg(orgId);
        }
        return counter;
    }

    /**
     * Return the number of active sessions for an organization.
     *
     * @param orgId ID of the organization to check.
     * @return Number of sessions of the organization with status 0.
     */
    final int countActiveSessionsForOrg(Long orgId) {
        if (orgId == null) {
            throw new IllegalArgumentException("Cannot get number of active " +
                "session for an org. Org ID is null.");
        }
        int counter = 0;
        Collection<ServerSession> sessionSet = sessionMap(orgId).values();
        /** thread safety */
        synchronized(sessionSet) {
            for (ServerSession session : sessionSet) {
                // Only status 0 is counted.
                if (session.getStatus() == 0) {
                    counter++;
                }
            }
        }
        return counter;
    }

    /**
     * Expire all sessions which are not used for too long.
     */
    final void expireSessions() {
        for (Long orgId : sessionsByOrg.keys()) {
            Map<String, ServerSession> sessionMap = sessionMap(orgId);
            /** thread safety */
            synchronized(sessionMap) {
                Collection<ServerSession> sessionSet = sessionMap.values();
                Iterator<ServerSession> iterator = sessionSet.iterator();
                while (iterator.hasNext()) {
                    ServerSession session = iterator.next();
                    int status = session.getStatus();
                    // Status 0 sessions are never removed in this pass. An expired one is only
                    // ended and stays in the map.
                    switch (status) {
                        case 0:
                            if (session.isExpired()) {
                                Logger.logSevere("Session for user '" +
                                    session.getUserId() + "' (OrgId:" + orgId +
                                    ") expired. (id=" +
                                    session.getSessionIdShort() + ")");

                                /**
                                 * tell the session to end and keep it in
                                 * the session list
                                 */
                                session.endSessionIfActive();
                            }
                            break;

                        // Every non-zero status removes the session.
                        default:
                            /** remove the session */
                            String statusName = session.getStatusName();
                            Logger.logSevere("Session for user '" +
                                session.getUserId() + "' (OrgId:" + orgId +
                                ") removed. (status=" + statusName + " id=" +
                                session.getSessionIdShort() + ")");

                            /**
                             * If the session is not ended yet, it is ended
                             * before being removed.
                             */
                            if (status != 1) {
                                session.endSession();
                            }

                            session.unbindAuthSession();
                            // Removing through the iterator is the only removal that is valid
                            // while the loop iterates the map's values.
                            iterator.remove();
                            CacheManager.getInstance().clearSession(orgId,
                                session.getSessionId());

                            /**
                             * remove the session from the user session set
                             */
                            if (!userSessionSet(session.getLogPrefix(), orgId)
                                    .remove(session)
                                &&  !userSessionSet(session.getSessionTypeName(),
                                        orgId).remove(session)) {
                                Logger.logError("The SecSign ID session map did not "
                                    + "contain the expired or ended session "
                                    + session.getSessionIdShort() + " of SecSign "
                                    + "ID '" + session.getLoginIdentifier() + "'.");
                            }
                            break;
                    }
                }

                /**
                 * If the log level is at least 50:
                 * log all remaining sessions - their sessions IDs and IDs of
                 * their creators.
                 */
                if (Logger.getInstance().getMaxLogType() >= 50) {
                    Set<String> secSignIdSet = new HashSet<>();

                    /** get SecSign IDs of all remaining sessions */
                    for (ServerSession session : sessionSet) {
                        String secSignId = session.getLogPrefix();
                        // Sessions with no prefix are skipped, because userSessionSet cannot build
                        // a key for a null name.
                        if (StringUtil.isNullOrEmpty(secSignId)) {
                            Logger.logWarning("Found SecSign ID Session " +
                                session.getSessionIdShort() + " which does " +
                                "not have a map key: '" + session + "'.");
                            continue;
                        }
                        // Each prefix is logged once, even when several remaining sessions share
                        // it.
                        if (!secSignIdSet.contains(secSignId)) {
                            secSignIdSet.add(secSignId);
                            Set<ServerSession> sessionsOfSecSignId =
                                userSessionSet(secSignId, orgId);
                            for (ServerSession sessionOfSecSignId :
                                    sessionsOfSecSignId) {
                                String userId = String.valueOf(sessionOfSecSignId.getUserId());
                                Logger.logSevere("The user '" + userId +
                                        "' (OrgId:" + orgId + ") still has the session "
                                        + sessionOfSecSignId.getSessionIdShort());
                            }
                        }
                    }
                }
            } /** synchronized(sessionMap) */
        } /** foreach org id key */
    }

    /**
     * Collect the keys of all sessions known by a session store.
     *
     * @return
     * Set of session IDs.
     */
    private final Set<String> collectAliasKeys() {
        // This gathers the session IDs of all orgs. An ID that occurs in two orgs counts once.
        final Set<String> keys = new HashSet<>();
        for (Map<String, ServerSession> map : sessionsByOrg.values()) {
            keys.addAll(map.keySet());
        }
        return keys;
    }

    /**
     * Create a digest over all session ids.
     *
     * @return
     * A string representation of the digest.
     */
    final @NotNull String digestSessionKeys() {
        return AuthService
            .digest(collectAliasKeys(), 32);
    }
}
