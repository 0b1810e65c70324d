/*
 * Binds the generic BaseDao to StripeSub rows and supplies the entity type through newEntity.
 */
package welroren.secsignerext;

import welroren.mobile.bo.StripeSub;

/**
 * DAO of the payment-provider subscriptions ({@link StripeSub}).
 */
public class StripeSubMapper extends BaseDao<StripeSub> {

    public StripeSubMapper(RequestContext requestContext, DaoConfig daoConfig) {
        super(requestContext, daoConfig);
    }

    /**
     * Returns a new, empty StripeSub on every call.
     */
    @Override
    protected StripeSub newEntity() {
        return new StripeSub();
    }
}
