/*
 * Answers directory queries for one OIDC identity provider of an organisation. Group searches, a
 * user's groups, group memberships and membership checks go to the Graph API through a client that
 * graphClient builds anew on each call, and only when isQueryable holds; otherwise they return an
 * empty result or false. Group names from the directory are lowercased and looked up among the
 * external user groups stored for this provider, which supply the stored group id and, when
 * linked, the generic user group id. A query failure with throwOnError set becomes a
 * ServiceException; otherwise it is logged as a warning and gives an empty result.
 */
package welroren.secsignerext;

import java.net.InetAddress;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;

import welroren.mobile.bo.ExtUserGroup;
import welroren.mobile.bo.OidcIdentityProv;
import welroren.workflow.bo.UserGroupIpRange;

/**
 * The cloud directory behind an OIDC identity provider of an organisation. Users and groups are
 * queried through the Graph API with the provider's client credentials, when the provider is an
 * Azure tenant with the Graph API enabled. Its groups are {@link OidcDirectoryGroup}s; a group stored as
 * external user group of type OIDC of this provider carries the id of the generic user group
 * referring to it.
 */
public class OidcDirectory extends DirectoryService {

    private final OidcIdentityProv identityProvider;

    public OidcDirectory(AbstractDirectoryServices instance, Long orgId, OidcIdentityProv identityProvider,
            SessionContext sessionContext, ClientInfo clientInfo) {
        super(instance, orgId, sessionContext, clientInfo);
        // A missing provider is rejected here, so it fails at construction rather than at the
        // first query.
        this.identityProvider = Objects.requireNonNull(identityProvider, "identityProvider");
    }

    /**
     * The active OIDC identity providers of the organisation, in id order.
     */
    public static List<OidcDirectory> loadAll(AbstractDirectoryServices instance, Connection con, Long orgId,
            SessionContext sessionContext, ClientInfo clientInfo) throws ServiceException {
        final List<OidcDirectory> result = new ArrayList<>();
        try {
            final OidcIdentityProv filter = new OidcIdentityProv();
            filter.setOrgId(orgId);
            filter.setActive(Boolean.TRUE);
            final List<OidcIdentityProv> providers = new ArrayList<>(
                    ConfigServiceFactory.<OidcIdentityProv, OidcIdentityProvDao>getService(OidcIdentityProv.class)
                            .findMatching(filter, con));
            // Sorts by id with a null id counted as 0, so ids null, 5, 2 give the order null, 2,
            // 5. The copy into a new ArrayList lets the sort run without changing the list the DAO
            // returned.
            providers.sort((a, b) -> Long.compare(a.getId() == null ? 0 : a.getId(), b.getId() == null ? 0 : b.getId()));
            for (OidcIdentityProv provider : providers) {
                result.add(new OidcDirectory(instance, orgId, provider, sessionContext, clientInfo));
            }
        } catch (SQLException e) {
            // A database failure ends the whole load, and the directories built so far are
            // dropped.
            throw new ServiceException("Could not load the OIDC identity providers of the organisation " + orgId + ": "
                    + e.getMessage(), e);
        }
        return result;
    }

    /**
     * The stored settings of the identity provider.
     */
    public OidcIdentityProv getMetadata() {
        return identityProvider;
    }

    public Long getProviderId() {
        return identityProvider.getId();
    }

    /**
     * Whether the cloud directory can be queried: an Azure tenant with the Graph API enabled.
     */
    public boolean isQueryable() {
        // Both flags must hold. With either flag off, the directory calls below return an empty
        // list, an empty map or false, while getAllGroups still lists the stored groups.
        return identityProvider.isAzure() && identityProvider.isGraphApiEnabled();
    }

    @Override
    public DirectoryType getType() {
        // Reported as AZUREAD for every provider, whether or not isAzure holds.
        return DirectoryType.AZUREAD;
    }

    @Override
    public String getName() {
        return identityProvider.getProviderName() != null ? identityProvider.getProviderName()
                : "OIDC identity provider " + identityProvider.getId();
    }

    @Override
    public String getBaseDn() {
        // There is no distinguished-name tree here, so there is no base DN.
        return null;
    }

    @Override
    public boolean accepts(DirectoryGroup group) {
        // Ties a group to this directory by provider id, not by instance, so a group made by a
        // clone or by another instance for the same provider is accepted. Objects.equals also
        // treats two null ids as equal.
        return group instanceof OidcDirectoryGroup
                && Objects.equals(((OidcDirectoryGroup) group).getOidcDirectory().getProviderId(), getProviderId());
    }

    @Override
    public List<OidcDirectoryGroup> findAllGroupsWithNamePrefix(String namePrefix, Connection con, boolean throwOnError)
            throws ServiceException {
        if (!isQueryable()) {
            return new ArrayList<>();
        }
        try {
            // Only id and displayName are requested, which is all that toGroups reads.
            return toGroups(graphClient().findGroupsByNamePrefix(namePrefix, "id", "displayName"), con, throwOnError);
        } catch (ServiceException | ParseException | JsonException e) {
            // failed either throws or returns an empty list, so a failed search without
            // throwOnError looks like a search with no hits.
            return failed("Could not query the groups with prefix '" + namePrefix + "'", e, throwOnError);
        }
    }

