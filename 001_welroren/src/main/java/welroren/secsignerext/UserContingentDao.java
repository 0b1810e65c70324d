package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.user.bo.UserContingent;

/**
 * Data access for the user contingents (UserContingent rows), each managed by its admin user id.
 */
public class UserContingentDao extends BaseDao<UserContingent> {

    public UserContingentDao(RequestContext requestContext, DaoConfig daoConfig) {
        super(requestContext, daoConfig);
    }

    @Override
    protected UserContingent newEntity() {
        return new UserContingent();
    }

    /**
     * Deletes the contingents the user id manages.
     *
     * @return the number of contingents deleted
     */
    public long deleteByUserIdId(Long userIdId, Connection connection) throws ServiceException, SQLException {
        if (userIdId == null) {
            throw new ServiceException("Cannot delete user contingents. UserIdId is null.");
        }
        final UserContingent filter = new UserContingent();
        filter.setAdmin(userIdId);
        return deleteMatching(filter, connection);
    }

    /**
     * Deletes the user contingents of the org.
     *
     * @return the number of rows deleted
     */
    public long deleteByOrgId(Long orgId, Connection connection) throws ServiceException, SQLException {
        if (orgId == null) {
            throw new ServiceException("Cannot delete by org. OrgId is null.");
        }
        final UserContingent filter = new UserContingent();
        filter.setOrgId(orgId);
        return deleteMatching(filter, connection);
    }
}
