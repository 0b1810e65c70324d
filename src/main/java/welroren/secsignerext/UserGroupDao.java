package welroren.secsignerext;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import welroren.mobile.bo.GenericUserGroup;
import welroren.user.bo.UserGroup;
import welroren.user.bo.UserRole;
import welroren.workflow.bo.DataItem;
import welroren.workflow.bo.DataItemAccess;
import welroren.workflow.bo.DataProcess;
import welroren.workflow.bo.ProcessAccess;
import welroren.workflow.bo.UserGroupIpRange;

/**
 * Data access for the local user groups of the orgs (UserGroup rows). A group's name is unique
 * within its org; memberships are UserRole rows.
 */
public class UserGroupDao extends BaseDao<UserGroup> {

    public UserGroupDao(RequestContext requestContext, DaoConfig config) {
        super(requestContext, config);
    }

    @Override
    protected UserGroup newEntity() {
        return new UserGroup();
    }

    /**
     * Returns the group of the org with this name, or null.
     */
    public UserGroup findByName(String name, Long orgId, Connection connection) throws SQLException {
        final UserGroup filter = new UserGroup();
        filter.setName(name);
        filter.setOrgId(orgId);
        return findFirstMatching(filter, connection);
    }

    /**
     * Returns the id of the group of the org with this name, or null.
     */
    public Long findIdByName(String name, Long orgId, Connection connection) throws SQLException {
        final UserGroup group = findByName(name, orgId, connection);
        return group == null ? null : group.getId();
    }

    public Long findGroupIdByName(String name, Long orgId, Connection connection) throws SQLException {
        return findIdByName(name, orgId, connection);
    }

    /**
     * Returns the group with this id if it belongs to the org, else null.
     */
    public UserGroup findById(Long id, Long orgId, Connection connection) throws SQLException {
        final UserGroup group = findById(id, connection);
        return group != null && group.getOrgId() != null && group.getOrgId().equals(orgId) ? group : null;
    }

    public UserGroup getUserGroup(Long id, Long orgId, Connection connection) throws SQLException {
        return findById(id, orgId, connection);
    }

    /**
     * Returns the group of the org with this name; when there is none and create is set, a group
     * of that name is stored in the org and returned, else null.
     */
    public UserGroup getUserGroup(String name, Long orgId, Connection connection, boolean create) throws SQLException, ServiceException {
        UserGroup group = findByName(name, orgId, connection);
        if (group == null && create) {
            group = new UserGroup();
            group.setName(name);
            group.setOrgId(orgId);
            try {
                insert(group, connection);
            } catch (DatabaseException e) {
                throw new ServiceException("Cannot create the group " + name + " of org " + orgId + ": " + e.getMessage(), e);
            }
        }
        return group;
    }

    public UserGroup findGroupById(Long id, Long orgId, Connection connection) throws SQLException {
        return findById(id, orgId, connection);
    }

    /**
     * Returns the groups of the org.
     */
    public List<UserGroup> findByOrgId(Connection connection, Long orgId) throws SQLException {
        final UserGroup filter = new UserGroup();
        filter.setOrgId(orgId);
        return findMatching(filter, connection);
    }

    public List<UserGroup> getUserGroups(Connection connection, Long orgId) throws SQLException {
        return findByOrgId(connection, orgId);
    }

    public List<UserGroup> findByExample(UserGroup filter, Connection connection) throws SQLException {
        return findMatching(filter, connection);
    }

    public List<UserGroup> findByTemplate(UserGroup filter, Connection connection) throws SQLException {
        return findMatching(filter, connection);
    }

    public long deleteByExample(UserGroup filter, Connection connection) throws ServiceException, SQLException {
        return deleteMatching(filter, connection);
    }

    /**
     * Deletes the group of the org with this id.
     *
     * @return the number of deleted groups: 0 if the group does not belong to the org.
     */
    public long deleteById(Long id, Long orgId, Connection connection) throws ServiceException, SQLException {
        final UserGroup filter = new UserGroup();
        filter.setId(id);
        filter.setOrgId(orgId);
        return deleteMatching(filter, connection);
    }

    public void insertGroup(UserGroup group, Connection connection) throws DatabaseException, ServiceException, SQLException {
        insert(group, connection);
    }

    /**
     * Creates the group of the request: its UserGroup object, or else a group of the given name in
     * the given org. A name already used in the org is refused (status 114), missing data too (105).
     */
    public InsertUserGroupResponse insert(Connection connection, InsertUserGroupRequest request)
            throws DatabaseException, ServiceException, SQLException {
        UserGroup group = request.getUserGroup();
        if (group == null) {
            group = new UserGroup();
            group.setName(request.getName());
            group.setOrgId(request.getOrgId());
        }
        if (!StringUtil.hasText(group.getName()) || group.getOrgId() == null) {
            return new InsertUserGroupResponse(105, "missing request data: name or org of the user group");
        }
        if (findByName(group.getName(), group.getOrgId(), connection) != null) {
            return new InsertUserGroupResponse(114, "A user group named '" + group.getName() + "' already exists in org " + group.getOrgId() + ".");
        }
        insert(group, connection);
        Logger.logInfo("Created user group '" + group.getName() + "' with ID " + group.getId() + " in org " + group.getOrgId() + ".");
        return new InsertUserGroupResponse(0, "OK");
    }

