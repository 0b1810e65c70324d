package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import welroren.mobile.bo.GenGrpHierarchy;
import welroren.user.bo.UserGroup;

/**
 * Data access for the nesting of generic user groups (GenGrpHierarchy rows: parent and child
 * group) and the group lookups that go with it.
 */
public class GenericGroupCleanupDao extends BaseDao<GenGrpHierarchy> {

    public GenericGroupCleanupDao(RequestContext requestContext, DaoConfig config) {
        super(requestContext, config);
    }

    @Override
    protected GenGrpHierarchy newEntity() {
        return new GenGrpHierarchy();
    }

    /**
     * Returns the user groups of the org with these ids; ids of groups of other orgs or of no
     * group are left out.
     */
    public List<UserGroup> findGroupsByIds(List<Long> groupIds, Long orgId, Connection connection) throws SQLException {
        final UserGroupDao groupDao = new UserGroupDao(requestContext, daoConfig);
        final List<UserGroup> groups = new ArrayList<>();
        for (final Long groupId : groupIds) {
            final UserGroup group = groupDao.findById(groupId, orgId, connection);
            if (group != null) {
                groups.add(group);
            }
        }
        return groups;
    }

    /**
     * Removes the generic group from the nesting, as parent and as child.
     *
     * @return the number of deleted rows
     */
    public long deleteByGenericUserGroupId(Long genericUserGroupId, Connection connection) throws ServiceException, SQLException {
        if (genericUserGroupId == null) {
            throw new ServiceException("Cannot delete the group nesting. The generic user group id is null.");
        }
        final GenGrpHierarchy asParent = new GenGrpHierarchy();
        asParent.setParentId(genericUserGroupId);
        final GenGrpHierarchy asChild = new GenGrpHierarchy();
        asChild.setChildId(genericUserGroupId);
        return deleteMatching(asParent, connection) + deleteMatching(asChild, connection);
    }

    /**
     * Removes the nesting rows of the org that name a generic group which no longer exists, as
     * parent or as child.
     *
     * @return the number of deleted rows
     */
    public long cleanup(Long orgId, Connection connection) throws ServiceException, SQLException {
        final GenGrpHierarchy filter = new GenGrpHierarchy();
        filter.setOrgId(orgId);
        final GenericUserGroupDao groupDao = new GenericUserGroupDao(requestContext, daoConfig);
        long deleted = 0;
        for (final GenGrpHierarchy row : findMatching(filter, connection)) {
            if (groupDao.findById(row.getParentId(), connection) == null
                    || groupDao.findById(row.getChildId(), connection) == null) {
                final GenGrpHierarchy dangling = new GenGrpHierarchy();
                dangling.setParentId(row.getParentId());
                dangling.setChildId(row.getChildId());
                dangling.setOrgId(orgId);
                deleted += deleteMatching(dangling, connection);
            }
        }
        if (deleted > 0) {
            Logger.logInfo("Removed " + deleted + " nesting rows of deleted generic groups of org " + orgId + ".");
        }
        return deleted;
    }
}
