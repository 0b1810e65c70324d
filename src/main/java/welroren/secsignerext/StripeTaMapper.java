/*
 * Binds the generic BaseDao to StripeTA rows and supplies the entity type through newEntity.
 */
package welroren.secsignerext;

import welroren.mobile.bo.StripeTA;

/**
 * DAO of the payment-provider transactions ({@link StripeTA}).
 */
public class StripeTaMapper extends BaseDao<StripeTA> {

    public StripeTaMapper(RequestContext requestContext, DaoConfig daoConfig) {
        super(requestContext, daoConfig);
    }

    /**
     * Returns a new, empty StripeTA on every call.
     */
    @Override
    protected StripeTA newEntity() {
        return new StripeTA();
    }
}
