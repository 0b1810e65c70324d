package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.mobile.bo.CntngntUserType;

/**
 * Data access for the contingent user types of the orgs (CntngntUserType rows).
 */
public class CntngntUserTypeDao extends BaseDao<CntngntUserType> {

    public CntngntUserTypeDao(RequestContext requestContext, DaoConfig daoConfig) {
        super(requestContext, daoConfig);
    }

    @Override
    protected CntngntUserType newEntity() {
        return new CntngntUserType();
    }

    /**
     * Deletes the contingent user types of the org.
     *
     * @return the number of rows deleted
     */
    public long deleteByOrgId(Long orgId, Connection connection) throws ServiceException, SQLException {
        if (orgId == null) {
            throw new ServiceException("Cannot delete by org. OrgId is null.");
        }
        final CntngntUserType filter = new CntngntUserType();
        filter.setOrgId(orgId);
        return deleteMatching(filter, connection);
    }
}
