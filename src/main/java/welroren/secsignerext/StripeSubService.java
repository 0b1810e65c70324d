/*
 * Stores and queries StripeSub rows, one per subscription, through a repository base class that
 * works by example. Each method fills a fresh StripeSub with only the fields it filters on and
 * passes it to findMatching, findFirstMatching, updateMatching or deleteMatching; updates pass a
 * second StripeSub that holds the new values. The base class gets its mapper from getDao, blank
 * entities from newEntity and the request's injected connection from getConnection. Those three
 * hooks are the only shared state.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.mobile.bo.StripeSub;

@ServiceComponent(type = ApplicationType.IDSERVER, scope = ServiceScope.REQUEST, async = true)
public class StripeSubService extends AbstractRepository<StripeSub> implements StripeSubServiceInterface {
    /**
     * Connection injected for the current request. getConnection hands it to the repository base,
     * so every query in this class runs on it.
     */
    @Injected
    private Connection connection;

    /**
     * Mapper the base repository uses to run example-based queries against StripeSub rows.
     */
    @Override
    protected BaseDao<StripeSub> getDao() {
        return DaoFactory.getDao(StripeSubMapper.class);
    }

    @Override
    protected StripeSub newEntity() {
        return new StripeSub();
    }
    @Override
    protected Connection getConnection() {
        return connection;
    }

    /**
     * Inserts one new row from the given values and returns the id the saved entity carries. A
     * null among the required arguments fails with NullPointerException before anything is
     * written.
     */
    @Override
    @NotNull
    public Long createStripeSub(
            @NotNull Long orgId,
            @NotNull Date created,
            @NotNull Long stripeTaId,
            @NotNull String subscriptionId,
            @NotNull Long userIdId,
            @NotNull String userName,
            @NotNull String subscriptionStatus,
            @NotNull Date currentPeriodStart,
            @NotNull Date currentPeriodEnd,
            @NotNull Boolean cancelAtPeriodEnd,
            @NotNull String currency,
            @NotNull Long amountTotal,
            @NotNull String paymentType,
            @Nullable String cardBrand,
            @Nullable String cardLast4,
            @Nullable String cardFingerprint
    ) throws DaoException {
        // Only the three card fields may be null. Each other argument is checked here, so a
        // missing one is reported by its name in the message.
        Objects.requireNonNull(orgId, "Can't add StripeSub for null orgId");
        Objects.requireNonNull(created, "Can't add StripeSub for null created");
        Objects.requireNonNull(stripeTaId, "Can't add StripeSub for null stripeTaId");
        Objects.requireNonNull(subscriptionId, "Can't add StripeSub for null subscriptionId");
        Objects.requireNonNull(userIdId, "Can't add StripeSub for null userIdId");
        Objects.requireNonNull(userName, "Can't add StripeSub for null userName");
        Objects.requireNonNull(subscriptionStatus, "Can't add StripeSub for null subscriptionStatus");
        Objects.requireNonNull(currentPeriodStart, "Can't add StripeSub for null currentPeriodStart");
        Objects.requireNonNull(currentPeriodEnd, "Can't add StripeSub for null currentPeriodEnd");
        Objects.requireNonNull(cancelAtPeriodEnd, "Can't add StripeSub for null cancelAtPeriodEnd");
        Objects.requireNonNull(currency, "Can't add StripeSub for null currency");
        Objects.requireNonNull(amountTotal, "Can't add StripeSub for null amountTotal");
        Objects.requireNonNull(paymentType, "Can't add StripeSub for null paymentType");
        StripeSub stripeSub = new StripeSub();
        stripeSub.setOrgId(orgId);
        stripeSub.setCreatedDate(created);
        stripeSub.setStripeTAId(stripeTaId);
        stripeSub.setSubscriptionId(subscriptionId);
        stripeSub.setUserIdId(userIdId);
        stripeSub.setUserName(userName);
        stripeSub.setStatus(subscriptionStatus);
        stripeSub.setCurrentPeriodStart(currentPeriodStart);
        stripeSub.setCurrentPeriodEnd(currentPeriodEnd);
        stripeSub.setCancelAtPeriodEnd(cancelAtPeriodEnd);
        stripeSub.setPriceCurrency(currency);
        stripeSub.setPriceAmount(amountTotal);
        stripeSub.setCardBrand(cardBrand);
        stripeSub.setCardLast4(cardLast4);
        stripeSub.setCardFingerprint(cardFingerprint);
        stripeSub.setPaymentType(paymentType);
        // The id is read from the same entity object after save, so it is whatever save assigned
        // to it.
        this.save(stripeSub);
        return stripeSub.getId();
    }

    /**
     * Rewrites the status, billing period, price, payment type and card fields of every row with
     * this subscription id. Org, user and StripeTA links are never part of the values here. Value
     * arguments may be null, and updateMatching decides how a null is written.
     */
    @Override
    public void updateStripeSub(
            @NotNull String subscriptionId,
            @Nullable String subscriptionStatus,
            @Nullable Date currentPeriodStart,
            @Nullable Date currentPeriodEnd,
            @Nullable Boolean cancelAtPeriodEnd,
            @Nullable String currency,
            @Nullable Long amountTotal,
            @Nullable String paymentType,
            @Nullable String cardBrand,
            @Nullable String cardLast4,
            @Nullable String cardFingerprint
    ) throws DaoException {
        Objects.requireNonNull(subscriptionId, "Can't update StripeSub for null subscriptionId");
        // Only subscriptionId is set on the criteria, so rows are matched by that one column.
        StripeSub subCriteria = new StripeSub();
        subCriteria.setSubscriptionId(subscriptionId);
        StripeSub values = new StripeSub();
        values.setStatus(subscriptionStatus);
        values.setCurrentPeriodStart(currentPeriodStart);
        values.setCurrentPeriodEnd(currentPeriodEnd);
        values.setCancelAtPeriodEnd(cancelAtPeriodEnd);
        values.setPriceCurrency(currency);
        values.setPriceAmount(amountTotal);
        values.setPaymentType(paymentType);
        values.setCardBrand(cardBrand);
        values.setCardLast4(cardLast4);
        values.setCardFingerprint(cardFingerprint);
        this.updateMatching(subCriteria, values);
    }

    /**
     * Removes all rows of one org and returns how many went. A DaoException is wrapped in
     * ServiceException with the org id in its message.
     */
    @Override
    public long deleteStripeSubsByOrgId(@NotNull final Long orgId) throws ServiceException {
        Objects.requireNonNull(orgId, "Can't delete StripeSub for null orgId");
        StripeSub subCriteria = new StripeSub();
        subCriteria.setOrgId(orgId);
        try { return this.deleteMatching(subCriteria); }
        catch (DaoException daoException) {
            throw new ServiceException("Can't delete StripeSub for orgId " + orgId, daoException);
        }
    }

    /**
     * Returns the first row for the user, or null when there is none. When a user has several
     * rows, findFirstMatching decides which comes first.
     */
    @Override
    @Nullable
    public StripeSub getStripeSubByUserId(
            @NotNull final Long userIdId
    ) throws DaoException {
        Objects.requireNonNull(userIdId, "Can't get StripeSub for null userIdId");
        StripeSub subCriteria = new StripeSub();
        subCriteria.setUserIdId(userIdId);
        return findFirstMatching(subCriteria);
    }

    /**
     * Deletes rows whose StripeSubId field equals subId, once per org in orgIds, and logs the
     * total deleted.
     */
    @Override
    public void deleteStripeSub(
            @NotNull final List<Long> orgIds,
            @NotNull final Long subId
    ) throws DaoException {
        Objects.requireNonNull(orgIds, "Can't delete StripeSub for null orgIds");
        Objects.requireNonNull(subId, "Can't delete StripeSub for null stripeSubId");
        StripeSub stripeSubCriteria = new StripeSub();
        stripeSubCriteria.setStripeSubId(subId);
        long deleteCount = 0;
        // The one criteria object is reused, and each pass overwrites its org id, so every delete
        // matches subId plus the current org only. Null entries are skipped, and an empty list
        // deletes nothing but still logs 0. Example: orgIds [4, null, 9] with one match in org 9
        // deletes 0, skips null, deletes 1 and logs a total of 1.
        for (Long orgId : orgIds) {
            if (orgId == null) {
                continue;
            }
            stripeSubCriteria.setOrgId(orgId);
            deleteCount += this.deleteMatching(stripeSubCriteria);
        }
        Logger.logInfo("Deleted " + deleteCount + " StripeSub objects for StripeSubId " + subId);
    }

    /**
     * Matches on subscription id alone and returns the first hit as given by findFirstMatching.
     */
    @Override
    @NotNull
    public StripeSub getStripeSubBySubscriptionId(
            @NotNull final String subscriptionId
    ) throws DaoException {
        Objects.requireNonNull(subscriptionId, "Can't get StripeSub for null subscriptionId");
        StripeSub subCriteria = new StripeSub();
        subCriteria.setSubscriptionId(subscriptionId);
        return findFirstMatching(subCriteria);
    }

    /**
     * Returns the first row linked to the given StripeTA id, or null when there is none.
     */
    @Override
    @Nullable
    public StripeSub getStripeSubByTaId(
            @NotNull final Long stripeTaId
    ) throws DaoException {
        Objects.requireNonNull(stripeTaId, "Can't get StripeSub for null stripeTaId");
        StripeSub subCriteria = new StripeSub();
        subCriteria.setStripeTAId(stripeTaId);
        return findFirstMatching(subCriteria);
    }

    /**
     * Returns every row of the org, in the order findMatching yields.
     */
    @Override
    @NotNull
    public List<StripeSub> getStripeSubsByOrgId(
            @NotNull final  Long orgID
    ) throws DaoException {
        Objects.requireNonNull(orgID, "Can't get StripeSub for null orgID");
        StripeSub subCriteria = new StripeSub();
        subCriteria.setOrgId(orgID);
        return this.findMatching(subCriteria);
    }

    /**
     * Moves one row, chosen by its own id, to another user and org by rewriting only userIdId and
     * orgId.
     */
    @Override
    public void migrateStripeSub(
            @NotNull final Long stripeSubId,
            @NotNull final Long userIdIdOnTenant,
            @NotNull final Long orgIdOfTenant
    ) throws DaoException {
        Objects.requireNonNull(stripeSubId, "Can't update StripeSub for null stripeSubId");
        Objects.requireNonNull(stripeSubId, "Can't update StripeSub for null userIdIdOnTenant");
        Objects.requireNonNull(stripeSubId, "Can't update StripeSub for null orgIdOfTenant");
        StripeSub stripeSubCriteria = new StripeSub();
        stripeSubCriteria.setId(stripeSubId);
        StripeSub values = new StripeSub();
        values.setUserIdId(userIdIdOnTenant);
        values.setOrgId(orgIdOfTenant);
        long updatedCount = this.updateMatching(stripeSubCriteria, values);
        // Only exactly one updated row counts as success. A count of 0 for an unknown id, or more
        // than one, throws DaoException, so a migration that did not happen is never silent.
        if (updatedCount == 1) {
            Logger.logInfo("Migrated Stripe Sub with ID " +
                    stripeSubId + " to UserIdId " + userIdIdOnTenant + " on Tenant " + orgIdOfTenant);
        }
        else {
            throw new DaoException("Can't migrate Stripe Sub because the update count is " + updatedCount);
        }
    }
}
