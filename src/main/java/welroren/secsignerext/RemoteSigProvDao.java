/*
 * Data access object for RemoteSigProv rows. deleteByOrgId removes an org's rows through a filter
 * entity that carries only the orgId and returns the count deleted.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Objects;

import welroren.secpki.bo.RemoteSigProv;

@ManagedBy(RemoteSigProvManager.class)
public class RemoteSigProvDao extends BaseDao<RemoteSigProv> {

    @ManagedBy(RemoteSigProvManager.class)
    public RemoteSigProvDao(RequestContext requestContext, DaoConfig daoConfig) {
        super(requestContext, daoConfig);
    }

    @Override
    protected RemoteSigProv newEntity() {
        return new RemoteSigProv();
    }

    /**
     * Deletes all rows of the org.
     *
     * @return the number of rows deleted
     */
    public long deleteByOrgId(Long orgId, Connection connection) throws ServiceException, SQLException {
        RemoteSigProv filter = new RemoteSigProv();
        // A null orgId throws NullPointerException before deleteMatching runs.
        filter.setOrgId(Objects.requireNonNull(orgId, "orgId"));
        return deleteMatching(filter, connection);
    }
}
