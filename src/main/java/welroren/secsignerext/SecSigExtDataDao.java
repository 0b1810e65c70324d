/*
 * Data access object for SecSigExtData built on AssociationInserter rather than BaseDao; newEntity
 * supplies new SecSigExtData instances.
 */
package welroren.secsignerext;

import welroren.secpki.bo.SecSigExtData;

public class SecSigExtDataDao extends AssociationInserter<SecSigExtData> {

    public SecSigExtDataDao(RequestContext context, DaoConfig daoConfig){
        super(context, daoConfig);
    }

    @Override
    protected SecSigExtData newEntity() {
        return new SecSigExtData();
    }
    
}
