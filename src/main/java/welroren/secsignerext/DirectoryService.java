package welroren.secsignerext;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;

import welroren.mobile.bo.ExtUserGroup;
import welroren.mobile.bo.GenericUserGroup;
import welroren.workflow.bo.UserGroupIpRange;

/**
 * One directory of an organisation that knows users and user groups: an external LDAP directory,
 * a cloud directory, this server's own user store, or the collection of all of them
 * ({@link DirectoryServices}). Directories are cloned per session; the clone carries the session
 * and client the queries run for.
 */
public abstract class DirectoryService implements Cloneable {

    /**
     * The collection of directories this directory belongs to (the collection itself for the
     * collection), or null for a directory used on its own.
     */
    protected AbstractDirectoryServices instance;

    /**
     * The organisation whose directory this is.
     */
    protected Long orgId;

    protected SessionContext sessionContext;

    protected ClientInfo clientInfo;

    protected DirectoryService(AbstractDirectoryServices instance, Long orgId, SessionContext sessionContext,
            ClientInfo clientInfo) {
        this.instance = instance;
        this.orgId = orgId;
        this.sessionContext = sessionContext;
        this.clientInfo = clientInfo;
    }

    public abstract DirectoryType getType();

    public abstract String getName();

    /**
     * The domain DN of the directory (in AD syntax, e.g. "dc=example,dc=com"), or null when the
     * directory has none.
     */
    public abstract String getBaseDn();

    /**
     * Whether the group belongs to this directory, so that this directory can answer membership
     * questions about it.
     */
    public abstract boolean accepts(DirectoryGroup group);

    public abstract List<? extends DirectoryGroup> findAllGroupsWithNamePrefix(String namePrefix, Connection con,
            boolean throwOnError) throws ServiceException;

    public abstract List<? extends DirectoryGroup> findAllGroupsWithName(String name, Connection con,
            boolean throwOnError) throws ServiceException;

    /**
     * The groups of the directory the user is a member of. groupFilter (may be null) selects the
     * groups to return; with exitIfOneHasBeenFound the search stops at the first selected group.
     */
    public abstract List<? extends DirectoryGroup> findExternalUserGroups(String username, String userDn,
            Predicate<DirectoryGroup> groupFilter, boolean exitIfOneHasBeenFound, Connection con, boolean throwOnError)
            throws ServiceException;

    /**
     * Like findExternalUserGroups, but only the groups that stand for a generic user group of this
     * server.
     */
    public abstract List<DirectoryGroup> findGenericUserGroups(String username, String userDn,
            Predicate<DirectoryGroup> groupFilter, boolean exitIfOneHasBeenFound, Connection con, boolean throwOnError)
            throws ServiceException;

    public abstract Set<DirectoryGroup> getAllGroups(Connection con, boolean throwOnError) throws ServiceException;

    /**
     * Nesting of the generic groups known to this directory: for each generic group id the ids of
     * the generic groups nested in it.
     */
    public abstract Map<Long, Set<Long>> getGroupMemberships(Connection con, boolean throwOnError)
            throws ServiceException;

    /**
     * Whether the user is a member of at least one of the groups. A group with IP ranges counts
     * only for a log-in from one of its ranges.
     */
    public abstract boolean isMemberOfAnyGroup(String userName, String userDn, Set<DirectoryGroup> userGroups,
            InetAddress loginIp, List<UserGroupIpRange> addressRanges, Connection con, boolean throwOnError)
            throws ServiceException;

    /**
     * The Windows SID of the domain with the given DN, or null when the directory has none.
     */
    public String getDomainSid(String domainDn) {
        return null;
    }

    /**
     * The account name of the user with this DN, when another directory of the organisation holds
     * it; null when none does. Used to resolve group members from other domains.
     */
    public String lookupAccountName(String dn) {
        return null;
    }

    /**
     * The DN of the user with this account name, when another directory of the organisation
     * holds it; null when none does.
     */
    public String lookupUserDn(String accountName) {
        return null;
    }

    /**
     * Key for cached query results of this directory: the query name, the directory's kind, org
     * and name, and the argument.
     */
    public String getCacheKey(String query, String argument) {
        return query + "::" + getType() + "." + getOrgId() + "." + getName() + "=" + argument;
    }

