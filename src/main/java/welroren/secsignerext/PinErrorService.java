package welroren.secsignerext;

import welroren.pintan.bo.PinError;

/**
 * Data access for the failed PIN entries of PIN accounts (PinError rows).
 */
public class PinErrorService extends BaseDao<PinError> {

    public PinErrorService(RequestContext requestContext, DaoConfig daoConfig) {
        super(requestContext, daoConfig);
    }

    @Override
    protected PinError newEntity() {
        return new PinError();
    }
}
