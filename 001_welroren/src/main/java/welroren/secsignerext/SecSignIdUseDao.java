package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.mobile.bo.SecSignIDUse;

/**
 * Data access for the recorded uses of SecSign IDs (SecSignIDUse rows: logins, confirmations and
 * other uses, with the addresses and service involved).
 */
public class SecSignIdUseDao extends BaseDao<SecSignIDUse> {

    public SecSignIdUseDao(RequestContext requestContext, DaoConfig config) {
        super(requestContext, config);
    }

    @Override
    protected SecSignIDUse newEntity() {
        return new SecSignIDUse();
    }

    /**
     * Counts the recorded uses of the SecSign ID.
     */
    public long count(Long secSignIdId, Connection connection) throws SQLException {
        final SecSignIDUse filter = new SecSignIDUse();
        filter.setSecSignIdId(secSignIdId);
        return countMatching(filter, connection);
    }
}
