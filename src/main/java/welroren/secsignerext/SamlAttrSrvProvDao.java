package welroren.secsignerext;

import welroren.mobile.bo.SamlAttrSrvProv;

/**
 * DAO of the links between SAML response attributes and the service providers they are sent to
 * ({@link SamlAttrSrvProv} rows).
 */
public class SamlAttrSrvProvDao extends BaseDao<SamlAttrSrvProv> {

    public SamlAttrSrvProvDao(RequestContext requestContext, DaoConfig daoConfig) {
        super(requestContext, daoConfig);
    }

    @Override
    protected SamlAttrSrvProv newEntity() {
        return new SamlAttrSrvProv();
    }
}
