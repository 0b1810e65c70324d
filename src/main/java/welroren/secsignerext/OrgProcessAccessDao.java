package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import welroren.workflow.bo.OrgProcessAccess;

/**
 * Data access for the data process rights of the user groups of an organisation (OrgProcessAccess
 * rows, keyed by data process and user group).
 */
public class OrgProcessAccessDao extends BaseDao<OrgProcessAccess> {

    public OrgProcessAccessDao(RequestContext requestContext, DaoConfig daoConfig) {
        super(requestContext, daoConfig);
    }

    @Override
    protected OrgProcessAccess newEntity() {
        return new OrgProcessAccess();
    }

    /** The process rights of all user groups of the organisation. */
    public List<OrgProcessAccess> findByOrgId(Long orgId, Connection connection) throws SQLException {
        OrgProcessAccess filter = new OrgProcessAccess();
        filter.setOrgId(orgId);
        return findMatching(filter, connection);
    }
}
