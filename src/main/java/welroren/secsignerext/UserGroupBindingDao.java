package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import welroren.mobile.bo.UsrGrpExtGrpMap;
import welroren.user.bo.UserGroup;

/**
 * Data access for the bindings of external (directory) user groups to local user groups
 * (UsrGrpExtGrpMap rows: userGroupId, extUserGroupId). Members of a bound external group get the
 * rights of the local group.
 */
public class UserGroupBindingDao extends BaseDao<UsrGrpExtGrpMap> {

    public UserGroupBindingDao(RequestContext requestContext, DaoConfig daoConfig) {
        super(requestContext, daoConfig);
    }

    @Override
    protected UsrGrpExtGrpMap newEntity() {
        return new UsrGrpExtGrpMap();
    }

    private static UsrGrpExtGrpMap binding(Long userGroupId, Long extUserGroupId) {
        final UsrGrpExtGrpMap map = new UsrGrpExtGrpMap();
        map.setUserGroupId(userGroupId);
        map.setExtUserGroupId(extUserGroupId);
        return map;
    }

    /**
     * The external groups bound to the local user group.
     */
    public List<UsrGrpExtGrpMap> findBindings(Long userGroupId, Connection connection) throws SQLException {
        return findMatching(binding(userGroupId, null), connection);
    }

    /**
     * Binds the external group to the local user group; nothing happens if it is bound already.
     */
    public void bind(Long userGroupId, Long extUserGroupId, Connection connection)
            throws DatabaseException, ServiceException, SQLException {
        final UsrGrpExtGrpMap map = binding(userGroupId, extUserGroupId);
        if (countMatching(map, connection) == 0) {
            insert(map, connection);
        }
    }

    /**
     * Removes all bindings of the external group.
     *
     * @return the number of bindings removed
     */
    public long removeAllForGroup(Long extUserGroupId, Connection connection) throws ServiceException, SQLException {
        return deleteMatching(binding(null, extUserGroupId), connection);
    }

    /**
     * Removes all bindings of the local user group.
     *
     * @return the number of bindings removed
     */
    public long deleteByUserGroupId(Long userGroupId, Connection connection) throws ServiceException, SQLException {
        return deleteMatching(binding(userGroupId, null), connection);
    }

    /**
     * The ids of the local user groups the external group is bound to.
     */
    public List<Long> getUserGroupIds(Long extUserGroupId, Connection connection) throws SQLException {
        final List<Long> ids = new ArrayList<>();
        for (final UsrGrpExtGrpMap map : findMatching(binding(null, extUserGroupId), connection)) {
            ids.add(map.getUserGroupId());
        }
        return ids;
    }

    /**
     * The local user groups of the org the external group is bound to.
     */
    public List<UserGroup> findUserGroups(Long extUserGroupId, Long orgId, Connection connection) throws SQLException {
        final UserGroupDao groupDao = new UserGroupDao(requestContext, daoConfig);
        final List<UserGroup> groups = new ArrayList<>();
        for (final Long userGroupId : getUserGroupIds(extUserGroupId, connection)) {
            final UserGroup group = groupDao.findById(userGroupId, connection);
            if (group != null && (orgId == null || orgId.equals(group.getOrgId()))) {
                groups.add(group);
            }
        }
        return groups;
    }

    /**
     * The bindings of the user groups of the org.
     */
    public List<UsrGrpExtGrpMap> findByOrgId(Long orgId, Connection connection) throws SQLException {
        final List<UsrGrpExtGrpMap> bindings = new ArrayList<>();
        for (final UserGroup group : new UserGroupDao(requestContext, daoConfig).findByOrgId(connection, orgId)) {
            bindings.addAll(findBindings(group.getId(), connection));
        }
        return bindings;
    }
}
