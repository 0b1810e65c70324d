package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

/**
 * Data access for the periodic notification checks (PeriodicCheck rows), one per user and org.
 */
public class PeriodicCheckDao extends BaseDao<PeriodicCheck> {

    public PeriodicCheckDao(RequestContext requestContext, DaoConfig daoConfig) {
        super(requestContext, daoConfig);
    }

    @Override
    protected PeriodicCheck newEntity() {
        return new PeriodicCheck();
    }

    /**
     * The stored check of the user in the org, or a new, never checked one.
     */
    public PeriodicCheck loadCheck(Long userId, Long orgId, Connection connection) throws SQLException {
        PeriodicCheck filter = new PeriodicCheck();
        filter.setUserIdId(userId);
        filter.setOrgId(orgId);
        List<PeriodicCheck> found = findMatching(filter, connection);
        return found.isEmpty() ? filter : found.get(0);
    }

    public void save(PeriodicCheck check, Connection connection) throws ServiceException, SQLException, DatabaseException {
        if (check.getId() == null) {
            insert(check, connection);
        } else {
            update(check, connection);
        }
    }
}