    /**
     * Renames the group of the org.
     *
     * @return the number of renamed groups.
     */
    public long rename(String oldName, String newName, Long orgId, Connection connection)
            throws DatabaseException, ServiceException, SQLException {
        final UserGroup values = new UserGroup();
        values.setName(newName);
        final UserGroup filter = new UserGroup();
        filter.setName(oldName);
        filter.setOrgId(orgId);
        return updateMatching(values, filter, connection);
    }

    /**
     * Returns the ids of the user ids that are members of the group.
     */
    public Long[] findMemberIds(Long userGroupId, Connection connection) throws SQLException {
        final UserRole filter = new UserRole();
        filter.setUserGroupId(userGroupId);
        return new UserRoleDao(requestContext, daoConfig).findMatching(filter, connection).stream()
                .map(UserRole::getUserIdId).toArray(Long[]::new);
    }

    public Long[] getUserIdsOfGroup(Long userGroupId, Connection connection) throws SQLException {
        return findMemberIds(userGroupId, connection);
    }

    /**
     * Returns the user ids of the members of the org's SysAdmin group; empty when the org has none.
     */
    public List<Long> findSysAdminIds(Long orgId, Connection connection) throws SQLException {
        final Long groupId = findIdByName("SysAdmin", orgId, connection);
        return groupId == null ? new ArrayList<>() : java.util.Arrays.asList(findMemberIds(groupId, connection));
    }

    /**
     * Returns the user id of the tenant's administrator (the first member of the tenant's tenant
     * admin group), or null when the tenant has none.
     */
    public Long getTenantAdminId(Long tenantId, Connection connection) throws ServiceException, SQLException {
        final Long groupId = findGroupIdByName(DefaultUserGroupName.GROUP_TENANT_ADMIN.getDescription(), tenantId, connection);
        if (groupId == null) {
            return null;
        }
        final Long[] memberIds = findMemberIds(groupId, connection);
        return memberIds.length == 0 ? null : memberIds[0];
    }

    /**
     * Returns the ids of the groups the user id is a member of.
     */
    public Set<Long> getGroupIdsOfUser(Long userIdId, Connection connection) throws SQLException {
        final UserRole filter = new UserRole();
        filter.setUserIdId(userIdId);
        final Set<Long> ids = new LinkedHashSet<>();
        for (final UserRole role : new UserRoleDao(requestContext, daoConfig).findMatching(filter, connection)) {
            ids.add(role.getUserGroupId());
        }
        return ids;
    }

    /**
     * The groups of the user id, as {@link #findGroupsOfUser}.
     */
    public List<UserGroup> getUserGroups(Long userIdId, boolean withProcesses, boolean withDataItems, Connection connection)
            throws SQLException {
        return findGroupsOfUser(userIdId, withProcesses, withDataItems, connection);
    }

    /**
     * Returns the groups the user id is a member of. With processes, each group's data process
     * rights (ProcessAccess rows with their DataProcess) are set as its data processes; with data
     * items, the data items the group may access are set as its data items.
     */
    public List<UserGroup> findGroupsOfUser(Long userIdId, boolean withProcesses, boolean withDataItems, Connection connection)
            throws SQLException {
        final List<UserGroup> groups = new ArrayList<>();
        for (final Long groupId : getGroupIdsOfUser(userIdId, connection)) {
            final UserGroup group = findById(groupId, connection);
            if (group == null) {
                continue;
            }
            if (withProcesses) {
                group.setDataProcesses(loadProcessAccesses(groupId, connection));
            }
            if (withDataItems) {
                group.setDataItems(loadDataItems(groupId, connection));
            }
            groups.add(group);
        }
        return groups;
    }

    private Map<DataProcess, ProcessAccess> loadProcessAccesses(Long groupId, Connection connection) throws SQLException {
        final BaseDao<ProcessAccess> accessDao = new BaseDao<ProcessAccess>(requestContext, daoConfig) {
            @Override
            protected ProcessAccess newEntity() {
                return new ProcessAccess();
            }
        };
        final DataProcessBl processes = new DataProcessBl(requestContext, daoConfig);
        final ProcessAccess filter = new ProcessAccess();
        filter.setUserGroupId(groupId);
        final Map<DataProcess, ProcessAccess> accesses = new HashMap<>();
        for (final ProcessAccess access : accessDao.findMatching(filter, connection)) {
            final DataProcess process = processes.findById(access.getDataProcessId(), connection);
            if (process != null) {
                access.setDataProcess(process);
                accesses.put(process, access);
            }
        }
        return accesses;
    }

