/*
 * Combines the SecSignID, OIDC and LDAP directory services of one organisation into a single
 * directory service that sends each query to its member services and merges their answers. A
 * prototype per organisation is loaded once with its directories, lookup maps and group hierarchy,
 * and create, forOrgId(orgId) and forSession hand out a clone carrying the caller's session and
 * client info. Before queries run, the clone's active list is filled with copies of the loaded
 * services, by filterByType, by refresh, or lazily on first use. rebuildHierarchy links groups by
 * generic id into trees and pushes each group's data processes down to its descendants, producing
 * the maps that the data-process checks read. Group query results are cached for thirty minutes,
 * per session when a session context is set and per thread otherwise.
 */
package welroren.secsignerext;

import java.net.InetAddress;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import welroren.mobile.bo.ExtUserGroup;
import welroren.mobile.bo.GenGrpHierarchy;
import welroren.mobile.bo.GenericUserGroup;
import welroren.mobile.bo.OidcIdentityProv;
import welroren.user.bo.UserGroup;
import welroren.workflow.bo.DataProcess;
import welroren.workflow.bo.OrgProcessAccess;
import welroren.workflow.bo.UserGroupIpRange;

/**
 * Sammelt alle Directories, die für eine bestimmte Organisation existieren.
 *
 */
public class DirectoryServices extends AbstractDirectoryServices {

    /**
     * All directory services
     */
    private List<DirectoryService> directoryServices;

    /**
     * The currently selected set of directory services to use for the given
     * session.
     */
    private List<DirectoryService> activeDirectoryServices;

    /**
     * Maps Windows domain SIDs to directory services
     */
    private Map<String, DirectoryService> directoryServiceBySid;

    /**
     * Maps domain DNs (in AD syntax) to directory services
     */
    private Map<String, DirectoryService> directoryServiceByDomain;

    /**
     * Maps e-mail domains to directory services.
     */
    private Map<String, DirectoryService> directoryServiceByEmailDomain;

    /**
     * Keyed by data process access code; each value holds every group that mapDataProcesses
     * reached while carrying that process, from any path through the hierarchy. Only
     * rebuildHierarchy fills it, and it clears the map first.
     */
    private Map<String, Set<DirectoryGroup>> dataProcessToGrantingGroupMap;
    /**
     * Maps a generic group id to the processes the group held on its first visit during
     * mapDataProcesses; putIfAbsent keeps later visits through another parent from replacing that
     * set.
     */
    private Map<Long, Set<DataProcess>> dataProcessIdsByGroupId;

    /**
     * Contains all groups from all directories, keyed by generic user group
     * id.
     */
    Map<Long, DirectoryGroup> groupsByGenericId;

    /**
     * Set once filterByType or refresh has filled activeDirectoryServices; while it is false,
     * getDirectoryServices calls refresh. Every new instance starts false, clones included.
     */
    private boolean initialized;

    /**
     * The instance of each organisation that the factories clone, loaded with its group hierarchy on first use.
     */
    private static final Map<Long, DirectoryServices> sharedByOrgId = new java.util.concurrent.ConcurrentHashMap<>();

    /**
     * Returns the cached prototype, loading it on a miss with its directories and its hierarchy,
     * built with throwOnError false. Load failures become an unchecked IllegalStateException, so
     * the factories declare no checked exceptions. Two threads that miss at the same time may both
     * load, but putIfAbsent keeps whichever instance was stored first, and both threads return
     * that one.
     */
    private static DirectoryServices getShared(Long orgId) {
        DirectoryServices shared = sharedByOrgId.get(orgId);
        if (shared != null) {
            return shared;
        }
        RequestContext context = RequestContext.current();
        Connection con = RequestContext.getThreadConnection();
        // Only a connection acquired here is released in finally; a connection already bound to
        // the thread stays open for its owner.
        boolean ownConnection = con == null;
        try {
            if (ownConnection) {
                con = context.acquireConnection();
            }
            shared = forOrgId(orgId, con);
            // The hierarchy is built before the instance is published, so every clone copies maps
            // that are already filled.
            shared.rebuildHierarchy(con, false);
        } catch (SQLException | ServiceException e) {
            throw new IllegalStateException("Cannot load the directories of org " + orgId + ": " + e.getMessage(), e);
        } finally {
            if (ownConnection) {
                context.release(con);
            }
        }
        DirectoryServices loaded = sharedByOrgId.putIfAbsent(orgId, shared);
        return loaded != null ? loaded : shared;
    }

    /**
     * Replaces the organisation's shared instance by one freshly loaded with its group hierarchy,
     * e.g. after a group was deleted.
     */
    public static void reload(Long orgId, Connection con) throws ServiceException {
        // The new instance is fully built before it is swapped in, so readers of sharedByOrgId get
        // either the old instance or the complete new one. Clones made earlier keep their own
        // copied maps and do not change.
        DirectoryServices fresh = forOrgId(orgId, con);
        // Unlike getShared, this call rethrows hierarchy errors.
        fresh.rebuildHierarchy(con, true);
        sharedByOrgId.put(orgId, fresh);
    }

    /**
     * Builds an uncached instance with directories and lookup maps but no session, client info or
     * group hierarchy; getShared and reload call rebuildHierarchy on it afterwards.
     */
    public static DirectoryServices forOrgId(Long orgId, Connection con) throws ServiceException {
        return new DirectoryServices(null, null, orgId).loadDirectories(con);
    }

    /**
     * Returns the directory services instance of the given organization. Uses
     * the request context.
     *
     * @param orgId the organization id
     * @return DS
     */
    public static DirectoryServices forOrgId(Long orgId) {
        // Passes null as both session context and client info.
        return create(null, null, orgId);
    }

    /**
     * Creates directory services instance for the given session.
     *
     * @param session the server session
     * @return DS
     */
    public static DirectoryServices forSession(@NotNull ServerSession session) {
        Objects.requireNonNull(session, "Cannot get DirectoryServices instance. Session is null.");
        // The session serves both as session context and as client info.
        return create(session, session, session.getOrgId());
    }

