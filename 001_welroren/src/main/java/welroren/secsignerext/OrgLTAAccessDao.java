package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.secpki.bo.OrgLTAAccess;

/**
 * Data access for the long-term archive access of the orgs (OrgLTAAccess rows).
 */
public class OrgLTAAccessDao extends BaseDao<OrgLTAAccess> {

    public OrgLTAAccessDao(RequestContext requestContext, DaoConfig daoConfig) {
        super(requestContext, daoConfig);
    }

    @Override
    protected OrgLTAAccess newEntity() {
        return new OrgLTAAccess();
    }

    /**
     * Deletes the rows of the org.
     *
     * @return the number of rows deleted
     */
    public long deleteByOrgId(Long orgId, Connection connection) throws ServiceException, SQLException {
        if (orgId == null) {
            throw new ServiceException("Cannot delete by org. OrgId is null.");
        }
        final OrgLTAAccess filter = new OrgLTAAccess();
        filter.setOrgId(orgId);
        return deleteMatching(filter, connection);
    }
}