    public Long getOrgId() {
        return orgId;
    }

    /**
     * The organisation owning the directory, also for the collection (whose getOrgId is null).
     */
    public Long getOwningOrgId() {
        return orgId;
    }

    public AbstractDirectoryServices getDirectoryCollection() {
        return instance;
    }

    public SessionContext getSessionContext() {
        return sessionContext;
    }

    public void setSessionContext(SessionContext sessionContext) {
        this.sessionContext = sessionContext;
    }

    public ClientInfo getClientInfo() {
        return clientInfo;
    }

    public void setClientInfo(ClientInfo clientInfo) {
        this.clientInfo = clientInfo;
    }

    /**
     * A shallow copy, so a session can be set on it without touching the shared directory.
     */
    @Override
    public DirectoryService clone() {
        try {
            return (DirectoryService) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException("Cannot clone the directory service " + this, e);
        }
    }

    /**
     * Whether a log-in from loginIp may use the group: true when no IP range is stored for the
     * group's generic id, else only for an address inside one of its ranges. Without ranges given
     * (null) nothing is restricted.
     */
    protected static boolean isAllowedFrom(DirectoryGroup group, InetAddress loginIp,
            List<UserGroupIpRange> addressRanges) {
        if (addressRanges == null || addressRanges.isEmpty() || !group.getGenericId().isPresent()) {
            return true;
        }
        final Long groupId = group.getGenericId().get();
        boolean hasRange = false;
        for (UserGroupIpRange range : addressRanges) {
            if (!Objects.equals(groupId, range.getUserGroupId())) {
                continue;
            }
            hasRange = true;
            try {
                if (loginIp != null && new IpRange(range.getIpRange()).contains(loginIp)) {
                    return true;
                }
            } catch (UnknownHostException e) {
                Logger.logWarning("Invalid IP range '" + range.getIpRange() + "' of user group " + groupId + ": "
                        + e.getMessage());
            }
        }
        if (hasRange) {
            Logger.logNotice("The group " + group.getName() + " is not granted for a log-in from " + loginIp
                    + ", which is outside its IP ranges.");
        }
        return !hasRange;
    }

    /**
     * The external user groups stored for a provider of this directory (by lower-case name) and the
     * generic groups referring to them (by external group id).
     */
    protected static final class StoredGroups {
        final Map<String, ExtUserGroup> byName = new LinkedHashMap<>();
        final Map<Long, Long> genericIdByExtId = new HashMap<>();
    }

    /**
     * The stored external user groups of the given type and provider in the owning org; kind names
     * the directory in the message of a failed read.
     */
    protected StoredGroups loadStoredGroups(long typeId, Long providerId, String kind, Connection con, boolean throwOnError)
            throws ServiceException {
        final StoredGroups stored = new StoredGroups();
        if (con == null || providerId == null) {
            return stored;
        }
        try {
            final ExtUserGroup filter = new ExtUserGroup();
            filter.setOrgId(getOwningOrgId());
            filter.setTypeId(typeId);
            filter.setProviderId(providerId);
            for (ExtUserGroup g : new ExtUserGroupMapper(RequestContext.current(), null).findMatching(filter, con)) {
                if (g.getName() != null) {
                    stored.byName.put(g.getName().toLowerCase(), g);
                }
            }
            if (!stored.byName.isEmpty()) {
                for (GenericUserGroup gg : new AbstractDirectoryGroup.GenericGroupRows()
                        .findAll(GenericUserGroup.TYPE_EXTERNAL, getOwningOrgId(), con)) {
                    stored.genericIdByExtId.putIfAbsent(gg.getReferenceId(), gg.getId());
                }
            }
        } catch (SQLException e) {
            final String msg = "Could not read the stored user groups of the " + kind + " " + getName() + ": "
                    + e.getMessage();
            if (throwOnError) {
                throw new ServiceException(msg, e);
            }
            Logger.logWarning(msg);
        }
        return stored;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + getType() + ", " + getName() + ", org " + getOrgId() + "]";
    }
}
