package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.mobile.bo.SamlIdentityProv;

/**
 * Data access for the SAML identity providers an organization logs its users in with.
 */
public class SamlIdentityProvDao extends BaseDao<SamlIdentityProv> {

    public SamlIdentityProvDao(RequestContext requestContext, DaoConfig config) {
        super(requestContext, config);
    }

    @Override
    protected SamlIdentityProv newEntity() {
        return new SamlIdentityProv();
    }

    /**
     * Returns the SAML identity provider of the org, or null if it has none.
     */
    public SamlIdentityProv findByOrgId(Long orgId, Connection connection) throws ServiceException {
        final SamlIdentityProv filter = new SamlIdentityProv();
        filter.setOrgId(orgId);
        try {
            return findFirstMatching(filter, connection);
        } catch (SQLException e) {
            throw new ServiceException("Cannot read the SAML identity provider of org " + orgId + ": " + e.getMessage(), e);
        }
    }
}
