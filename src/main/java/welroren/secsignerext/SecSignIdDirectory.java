/*
 * Presents an organisation's local user groups as directory groups, reading them through DAOs on a
 * JDBC connection the caller supplies. Listing (loadGroups) and user lookup (findUserGroups) each
 * start by reading the org's local-type generic user groups, so every group can carry the generic
 * id that refers to it. That same read also feeds the id map that toDirectoryGroup consults
 * without any database access. Membership checks first narrow the requested groups by acceptance
 * and login address, then compare identifiers with the groups the user's SecSign ID holds. SQL
 * errors go through failed, which either throws or logs and lets the caller return what it had
 * gathered.
 */
package welroren.secsignerext;

import java.net.InetAddress;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import welroren.mobile.bo.GenericUserGroup;
import welroren.mobile.bo.SecSignID;
import welroren.user.bo.UserGroup;
import welroren.workflow.bo.UserGroupIpRange;

/**
 * The directory of this server's own users (SecSign IDs) of an organisation. Its groups are the
 * organisation's local user groups ({@link MappedDirectoryGroup}, identified by the user group id);
 * a user is a member through a user role. A local group stands for the generic user group of
 * type local that refers to it.
 */
public class SecSignIdDirectory extends DirectoryService {

    /**
     * Generic user group id by local user group id, as last read from the database. Shared by the
     * clones, so toDirectoryGroup knows the ids read by any of them.
     */
    private final Map<Long, Long> genericIdByUserGroupId = new ConcurrentHashMap<>();

    public SecSignIdDirectory(AbstractDirectoryServices instance, Long orgId, SessionContext sessionContext) {
        super(instance, orgId, sessionContext, null);
    }

    /**
     * Every organisation has exactly one directory of its own users.
     */
    public static List<SecSignIdDirectory> loadAll(AbstractDirectoryServices instance, Connection con, Long orgId,
            SessionContext sessionContext) {
        // Each call returns an immutable one-element list holding a freshly built directory.
        return Collections.singletonList(new SecSignIdDirectory(instance, orgId, sessionContext));
    }

    /**
     * The local user group as a group of this directory, with the id of the generic user group
     * referring to it when that id has been read (see getAllGroups).
     */
    public DirectoryGroup toDirectoryGroup(UserGroup userGroup) {
        // A group with a null id, or one whose id no earlier read has mapped, gets a null generic
        // id.
        final Long genericId = userGroup.getId() == null ? null : genericIdByUserGroupId.get(userGroup.getId());
        // The identifier is the decimal form of the id, such as 42 becoming "42", the same form
        // loadGroups and findUserGroups produce, so isMemberOfAnyGroup can match groups from
        // either source.
        return new MappedDirectoryGroup(this, userGroup.getId() == null ? null : userGroup.getId().toString(),
                userGroup.getName(), genericId);
    }

    @Override
    public DirectoryType getType() {
        return DirectoryType.SECSIGNIDSERVER;
    }

    @Override
    public String getName() {
        return "SecSign ID server";
    }

    @Override
    public String getBaseDn() {
        return null;
    }

    @Override
    public boolean accepts(DirectoryGroup group) {
        // Any mapped group from a SecSign ID server directory of the same owning org is accepted,
        // not only groups built by this instance; Objects.equals also lets two null org ids match.
        return group instanceof MappedDirectoryGroup
                && ((MappedDirectoryGroup) group).getDirectory() != null
                && ((MappedDirectoryGroup) group).getDirectory().getType() == DirectoryType.SECSIGNIDSERVER
                && Objects.equals(((MappedDirectoryGroup) group).getDirectory().getOwningOrgId(), getOwningOrgId());
    }

    @Override
    public List<MappedDirectoryGroup> findAllGroupsWithNamePrefix(String namePrefix, Connection con,
            boolean throwOnError) throws ServiceException {
        final List<MappedDirectoryGroup> result = new ArrayList<>();
        // A null prefix becomes "", which every name starts with, so all named groups are
        // returned; both sides are lowercased before comparing.
        final String prefix = namePrefix == null ? "" : namePrefix.toLowerCase();
        for (MappedDirectoryGroup group : loadGroups(con, throwOnError)) {
            if (group.getName() != null && group.getName().toLowerCase().startsWith(prefix)) {
                result.add(group);
            }
        }
        return result;
    }

