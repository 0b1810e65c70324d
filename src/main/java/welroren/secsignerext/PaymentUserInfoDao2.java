/*
 * Binds BaseDao to PaymentUserInfo beans, with newEntity handing BaseDao a fresh, non-null
 * PaymentUserInfo for its generic operations.
 */
package welroren.secsignerext;

import org.jetbrains.annotations.NotNull;

import welroren.mobile.bo.PaymentUserInfo;

/**
 * DAO for {@link PaymentUserInfo} beans.
 */
public class PaymentUserInfoDao2 extends BaseDao<PaymentUserInfo>{

    public PaymentUserInfoDao2(RequestContext context, DaoConfig mappingInfo) {
        super(context, mappingInfo);
    }

    @Override
    protected @NotNull PaymentUserInfo newEntity() {
        return new PaymentUserInfo();
    }
}
