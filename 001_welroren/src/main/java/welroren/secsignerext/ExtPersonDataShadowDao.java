package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.user.bo.ExtPersDatShadow;

/**
 * Data access for the pending (four-eyes) changes of ext person data (ExtPersDatShadow rows).
 */
public class ExtPersonDataShadowDao extends BaseDao<ExtPersDatShadow> {

    public ExtPersonDataShadowDao(RequestContext requestContext, DaoConfig daoConfig) {
        super(requestContext, daoConfig);
    }

    @Override
    protected ExtPersDatShadow newEntity() {
        return new ExtPersDatShadow();
    }

    /**
     * Deletes the pending changes of the org.
     *
     * @return the number of rows deleted
     */
    public long deleteByOrgId(Long orgId, Connection connection) throws ServiceException, SQLException {
        if (orgId == null) {
            throw new ServiceException("Cannot delete by org. OrgId is null.");
        }
        final ExtPersDatShadow filter = new ExtPersDatShadow();
        filter.setShadowOrgId(orgId);
        return deleteMatching(filter, connection);
    }
}