    /**
     * A session context from another organisation is rejected with OrgMismatchException; a null
     * context skips that check. The clone starts with an empty active list, so the context set
     * here reaches the services only when filterByType or refresh fill that list and call
     * propagateContext again.
     */
    public static DirectoryServices create(SessionContext ctxSupplier, ClientInfo clientSupplier, @NotNull Long orgId) {
        if (ctxSupplier != null && !Objects.equals(ctxSupplier.getOrgId(), orgId)) {
            throw new OrgMismatchException("Cannot get directory services instance. "
                    + "The session supplier belongs to another org than the given org id.");
        }
        final DirectoryServices resourcesProto = getShared(orgId);
        // Callers work on a copy, so the per-session state set below never lands on the shared
        // prototype.
        final DirectoryServices result = resourcesProto.clone();
        result.setSessionContext(ctxSupplier);
        result.setClientInfo(clientSupplier);
        result.propagateContext();
        return result;
    }

    /**
     * Private constructor
     */
    private DirectoryServices(SessionContext ctxSupplier, ClientInfo clientSupplier, Long orgId) {
        super(null, orgId, ctxSupplier, clientSupplier);
        this.instance = this;
        // All collections start empty; loadDirectories, rebuildHierarchy or clone fill them.
        directoryServices = new ArrayList<DirectoryService>();
        activeDirectoryServices = new ArrayList<DirectoryService>();
        dataProcessToGrantingGroupMap = new HashMap<String, Set<DirectoryGroup>>();
        dataProcessIdsByGroupId = new HashMap<Long, Set<DataProcess>>();
        groupsByGenericId = new HashMap<Long, DirectoryGroup>();
        directoryServiceBySid = new HashMap<String, DirectoryService>();
        directoryServiceByDomain = new HashMap<String, DirectoryService>();
        directoryServiceByEmailDomain = new HashMap<String, DirectoryService>();
    }

    /**
     * Same as filterByType(dsType, null), which passes no client id to the LDAP client check.
     */
    public DirectoryServices filterByType(DirectoryType dsType) {
        filterByType(dsType, null);
        return this;
    }

    /**
     * Appends copies of the loaded services of the given type to the active list without clearing
     * it, so successive calls with different types add up. An LDAP service is added only if
     * appliesToClient accepts the client id. Setting initialized keeps getDirectoryServices from
     * calling refresh and discarding the filter.
     */
    public DirectoryServices filterByType(DirectoryType dsType, Integer clientId) {
        for (DirectoryService ds : directoryServices) {
            // Skip if directory service is already active
            if (activeDirectoryServices.contains(ds)) {
                continue;
            }
            if (ObjectUtils.isEqual(ds.getType(), dsType)) {
                if (ObjectUtils.isEqual(ds.getType(), DirectoryType.LDAP)) {
                    // The type check above is what makes this cast hold.
                    if (((LdapDirectory) ds).appliesToClient(clientId)) {
                        // Copies are activated so that propagateContext sets the session on them
                        // and not on the loaded services, which all clones of this class share.
                        activeDirectoryServices.add(ds.clone());
                    }
                } else {
                    activeDirectoryServices.add(ds.clone());
                }
            }
        }
        initialized = true;
        propagateContext();
        return this;
    }

    public DirectoryServices refresh() {
        // Activates a copy of every loaded service and replaces any earlier filter.
        // getDirectoryServices calls this on first use when nothing has been activated yet.
        activeDirectoryServices = directoryServices.stream()
                .map(DirectoryService::clone)
                .collect(Collectors.toList());
        initialized = true;
        propagateContext();
        return this;
    }

    @Override
    public DirectoryService getDirectoryServiceBySid(String sid) {
        // Reads the map filled by loadDirectories; an unknown SID gives null.
        return directoryServiceBySid.get(sid);
    }

    @Override
    public DirectoryService findByDn(String dn) {
        // Matches the DN against the registered domain DNs and drops the leading component after
        // each miss. After normalizing, 'cn=a,ou=b,dc=c,dc=d' is tried as a whole, then as
        // 'ou=b,dc=c,dc=d', 'dc=c,dc=d' and 'dc=d'; if none of these is registered the result is
        // null. loadDirectories normalized the keys with the same method, so both sides compare in
        // one form.
        String currentDn = SecSignLdapConnector.normalizeDn(dn);
        DirectoryService ds;
        while (true) {

            ds = directoryServiceByDomain.get(currentDn);
            if (null != ds) {
                Logger.logSevere("Will use the directory service of domain '" + currentDn + "' for queries regarding the DN '" + dn + "'.");
                return ds;
            }

            int comma = currentDn.indexOf(',');
            if (0 > comma) {
                return null;
            }
            // We cut off the beginning and try again without it.
            if (comma + 1 >= currentDn.length()) {
                return null;
            }
            currentDn = currentDn.substring(comma + 1);
        }
    }

    /**
     * Returns the text after the first '@': 'a@b' gives 'b' and 'x@y@z' gives 'y@z'. Null input
     * gives null; a missing '@', or nothing after it, gives null with a warning.
     */
    private static String extractEmailDomain(String email) {
        if (null == email) {
            return null;
        }
        int at = email.indexOf('@');
        if (at < 0) {
            Logger.logWarning("Cannot look up a directory service for the alleged e-mail address '" + email + "' since it does not contain an '@'.");
            return null;
        }
        if (at + 1 >= email.length()) {
            Logger.logWarning("Cannot look up a directory service for the alleged e-mail address '" + email + "' since it does not contain anything after the '@'.");
            return null;
        }
        return email.substring(at + 1);
    }

    @Override
    public List<DirectoryService> getCandidatesForEmail(String email) {
        String emailDomain = extractEmailDomain(email);
        if (null == emailDomain) {
            return Collections.emptyList();
        }
        List<DirectoryService> candidates = new ArrayList<DirectoryService>();
        DirectoryService s = directoryServiceByEmailDomain.get(emailDomain);
        if (null != s) {
            Logger.logSevere(
                    "Will try the directory service '" + s + "' "
                    + "to look up users in the e-mail domain '" + emailDomain + "' first.");
            candidates.add(s);
        }
        // All others
        for (DirectoryService ds : directoryServiceByDomain.values()) {
            if (!candidates.contains(ds)) {
                candidates.add(ds);
            }
        }
        return candidates;
    }

    @Override
    public void registerEmailDomain(DirectoryService directoryService, String email) {
        String emailDomain = extractEmailDomain(email);
        if (null == emailDomain) {
            return;
        }
        directoryServiceByEmailDomain.put(emailDomain, directoryService);
    }