    @Override
    public List<MappedDirectoryGroup> findAllGroupsWithName(String name, Connection con, boolean throwOnError)
            throws ServiceException {
        final List<MappedDirectoryGroup> result = new ArrayList<>();
        for (MappedDirectoryGroup group : loadGroups(con, throwOnError)) {
            // Groups without a name are skipped; a null name argument makes equalsIgnoreCase false
            // for every group, giving an empty list.
            if (group.getName() != null && group.getName().equalsIgnoreCase(name)) {
                result.add(group);
            }
        }
        return result;
    }

    @Override
    public List<MappedDirectoryGroup> findExternalUserGroups(String username, String userDn,
            Predicate<DirectoryGroup> groupFilter, boolean exitIfOneHasBeenFound, Connection con,
            boolean throwOnError) throws ServiceException {
        // The external lookup returns every local group the user has, including groups no generic
        // group refers to.
        return findUserGroups(username, groupFilter, exitIfOneHasBeenFound, false, con, throwOnError);
    }

    @Override
    public List<DirectoryGroup> findGenericUserGroups(String username, String userDn,
            Predicate<DirectoryGroup> groupFilter, boolean exitIfOneHasBeenFound, Connection con,
            boolean throwOnError) throws ServiceException {
        // Only groups with a generic id are kept here; the copy widens the element type to
        // DirectoryGroup.
        return new ArrayList<>(findUserGroups(username, groupFilter, exitIfOneHasBeenFound, true, con, throwOnError));
    }

    /**
     * The local groups of the organisation the user (by SecSign ID name) has a role in.
     */
    private List<MappedDirectoryGroup> findUserGroups(String username, Predicate<DirectoryGroup> groupFilter,
            boolean exitIfOneHasBeenFound, boolean genericOnly, Connection con, boolean throwOnError)
            throws ServiceException {
        final List<MappedDirectoryGroup> result = new ArrayList<>();
        // A missing user name or connection yields an empty list without touching the database.
        if (username == null || con == null) {
            return result;
        }
        try {
            final SecSignID filter = new SecSignID();
            filter.setUserName(username);
            // The lookup uses a filter entity with only the user name set; a missing SecSign ID,
            // or one with no user id, yields no groups.
            final SecSignID secSignId = new SecSignIdRows().findFirstMatching(filter, con);
            if (secSignId == null || secSignId.getUserIdId() == null) {
                return result;
            }
            final Map<Long, Long> genericIds = loadGenericIds(con);
            final UserGroupDao groupDao = new UserGroupDao(RequestContext.current(), null);
            for (UserGroup userGroup : groupDao.findGroupsOfUser(secSignId.getUserIdId(), false, false, con)) {
                // Only this organisation's groups are kept.
                if (!Objects.equals(userGroup.getOrgId(), getOwningOrgId())) {
                    continue;
                }
                final MappedDirectoryGroup group = new MappedDirectoryGroup(this, String.valueOf(userGroup.getId()),
                        userGroup.getName(), genericIds.get(userGroup.getId()));
                // With genericOnly, a group missing from the generic id map is dropped; for
                // example, group 7 with no local generic group referring to it.
                if (genericOnly && !group.getGenericId().isPresent()) {
                    continue;
                }
                if (groupFilter != null && !groupFilter.test(group)) {
                    continue;
                }
                result.add(group);
                // The filter runs before this check, so the list holds at most one group, the
                // first to pass both tests.
                if (exitIfOneHasBeenFound) {
                    break;
                }
            }
        } catch (SQLException e) {
            // When not throwing, the groups collected before the error are still returned.
            failed("Could not read the user groups of the user '" + username + "'", e, throwOnError);
        }
        return result;
    }

    @Override
    public Set<DirectoryGroup> getAllGroups(Connection con, boolean throwOnError) throws ServiceException {
        // The LinkedHashSet keeps the order in which loadGroups produced the groups.
        return new LinkedHashSet<>(loadGroups(con, throwOnError));
    }

