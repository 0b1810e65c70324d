package welroren.secsignerext;

import welroren.mobile.bo.StripeSubUsrType;

/**
 * DAO of the user types bought with a subscription ({@link StripeSubUsrType}).
 */
public class StripeSubUsrTypeMapper extends BaseDao<StripeSubUsrType> {

    public StripeSubUsrTypeMapper(RequestContext requestContext, DaoConfig daoConfig) {
        super(requestContext, daoConfig);
    }

    @Override
    protected StripeSubUsrType newEntity() {
        return new StripeSubUsrType();
    }
}
