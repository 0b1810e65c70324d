package welroren.secsignerext;

import welroren.mobile.bo.TransRelHstry;

/**
 * Data access for the transaction release history of SecSign IDs (TransRelHstry rows).
 */
public class TransRelHstryDao extends BaseDao<TransRelHstry> {

    public TransRelHstryDao(RequestContext requestContext, DaoConfig daoConfig) {
        super(requestContext, daoConfig);
    }

    @Override
    protected TransRelHstry newEntity() {
        return new TransRelHstry();
    }
}
