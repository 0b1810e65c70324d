package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import welroren.user.bo.UserGroup;
import welroren.user.bo.UserId;
import welroren.user.bo.UserRole;

/**
 * Data access for the memberships of user ids in local user groups (UserRole rows: userIdId,
 * userGroupId).
 */
public class UserRoleDao extends BaseDao<UserRole> {

    public UserRoleDao(RequestContext requestContext, DaoConfig config) {
        super(requestContext, config);
    }

    @Override
    protected UserRole newEntity() {
        return new UserRole();
    }

    private static UserRole role(Long userIdId, Long userGroupId) {
        final UserRole role = new UserRole();
        role.setUserIdId(userIdId);
        role.setUserGroupId(userGroupId);
        return role;
    }

    /**
     * Whether the user id is a member of the local user group.
     */
    public boolean isMember(Long userIdId, Long userGroupId, Connection connection) throws SQLException {
        return userIdId != null && userGroupId != null && countMatching(role(userIdId, userGroupId), connection) > 0;
    }

    /**
     * Makes the user id a member of the user group of the org; nothing happens if it is one already.
     *
     * @throws ServiceException if the group does not belong to the org.
     */
    public void addUserToGroup(Long userIdId, Long userGroupId, Long orgId, Connection connection)
            throws SQLException, ServiceException {
        final UserGroup group = new UserGroupDao(requestContext, daoConfig).findById(userGroupId, connection);
        if (group == null || (orgId != null && !orgId.equals(group.getOrgId()))) {
            throw new ServiceException("User group " + userGroupId + " does not exist in org " + orgId + ".");
        }
        if (!isMember(userIdId, userGroupId, connection)) {
            try {
                insert(role(userIdId, userGroupId), connection);
            } catch (final DatabaseException e) {
                throw new ServiceException("Cannot add user id " + userIdId + " to user group " + userGroupId + ".", e);
            }
        }
    }

    /**
     * Makes the user id a member of the user group of the org, answering with status 0 on success
     * and the error code and message otherwise.
     */
    public UserRoleResponse updateUserRole(Long userIdId, Long userGroupId, Long orgId, Connection connection) {
        try {
            addUserToGroup(userIdId, userGroupId, orgId, connection);
            return new UserRoleResponse(0, "OK");
        } catch (final ServiceException | SQLException e) {
            Logger.logWarning("Cannot add user id " + userIdId + " to user group " + userGroupId + ": " + e.getMessage());
            return new UserRoleResponse(e instanceof ServiceException && ((ServiceException) e).getErrorCode() != 0
                    ? ((ServiceException) e).getErrorCode() : 500, e.getMessage());
        }
    }

    /**
     * Sets the memberships of the request's user id in the local user groups of the org to the
     * groups the request names (by id, by name and by certificate group name): memberships in other
     * groups of the org end, missing ones are added. Groups of other orgs are not touched.
     *
     * @throws ServiceException with code 105 if the user id is missing or unknown, with code 114 if
     *         a named group does not exist in the org
     */
    public void save(Connection connection, UserRoleRequest request) throws ServiceException, SQLException {
        final Long userIdId = request.getUserIdId();
        if (userIdId == null) {
            throw new ServiceException(105, "missing request data: user id");
        }
        Long orgId = request.getOrgId();
        if (orgId == null) {
            final UserId user = new UserId();
            user.setId(userIdId);
            final List<UserId> found = getDatabaseOperations().select(user, "UserId", keyColumnsOf(user), columnsOf(user), connection);
            if (found.isEmpty()) {
                throw new ServiceException(105, "User id " + userIdId + " does not exist.");
            }
            orgId = found.get(0).getOrgId();
        }
        final UserGroupDao groupDao = new UserGroupDao(requestContext, daoConfig);
        final Set<Long> wanted = new LinkedHashSet<>();
        if (request.getUserGroupIds() != null) {
            wanted.addAll(Arrays.asList(request.getUserGroupIds()));
        }
        for (final String[] names : new String[][] { request.getGroupNames(), request.getCertGroupNames() }) {
            for (final String name : names == null ? new String[0] : names) {
                final Long groupId = groupDao.findIdByName(name, orgId, connection);
                if (groupId == null) {
                    throw new ServiceException(114, "User group '" + name + "' does not exist in org " + orgId + ".");
                }
                wanted.add(groupId);
            }
        }
        for (final UserRole role : findUserRoles(userIdId, orgId, connection)) {
            if (!wanted.remove(role.getUserGroupId())) {
                deleteMatching(role(userIdId, role.getUserGroupId()), connection);
                Logger.logInfo("User id " + userIdId + " left user group " + role.getUserGroupId() + " of org " + orgId + ".");
            }
        }
        for (final Long groupId : wanted) {
            addUserToGroup(userIdId, groupId, orgId, connection);
            Logger.logInfo("User id " + userIdId + " joined user group " + groupId + " of org " + orgId + ".");
        }
    }

    /**
     * Like {@link #save(Connection, UserRoleRequest)}, answering with status 0 on success and the
     * error code and message otherwise.
     */
    public UserRoleResponse updateUserRoles(Connection connection, UserRoleRequest request) {
        try {
            save(connection, request);
            return new UserRoleResponse(0, "OK");
        } catch (final ServiceException | SQLException e) {
            Logger.logWarning("Cannot set the user groups of user id " + request.getUserIdId() + ": " + e.getMessage());
            return new UserRoleResponse(e instanceof ServiceException && ((ServiceException) e).getErrorCode() != 0
                    ? ((ServiceException) e).getErrorCode() : 500, e.getMessage());
        }
    }

    /**
     * Returns the memberships of the user id in the user groups of the org.
     */
    public List<UserRole> findUserRoles(Long userIdId, Long orgId, Connection connection) throws SQLException {
        final UserGroupDao groupDao = new UserGroupDao(requestContext, daoConfig);
        final List<UserRole> roles = new ArrayList<>();
        for (final UserRole role : findMatching(role(userIdId, null), connection)) {
            final UserGroup group = groupDao.findById(role.getUserGroupId(), connection);
            if (group != null && orgId.equals(group.getOrgId())) {
                role.setUserGroup(group);
                roles.add(role);
            }
        }
        return roles;
    }

    public List<UserRole> findMatchingRoles(UserRole filter, Connection connection) throws SQLException {
        return findMatching(filter, connection);
    }

    public List<UserRole> listUserRoles(Connection connection) throws SQLException {
        return findAll(connection);
    }

    public long countUserRoles(UserRole filter, Connection connection) throws SQLException {
        return countMatching(filter, connection);
    }

    public long countByExample(UserRole filter, Connection connection) throws SQLException {
        return countMatching(filter, connection);
    }

    public void insertRole(UserRole role, Connection connection, boolean versioning)
            throws DatabaseException, ServiceException, SQLException {
        insert(role, connection, versioning);
    }

    public void createUserRole(UserRole role, Connection connection, boolean versioning)
            throws DatabaseException, ServiceException, SQLException {
        insert(role, connection, versioning);
    }

    public long deleteRole(UserRole filter, Connection connection) throws ServiceException, SQLException {
        return deleteMatching(filter, connection);
    }

    public long deleteByExample(UserRole filter, Connection connection) throws ServiceException, SQLException {
        return deleteMatching(filter, connection);
    }

    public long deleteByPattern(UserRole filter, Connection connection) throws ServiceException, SQLException {
        return deleteMatching(filter, connection);
    }

    public boolean isDuplicateKeyError(SQLException e) {
        return isUniqueViolation(e);
    }
}
