/*
 * Data access object for SecSigOcspResp built on AssociationInserter rather than BaseDao;
 * newEntity supplies new SecSigOcspResp instances.
 */
package welroren.secsignerext;

import welroren.secpki.bo.SecSigOcspResp;

public class SecSigOcspRespDao extends AssociationInserter<SecSigOcspResp> {

    public SecSigOcspRespDao(RequestContext context, DaoConfig daoConfig){
        super(context, daoConfig);
    }

    @Override
    protected SecSigOcspResp newEntity() {
        return new SecSigOcspResp();
    }
    
}
