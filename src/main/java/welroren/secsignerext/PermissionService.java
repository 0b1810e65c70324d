package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.mobile.bo.MobileDevice;
import welroren.mobile.bo.SecSignID;

/**
 * Checks whether an organisation may act on a mobile device: the device must be registered for a
 * SecSign ID of that organisation.
 */
@ServiceComponent(type = ApplicationType.IDSERVER, scope = ServiceScope.REQUEST, async = false)
public class PermissionService {

    @Injected
    private RequestContext requestContext;

    @Injected
    private Connection connection;

    /**
     * @return true if the device exists and its SecSign ID belongs to the org
     */
    public boolean checkRight(Long orgId, int mobileDeviceId) throws ServiceException {
        if (orgId == null) {
            return false;
        }
        try {
            final MobileDevice device = new BaseDao<MobileDevice>(requestContext, DaoConfig.getInstance()) {
                @Override
                protected MobileDevice newEntity() {
                    return new MobileDevice();
                }
            }.findById((long) mobileDeviceId, connection);
            if (device == null || device.getSecSignIdId() == null) {
                return false;
            }
            final SecSignID secSignId = new BaseDao<SecSignID>(requestContext, DaoConfig.getInstance()) {
                @Override
                protected SecSignID newEntity() {
                    return new SecSignID();
                }
            }.findById(device.getSecSignIdId(), connection);
            return secSignId != null && orgId.equals(secSignId.getOrgId());
        } catch (SQLException e) {
            throw new ServiceException("Cannot check the right of org " + orgId + " on mobile device " + mobileDeviceId + ": " + e.getMessage(), e);
        }
    }
}
