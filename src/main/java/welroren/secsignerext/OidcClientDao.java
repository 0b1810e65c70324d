package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Objects;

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

    /**
     * Deletes all rows of the org.
     *
     * @return the number of rows deleted
     */
    public long deleteByOrgId(Long orgId, Connection connection) throws ServiceException, SQLException {
        OidcClient filter = new OidcClient();
        filter.setOrgId(Objects.requireNonNull(orgId, "orgId"));
        return deleteMatching(filter, connection);
    }
}
