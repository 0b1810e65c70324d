/*
 * Records checkout sessions as StripeTA rows keyed by checkout session id. createStripeTa inserts
 * an unfulfilled row, and recordStatus later copies status, payment intent and customer details
 * from a session JSON object into it. Other methods look rows up, move them to another tenant or
 * delete them. Deleting one record first removes its contingent through the injected contingent
 * service. Error handling differs by method: some rethrow as RestException or ServiceException,
 * others only log and return null or nothing.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.mobile.bo.StripeTA;

@ServiceComponent(type = ApplicationType.IDSERVER, scope = ServiceScope.REQUEST, async = false)
public class StripeTaService extends AbstractRepository<StripeTA> implements StripeTaDao {
    /**
     * Request connection that getConnection hands to the repository base.
     */
    @Injected
    private Connection connection;
    /**
     * Used only by deleteByIdsAndOrg, to remove the record's contingent before the record itself.
     */
    @Injected
    private StripeTaContingentServiceInterface contingentService;

    @Override
    protected BaseDao<StripeTA> getDao() {
        return DaoFactory.getDao(StripeTaMapper.class);
    }

    @Override
    protected StripeTA newEntity() {
        return new StripeTA();
    }

    @Override
    protected Connection getConnection() {
        return connection;
    }

    /**
     * Inserts a row stamped with the current time, with fulfilled set to false, and returns the id
     * the entity holds after save. paymentType is a primitive int widened to long, so it needs no
     * null check.
     */
    @Override
    @NotNull
    public Long createStripeTa(
            @NotNull final Long orgId,
            @NotNull final String checkoutSessionId,
            @NotNull final Long userIdId,
            @NotNull final String userName,
            final int paymentType,
            @NotNull final Boolean liveEnv,
            @NotNull final String paymentStatus,
            @NotNull final String checkoutSessionStatus
            ) throws RestException {
        Objects.requireNonNull(orgId, "orgId is null");
        Objects.requireNonNull(checkoutSessionId, "checkoutSessionId is null");
        Objects.requireNonNull(userIdId, "userIdId is null");
        Objects.requireNonNull(userName, "userName is null");
        Objects.requireNonNull(liveEnv, "liveEnv is null");
        Objects.requireNonNull(paymentStatus, "paymentStatus is null");
        Objects.requireNonNull(checkoutSessionStatus, "checkoutSessionStatus is null");

        StripeTA stripeTA = new StripeTA();
        stripeTA.setOrgId(orgId);
        stripeTA.setDateCreated(new Date());
        stripeTA.setCheckoutSessionId(checkoutSessionId);
        stripeTA.setUserIdId(userIdId);
        stripeTA.setUserName(userName);
        stripeTA.setFulfilled(Boolean.FALSE);
        stripeTA.setPaymentType((long)paymentType);
        stripeTA.setLiveEnv(liveEnv);
        stripeTA.setPaymentStatus(paymentStatus);
        stripeTA.setCheckoutStatus(checkoutSessionStatus);

        // A failed insert becomes RestException with status 500.
        try {
			this.save(stripeTA);
            return stripeTA.getId();
		} catch (DaoException e) {
            throw new RestException("Can't insert StripeTA", 500, e);
		}
    }

    /**
     * Deletes one record, but only if its id matches and its org is one of orgIds.
     */
    @Override
    public void deleteByIdsAndOrg(
            @NotNull final List<Long> orgIds,
            @NotNull final Long stripeTaId) throws RestException {
        // The contingent of stripeTaId is removed before the org filter below is applied. A
        // RestException from that call, for example for more than one contingent, stops the method
        // before the record is touched.
        Objects.requireNonNull(orgIds, "orgId is null");
        Objects.requireNonNull(stripeTaId, "stripeTaId is null");

        // Delete dependent Stripe Contingent Object
        contingentService.deleteContingentByTaId(stripeTaId);

        try {

            StripeTA stripeTACriteria = new StripeTA();
            stripeTACriteria.setId(stripeTaId);
            // The org filter is a condition over the whole orgIds list, so the record matches if
            // its org is any of them.
            stripeTACriteria.addCondition("orgId", 12, orgIds);

            long deleteCount = this.deleteMatching(stripeTACriteria);

            // Exactly one deleted row is expected. A count of 0, for example when the record's org
            // is not in orgIds, throws RestException with status 500.
            if (deleteCount == 1) {
                Logger.logSevere("Delete 1 StripeTA object for stripeTAId " + stripeTaId);
            } else {
                throw new RestException("Delete Count of " + deleteCount + " of StripeTA object for stripeTAId " + stripeTaId + " is unexcepted", 500);
            }

        } catch (DatabaseException | DaoException e) {
            throw new RestException("Can't delete StripeTA", 500, e);
        }


    }

    /**
     * Finds the record for a checkout session id. Zero matches, several matches and a DaoException
     * all log and return null, so callers cannot tell them apart and no checked exception escapes.
     */
    @Override
    @Nullable
    public StripeTA findByCode(
            @NotNull String id
    ) {
        Objects.requireNonNull(id, "checkoutSessionId is null");
        StripeTA stripeTA = new StripeTA();
        stripeTA.setCheckoutSessionId(id);
        try {
			List<StripeTA> stripeTAS = findMatching(stripeTA);
			if (stripeTAS.size() == 1) {
			    return stripeTAS.get(0);
            }
			else {
                Logger.logError("Can't find checkoutSessionId " + id + ". Size is " + stripeTAS.size());
			    return null;
            }
		} catch (DaoException e) {
			Logger.logStackTraceWithMessage(e, "Can't get StripeTA for checkoutSessionId " + id);
			return null;
		}
    }

    /**
     * Updates every row whose checkout session id equals the session's "id". It writes the session
     * and payment status, payment intent details, customer contact and address, and the given
     * fulfilled flag and date. A DaoException is logged, not rethrown.
     */
    @Override
    public void recordStatus(
            @NotNull  final JsonObject session,
            Boolean fulfilled,
            Date dateFulfilled
    ) {
        Objects.requireNonNull(session, "session is null");
        // Payment Intent
        String piStatus = null;
        String paymentIntentId = null;
        String paymentMethodUsed = null;
        Object payment_intent = session.get("payment_intent");
        // payment_intent is read only when it is an expanded JSON object; a bare id string or a
        // missing value leaves the three payment intent values null. The same holds for
        // payment_method inside it.
        if (payment_intent instanceof JsonObject) {
            JsonObject payment_intent_object = (JsonObject) payment_intent;
            piStatus = payment_intent_object.getString("status");
            paymentIntentId = payment_intent_object.getString("id");
            Object payment_method = payment_intent_object.get("payment_method");
            if (payment_method instanceof  JsonObject) {
                JsonObject payment_method_object = (JsonObject)payment_method;
                paymentMethodUsed = payment_method_object.getString("type");
            }
        }
        // Customer Details
        String customer_email = null,
                customer_name = null,
                customer_phone = null,
                customer_country = null,
                customer_city = null,
                customer_addr_line_1 = null,
                customer_addr_line_2 = null,
                customer_postal_code= null,
                customer_state = null;
        Object customer_details = session.get("customer_details");
        // Customer details and the nested address are optional in the same way: a missing or
        // non-object value leaves the related fields null.
        if (customer_details instanceof JsonObject) {
            JsonObject customer_details_obj = (JsonObject) customer_details;
            customer_email = customer_details_obj.getString("email");
            customer_name = customer_details_obj.getString("name");
            customer_phone = customer_details_obj.getString("phone");
            Object address = customer_details_obj.get("address");
            if (address instanceof JsonObject) {
                JsonObject customer_address_obj = (JsonObject)address;
                customer_country = customer_address_obj.getString("country");
                customer_city = customer_address_obj.getString("city");
                customer_state = customer_address_obj.getString("state");
                customer_postal_code = customer_address_obj.getString("postal_code");
                customer_addr_line_2 = customer_address_obj.getString("line2");
                customer_addr_line_1 = customer_address_obj.getString("line1");
            }
        }
        // Set criteria
        StripeTA criteria = new StripeTA();
        criteria.setCheckoutSessionId(session.getString("id"));
        // Set update/values
        StripeTA update = new StripeTA();
        update.setCheckoutStatus(session.getString("status"));
        update.setPaymentStatus(session.getString("payment_status"));
        update.setPaymentIntentId(paymentIntentId);
        update.setPaymentIntStatus(piStatus);
        update.setPaymentMethodUsed(paymentMethodUsed);
        update.setCustomerEmail(customer_email);
        update.setCustomerName(customer_name);
        update.setCustomerPhone(customer_phone);
        update.setCustomerCountry(customer_country);
        update.setCustomerCity(customer_city);
        update.setCustomerAddrLine1(customer_addr_line_1);
        update.setCustomerAddrLine2(customer_addr_line_2);
        update.setCustomerPostalCode(customer_postal_code);
        update.setCustomerState(customer_state);
        // fulfilled and dateFulfilled are written as given, including nulls.
        update.setFulfilled(fulfilled);
        update.setDateFulfilled(dateFulfilled);

        // Update
        try {
            this.updateMatching(criteria, update);
        }
        catch (DaoException e) {
            Logger.logStackTraceWithMessage(e, "Can't update StripeTA for checkoutSessionId " + session.getString("id"));
        }
    }

    /**
     * Deletes every record of the org through deleteMatching and returns the number removed,
     * wrapping a DaoException in ServiceException.
     */
    @Override
    public long countByOrg(
            @NotNull final Long orgId) throws ServiceException {
        StripeTA taCriteria = new StripeTA();
        taCriteria.setOrgId(orgId);
        try {
            return this.deleteMatching(taCriteria);
        }
        catch (DaoException e) {
            throw new ServiceException("Can't delete StripeTA for orgId " + orgId, e);
        }
    }

    /**
     * Returns the user's records in the org whose checkout status is "complete", newest
     * dateCreated first.
     */
    @Override
    @NotNull
    public List<StripeTA> findByOrgAndUser(
            @NotNull final  Long userIdId,
            @NotNull final  Long orgId
    ) throws DaoException {
        StripeTA criteria = new StripeTA();
        criteria.addOrderBy("dateCreated DESC");
        criteria.setUserIdId(userIdId);
        criteria.setOrgId(orgId);
        criteria.setCheckoutStatus("complete");
        return this.findMatching(criteria);
    }

    /**
     * Moves one record, chosen by id, to another user and org by rewriting userIdId and orgId. It
     * throws DaoException unless exactly one row was updated.
     */
    @Override
    public void removeByOrgAndUser(
            @NotNull final  Long stripeTaId,
            @NotNull final  Long userIdIdOnTenant,
            @NotNull final Long orgIdOfTenant
    ) throws DaoException {
        Objects.requireNonNull(stripeTaId, "Can't migrate Stripe TA of user to tenant because is stripeTaId null");
        Objects.requireNonNull(userIdIdOnTenant, "Can't migrate Stripe TA of user to tenant because is userIdIdOnTenant null");
        Objects.requireNonNull(orgIdOfTenant, "Can't migrate Stripe TA of user to tenant because is orgIdOfTenant null");
        StripeTA criteria = new StripeTA();
        criteria.setId(stripeTaId);
        StripeTA values = new StripeTA();
        values.setUserIdId(userIdIdOnTenant);
        values.setOrgId(orgIdOfTenant);
        long updatedCount = this.updateMatching(criteria, values);
        if (updatedCount == 1) {
            Logger.logInfo("Migrated Stripe TA with ID " +
                    stripeTaId + " to UserIdId " + userIdIdOnTenant + " on Tenant " + orgIdOfTenant);
        }
        else {
            throw new DaoException("Can't migrate Stripe TA because the update count is " + updatedCount);
        }
    }
}
