/*
 * Contract for per-user, per-org payment data: a Stripe customer id and a user type. It offers
 * read, set and remove operations keyed on userIdId and orgId, plus bulk deletes by org or user
 * and a count per org and user type.
 */
package welroren.secsignerext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.mobile.bo.PaymentUserInfo;

public interface PaymentUserInfoDao extends EntityDao<PaymentUserInfo> {
    @Nullable String findStripeCustomerId(@NotNull Long userIdId, @NotNull Long orgId) throws DaoException;

    @Nullable Long findUserType(@NotNull Long userIdId, @NotNull Long orgId) throws DaoException;

    void setStripeCustomerId(@NotNull String stripeCustomerId, @NotNull Long userIdId, @NotNull Long orgId) throws DaoException;

    void setUserType(@NotNull Long userType, @NotNull Long userIdId, @NotNull Long orgId) throws DaoException;

    void removeUserType(@NotNull Long userIdId, @NotNull Long orgId) throws DaoException;

    /**
     * The two bulk deletes declare ServiceException rather than DaoException and return the count
     * from deleteMatching.
     */
    long deleteByOrgId(@NotNull Long orgId) throws ServiceException;

    long deleteByUserId(@NotNull Long userIdId) throws ServiceException;

    /**
     * Takes orgId first and userType second; the count is per org and user type, not per user.
     */
    int countByUserAndOrg(@NotNull Long orgId, @NotNull Long userType) throws DaoException;

    @Nullable PaymentUserInfo findPaymentUserInfo(@NotNull Long userIdId, @NotNull Long orgId) throws DaoException;
	
}