    /**
     * Returns a LDAP directory object for the given LDAP metadata id.
     *
     * @return dir
     */
    public LdapDirectory findLdapDirectory(Long ldapMetadataId) {
        // Searches every loaded service, active or not, and returns the loaded object itself
        // rather than a copy; this object is shared with clones. Returns null when nothing
        // matches.
        for (DirectoryService current : directoryServices) {
            if (current instanceof LdapDirectory) {
                LdapDirectory ldapDir = (LdapDirectory) current;
                if (ldapDir.getMetadata().getId().equals(ldapMetadataId)) {
                    return ldapDir;
                }
            }
        }
        return null;
    }

    /**
     * Returns an OIDC directory object for the given ID provider metadata id.
     *
     * @return oidc
     */
    public OidcDirectory findOidcDirectory(Long oidcIpMetadataId) {
        // Same search as findLdapDirectory, limited to OIDC services.
        for (DirectoryService current : directoryServices) {
            if (current instanceof OidcDirectory) {
                OidcDirectory oidcDir = (OidcDirectory) current;
                if (oidcDir.getMetadata().getId().equals(oidcIpMetadataId)) {
                    return oidcDir;
                }
            }
        }
        return null;
    }

    /**
     * Loads the SecSignID, OIDC and LDAP services in that order. Each service with a base DN is
     * indexed by its normalized DN and, when the SID is found, by its Windows domain SID. When two
     * services share a normalized DN or a SID, the later one stays in the map. A missing SID is
     * logged and skips only the SID entry.
     */
    private final DirectoryServices loadDirectories(Connection con) throws ServiceException {
        directoryServices.addAll(SecSignIdDirectory.loadAll(this, con, orgId, getSessionContext()));
        directoryServices.addAll(OidcDirectory.loadAll(this, con, orgId, getSessionContext(), getClientInfo()));
        directoryServices.addAll(LdapDirectory.loadAll(this, orgId, con, getSessionContext()));
        for (DirectoryService ds : directoryServices) {
            String directoryDomainDn = ds.getBaseDn();
            if (null == directoryDomainDn) {
                continue;
            }
            directoryServiceByDomain.put(
                    SecSignLdapConnector.normalizeDn(directoryDomainDn),
                    ds
            );
            String sid = ds.getDomainSid(directoryDomainDn);
            if (null == sid) {
                Logger.logError(
                        "Could not find the SID of the default domain '"
                        + directoryDomainDn + "'."
                );
                continue;
            }
            Logger.logInfo(
                    "The Windows SID of the domain '" + directoryDomainDn + "' "
                    + "is " + sid + "."
            );
            directoryServiceBySid.put(sid, ds);
        }
        return this;
    }

    private final void propagateContext() {
        // Does nothing without a session context. Only the active copies receive the context and
        // client info; the loaded services keep theirs.
        if (getSessionContext() != null) {
            for (DirectoryService ds : activeDirectoryServices) {
                ds.setSessionContext(getSessionContext());
                ds.setClientInfo(getClientInfo());
            }
        }
    }

    @Override
    public DirectoryServices clone() {
        DirectoryServices clone = new DirectoryServices(getSessionContext(), getClientInfo(), getOwningOrgId());
        clone.directoryServices = new ArrayList<DirectoryService>(directoryServices);
        clone.activeDirectoryServices = new ArrayList<DirectoryService>();
        clone.dataProcessToGrantingGroupMap = new HashMap<String, Set<DirectoryGroup>>(dataProcessToGrantingGroupMap);
        clone.dataProcessIdsByGroupId = new HashMap<Long, Set<DataProcess>>(dataProcessIdsByGroupId);
        clone.groupsByGenericId = new HashMap<Long, DirectoryGroup>(groupsByGenericId);
        clone.directoryServiceBySid = new HashMap<String, DirectoryService>(directoryServiceBySid);
        clone.directoryServiceByDomain = new HashMap<String, DirectoryService>(directoryServiceByDomain);
        clone.directoryServiceByEmailDomain = new HashMap<String, DirectoryService>(directoryServiceByEmailDomain);
        return clone;
    }

    /**
     * Ids not indexed by the last rebuildHierarchy are left out. Each found id maps to its group
     * plus all of that group's descendants.
     */
    public Map<Long, Set<DirectoryGroup>> getGroupsByGenericIds(List<Long> groupIds) {
        Map<Long, Set<DirectoryGroup>> result = new HashMap<Long, Set<DirectoryGroup>>();
        for (Long id : groupIds) {
            DirectoryGroup dg = groupsByGenericId.get(id);
            if (dg != null) {
                result.put(id, getNestedGroups(dg));
            }
        }
        return result;
    }

    /**
     * Loads the generic group row and resolves it. With throwOnError false, a ServiceException,
     * SQLException or RestException is logged and the result is null.
     */
    public DirectoryGroup getGenericUserGroup(Long groupId, Connection con, boolean throwOnError) throws ServiceException {
        try {
            GenericUserGroupDao genGrpService = new GenericUserGroupDao(RequestContext.current(), null);
            GenericUserGroup gg = genGrpService.findById(groupId, con);
            return resolveGenericUserGroup(gg, con, throwOnError);
        } catch (ServiceException | SQLException | RestException ex) {
            String errorMsg = "Could not get details of the generic user group " + groupId + ": " + ex.getMessage();
            if (throwOnError) {
                throw new ServiceException(errorMsg, ex);
            } else {
                Logger.logStackTrace(ex);
            }
        }
        return null;
    }

