package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.mobile.bo.MobileDevice;

/**
 * Data access for the mobile devices registered for SecSign IDs (MobileDevice rows).
 */
public class MobileDeviceDao extends BaseDao<MobileDevice> {

    public MobileDeviceDao(RequestContext requestContext, DaoConfig daoConfig) {
        super(requestContext, daoConfig);
    }

    @Override
    protected MobileDevice newEntity() {
        return new MobileDevice();
    }

    /**
     * Deletes all devices of the SecSign ID.
     *
     * @return the number of devices deleted
     */
    public long deleteBySecSignIdId(Long secSignIdId, Connection connection) throws ServiceException, SQLException {
        if (secSignIdId == null) {
            throw new ServiceException("Cannot delete the mobile devices. SecSignIdId is null.");
        }
        final MobileDevice filter = new MobileDevice();
        filter.setSecSignIdId(secSignIdId);
        final long deleted = deleteMatching(filter, connection);
        Logger.logInfo("Removed " + deleted + " mobile devices of SecSign ID " + secSignIdId + ".");
        return deleted;
    }
}
