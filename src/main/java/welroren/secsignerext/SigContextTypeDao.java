/*
 * Data access object for SigContextType rows; newEntity is its only override and returns a new
 * SigContextType.
 */
package welroren.secsignerext;

import welroren.secpki.bo.SigContextType;

public class SigContextTypeDao extends BaseDao<SigContextType> {

    public SigContextTypeDao(RequestContext context, DaoConfig daoConfig){
        super(context, daoConfig);
    }

    @Override
    protected SigContextType newEntity() {
        return new SigContextType();
    }
    
}