    /**
     * Builds a directory group for the generic group, reusing a cached one for thirty minutes per
     * generic id. A SecSignID group wraps a new SecSignIdDirectory; an external group loads its
     * row and becomes an LDAP or OIDC group bound to a newly built directory for its provider. If
     * both flags are set, the external result replaces the SecSignID one. When nothing matches, or
     * an error is only logged, dg stays null and that is what is handed to the cache.
     */
    public DirectoryGroup resolveGenericUserGroup(GenericUserGroup genericGroup, Connection con, boolean throwOnError) throws ServiceException, RestException {

        final String cacheKey = "DirectoryServices::forGenericUserGroupId=" + genericGroup.getId();
        final Cache<String, DirectoryGroup> groupCache = getGroupObjectCache();
        final Optional<DirectoryGroup> groupFromCache = groupCache.lookup(cacheKey);
        if (groupFromCache.isPresent()) {
            return groupFromCache.get();
        }

        AbstractDirectoryGroup dg = null;

        try {
            if (genericGroup.isSecSignIdGroup()) {
                SecSignIdDirectory sidDir = new SecSignIdDirectory(this, this.orgId, this.sessionContext);
                // For SecSignID groups, the reference id as text serves as the group identifier.
                dg = new MappedDirectoryGroup(sidDir, genericGroup.getReferenceId().toString(), genericGroup.getName(), genericGroup.getId());
            }
            if (genericGroup.isExternalGroup()) {
                ExtUserGroupMapper dao = new ExtUserGroupMapper(RequestContext.current(), null);
                ExtUserGroup externalGroup = dao.findById(genericGroup.getReferenceId(), con);
                if (externalGroup == null) {
                    Logger.logWarning("No external user group could be found for referenceid " + genericGroup.getReferenceId()
                            + " in generic user group " + genericGroup);
                } else if (externalGroup.isLdap()) {
                    ExtLdapDirMetadata extLdapDirDao = new ExtLdapDirMetadata(RequestContext.current(), null);
                    SecSignLdapConnector ldap = extLdapDirDao.findConnector(externalGroup.getProviderId(), this.orgId, true, con);
                    LdapDirectory ldapDir = new LdapDirectory(this, this.orgId, ldap, this.sessionContext);
                    dg = new ExternalDirectoryGroup(ldapDir, null, externalGroup.getName(), genericGroup.getId(), null);
                } else if (externalGroup.isOidc()) {
                    OidcIdentityProv identityProvider = DaoFactory.getDao(OidcIdentityProvDao.class)
                            .findIdentityProvider(externalGroup.getProviderId(), this.orgId, con);
                    OidcDirectory oidcDir = new OidcDirectory(this, this.orgId, identityProvider, this.sessionContext, this.clientInfo);
                    dg = new OidcDirectoryGroup(oidcDir, null, externalGroup.getName(), genericGroup.getId(), externalGroup.getId());
                }
            }
        } catch (ServiceException | SQLException ex) {
            String errorMsg = "Could not get details of the generic user group " + genericGroup.getId() + ": " + ex.getMessage();
            if (throwOnError) {
                throw new ServiceException(errorMsg, ex);
            } else {
                Logger.logStackTrace(ex);
            }
        }
        // The value returned by the cache put becomes the result; the entry lives for thirty
        // minutes.
        return groupCache.put(cacheKey,
                dg,
                TimeUnit.MINUTES.toMillis(30));
    }

    @Override
    public List<DirectoryGroup> findAllGroupsWithNamePrefix(String namePrefix, Connection con, boolean throwOnError) throws ServiceException {
        List<DirectoryGroup> prefixedGroups = new ArrayList<DirectoryGroup>();

        // This local hides the field and holds the active services, which are filled on first use.
        List<DirectoryService> directoryServices = getDirectoryServices();
        final Cache<String, CachedGroupList> cache = getGroupCache();

        for (DirectoryService directoryService : directoryServices) {
            // check the cache for this group list and take it if it's available
            // instead of querying the directory service
            final String cacheKey = directoryService.getCacheKey("DirectoryServices::getAllGroupsWithNamePrefix", namePrefix);
            final Optional<CachedGroupList> groupFromCache = cache.lookup(cacheKey);
            if (groupFromCache.isPresent()) {
                prefixedGroups.addAll(groupFromCache.get());
                continue;
            }

            try {
                List<? extends DirectoryGroup> g = directoryService.findAllGroupsWithNamePrefix(namePrefix, con, throwOnError);
                prefixedGroups.addAll(g);
                cache.put(cacheKey,
                        CachedGroupList.of(g),
                        TimeUnit.MINUTES.toMillis(30));

            } catch (ServiceException ex) {
                String errorMsg = "Could not query all directory services for user groups with prefix '" + namePrefix + "': " + ex.getMessage();
                if (throwOnError) {
                    throw new ServiceException(errorMsg, ex);
                } else {
                    Logger.logStackTrace(ex);
                }
            }
        }

        return prefixedGroups;
    }

    @Override
    public List<DirectoryGroup> findAllGroupsWithName(String name, Connection con, boolean throwOnError) throws ServiceException {
        List<DirectoryGroup> prefixedGroups = new ArrayList<>();

        List<DirectoryService> directoryServices = getDirectoryServices();
        final Cache<String, CachedGroupList> cache = getGroupCache();

        for (DirectoryService directoryService : directoryServices) {
            // check the cache for this group list and take it if it's available
            // instead of querying the directory service
            final String cacheKey = directoryService.getCacheKey("DirectoryServices::getAllGroupsWithName", name);
            final Optional<CachedGroupList> groupFromCache = cache.lookup(cacheKey);
            if (groupFromCache.isPresent()) {
                prefixedGroups.addAll(groupFromCache.get());
                continue;
            }

            try {
                List<? extends DirectoryGroup> g = directoryService.findAllGroupsWithName(name, con, throwOnError);
                prefixedGroups.addAll(g);
                cache.put(cacheKey,
                        CachedGroupList.of(g),
                        TimeUnit.MINUTES.toMillis(30));

            } catch (ServiceException ex) {
                String errorMsg = "Could not query all directory services for user groups with name '" + name + "': " + ex.getMessage();
                if (throwOnError) {
                    throw new ServiceException(errorMsg, ex);
                } else {
                    Logger.logStackTrace(ex);
                }
            }
        }

        return prefixedGroups;
    }

    @Override
    @NotNull
    public List<? extends DirectoryGroup> findExternalUserGroups(String username, String userDn, Predicate<DirectoryGroup> groupFilter, boolean exitIfOneHasBeenFound, Connection con, boolean throwOnError) throws ServiceException {
        Logger.logSevere("Finding external user groups for user '" + username + "' with DN '" + userDn + "' and group predicate " + groupFilter + ", stopOnFirstMatch=" + exitIfOneHasBeenFound + ".");
        final Cache<String, CachedGroupList> cache = getGroupCache();
        List<DirectoryGroup> externalGroups = new ArrayList<>();
        for (DirectoryService directoryService : getDirectoryServices()) {
            Logger.logSevere("Finding user groups in directory service " + directoryService);
            try {
                final String cacheKey = directoryService.getCacheKey("DirectoryServices::getAllExternalUserGroupsForUserName", username);
                final Optional<CachedGroupList> groupFromCache;
                if (!exitIfOneHasBeenFound && groupFilter == null) {
                    groupFromCache = cache.lookup(cacheKey);
                } else {
                    groupFromCache = Optional.empty();
                }

                // the cache is only used for unfiltered queries of all groups
                if (groupFromCache.isPresent()) {
                    externalGroups.addAll(groupFromCache.get());
                } else {
                    List<? extends DirectoryGroup> g = directoryService.findExternalUserGroups(username, userDn, groupFilter, exitIfOneHasBeenFound, con, throwOnError);
                    externalGroups.addAll(g);
                    if (exitIfOneHasBeenFound && !g.isEmpty()) {
                        return externalGroups;
                    }
                    if (!exitIfOneHasBeenFound && groupFilter == null) {
                        cache.put(cacheKey,
                                CachedGroupList.of(g),
                                TimeUnit.MINUTES.toMillis(30));
                    }
                }
            } catch (ServiceException ex) {
                String errorMsg = "Could not query all directory services for external user groups for user '" + username + " with DN='" + userDn + "': " + ex.getMessage();
                if (throwOnError) {
                    throw new ServiceException(errorMsg, ex);
                } else {
                    Logger.logStackTrace(ex);
                }
            }
        }

        return externalGroups;
    }

