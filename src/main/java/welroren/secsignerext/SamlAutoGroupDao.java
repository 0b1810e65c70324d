package welroren.secsignerext;

import welroren.mobile.bo.SamlAutoGroup;

/**
 * DAO of the user groups assigned automatically to users logging in through SAML
 * ({@link SamlAutoGroup} rows).
 */
public class SamlAutoGroupDao extends BaseDao<SamlAutoGroup> {

    public SamlAutoGroupDao(RequestContext requestContext, DaoConfig daoConfig) {
        super(requestContext, daoConfig);
    }

    @Override
    protected SamlAutoGroup newEntity() {
        return new SamlAutoGroup();
    }
}
