package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.secpki.bo.ActiveSoftSign;

/**
 * Data access for the active soft signing units (ActiveSoftSign rows).
 */
public class ActiveSoftSignDao extends BaseDao<ActiveSoftSign> {

    public ActiveSoftSignDao(RequestContext requestContext, DaoConfig daoConfig) {
        super(requestContext, daoConfig);
    }

    @Override
    protected ActiveSoftSign newEntity() {
        return new ActiveSoftSign();
    }

    /**
     * The active root soft sign unit of the org, or null when it has none.
     */
    public ActiveSoftSign findActiveSoftSign(Long orgId, Connection connection) throws SQLException {
        final ActiveSoftSign filter = new ActiveSoftSign();
        filter.setOrgId(orgId);
        return findFirstMatching(filter, connection);
    }
}
