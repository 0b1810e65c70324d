package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import welroren.user.bo.UserGroup;
import welroren.workflow.bo.ProcessAccess;

/**
 * Data access for the rights of user groups on data processes (ProcessAccess rows: dataProcessID,
 * userGroupID, includeChildren).
 */
public class ProcessAccessDao extends BaseDao<ProcessAccess> {

    public ProcessAccessDao(RequestContext requestContext, DaoConfig daoConfig) {
        super(requestContext, daoConfig);
    }

    @Override
    protected ProcessAccess newEntity() {
        return new ProcessAccess();
    }

    /**
     * The rights of the user groups of the org on data processes.
     */
    public List<ProcessAccess> findByOrgId(Long orgId, Connection connection) throws SQLException {
        final List<ProcessAccess> accesses = new ArrayList<>();
        for (final UserGroup group : new UserGroupDao(requestContext, daoConfig).findByOrgId(connection, orgId)) {
            final ProcessAccess filter = new ProcessAccess();
            filter.setUserGroupId(group.getId());
            filter.setActive(null);
            accesses.addAll(findMatching(filter, connection));
        }
        return accesses;
    }

    /**
     * Stores the rights. With replaceExisting the user groups named by the rights first lose all
     * rights they had, so they end up with exactly the given ones; without it the rights are added
     * to those the groups have, and a right a group has already is skipped.
     */
    public void replaceAll(List<ProcessAccess> accesses, boolean replaceExisting, Connection connection)
            throws SQLException, ServiceException, MaxLengthException {
        if (replaceExisting) {
            final Set<Long> userGroupIds = new LinkedHashSet<>();
            for (final ProcessAccess access : accesses) {
                userGroupIds.add(access.getUserGroupId());
            }
            for (final Long userGroupId : userGroupIds) {
                final ProcessAccess filter = new ProcessAccess();
                filter.setUserGroupId(userGroupId);
                filter.setActive(null);
                deleteMatching(filter, connection);
            }
        }
        for (final ProcessAccess access : accesses) {
            access.validate();
            if (!replaceExisting) {
                final ProcessAccess filter = new ProcessAccess();
                filter.setUserGroupId(access.getUserGroupId());
                filter.setDataProcessId(access.getDataProcessId());
                filter.setActive(null);
                if (countMatching(filter, connection) > 0) {
                    continue;
                }
            }
            try {
                insert(access, connection);
            } catch (DatabaseException e) {
                throw new ServiceException("Cannot store the right of user group " + access.getUserGroupId()
                        + " on data process " + access.getDataProcessId() + ": " + e.getMessage(), e);
            }
        }
    }
}
