package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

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

    /**
     * The devices of the SecSign ID.
     */
    public List<MobileDevice> getDevices(Long secSignIdId, Connection connection) throws ServiceException, SQLException {
        if (secSignIdId == null) {
            throw new ServiceException("Cannot read the mobile devices. SecSignIdId is null.");
        }
        final MobileDevice filter = new MobileDevice();
        filter.setSecSignIdId(secSignIdId);
        return findMatching(filter, connection);
    }

    /**
     * The devices of the SecSign ID with the device hash (the bytes of the hash text, as
     * {@link DeviceHashCodec#decode} gives them back from the coded hash).
     *
     * @throws EmailPatternException with code 10 when the devices cannot be read
     */
    public List<MobileDevice> findByDeviceHash(Long secSignIdId, byte[] deviceHash, Connection connection) throws EmailPatternException {
        final MobileDevice filter = new MobileDevice();
        filter.setSecSignIdId(secSignIdId);
        filter.setHash(new String(deviceHash));
        try {
            return findMatching(filter, connection);
        } catch (SQLException e) {
            throw new EmailPatternException("Cannot read the mobile devices of SecSign ID " + secSignIdId + " by device hash: " + e.getMessage(), 10, e);
        }
    }

    /**
     * Deletes the device with the given id.
     *
     * @return the number of devices deleted
     */
    public long deleteMobileDevice(Long mobileDeviceId, Connection connection) throws ServiceException, SQLException {
        if (mobileDeviceId == null) {
            throw new ServiceException("Cannot delete the mobile device. Its id is null.");
        }
        final MobileDevice filter = new MobileDevice();
        filter.setId(mobileDeviceId);
        final long deleted = deleteMatching(filter, connection);
        Logger.logInfo("Removed mobile device " + mobileDeviceId + ".");
        return deleted;
    }
}
