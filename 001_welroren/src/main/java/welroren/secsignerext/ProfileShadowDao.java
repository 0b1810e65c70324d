package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.user.bo.IdProfileShadow;

/**
 * Data access for the pending (four-eyes) changes of ID profiles (IdProfileShadow rows).
 */
public class ProfileShadowDao extends BaseDao<IdProfileShadow> {

    public ProfileShadowDao(RequestContext requestContext, DaoConfig daoConfig) {
        super(requestContext, daoConfig);
    }

    @Override
    protected IdProfileShadow newEntity() {
        return new IdProfileShadow();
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
        final IdProfileShadow filter = new IdProfileShadow();
        filter.setShadowOrgId(orgId);
        return deleteMatching(filter, connection);
    }

    /**
     * Deletes the pending profile changes of the user id in the org.
     *
     * @return the number of rows deleted
     */
    public long deleteShadows(Long userIdId, Long orgId, Connection connection) throws ServiceException, SQLException {
        final IdProfileShadow filter = new IdProfileShadow();
        filter.setUserIdId(userIdId);
        filter.setShadowOrgId(orgId);
        return deleteMatching(filter, connection);
    }
}
