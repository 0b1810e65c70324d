/*
 * Data access for global login settings, built on BaseDao's query-by-example: each method fills a
 * fresh GlobLoginSetting with only the fields to match and passes it to findMatching or
 * deleteMatching on the caller's connection.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import welroren.mobile.bo.GlobLoginSetting;

public class GlobLoginSettingDao extends BaseDao<GlobLoginSetting> {

    public GlobLoginSettingDao(RequestContext requestContext, DaoConfig daoConfig) {
        super(requestContext, daoConfig);
    }

    public long deleteByIdentityProvider(Long idpId, String provider, Connection connection) throws ServiceException {
        final GlobLoginSetting qbe = new GlobLoginSetting();
        // The provider string picks the column to match, "OIDC" or "SAML"; provider must not be
        // null, since equals is called on it.
        if (provider.equals("OIDC")) {
            qbe.setOidcIdentityProvId(idpId);
        } else if (provider.equals("SAML")) {
            qbe.setSamlIdentityProvId(idpId);
        }
        long count = 0;

        // SQL failures are rethrown as a ServiceException that keeps the cause.
        try {
            count = deleteMatching(qbe, connection);
            Logger.logSevere("Removed " + count + " entries from LoginSettings table with id the Identity Provider id '" + idpId + "'");
        } catch (SQLException e) {
            throw new ServiceException("Could not delete the LoginSettings with Identity Provider id '" + idpId + "' " + e.getMessage(), e);
        }
        // Deleting nothing is not an error; it is only logged, and 0 is returned.
        if (count == 0) {
            Logger.logSevere("No LoginSettings found to delete");
        }
        return count;
    }

    @Override
    protected GlobLoginSetting newEntity() {
        return new GlobLoginSetting();
    }

    @NotNull
    public List<GlobLoginSetting> findByOrgId(Long orgId, Connection resource) throws SQLException, ServiceException {
        // A null org id is rejected before the query runs.
        if (orgId == null) {
            throw new ServiceException("Cannot get list of global login settings. Org ID is null.");
        }
        final GlobLoginSetting qbe = new GlobLoginSetting();
        qbe.setOrgId(orgId);
        return findMatching(qbe, resource);
    }
}
