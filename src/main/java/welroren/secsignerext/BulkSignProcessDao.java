package welroren.secsignerext;

import welroren.workflow.bo.BulkSignProcess;

/**
 * Data access for the bulk sign processes (BulkSignProcess rows: the portfolio of a bulk signature
 * and the signer data it was started with).
 */
public class BulkSignProcessDao extends BaseDao<BulkSignProcess> {

    public BulkSignProcessDao(RequestContext requestContext, DaoConfig daoConfig) {
        super(requestContext, daoConfig);
    }

    @Override
    protected BulkSignProcess newEntity() {
        return new BulkSignProcess();
    }
}
