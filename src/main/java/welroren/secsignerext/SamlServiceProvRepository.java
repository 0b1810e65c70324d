package welroren.secsignerext;

import welroren.mobile.bo.SamlServiceProv;

/**
 * DAO of the SAML service providers registered for the organisations ({@link SamlServiceProv} rows).
 */
public class SamlServiceProvRepository extends BaseDao<SamlServiceProv> {

    public SamlServiceProvRepository(RequestContext requestContext, DaoConfig daoConfig) {
        super(requestContext, daoConfig);
    }

    @Override
    protected SamlServiceProv newEntity() {
        return new SamlServiceProv();
    }
}
