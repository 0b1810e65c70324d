/*
 * Declares the StripeSub operations on top of the generic EntityDao, and StripeSubService
 * implements them. The NotNull and Nullable marks state which arguments must be given and which
 * results may be absent.
 */
package welroren.secsignerext;

import java.util.Date;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.mobile.bo.StripeSub;

public interface StripeSubServiceInterface extends EntityDao<StripeSub> {
    /**
     * Returns the id of the newly stored row. The three card arguments are the only optional ones.
     */
    @NotNull
    Long createStripeSub(
            @NotNull final Long orgId,
            @NotNull final Date created,
            @NotNull final Long stripeTaId,
            @NotNull final String subscriptionId,
            @NotNull final Long userIdId,
            @NotNull final String userName,
            @NotNull final String subscriptionStatus,
            @NotNull final Date currentPeriodStart,
            @NotNull final Date currentPeriodEnd,
            @NotNull final Boolean cancelAtPeriodEnd,
            @NotNull final String currency,
            @NotNull final Long amountTotal,
            @NotNull final String paymentType,
            @Nullable final String cardBrand,
            @Nullable final String cardLast4,
            @Nullable final String cardFingerprint
    ) throws DaoException;

    /**
     * Only subscriptionId is required; every value argument may be null.
     */
    void updateStripeSub(
            @NotNull final String subscriptionId,
            @Nullable final String subscriptionStatus,
            @Nullable final Date currentPeriodStart,
            @Nullable final Date currentPeriodEnd,
            @Nullable final Boolean cancelAtPeriodEnd,
            @Nullable final String currency,
            @Nullable final Long amountTotal,
            @Nullable final String paymentType,
            @Nullable final String cardBrand,
            @Nullable final String cardLast4,
            @Nullable final String cardFingerprint
    ) throws DaoException;

    /**
     * Returns the number of rows removed and reports failure as ServiceException rather than
     * DaoException.
     */
    long deleteStripeSubsByOrgId(@NotNull Long orgId) throws ServiceException;

    /**
     * May return null when the user has no row.
     */
    @Nullable
    StripeSub getStripeSubByUserId(
            @NotNull final  Long userIdId
    ) throws DaoException;

    /**
     * Takes several org ids and one sub id, and deletes only within those orgs.
     */
    void deleteStripeSub(
            @NotNull final List<Long> orgIds,
            @NotNull final  Long subId
    ) throws DaoException;

    @Nullable
    StripeSub getStripeSubBySubscriptionId(
            @NotNull final String subscriptionId
    ) throws DaoException;

    /**
     * May return null when no row links to that StripeTA id.
     */
    @Nullable
    StripeSub getStripeSubByTaId(
            @NotNull final Long stripeTaId
    ) throws DaoException;

    /**
     * Declared never null; the service returns the list that findMatching gives for the org.
     */
    @NotNull
    List<StripeSub> getStripeSubsByOrgId(
            @NotNull final  Long orgID
    ) throws DaoException;

    /**
     * Rebinds one row, by id, to a user and org on another tenant.
     */
    void migrateStripeSub(
            @NotNull final Long stripeSubId,
            @NotNull final Long userIdIdOnTenant,
            @NotNull final Long orgIdOfTenant
    ) throws DaoException;
}
