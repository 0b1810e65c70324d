package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.bo.Org;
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

    /**
     * The org of the ID when it has a long-term archive access row, else null.
     */
    public Org findOrg(Long orgId, Connection connection) throws ServiceException, SQLException {
        final OrgLTAAccess filter = new OrgLTAAccess();
        filter.setOrgId(orgId);
        return orgId == null || findFirstMatching(filter, connection) == null ? null
                : DaoFactory.getDao(OrgDao.class).findById(orgId, connection);
    }
}