    /**
     * Local user groups do not nest; the nesting of generic groups is stored apart (GenGrpHierarchy)
     * and read by the collection itself.
     */
    @Override
    public Map<Long, Set<Long>> getGroupMemberships(Connection con, boolean throwOnError) throws ServiceException {
        return new HashMap<>();
    }

    @Override
    public boolean isMemberOfAnyGroup(String userName, String userDn, Set<DirectoryGroup> userGroups,
            InetAddress loginIp, List<UserGroupIpRange> addressRanges, Connection con, boolean throwOnError)
            throws ServiceException {
        // Returns false without a database read when there is nothing to match.
        if (userName == null || userGroups == null || userGroups.isEmpty()) {
            return false;
        }
        final Set<String> wanted = new LinkedHashSet<>();
        for (DirectoryGroup group : userGroups) {
            // A requested group counts only if this directory accepts it, it has an identifier and
            // isAllowedFrom passes it for the login address and ranges.
            if (accepts(group) && group.getIdentifier() != null && isAllowedFrom(group, loginIp, addressRanges)) {
                wanted.add(group.getIdentifier());
            }
        }
        if (wanted.isEmpty()) {
            return false;
        }
        // Identifiers are compared: wanted {"12","40"} and user groups "7","40" return true at
        // "40". Groups without a generic id also count here.
        for (MappedDirectoryGroup group : findUserGroups(userName, null, false, false, con, throwOnError)) {
            if (wanted.contains(group.getIdentifier())) {
                return true;
            }
        }
        return false;
    }

    /**
     * The organisation's local user groups with the ids of their generic user groups.
     */
    private List<MappedDirectoryGroup> loadGroups(Connection con, boolean throwOnError) throws ServiceException {
        final List<MappedDirectoryGroup> result = new ArrayList<>();
        // A null connection gives an empty list rather than an error.
        if (con == null) {
            return result;
        }
        try {
            final Map<Long, Long> genericIds = loadGenericIds(con);
            for (UserGroup userGroup : new UserGroupDao(RequestContext.current(), null).findByOrgId(con, getOwningOrgId())) {
                result.add(new MappedDirectoryGroup(this, String.valueOf(userGroup.getId()), userGroup.getName(),
                        genericIds.get(userGroup.getId())));
            }
        } catch (SQLException e) {
            failed("Could not read the user groups", e, throwOnError);
        }
        return result;
    }

    private Map<Long, Long> loadGenericIds(Connection con) throws SQLException {
        final Map<Long, Long> ids = new HashMap<>();
        // Only generic groups of type local belonging to this organisation are read.
        for (GenericUserGroup generic : new AbstractDirectoryGroup.GenericGroupRows().findAll(GenericUserGroup.TYPE_LOCAL,
                getOwningOrgId(), con)) {
            if (generic.getReferenceId() != null) {
                // If two generic groups refer to the same local group, the first one returned
                // keeps the slot: references 5→100 and then 5→101 map 5 to 100.
                ids.putIfAbsent(generic.getReferenceId(), generic.getId());
            }
        }
        // Entries are added or overwritten here and never removed by this class, so
        // toDirectoryGroup may return an id from an earlier read.
        genericIdByUserGroupId.putAll(ids);
        return ids;
    }

    private void failed(String what, SQLException e, boolean throwOnError) throws ServiceException {
        // For example: "Could not read the user groups of the organisation 3: " followed by the
        // SQL message.
        final String msg = what + " of the organisation " + getOwningOrgId() + ": " + e.getMessage();
        if (throwOnError) {
            throw new ServiceException(msg, e);
        }
        // In the non-throwing mode only a warning is logged, and the caller carries on with its
        // partial result.
        Logger.logWarning(msg);
    }

    @Override
    public SecSignIdDirectory clone() {
        // The cast narrows the return type for callers, which then need no cast of their own.
        return (SecSignIdDirectory) super.clone();
    }

    /**
     * The SecSign IDs, looked up by user name.
     */
    private static final class SecSignIdRows extends BaseDao<SecSignID> {

        SecSignIdRows() {
            super(RequestContext.current(), null);
        }

        @Override
        protected SecSignID newEntity() {
            return new SecSignID();
        }
    }
}
