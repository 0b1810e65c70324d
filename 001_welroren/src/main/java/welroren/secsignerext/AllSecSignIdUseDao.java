package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.user.bo.AllSecSignIDUse;

/**
 * Data access for the uses of all SecSign IDs (AllSecSignIDUse rows), used for the statistics of
 * active users.
 */
public class AllSecSignIdUseDao extends BaseDao<AllSecSignIDUse> {

    public AllSecSignIdUseDao(RequestContext requestContext, DaoConfig config) {
        super(requestContext, config);
    }

    @Override
    protected AllSecSignIDUse newEntity() {
        return new AllSecSignIDUse();
    }

    /**
     * Counts the uses matching the filter.
     */
    public long count(AllSecSignIDUse filter, Connection connection) throws SQLException {
        return countMatching(filter, connection);
    }
}