    private Map<DataItem, Boolean> loadDataItems(Long groupId, Connection connection) throws SQLException {
        final BaseDao<DataItemAccess> accessDao = new BaseDao<DataItemAccess>(requestContext, daoConfig) {
            @Override
            protected DataItemAccess newEntity() {
                return new DataItemAccess();
            }
        };
        final DataItemDao items = new DataItemDao(requestContext, daoConfig);
        final DataItemAccess filter = new DataItemAccess();
        filter.setUserGroupId(groupId);
        final Map<DataItem, Boolean> allowed = new HashMap<>();
        for (final DataItemAccess access : accessDao.findMatching(filter, connection)) {
            final DataItem item = items.findById(access.getDataItemId(), connection);
            if (item != null) {
                allowed.put(item, Boolean.TRUE);
            }
        }
        return allowed;
    }

    /**
     * Whether the group may run the data process: it has a right (ProcessAccess) on the process
     * itself, or on a process above it that includes its children. A group with IP ranges grants
     * the right to a host address only in one of them; without an address the ranges are not
     * checked.
     *
     * @param cache business objects already loaded, may be null: the group rights of an org under
     *        "procaccess-&lt;dataProcessId&gt;-&lt;userGroupId&gt;"; given a cache, a right missing
     *        from it counts as not granted
     */
    public boolean hasDataProcessRight(UserGroup group, DataProcess dataProcess, InetAddress hostAddress,
            Map<String, BusinessObject> cache, Connection connection) throws SQLException {
        if (group == null || group.getId() == null || dataProcess == null) {
            return false;
        }
        final Map<Long, ProcessAccess> byProcessId = new HashMap<>();
        if (cache == null) {
            for (final ProcessAccess access : loadProcessAccesses(group.getId(), connection).values()) {
                byProcessId.put(access.getDataProcessId(), access);
            }
        }
        final DataProcessBl processes = new DataProcessBl(requestContext, daoConfig);
        final Set<Long> seen = new LinkedHashSet<>();
        boolean granted = false;
        DataProcess process = dataProcess;
        while (!granted && process != null && process.getId() != null && seen.add(process.getId())) {
            final ProcessAccess access = cache == null ? byProcessId.get(process.getId())
                    : cache.get("procaccess-" + process.getId() + "-" + group.getId()) instanceof ProcessAccess
                            ? (ProcessAccess) cache.get("procaccess-" + process.getId() + "-" + group.getId()) : null;
            granted = access != null && (process == dataProcess || Boolean.TRUE.equals(access.getIncludeChildren()));
            process = process.getParentId() == null ? null : processes.findById(process.getParentId(), connection);
        }
        if (!granted) {
            return false;
        }

        if (hostAddress == null) {
            // Not asked for a client: whether the right is assigned.
            return true;
        }
        final UserGroupIpRange rangeFilter = new UserGroupIpRange();
        rangeFilter.setUserGroupId(group.getId());
        final List<UserGroupIpRange> ranges = new UserGroupIpRangeDao(requestContext, daoConfig).findByExample(rangeFilter, connection);
        if (!ranges.isEmpty()) {
            boolean inRange = false;
            for (final UserGroupIpRange range : ranges) {
                try {
                    inRange = new IpRange(range.getIpRange()).contains(hostAddress);
                } catch (UnknownHostException e) {
                    Logger.logWarning("Invalid IP range '" + range.getIpRange() + "' of user group " + group.getId() + ": " + e.getMessage());
                }
                if (inRange) {
                    break;
                }
            }
            if (!inRange) {
                return false;
            }
        }

        return true;
    }

    /**
     * Stores the group in the org, with the generic user groups of the list that refer to it.
     */
    public void insert(UserGroup group, Long orgId, List<GenericUserGroup> genericGroups, Connection connection)
            throws DatabaseException, ServiceException, SQLException {
        final Long exportedId = group.getId();
        group.setOrgId(orgId);
        insert(group, connection);
        new GenericUserGroupDao(requestContext, daoConfig).insertReferencing(GenericUserGroup.TYPE_LOCAL, exportedId, group.getId(),
                genericGroups, orgId, connection);
    }

    /**
     * Writes the group of the org with its id, and stores the generic user groups of the list that
     * refer to it and are missing.
     *
     * @return the number of groups written: 0 if the group does not belong to the org
     */
    public long update(UserGroup group, Long orgId, List<GenericUserGroup> genericGroups, Connection connection)
            throws DatabaseException, ServiceException, SQLException {
        group.setOrgId(orgId);
        final UserGroup filter = new UserGroup();
        filter.setId(group.getId());
        filter.setOrgId(orgId);
        final long count = updateMatching(group, filter, connection);
        if (count > 0) {
            new GenericUserGroupDao(requestContext, daoConfig).insertReferencing(GenericUserGroup.TYPE_LOCAL, group.getId(), group.getId(),
                    genericGroups, orgId, connection);
        }
        return count;
    }
}
