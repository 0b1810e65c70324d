package welroren.secsignerext;

import welroren.user.bo.SignUpConfUsrGrp;

/**
 * Data access for the user groups a sign-up configuration puts new users in (SignUpConfUsrGrp rows).
 */
public class SignUpConfUsrGrpDao extends BaseDao<SignUpConfUsrGrp> {

    public SignUpConfUsrGrpDao(RequestContext requestContext, DaoConfig daoConfig) {
        super(requestContext, daoConfig);
    }

    @Override
    protected SignUpConfUsrGrp newEntity() {
        return new SignUpConfUsrGrp();
    }
}