    @Override
    @NotNull
    public List<DirectoryGroup> findGenericUserGroups(String username, String userDn, Predicate<DirectoryGroup> groupFilter, boolean exitIfOneHasBeenFound, Connection con, boolean throwOnError)
            throws ServiceException {
        Logger.logSevere("Finding generic user groups for user '" + username + "' with DN '" + userDn + "' and group predicate " + groupFilter + ", stopOnFirstMatch=" + exitIfOneHasBeenFound + ".");
        final Cache<String, CachedGroupList> cache = getGroupCache();
        List<DirectoryGroup> genericGroups = new ArrayList<>();
        for (DirectoryService directoryService : getDirectoryServices()) {
            Logger.logSevere("Finding user groups in directory service " + directoryService);
            try {
                final String cacheKey = directoryService.getCacheKey("DirectoryServices::getAllGenericUserGroupsForUserName", username);

                final Optional<CachedGroupList> groupFromCache;
                if (!exitIfOneHasBeenFound && groupFilter == null) {
                    groupFromCache = cache.lookup(cacheKey);
                } else {
                    groupFromCache = Optional.empty();
                }
                if (groupFromCache.isPresent()) {
                    genericGroups.addAll(groupFromCache.get());
                } else {
                    List<DirectoryGroup> g = directoryService.findGenericUserGroups(username, userDn, groupFilter, exitIfOneHasBeenFound, con, throwOnError);
                    genericGroups.addAll(g);
                    if (exitIfOneHasBeenFound && CollectionUtils.isNotEmpty(g)) {
                        return genericGroups;
                    }
                    if (!exitIfOneHasBeenFound && groupFilter == null) {
                        cache.put(cacheKey,
                                CachedGroupList.of(g),
                                TimeUnit.MINUTES.toMillis(30));
                    }
                }

            } catch (ServiceException ex) {
                String errorMsg = "Could not query all directory services for generic user groups for user '" + username + " with DN='" + userDn + "': " + ex.getMessage();
                if (throwOnError) {
                    throw new ServiceException(errorMsg, ex);
                } else {
                    Logger.logStackTrace(ex);
                }
            }
        }

        return genericGroups;
    }

    /**
     * Returns the groups that the given generic user id is a member of.
     *
     * The user name is looked up for the given user id and then used to query the groups.
     *
     * @param userId the generic user id (not username!)
     * @param con the database connection
     * @param throwOnError rethrow errors when querying the directories (otherwise the exception is logged)
     * @return never <code>null</code>
     * @throws ServiceException
     */
    @Override
    public List<DirectoryGroup> findGroupsForUserId(Long userId, Connection con, boolean throwOnError) throws ServiceException {
        // 1. get user
        final List<DirectoryGroup> genericGroups = new ArrayList<>();
        // The name lookup runs inside the try, so a failed lookup is rethrown or logged according
        // to throwOnError, like a directory failure.
        final UserIdManager userManager = new UserIdManager(RequestContext.current(), null);
        try {
            // 2. query groups using the user name of the user id
            List<DirectoryGroup> groups = findGroupsForUser(userManager.getUserAccountName(userId, con), null, con, throwOnError);
            if (groups != null) {
                genericGroups.addAll(groups);
            }

        } catch (Exception ex) {
            String errorMsg = "Could not query all directory services for generic user groups for user with id "
                    + userId + ": " + ex.getMessage();
            if (throwOnError) {
                throw new ServiceException(errorMsg, ex);
            } else {
                Logger.logStackTrace(ex);
            }
        }

        return genericGroups;
    }

    @Override
    public DirectoryType getType() {
        return null; // There is no one single type for this collection
    }

    @Override
    public String getName() {
        return "DirectoryServices";
    }

    /**
     * Grants the right when any group registered for the access code has an identifier equal to
     * the given name. A right that rebuildHierarchy mapped to no group is logged and denied.
     */
    public boolean checkDataProcessRight(String userName, String dataProcessRight, InetAddress loginIp, List<UserGroupIpRange> addressRanges, Connection con, boolean throwOnError) {
        Set<DirectoryGroup> grantingGroups = dataProcessToGrantingGroupMap.get(dataProcessRight);
        if (grantingGroups == null) {
            Logger.logNotice("dataProcessToGrantingGroupMap has " + dataProcessToGrantingGroupMap.size() + " entries, but the request " + dataProcessRight + " wasn't found");
        } else {
            for (DirectoryGroup dg : grantingGroups) {
                if (dg.getIdentifier().equals(userName)) {
                    return true;
                }
            }
        }
        Logger.logTrace("Data process right '" + dataProcessRight + "' was not allowed because group '" + userName + "' with IP '" + loginIp
                + "' is not in the granting groups: " + grantingGroups);
        return false;
    }

    /**
     * Denies a right that no group was mapped to. Otherwise the user passes when
     * isMemberOfAnyGroup, given no DN, finds the user in any granting group across the active
     * services.
     */
    public boolean checkDataProcessRightForUser(String userId, String dataProcessRight, InetAddress loginIp, List<UserGroupIpRange> addressRanges, Connection con, boolean throwOnError) throws ServiceException {
        boolean isAllowed = false;

        Set<DirectoryGroup> grantingGroups = dataProcessToGrantingGroupMap.get(dataProcessRight);
        if (grantingGroups == null) {
            Logger.logNotice("dataProcessToGrantingGroupMap has " + dataProcessToGrantingGroupMap.size() + " entries, but the request " + dataProcessRight + " wasn't found");
        } else {
            isAllowed = isMemberOfAnyGroup(userId, null, grantingGroups, loginIp, addressRanges, con, throwOnError);
        }

        if (!isAllowed) {
            Logger.logTrace("Data process right '" + dataProcessRight + "' was not allowed because user '" + userId + "' with IP '" + loginIp
                    + "' was not a member of any granting groups: " + grantingGroups);
        }
        return isAllowed;
    }

