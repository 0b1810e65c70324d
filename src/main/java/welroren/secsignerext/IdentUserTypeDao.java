/*
 * Data access object for IdentUserType rows; newEntity is its only override and returns a new
 * IdentUserType.
 */
package welroren.secsignerext;

import welroren.secpki.bo.IdentUserType;

public class IdentUserTypeDao extends BaseDao<IdentUserType> {

    public IdentUserTypeDao(RequestContext context, DaoConfig daoConfig){
        super(context, daoConfig);
    }

    @Override
    protected IdentUserType newEntity() {
        return new IdentUserType();
    }

}
