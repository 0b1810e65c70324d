package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.mobile.bo.MobDeviceShadow;

/**
 * Data access for the pending (four-eyes) changes of mobile devices (MobDeviceShadow rows).
 */
public class MobileDeviceShadowDao extends BaseDao<MobDeviceShadow> {

    public MobileDeviceShadowDao(RequestContext requestContext, DaoConfig daoConfig) {
        super(requestContext, daoConfig);
    }

    @Override
    protected MobDeviceShadow newEntity() {
        return new MobDeviceShadow();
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
        final MobDeviceShadow filter = new MobDeviceShadow();
        filter.setShadowOrgId(orgId);
        return deleteMatching(filter, connection);
    }
}
