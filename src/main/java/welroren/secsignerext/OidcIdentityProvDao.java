package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Objects;

import welroren.mobile.bo.OidcIdentityProv;

/**
 * This is the DAO for the OIDC Identity Providers configuration.
 * <p>
 * Data is read and written as {@link OidcIdentityProv} beans
 *  
 *
 */
@ServiceBinding(service = OidcSpConfigService.class)
public class OidcIdentityProvDao extends BaseDao<welroren.mobile.bo.OidcIdentityProv>
{
    
    public OidcIdentityProvDao(RequestContext context, DaoConfig mappingInfo)
    {
        super(context, mappingInfo);
    }

    /**
     * Each call returns a new OidcIdentityProv bean, so no instance is shared between calls.
     */
    @Override
    protected OidcIdentityProv newEntity()
    {
        return new OidcIdentityProv();
    }

    /**
     * The identity provider with this id, which must belong to the org.
     *
     * @throws ServiceException when the org has no identity provider with this id
     */
    public OidcIdentityProv findIdentityProvider(Long id, Long orgId, Connection connection) throws ServiceException, SQLException {
        welroren.mobile.bo.OidcIdentityProv filter = new welroren.mobile.bo.OidcIdentityProv();
        filter.setId(Objects.requireNonNull(id, "id"));
        filter.setOrgId(Objects.requireNonNull(orgId, "orgId"));
        OidcIdentityProv provider = findFirstMatching(filter, connection);
        if (provider == null) {
            throw new ServiceException("The OIDC identity provider " + id + " of the org " + orgId + " does not exist.");
        }
        return provider;
    }

    /**
     * Deletes all rows of the org.
     *
     * @return the number of rows deleted
     */
    public long deleteByOrgId(Long orgId, Connection connection) throws ServiceException, SQLException {
        welroren.mobile.bo.OidcIdentityProv filter = new welroren.mobile.bo.OidcIdentityProv();
        filter.setOrgId(Objects.requireNonNull(orgId, "orgId"));
        return deleteMatching(filter, connection);
    }
}