    /**
     * Liefert alle Prozess-IDs zurueck, denen der Benutzer per Gruppenzugehoerigkeit zugeordnet ist.
     *
     * @param userId the generic user id
     * @param con the database connection
     * @return a set of accessible data processes
     * @throws ServiceException if querying the directory failed
     */
    @NotNull
    public PermissionSet getDataProcessIds(@NotNull Long userId, Connection con) throws ServiceException {
        // Collects the access codes, not the process objects, of every process mapped to each of
        // the user's groups.
        PermissionSet processes = new PermissionSet();
        // Directory errors are logged rather than thrown, so a failing directory only makes the
        // set smaller.
        List<DirectoryGroup> groups = findGroupsForUserId(userId, con, false);
        for (DirectoryGroup dg : groups) {
            // A group without a generic id is looked up under 0L.
            getDataProcessesForGroup(dg.getGenericId().orElseGet(() -> 0L)).forEach(dp -> processes.add(dp.getAccessCode()));
        }
        return processes;
    }

    @NotNull
    public Set<DataProcess> getDataProcessesForGroup(Long groupId) {
        // Returns the stored set itself, so changes made by the caller reach the map; an unknown
        // id gets the immutable empty set.
        return dataProcessIdsByGroupId.getOrDefault(groupId, Collections.emptySet());
    }

    @Override
    public Set<DirectoryGroup> getAllGroups(Connection con, boolean throwOnError) throws ServiceException {
        // The HashSet merges groups that are equal to each other across services.
        Set<DirectoryGroup> allGroups = new HashSet<>();
        List<DirectoryService> directoryServices = getDirectoryServices();
        for (DirectoryService ds : directoryServices) {
            allGroups.addAll(ds.getAllGroups(con, throwOnError));
        }
        return allGroups;
    }

    @Override
    public Map<Long, Set<Long>> getGroupMemberships(Connection con, boolean throwOnError) throws ServiceException {
        Map<Long, Set<Long>> result = new HashMap<Long, Set<Long>>();
        List<DirectoryService> directoryServices = getDirectoryServices();
        for (DirectoryService ds : directoryServices) {
            // With putAll, a group id reported by two services keeps only the last service's set;
            // the sets are not merged.
            result.putAll(ds.getGroupMemberships(con, throwOnError));
        }
        return result;
    }

    public void rebuildHierarchy(Connection con, boolean throwOnError) throws ServiceException {
        // Passes nulls so that the full version loads the process tree and creates its own
        // DataProcessBl.
        rebuildHierarchy((DataProcess) null, (DataProcessBl) null, con, throwOnError);
    }

    /**
     * Rebuild this organisation's user group hierarchy.
     *
     * @param dataProcess - Tree to use as data process source. If null, needs to be created.
     * @param dataProcessBl - Instance of DataProcessBl to use. If null, needs to be created.
     * @param con - Connection to use for db operations
     * @param throwOnError - rethrow errors when reading the group hierarchy (otherwise they are logged)
     * @throws ServiceException ServiceException
     */
    public void rebuildHierarchy(DataProcess dataProcess, DataProcessBl dataProcessBl, Connection con, boolean throwOnError) throws ServiceException {
        Logger.logNotice("Rebuilding internal representation of user group hierarchy for Org " + orgId);
        long startTime = System.currentTimeMillis();
        // Clears only this instance's maps; clones copied rather than share them, so a rebuild
        // here doesn't change other instances.
        dataProcessToGrantingGroupMap.clear();
        dataProcessIdsByGroupId.clear();
        groupsByGenericId.clear();

        // Collects the groups of every active service; on an instance not yet initialized, this
        // first calls refresh.
        Set<DirectoryGroup> allGroups = getAllGroups(con, throwOnError);
        for (DirectoryGroup dg : allGroups) {
            if (dg.getGenericId().isPresent()) {
                // When two groups share a generic id, the one met first wins, and the order of a
                // HashSet is not defined.
                groupsByGenericId.putIfAbsent(dg.getGenericId().get(), dg);
            }
        }

        // Set up the hierarchy of all children groups under their parent objects.
        try {
            GenGrpHierarchy searchHierarchy = new GenGrpHierarchy();
            List<GenGrpHierarchy> relationships = DaoFactory.getDao(GenericGroupCleanupDao.class).findMatching(searchHierarchy, con);

            // Group the children under their parents
            for (GenGrpHierarchy genGrpHier : relationships) {
                DirectoryGroup parent = groupsByGenericId.get(genGrpHier.getParentId());
                DirectoryGroup child = groupsByGenericId.get(genGrpHier.getChildId());
                // Rows whose parent or child id is not indexed are skipped.
                if (parent != null && child != null) {
                    parent.addChild(child);
                }
            }
        } catch (SQLException sex) {
            String errMsg = "Could not rebuild directory service group hierarchy. " + sex.getMessage();
            if (throwOnError) {
                throw new ServiceException(errMsg, sex);
            } else {
                Logger.logError(errMsg);
            }
        }

        // Assign group memberships of (at least) generic groups.
        Map<Long, Set<Long>> groupMemberships = getGroupMemberships(con, throwOnError);
        // Each indexed id in the value set is added as a child of the key's group, if that group is indexed.
        for (Map.Entry<Long, Set<Long>> e : groupMemberships.entrySet()) {
            DirectoryGroup memberGroup = groupsByGenericId.get(e.getKey());
            if (memberGroup == null) {
                continue;
            }
            for (Long parentId : e.getValue()) {
                DirectoryGroup child = groupsByGenericId.get(parentId);
                if (child != null) {
                    memberGroup.addChild(child);
                }
            }
        }

        // Find the root groups of all hierarchies
        Set<DirectoryGroup> rootGroups = new HashSet<DirectoryGroup>();
        for (DirectoryGroup group : allGroups) {
            // A group counts as a root when getParents is empty after both linking steps above.
            if (group.getParents().isEmpty()) {
                rootGroups.add(group);
            }
        }

        // Group data processes by external user group name. Retain the mapping as a Set<DataProcess>
        // In subsequent steps, the mapping from data process ACs will be created
        Map<String, Set<DataProcess>> dataProcessesPerUserGroupName = new HashMap<String, Set<DataProcess>>();
        try {
            List<OrgProcessAccess> hierarchy = DaoFactory.getDao(OrgProcessAccessDao.class).findByOrgId(orgId, con);
            DataProcessBl bl = (dataProcessBl != null) ? dataProcessBl : new DataProcessBl(RequestContext.current(), null);
            // Reuses the tree and DataProcessBl passed in by the caller, sparing a reload.
            DataProcess rootProcess = (dataProcess != null) ? dataProcess : bl.loadProcessTree(con);
            for (OrgProcessAccess rights : hierarchy) {
                // Resolve data process element from the tree using the data process id
                DataProcess p = bl.findProcess(rootProcess, rights.getDataProcessId());
                // Access rows whose process id isn't found in the tree are skipped.
                if (p != null) {
                    // Get all data processes under this one and add them to a set of available
                    // processes. Finally, add this set under the group's id in the data processes map
                    String groupName = String.valueOf(rights.getUserGroupName());
                    List<DataProcess> pContainer = DataProcessBl.collectProcesses(p);

                    dataProcessesPerUserGroupName
                            .computeIfAbsent(groupName, k -> new HashSet<DataProcess>())
                            .addAll(pContainer);
                }
            }

        } catch (SQLException ex) {
            // Unlike the hierarchy query, a failure to read the process mapping always throws,
            // whatever throwOnError says.
            throw new ServiceException("Error while reading user group to data process mapping. Reason: " + ex.getLocalizedMessage(), ex);
        }

        // Assign all groups (recursively...) to the directory and to all of their
        // child groups (starting with the root groups). Data processes are propagated
        // through the hierarchy in the following way:
        // 1. Data processes are taken from the root group
        // 2. All derived groups for a given group are get the processes of their parent
        // 3. All assigned processes are "added" to the child group
        for (DirectoryGroup rg : rootGroups) {
            // For a root R named A granted {P1} with a child C named B granted {P2}, R gets {P1}
            // and C gets {P1, P2}, so P1's access code maps to {R, C} and P2's to {C}.
            String groupName = rg.getName();
            HashSet<DataProcess> processes = new HashSet<DataProcess>();

            // groups that do not have a name can not have assigned processes
            // however, they are still part of the hierarchy
            if (groupName != null) {
                Set<DataProcess> dp = dataProcessesPerUserGroupName.get(groupName);
                if (CollectionUtils.isNotEmpty(dp)) {
                    processes = new HashSet<DataProcess>(dp);
                }
            }

            // recursively apply all processes to a group and all its child groups
            mapDataProcesses(rg, processes, dataProcessesPerUserGroupName);
        }

        Logger.logNotice(
                "Rebuilt internal representation of user group hierarchy for Org " + orgId + " in "
                + (System.currentTimeMillis() - startTime) + "ms."
        );
    }

