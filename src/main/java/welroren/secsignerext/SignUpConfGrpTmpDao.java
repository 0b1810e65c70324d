package welroren.secsignerext;

import welroren.user.bo.SignUpConfGrpTmp;

/**
 * Data access for the group templates a sign-up configuration puts new users in (SignUpConfGrpTmp rows).
 */
public class SignUpConfGrpTmpDao extends BaseDao<SignUpConfGrpTmp> {

    public SignUpConfGrpTmpDao(RequestContext requestContext, DaoConfig daoConfig) {
        super(requestContext, daoConfig);
    }

    @Override
    protected SignUpConfGrpTmp newEntity() {
        return new SignUpConfGrpTmp();
    }
}
