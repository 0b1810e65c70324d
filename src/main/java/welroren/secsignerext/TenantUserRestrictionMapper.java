package welroren.secsignerext;

import welroren.mobile.bo.TenantUserRestri;

/**
 * Data access for the limits of users per user type of tenants (TenantUserRestri rows); the
 * BaseDao behind {@link TenantUserRestrictionDaoImpl}.
 */
public class TenantUserRestrictionMapper extends BaseDao<TenantUserRestri> {

    public TenantUserRestrictionMapper(RequestContext requestContext, DaoConfig daoConfig) {
        super(requestContext, daoConfig);
    }

    @Override
    protected TenantUserRestri newEntity() {
        return new TenantUserRestri();
    }
}
