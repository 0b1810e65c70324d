/*
 * Data access object for IdentifiedUser rows; newEntity is its only override and returns a new
 * IdentifiedUser.
 */
package welroren.secsignerext;

import welroren.secpki.bo.IdentifiedUser;

public class IdentifiedUserDao extends BaseDao<IdentifiedUser> {

    public IdentifiedUserDao(RequestContext context, DaoConfig daoConfig){
        super(context, daoConfig);
    }

    @Override
    protected IdentifiedUser newEntity() {
        return new IdentifiedUser();
    }

}
