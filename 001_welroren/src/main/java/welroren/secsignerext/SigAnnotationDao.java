package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.bo.SigAnnotation;

/**
 * Data access for the signature annotations configured per org (SigAnnotation rows).
 */
public class SigAnnotationDao extends BaseDao<SigAnnotation> {

    public SigAnnotationDao(RequestContext requestContext, DaoConfig daoConfig) {
        super(requestContext, daoConfig);
    }

    @Override
    protected SigAnnotation newEntity() {
        return new SigAnnotation();
    }

    /**
     * Deletes the signature annotations of the org.
     *
     * @return the number of rows deleted
     */
    public long deleteByOrgId(Long orgId, Connection connection) throws ServiceException, SQLException {
        if (orgId == null) {
            throw new ServiceException("Cannot delete by org. OrgId is null.");
        }
        final SigAnnotation filter = new SigAnnotation();
        filter.setOrgId(orgId);
        return deleteMatching(filter, connection);
    }
}
