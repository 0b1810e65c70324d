/*
 * Each query builds a MobDeviceShadow with only the fields it needs set, and passes it as the
 * filter to the inherited findMatching or deleteMatching. Every filter carries the org id. Only
 * deleteByOrgId rejects a null org id up front.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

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
        // The check comes first, so a null org id throws before any row is touched.
        if (orgId == null) {
            throw new ServiceException("Cannot delete by org. OrgId is null.");
        }
        final MobDeviceShadow filter = new MobDeviceShadow();
        filter.setShadowOrgId(orgId);
        return deleteMatching(filter, connection);
    }

    /**
     * The pending changes of the org.
     */
    public List<MobDeviceShadow> getShadowsByOrgId(Long orgId, Connection connection) throws SQLException {
        final MobDeviceShadow filter = new MobDeviceShadow();
        filter.setShadowOrgId(orgId);
        return findMatching(filter, connection);
    }

    /**
     * The pending changes of the user id in the org.
     */
    public List<MobDeviceShadow> getShadowsByUserIdAndOrgId(Long id, Long orgId, Connection connection) throws SQLException {
        final MobDeviceShadow filter = new MobDeviceShadow();
        // Both fields are set, so only that user's pending changes within the org are listed.
        filter.setUserIdId(id);
        filter.setShadowOrgId(orgId);
        return findMatching(filter, connection);
    }

    /**
     * The pending changes of the given devices in the org.
     */
    public List<MobDeviceShadow> getShadows(List<Long> mobileDeviceIds, Long orgId, Connection connection) throws SQLException {
        final List<MobDeviceShadow> shadows = new ArrayList<>();
        // A null list gives an empty result, as an empty list does.
        if (mobileDeviceIds == null) {
            return shadows;
        }
        // Runs one query per device id and appends the results in list order; an id listed twice
        // adds its rows twice.
        for (Long mobileDeviceId : mobileDeviceIds) {
            final MobDeviceShadow filter = new MobDeviceShadow();
            filter.setMobileDeviceId(mobileDeviceId);
            filter.setShadowOrgId(orgId);
            shadows.addAll(findMatching(filter, connection));
        }
        return shadows;
    }

    /**
     * Deletes only the rows that match both the user id and the org, and returns how many were
     * deleted.
     */
    public long deleteShadowsByUserIdAndOrgId(Long userIdId, Long orgId, Connection connection) throws ServiceException, SQLException {
        final MobDeviceShadow filter = new MobDeviceShadow();
        filter.setUserIdId(userIdId);
        filter.setShadowOrgId(orgId);
        return deleteMatching(filter, connection);
    }
}
