/*
 * Binds the generic BaseDao to StripeConfig rows; StripeService gets it from DaoFactory to save
 * settings, update them by orgId and insert them.
 */
package welroren.secsignerext;

import welroren.mobile.bo.StripeConfig;

/**
 * DAO of the organisations' payment-provider settings ({@link StripeConfig}).
 */
public class StripeConfigDao2 extends BaseDao<StripeConfig> {

    public StripeConfigDao2(RequestContext requestContext, DaoConfig daoConfig) {
        super(requestContext, daoConfig);
    }

    @Override
    protected StripeConfig newEntity() {
        return new StripeConfig();
    }
}