    /**
     * Map the external user group names (key) against the corresponding data processes.
     *
     * @param group the group to map, together with its child groups
     * @param dataProcesses the data processes granted to the group
     * @param dataProcessesPerUserGroupName the data processes assigned per user group name
     */
    private final void mapDataProcesses(DirectoryGroup group, HashSet<DataProcess> dataProcesses, Map<String, Set<DataProcess>> dataProcessesPerUserGroupName) {
        // Registers the group under the access code of each process it holds. It then recurses
        // into each child with a copy of the set plus whatever is mapped to the child's own name,
        // so grants flow only downward. A group reached through several parents is registered for
        // the union of what each path brings, while its entry in dataProcessIdsByGroupId keeps the
        // set from the first visit.
        for (DataProcess p : dataProcesses) {
            dataProcessToGrantingGroupMap.computeIfAbsent(p.getAccessCode(), k -> new HashSet<DirectoryGroup>()).add(group);
        }

        // Map internal group id (if exists) to the granted processes
        if (group.getGenericId().isPresent()) {
            dataProcessIdsByGroupId.putIfAbsent(group.getGenericId().get(), new HashSet<DataProcess>(dataProcesses));
        }

        // Now map all child users groups to the same data processes
        // (but add the over already assigned processes)
        for (DirectoryGroup child : group.getChildren()) {
            // Each child gets its own copy, so one sibling's additions never reach the other
            // siblings or the parent's set.
            HashSet<DataProcess> tmp = new HashSet<DataProcess>(dataProcesses);

            // If there are processes assigned to this external group, add
            // this mapping to the map as well
            if (child.getName() != null && StringUtil.hasText(child.getName())) {
                if (dataProcessesPerUserGroupName.get(child.getName()) != null) {
                    tmp.addAll(dataProcessesPerUserGroupName.get(child.getName()));
                }
            }

            // recursively call this method to construct the rest of the subtree.
            mapDataProcesses(child, tmp, dataProcessesPerUserGroupName);
        }
    }

    /**
     * The result includes the group itself: G with child C and grandchild D gives {G, C, D}.
     */
    public static Set<DirectoryGroup> getNestedGroups(DirectoryGroup group) {
        Set<DirectoryGroup> nestedGroups = new HashSet<DirectoryGroup>();
        collectNestedGroups(group, nestedGroups);
        return nestedGroups;
    }

    private static void collectNestedGroups(DirectoryGroup group, Set<DirectoryGroup> nestedGroups) {
        // The group is added before its children are visited; the set merges groups reached along
        // more than one path.
        nestedGroups.add(group);
        Set<DirectoryGroup> children = group.getChildren();
        if (CollectionUtils.isNotEmpty(children)) {
            for (DirectoryGroup subGroup : children) {
                collectNestedGroups(subGroup, nestedGroups);
            }
        }
    }

