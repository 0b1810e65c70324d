package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.bo.EMailGroup;

/**
 * Data access for the e-mail template groups of the orgs (EMailGroup rows).
 */
public class EMailGroupDao extends BaseDao<EMailGroup> {

    public EMailGroupDao(RequestContext requestContext, DaoConfig daoConfig) {
        super(requestContext, daoConfig);
    }

    @Override
    protected EMailGroup newEntity() {
        return new EMailGroup();
    }

    /**
     * Deletes the e-mail groups of the org.
     *
     * @return the number of rows deleted
     */
    public long deleteByOrgId(Long orgId, Connection connection) throws ServiceException, SQLException {
        if (orgId == null) {
            throw new ServiceException("Cannot delete by org. OrgId is null.");
        }
        final EMailGroup filter = new EMailGroup();
        filter.setOrgId(orgId);
        return deleteMatching(filter, connection);
    }
}
