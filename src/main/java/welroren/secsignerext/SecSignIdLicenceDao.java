package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;

import welroren.mobile.bo.LicenceOldIds;
import welroren.mobile.bo.SecSignID;

/**
 * Data access for the licence ids the orgs used before (LicenceOldIds rows: orgId, licenceId).
 * A deleted SecSign ID leaves a row here, so that it goes on counting toward the user licence
 * limit ({@link UserIdManager#checkLicenceLimit}).
 */
public class SecSignIdLicenceDao extends BaseDao<LicenceOldIds> {

    public SecSignIdLicenceDao(RequestContext requestContext, DaoConfig daoConfig) {
        super(requestContext, daoConfig);
    }

    @Override
    protected LicenceOldIds newEntity() {
        return new LicenceOldIds();
    }

    /**
     * Takes the SecSign ID out of the active licence count by recording it as an old licence id of
     * its org; it keeps counting as deleted through {@link #countDeactivated}. Recording the same
     * ID twice adds no second row.
     */
    public void deleteLicence(SecSignID secSignID, Connection connection)
            throws DatabaseException, ServiceException, SQLException {
        LicenceOldIds oldId = new LicenceOldIds();
        oldId.setOrgId(secSignID.getOrgId());
        oldId.setLicenceId(String.valueOf(secSignID.getId()));
        if (countMatching(oldId, connection) > 0) {
            return;
        }
        insert(oldId, connection);
        Logger.logInfo("SecSign ID " + secSignID.getId() + " of org " + secSignID.getOrgId()
                + " recorded as deleted for the licence count");
    }

    /**
     * The number of deactivated or deleted IDs that count toward the licence limit, of one org or,
     * with orgId null, of all. The rows carry no deactivation date, so none can be left out as
     * older than {@code since}: every recorded ID is counted.
     */
    public int countDeactivated(Long orgId, Date since, Connection connection) throws SQLException {
        LicenceOldIds filter = new LicenceOldIds();
        filter.setOrgId(orgId);
        return Math.toIntExact(countMatching(filter, connection));
    }
}
