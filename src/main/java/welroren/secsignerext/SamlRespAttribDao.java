package welroren.secsignerext;

import welroren.mobile.bo.SamlRespAttrib;

/**
 * DAO of the attributes put into the SAML responses of this server's identity provider
 * ({@link SamlRespAttrib} rows).
 */
public class SamlRespAttribDao extends BaseDao<SamlRespAttrib> {

    public SamlRespAttribDao(RequestContext requestContext, DaoConfig daoConfig) {
        super(requestContext, daoConfig);
    }

    @Override
    protected SamlRespAttrib newEntity() {
        return new SamlRespAttrib();
    }
}