    @Override
    public List<OidcDirectoryGroup> findAllGroupsWithName(String name, Connection con, boolean throwOnError)
            throws ServiceException {
        if (!isQueryable()) {
            return new ArrayList<>();
        }
        try {
            return toGroups(graphClient().findGroupsByExactName(name, "id", "displayName"), con, throwOnError);
        } catch (ServiceException | ParseException | JsonException e) {
            return failed("Could not query the groups named '" + name + "'", e, throwOnError);
        }
    }

    @Override
    public List<OidcDirectoryGroup> findExternalUserGroups(String username, String userDn,
            Predicate<DirectoryGroup> groupFilter, boolean exitIfOneHasBeenFound, Connection con,
            boolean throwOnError) throws ServiceException {
        return findUserGroups(username, groupFilter, exitIfOneHasBeenFound, false, con, throwOnError);
    }

    @Override
    public List<DirectoryGroup> findGenericUserGroups(String username, String userDn,
            Predicate<DirectoryGroup> groupFilter, boolean exitIfOneHasBeenFound, Connection con,
            boolean throwOnError) throws ServiceException {
        // The same lookup, keeping only groups linked to a generic user group, copied into a list
        // of the wider type.
        return new ArrayList<>(findUserGroups(username, groupFilter, exitIfOneHasBeenFound, true, con, throwOnError));
    }

    /**
     * The cloud directory groups of the user (by user principal name), by display name.
     */
    private List<OidcDirectoryGroup> findUserGroups(String username, Predicate<DirectoryGroup> groupFilter,
            boolean exitIfOneHasBeenFound, boolean genericOnly, Connection con, boolean throwOnError)
            throws ServiceException {
        final List<OidcDirectoryGroup> result = new ArrayList<>();
        if (username == null || !isQueryable()) {
            return result;
        }
        final String[] names;
        try {
            // The directory gives names only, so the groups built below carry no directory id.
            names = graphClient().getMemberGroupNames(username);
        } catch (ServiceException | ParseException e) {
            return failed("Could not query the groups of the user '" + username + "'", e, throwOnError);
        }
        // Loaded once per call and used for every name below.
        final StoredGroups stored = loadStoredGroups(ExtUserGroup.TYPE_OIDC, getProviderId(), "identity provider", con, throwOnError);
        for (String name : names) {
            final OidcDirectoryGroup group = toGroup(null, name, stored);
            // Groups with no generic id are dropped before the filter runs, so in generic mode the
            // filter only sees linked groups.
            if (genericOnly && !group.getGenericId().isPresent()) {
                continue;
            }
            if (groupFilter != null && !groupFilter.test(group)) {
                continue;
            }
            result.add(group);
            // Stops after the first group that passed both checks, so the result then has at most
            // one entry.
            if (exitIfOneHasBeenFound) {
                break;
            }
        }
        return result;
    }

    /**
     * The groups of this provider stored in this server (the only ones that can stand for generic
     * user groups); the cloud directory is not listed in full.
     */
    @Override
    public Set<DirectoryGroup> getAllGroups(Connection con, boolean throwOnError) throws ServiceException {
        final StoredGroups stored = loadStoredGroups(ExtUserGroup.TYPE_OIDC, getProviderId(), "identity provider", con, throwOnError);
        final Set<DirectoryGroup> result = new LinkedHashSet<>();
        // Built from the database alone, with no directory call. Each group gets a null directory
        // id and the generic id of its link, which is null if the group is unlinked.
        for (ExtUserGroup ext : stored.byName.values()) {
            result.add(new OidcDirectoryGroup(this, null, ext.getName(), stored.genericIdByExtId.get(ext.getId()), ext.getId()));
        }
        return result;
    }

