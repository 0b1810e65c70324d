package welroren.secsignerext;

/**
 * Data access for the step signers of bulk sign processes (BulkSignatureProcessStepSigner rows).
 */
public class BulkSignProcessStepSignerDao extends BaseDao<BulkSignatureProcessStepSigner> {

    public BulkSignProcessStepSignerDao(RequestContext requestContext, DaoConfig daoConfig) {
        super(requestContext, daoConfig);
    }

    @Override
    protected BulkSignatureProcessStepSigner newEntity() {
        return new BulkSignatureProcessStepSigner();
    }
}