    @Override
    public boolean isMemberOfAnyGroup(String userName, String userDn, Set<DirectoryGroup> userGroups, InetAddress loginIp, List<UserGroupIpRange> addressRanges, Connection con, boolean throwOnError) throws ServiceException {
        // Each active service checks only the groups it accepts, and the first service that
        // reports membership ends the search. Services that accept none of the groups are skipped.
        // A null or empty group set is logged and gives false without querying any service.
        if (userGroups == null || userGroups.isEmpty()) {
            Logger.logNotice("No group was given to check group membership for " + userName + " with DN='" + userDn + "'.");
            return false;
        }

        for (DirectoryService ds : getDirectoryServices()) {
            // Filter groups that can actually be queried by this directory service.
            // And this is all the groups that are of the same type.
            Set<DirectoryGroup> tmp = userGroups.stream()
                    .filter(dg -> ds.accepts(dg))
                    .collect(Collectors.toSet());

            if (!userGroups.isEmpty() && tmp.isEmpty()) {
                Logger.logTrace(
                        "Directory service " + ds + " had no groups to check "
                        + "for user " + userName + " with DN='" + userDn + "', "
                        + "since all groups were of a different type: "
                        + userGroups
                );
                continue;
            }

            if (ds.isMemberOfAnyGroup(userName, userDn, tmp, loginIp, addressRanges, con, throwOnError)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean accepts(DirectoryGroup group) {
        // This class accepts every group; isMemberOfAnyGroup then filters the groups through each
        // member service's own accepts.
        return true;
    }

    @Override
    public Long getOrgId() {
        return null;
    }

    public SecSignIdDirectory getSecSignIdDirectory() {
        // Picks the first SecSignID service among all loaded services, active or not; Optional.get
        // throws NoSuchElementException when there is none.
        return (SecSignIdDirectory) directoryServices.stream().filter(dir -> dir.getType() == DirectoryType.SECSIGNIDSERVER).findFirst().get();
    }

    public boolean isUserAllowed(Long userId, UserGroup userGroup, InetAddress loginIp, List<UserGroupIpRange> addressRanges, Connection con, boolean throwOnError) throws ServiceException, SQLException {
        // Converts the user group to a directory group and adds the indexed group with all its
        // descendants from collectAncestors. It then checks the user's account name against that
        // set across the active services. A SQLException from the name lookup is rethrown only
        // when throwOnError is set; otherwise it is logged and the user is denied. One thrown by
        // the conversion, which runs outside the try, always propagates.
        Set<DirectoryGroup> groups = new HashSet<DirectoryGroup>();

        // get generic user group
        final DirectoryGroup group = getSecSignIdDirectory().toDirectoryGroup(userGroup);
        groups.add(group);
        // find all suitable groups
        groups.addAll(collectAncestors(group));

        // get user name
        UserIdManager userManager = new UserIdManager(RequestContext.current(), null);
        try {
            return isMemberOfAnyGroup(userManager.getUserAccountName(userId, con), null, groups, loginIp, addressRanges, con, throwOnError);
        } catch (SQLException e) {
            if (throwOnError) {
                throw e;
            }
            Logger.logStackTrace(e);
            return false;
        }
    }

    /**
     * Starts at the indexed group with the same generic id, because only indexed instances carry
     * the links set by rebuildHierarchy. It then collects every group reachable through
     * getChildren, e.g. G with children C1, C2 and C1 with child D gives {G, C1, C2, D}. A group
     * without generic id, or with one that is not indexed, gives an empty set.
     */
    private final Set<DirectoryGroup> collectAncestors(DirectoryGroup group) {
        Set<DirectoryGroup> parents = new HashSet<DirectoryGroup>();
        List<DirectoryGroup> reachable = new ArrayList<DirectoryGroup>();
        Set<DirectoryGroup> skip = new HashSet<DirectoryGroup>();
        DirectoryGroup parent = group.getGenericId().map(groupsByGenericId::get).orElse(null);
        if (parent != null) {
            reachable.add(parent);
        }
        while (!reachable.isEmpty()) {
            // The loop bound is read again on each step, so children appended during this pass are
            // visited in the same pass.
            for (int i = 0; i < reachable.size(); ++i) {
                DirectoryGroup current = reachable.get(i);
                for (DirectoryGroup currentChild : current.getChildren()) {
                    // Checking both visited and queued groups keeps any group from being queued
                    // twice, so shared children and cycles still end the walk.
                    if (!skip.contains(currentChild) && !reachable.contains(currentChild)) {
                        reachable.add(currentChild);
                    }
                }
                skip.add(current);
                parents.add(current);
            }
            // Drops the visited groups, so the outer loop ends once nothing new was queued.
            reachable.removeAll(skip);
        }

        return parents;
    }

    public boolean isMemberOfGroup(Long userId, Long groupId, Connection con) throws ServiceException {
        // Looks up the account name, fetches the user's groups with throwOnError set, and matches
        // them on generic id; a group without a generic id never matches. Any exception, runtime
        // ones included, is wrapped in a ServiceException.
        try {
            final UserIdManager userManager = DaoFactory.getDao(UserIdManager.class);
            List<DirectoryGroup> groups = findGroupsForUser(userManager.getUserAccountName(userId, con), null, con, true);
            if (groups.isEmpty()) {
                return false;
            }
            return groups.stream().anyMatch(g -> g.getGenericId().isPresent() && g.getGenericId().get().equals(groupId));
        } catch (Exception ex) {
            String errorMsg = "Could not query all directory services for generic user groups for user with id "
                    + userId + ": " + ex.getMessage();
            throw new ServiceException(errorMsg, ex);
        }
    }

    private final List<DirectoryService> getDirectoryServices() {
        // Every query reads the active list through here, so if neither filterByType nor refresh
        // has run, it is filled with every loaded service.
        if (!initialized) {
            refresh();
        }
        return activeDirectoryServices;
    }

    @Override
    public String getBaseDn() {
        // Like getType, this class has no base DN of its own.
        return null;
    }

    private final Cache<String, CachedGroupList> getGroupCache() {
        // Group lists go to the session's cache when a session context is set, and to a thread
        // cache otherwise.
        return sessionContext != null
                ? CacheManager.getInstance().getOrCreateSessionCacheFor(DirectoryServices.class, sessionContext, String.class, CachedGroupList.class)
                : CacheManager.getInstance().getOrCreateThreadCache(DirectoryServices.class, String.class, CachedGroupList.class);
    }

    private final Cache<String, DirectoryGroup> getGroupObjectCache() {
        // A separate cache for single resolved groups, chosen the same way as in getGroupCache.
        return sessionContext != null
                ? CacheManager.getInstance().getOrCreateSessionCacheFor(DirectoryServices.class, sessionContext, String.class, DirectoryGroup.class)
                : CacheManager.getInstance().getOrCreateThreadCache(DirectoryServices.class, String.class, DirectoryGroup.class);
    }

}
