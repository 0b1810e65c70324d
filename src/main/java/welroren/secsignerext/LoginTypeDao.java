package welroren.secsignerext;

import welroren.mobile.bo.LoginType;

/**
 * Data Access Operations for entity {@link LoginType}. All queries come from BaseDao.
 */
public class LoginTypeDao extends BaseDao<LoginType> {

    public LoginTypeDao(RequestContext requestContext, DaoConfig daoConfig) {
        super(requestContext, daoConfig);
    }

    @Override
    protected LoginType newEntity() {
        return new LoginType();
    }
}
