package welroren.secsignerext;

import welroren.mobile.bo.AccessToken;

/**
 * Data access for the SSO access tokens issued to SecSign IDs (AccessToken rows).
 */
public class AccessTokenDao extends BaseDao<AccessToken> {

    public AccessTokenDao(RequestContext requestContext, DaoConfig daoConfig) {
        super(requestContext, daoConfig);
    }

    @Override
    protected AccessToken newEntity() {
        return new AccessToken();
    }
}
