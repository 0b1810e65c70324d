package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import welroren.workflow.bo.UserGroupIpRange;

/**
 * Data access for the IP ranges of the user groups (UserGroupIpRange rows). A group with ranges
 * grants its rights only to clients whose address lies in one of them.
 */
public class UserGroupIpRangeDao extends BaseDao<UserGroupIpRange> {

    public UserGroupIpRangeDao(RequestContext requestContext, DaoConfig config) {
        super(requestContext, config);
    }

    @Override
    protected UserGroupIpRange newEntity() {
        return new UserGroupIpRange();
    }

    /**
     * Returns the ranges matching the set attributes of the example; an empty example matches all.
     */
    public List<UserGroupIpRange> findByExample(UserGroupIpRange example, Connection connection) throws SQLException {
        return findMatching(example, connection);
    }
}