    /**
     * For each stored cloud directory group that stands for a generic group, the generic groups
     * among its direct members in the directory.
     */
    @Override
    public Map<Long, Set<Long>> getGroupMemberships(Connection con, boolean throwOnError) throws ServiceException {
        final Map<Long, Set<Long>> result = new HashMap<>();
        if (!isQueryable()) {
            return result;
        }
        final StoredGroups stored = loadStoredGroups(ExtUserGroup.TYPE_OIDC, getProviderId(), "identity provider", con, throwOnError);
        for (ExtUserGroup ext : stored.byName.values()) {
            final Long groupId = stored.genericIdByExtId.get(ext.getId());
            // Only stored groups linked to a generic group get an entry.
            if (groupId == null) {
                continue;
            }
            final Set<Long> members = new LinkedHashSet<>();
            try {
                // Makes two directory requests per group: the group id is looked up by name, then
                // its members are fetched by display name. Each graphClient call builds its own
                // client.
                final JsonArray entries = graphClient().getGroupMembers(graphClient().getGroupIdByName(ext.getName()),
                        false, "displayName");
                for (int i = 0; i < entries.size(); i++) {
                    final String name = entries.getJsonObject(i).getString("displayName");
                    // A member counts only when its lowercased display name matches a stored group
                    // that is itself linked; members that match no linked stored group are passed
                    // over.
                    final ExtUserGroup member = name == null ? null : stored.byName.get(name.toLowerCase());
                    final Long memberId = member == null ? null : stored.genericIdByExtId.get(member.getId());
                    if (memberId != null) {
                        members.add(memberId);
                    }
                }
            } catch (ServiceException | ParseException | JsonException e) {
                failed("Could not query the members of the group '" + ext.getName() + "'", e, throwOnError);
                // Without throwOnError, the failing group gets no entry at all and the loop goes
                // on with the next group.
                continue;
            }
            // An empty set here means the query worked but no member maps to a generic group,
            // which differs from a missing key.
            result.put(groupId, members);
        }
        return result;
    }

    @Override
    public boolean isMemberOfAnyGroup(String userName, String userDn, Set<DirectoryGroup> userGroups,
            InetAddress loginIp, List<UserGroupIpRange> addressRanges, Connection con, boolean throwOnError)
            throws ServiceException {
        // No user name, no groups to compare against, or a directory that cannot be queried all
        // count as not a member.
        if (userName == null || userGroups == null || !isQueryable()) {
            return false;
        }
        final Set<String> wanted = new LinkedHashSet<>();
        for (DirectoryGroup group : userGroups) {
            // Keeps groups of this provider that have a name and that isAllowedFrom accepts for
            // the login address and ranges. The name is lowercased to compare with the directory's
            // names.
            if (accepts(group) && group.getName() != null && isAllowedFrom(group, loginIp, addressRanges)) {
                wanted.add(group.getName().toLowerCase());
            }
        }
        // Avoids a directory request when no group is left to look for.
        if (wanted.isEmpty()) {
            return false;
        }
        try {
            // Returns at the first of the user's group names found in the wanted set.
            for (String name : graphClient().getMemberGroupNames(userName)) {
                if (name != null && wanted.contains(name.toLowerCase())) {
                    return true;
                }
            }
            return false;
        } catch (ServiceException | ParseException e) {
            final String msg = "Could not check whether '" + userName + "' is a member of " + wanted + " at "
                    + getName() + ": " + e.getMessage();
            // Handled here rather than through failed, since failed returns a list and this method
            // a boolean. The outcome is the same: throw, or log a warning and answer false.
            if (throwOnError) {
                throw new ServiceException(msg, e);
            }
            Logger.logWarning(msg);
            return false;
        }
    }

    /**
     * A Graph API client of the provider's tenant that signs in with the provider's client
     * credentials (no user token).
     */
    private GraphApiClient graphClient() {
        // Reads the HTTP client and server settings from the current request context, so a current
        // context must exist when this runs.
        final RequestContext context = RequestContext.current();
        return new GraphApiClient(identityProvider.getTokenUrl(), context.getHttpClientConfig(),
                identityProvider.getClientId(), identityProvider.getClientSecret(), GraphApiClient.graphDefaultScope,
                null, context.getServerConfig().isUseJdkUrlConnection());
    }

    private List<OidcDirectoryGroup> toGroups(JsonArray entries, Connection con, boolean throwOnError)
            throws ServiceException, JsonException {
        final StoredGroups stored = loadStoredGroups(ExtUserGroup.TYPE_OIDC, getProviderId(), "identity provider", con, throwOnError);
        final List<OidcDirectoryGroup> result = new ArrayList<>();
        for (int i = 0; i < entries.size(); i++) {
            final JsonObject entry = entries.getObject(i);
            result.add(toGroup(entry.getString("id"), entry.getString("displayName"), stored));
        }
        return result;
    }

    private OidcDirectoryGroup toGroup(String groupId, String name, StoredGroups stored) {
        // Lowercased lookup: a directory group "Sales" finds the stored group keyed "sales". A
        // null name finds none and leaves both stored ids null.
        final ExtUserGroup ext = name == null ? null : stored.byName.get(name.toLowerCase());
        final Long extId = ext == null ? null : ext.getId();
        final Long genericId = extId == null ? null : stored.genericIdByExtId.get(extId);
        return new OidcDirectoryGroup(this, groupId, name, genericId, extId);
    }

    private <T> List<T> failed(String what, Exception e, boolean throwOnError) throws ServiceException {
        // Names the provider, so the logs and errors show which directory failed.
        final String msg = what + " at the identity provider " + getName() + ": " + e.getMessage();
        if (throwOnError) {
            throw new ServiceException(msg, e);
        }
        Logger.logWarning(msg);
        return new ArrayList<>();
    }

    @Override
    public OidcDirectory clone() {
        return (OidcDirectory) super.clone();
    }
}
