package welroren.secsignerext;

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
}
