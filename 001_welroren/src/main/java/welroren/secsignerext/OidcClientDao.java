package welroren.secsignerext;

import welroren.mobile.bo.OidcClient;

/**
 * This is the DAO for the {@link OidcClient} configuration, bound to the
 * {@link OidcIdpConfigService}.
 */
@ServiceBinding(service = OidcIdpConfigService.class)
public class OidcClientDao extends BaseDao<OidcClient>
{
    public OidcClientDao(RequestContext context, DaoConfig mappingInfo)
    {
        super(context, mappingInfo);
    }
    
    /**
     * Each call returns a new OidcClient bean, so no instance is shared between calls.
     */
    @Override
    protected OidcClient newEntity()
    {
        return new OidcClient();
    }
}
