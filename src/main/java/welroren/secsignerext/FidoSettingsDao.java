/*
 * Loads and stores the single FidoSettings row an organization is expected to have. A read with no
 * row falls back to built-in defaults that are returned but not saved, and more than one row is
 * rejected as an error. Saving checks first whether a row exists for the organization, then
 * chooses between insert and updateMatching.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import welroren.mobile.bo.FidoSettings;

public class FidoSettingsDao extends BaseDao<FidoSettings> {

    public FidoSettingsDao(RequestContext _reqCtx, DaoConfig _daoConf) {
        super(_reqCtx, _daoConf);
    }

    @Override
    protected FidoSettings newEntity() {
        return new FidoSettings();
    }

    public FidoSettings getSettingsForOrg(Long orgId, Connection con) throws ServiceException, SQLException {
        if (orgId == null)
            throw new ServiceException("Cannot get fido settings for an orgid because orgid is null!");

        final FidoSettings filter = new FidoSettings();
        filter.setOrgId(orgId);

        final List<FidoSettings> settingsList = this.findMatching(filter, con);

        // Zero rows yield fresh defaults for this orgId, and two or more throw ServiceException. A
        // caller cannot tell a stored row from defaults by the return value alone.
        if (settingsList.isEmpty()) {
            return createDefaultSettings(orgId);
        } else if (settingsList.size() > 1) {
            throw new ServiceException("Found " + settingsList.size() + " entries in FidoSettings for orgid '" + orgId + "'. Must be exactly 1!");
        } else {
            return settingsList.get(0);
        }
    }

    /**
     * settings must not be null, since getOrgId is called on it before any check.
     */
    public void saveSettings(FidoSettings settings, Connection con) throws ServiceException, SQLException, MaxLengthException, DatabaseException {
        if (settings.getOrgId() == null)
            throw new ServiceException("Cannot update fido settings for an orgid because orgid is null!");

        // check if already exists
        final FidoSettings filter = new FidoSettings();
        filter.setOrgId(settings.getOrgId());

        // The existence check uses a filter holding only the orgId, so an organization gets a row
        // inserted on its first save and updated on later saves.
        if (this.findMatching(filter, con).isEmpty()) {
            this.insert(settings, con);
        } else {
            this.updateMatching(settings, filter, con);
        }
    }

    /**
     * Both timeouts are set to 600 and maxDevices to 0. Platform and cross-platform authenticators
     * are both allowed, attestation preference is DIRECT, and AAGUID restriction and metadata are
     * off.
     */
    private static FidoSettings createDefaultSettings(Long orgId) {
        final FidoSettings defaultSettings = new FidoSettings();
        defaultSettings.setOrgId(orgId);
        defaultSettings.setRegTimeout(600L);
        defaultSettings.setAuthTimeout(600L);
        defaultSettings.setMaxDevices(0L);
        defaultSettings.setAaguidRestricted(false);
        defaultSettings.setAttestationPreference(AttestationPreference.DIRECT.getValue());
        defaultSettings.setUserVerification(true);
        defaultSettings.setResidentKey(true);
        defaultSettings.setAttestationRequired(true);
        defaultSettings.setAllowPlatform(true);
        defaultSettings.setAllowCrossPlatform(true);
        defaultSettings.setAllowAaguidsOnly(false);
        defaultSettings.setEnableMetadata(false);
        return defaultSettings;
    }
}
