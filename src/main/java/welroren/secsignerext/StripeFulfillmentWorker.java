/*
 * Runs one background thread that takes Stripe IDs from a queue and, for each, updates the local
 * contingent, package and subscription records in a single database transaction. Callers only use
 * the static enqueue. The first call builds the singleton through the lazy holder, which also
 * starts the thread. The run loop sorts each ID by its Stripe prefix. Checkout sessions are
 * fetched from Stripe and either create a one-time package or go to fulfillSubscription, and
 * subscription IDs go to fulfillSubscription as updates. A failed entry is rolled back and
 * dropped, not re-queued, and the org caches are then reset in a separate transaction.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.mobile.bo.CntngntTemplate;
import welroren.mobile.bo.SecSignID;
import welroren.mobile.bo.StripeSub;
import welroren.mobile.bo.StripeTA;
import welroren.mobile.bo.StripeTACntngnt;
import welroren.user.bo.UserContingent;
import welroren.user.bo.UsrCntngntAssign;
import welroren.user.bo.UsrCntngntPckg;

/**
 * The Stripe Fulfillment Queue handles Stripe IDs (checkout sessions, subscriptions or invoices) that have to be fulfilled
 */
public final class StripeFulfillmentWorker extends Thread {
    /**
     * Holds the Stripe IDs that still need to be fulfilled
     */
    private BlockingQueue<QueueEntry> fulfillmentQueue = new LinkedBlockingQueue<>();

    /**
     * Private constructor
     */
    private StripeFulfillmentWorker() {
        // The thread name joins the result of ThreadNames.idOf(this) and the value of
        // ThreadNames.current() with a '>' so the worker can be told apart in thread dumps and
        // logs.
        setName("Stripe-Fulfillment-Queue" + ThreadNames.idOf(this) + '>' + ThreadNames.current());
    }

    /**
     * Returns the instance of the fulfillment queue
     */
    private static StripeFulfillmentWorker getInstance() {
        // Reading the holder's field makes the JVM initialise InstanceHolder on first use. Class
        // initialisation runs once even under concurrent callers, so only one worker is ever
        // constructed and started.
        return InstanceHolder.instance;
    }

    /**
     * Add a StripeId to the queue
     *
     * @param stripeId The stripe ID
     * @param recheck  Parameter how to deal with an existing subscription
     * @return true, if adding was succesful, false otherwise
     */
    public static boolean enqueue(@NotNull String stripeId, boolean recheck) {
        // The null check runs in the caller's thread with a clear message, instead of later in the
        // worker, where stripeId.startsWith would throw and end the worker's iteration.
        Objects.requireNonNull(stripeId, "Can't call offer because stripeId is null");
        // The queue is created without a capacity, so it is bounded only by Integer.MAX_VALUE and
        // offer returns false only at that limit. Entries are taken in FIFO order, and the recheck
        // flag travels with its ID.
        return getInstance().fulfillmentQueue.offer(new QueueEntry(stripeId, recheck));
    }

    /**
     * Loops without end, taking one entry at a time. Each entry gets its own connection and is
     * committed on success or rolled back on any Exception, so one bad ID does not stop later
     * ones.
     */
    @Override
    public void run() {
        // The request context is captured once before the loop and reused for every transaction
        // this thread opens.
        RequestContext requestContext = RequestContext.current();

        ServiceLocator serviceLocator = ServiceLocator.getInstance();
        // The locator is reset once when the thread starts. After that, each iteration registers a
        // fresh Connection before any getService call.
        serviceLocator.reset();

        // The loop has no exit path; an interrupt during take() is logged and the loop carries on.
        while (true) {
            // At most one of these three IDs is set per entry. An unknown prefix leaves all three
            // null, so no branch below runs and an empty transaction is committed.
            String checkoutSessionId = null;
            String stripeSubId = null;
            String stripeInvoiceId = null;
            int loopCount = 0;
            // The catch branch below always continues, so recheck is definitely assigned on every
            // path that reaches processing.
            boolean recheck;

            // Wait until something is in the queue
            try {
                Logger.logSevere("Waiting for next entry in Stripe Fulfillment waiting queue");
                // take() blocks until an entry is available. Entries are never put back, so a
                // failed ID is only retried if someone enqueues it again.
                QueueEntry entry = fulfillmentQueue.take();
                String stripeId = entry.getStripeId();
                recheck = entry.getRecheck();

                // Stripe ID prefixes choose the path: "cs_…" is a checkout session, "sub_…" a
                // subscription and "in_…" an invoice. A string such as "pi_…" matches none of them
                // and is only logged.
                if (stripeId.startsWith("cs_")) {
                    checkoutSessionId = stripeId;
                } else if (stripeId.startsWith("sub_")) {
                    stripeSubId = stripeId;
                } else if (stripeId.startsWith("in_")) {
                    stripeInvoiceId = stripeId;
                } else {
                    Logger.logError("Next Stripe ID " + stripeId + " is of unknown type.");
                }
            } catch (InterruptedException ex) {
                // Throwing InterruptedException clears the thread's interrupt flag, so after the
                // one-second pause the next take() blocks normally instead of failing at once.
                Logger.logStackTraceWithMessage(ex, "Stripe queue interrupted in take()");

                // Sleep a bit before the next try
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    Logger.logStackTraceWithMessage(e, "Stripe queue interrupted while waiting before the next run");
                }

                // Skips the rest of the iteration because no ID was read and recheck has no value.
                continue;
            }

            // con is declared outside the try so the finally block can release it. It is still
            // null if acquireConnection itself throws.
            Connection con = null;
            // Carries a failure out of the transaction so the cache reset can run after the failed
            // connection has been released.
            boolean error = false;

            try {
                con = requestContext.acquireConnection();
                // Registered before any service is fetched, so the services and DAOs used for this
                // entry are looked up while this connection is registered.
                serviceLocator.register(Connection.class, con);

                if (checkoutSessionId != null) {
                    Logger.logInfo("Processing next Stripe Checkout Session ID " + checkoutSessionId + " for fulfillment");

                    StripeTaDao stripeTaDao = serviceLocator.getService(StripeTaDao.class);
                    // Looks up the local transaction record for the session. A missing record logs
                    // an error and skips the Stripe call, but the empty transaction is still
                    // committed.
                    StripeTA stripeTa = stripeTaDao.findByCode(checkoutSessionId);
                    if (stripeTa != null) {
                        // The session is fetched from Stripe with the TA's org ID, which is passed
                        // to StripeApi along with the session ID.
                        JsonObject checkoutSession = StripeApi.getCheckoutSession(checkoutSessionId, stripeTa.getOrgId());
                        // Both values stay null unless a fulfilment branch succeeds, and they are
                        // passed to recordStatus as null in that case.
                        Boolean fulfilled = null;
                        Date fulfillmentDate = null;

                        // All three must hold: status "complete", payment_status anything but
                        // "unpaid" (for example "paid" or "no_payment_required"), and not yet
                        // fulfilled locally. The last check keeps a session that is queued twice
                        // from being fulfilled twice.
                        if ("complete".equals(checkoutSession.getString("status")) && !"unpaid".equals(checkoutSession.getString("payment_status")) && !stripeTa.getFulfilled()) {
                            Logger.logInfo("Stripe Checkout Session ID " + checkoutSessionId + " is paid and can be fulfilled");

                            // The Stripe mode must match the stored payment type: "payment" goes
                            // with 1L (one-time package) and "subscription" goes with 2L. A
                            // mismatch such as "payment" with 2L falls through to the error branch
                            // and leaves fulfilled null.
                            if ("payment".equals(checkoutSession.getString("mode")) && stripeTa.getPaymentType().equals(1L)) {
                                // One time payment of user contingent package
                                Logger.logInfo("UserIdId " + stripeTa.getUserIdId() + " bought a one time payment user contingent package which is not fulfilled yet.");

                                StripeTaContingentServiceInterface stripeTaContingentService = serviceLocator.getService(StripeTaContingentServiceInterface.class);
                                // The contingent record for this TA is needed later to store who
                                // administers the package. A missing record throws and rolls back
                                // the whole entry.
                                StripeTACntngnt stripeTaContingent = stripeTaContingentService.getContingentByTaId(stripeTa.getId());
                                if (stripeTaContingent == null) {
                                    throw new ServiceException("Can't assign contingent because StripeTACntngnt is null");
                                }

                                // The owning contingent is resolved or created on the same
                                // connection that the package insert below uses.
                                Long userContingentId = assignContingent(stripeTa.getOrgId(), stripeTa.getUserIdId(), stripeTa.getUserName(), con);

                                // Get the product and template from the paid checkout session
                                JsonObject assignedProduct = checkoutSession
                                        .getObject("line_items")
                                        .getArray("data")
                                        .getObject(0)
                                        .getObject("price")
                                        .getObject("product");

                                String template = assignedProduct.getObject("metadata").getString("TEMPLATE");
                                // The TEMPLATE metadata names the template. It is looked up in the
                                // org returned by OrgDao.resolveTenantParentId for the TA's org,
                                // and a missing template throws before any package is inserted.
                                CntngntTemplate cntngntTemplate = serviceLocator.getService(CntngntTemplateService.class).
                                    findByNameAndOrg(template, OrgDao.resolveTenantParentId(stripeTa.getOrgId(), con));
                                if (cntngntTemplate == null) {
                                    throw new ServiceException("Can't assign contingent because CntngntTemplate is null");
                                }
                                // A one-time package carries the TA id but no subscription id,
                                // period end or item id, and its quantity is fixed at 1.
                                ContingentPackageDao.insertPackage(cntngntTemplate, cntngntTemplate.getName(), stripeTa.getId(), stripeTa.getUserIdId(),
                                        stripeTa.getOrgId(), null, null, null, 1, userContingentId, null, con);

                                // The stored admin is the literal "Tenant" for tenant orgs. For
                                // other orgs it is the user name of the contingent's admin
                                // SecSignID. Failures are wrapped in a RestException so the outer
                                // catch rolls back.
                                try {
                                    String admin = "Tenant";
                                    if (!OrgDao.isTenant(stripeTa.getOrgId(), con)) {
                                        UserContingentDao userContingentDao = DaoFactory.getDao(UserContingentDao.class);
                                        UserContingent userContingent = (UserContingent) userContingentDao.findById(userContingentId, con);
                                        SecSignID sid = DaoFactory.getDao(PasswordService.class).findById(userContingent.getAdmin(), con);
                                        admin = sid.getUserName();
                                    }
                                    stripeTaContingentService.updateContingent(stripeTaContingent.getId(), admin);
                                } catch (SQLException | RestException ex) {
                                    throw new RestException("Can't update StripeTACntngnt", ex);
                                }
                                // Set only after the package insert and the contingent update have
                                // both succeeded, so recordStatus never marks a half-done
                                // fulfilment.
                                fulfilled = true;
                                fulfillmentDate = new Date();
                            } else if ("subscription".equals(checkoutSession.getString("mode")) && stripeTa.getPaymentType().equals(2L)) {
                                // Recurring payment of user contingent subscription
                                Logger.logInfo("UserIdId " + stripeTa.getUserIdId() + " bought a subscription package which is not fulfilled yet.");

                                // A subscription-mode session without a subscription ID is logged
                                // and left unfulfilled. The transaction still commits with null
                                // fulfilment values.
                                String subId = checkoutSession.getString("subscription");
                                if (subId != null) {
                                    fulfillSubscription(true, subId, stripeTa, recheck, con);
                                    fulfilled = true;
                                    fulfillmentDate = new Date();
                                } else {
                                    Logger.logError("Can't fulfill the Stripe Checkout Session as the mode is subscription but no subscriptionId is set.");
                                    Logger.logInfo("Stripe CheckoutSession: " + checkoutSession);
                                }
                            } else {
                                Logger.logError("Can't fulfill the Stripe Checkout Session as the mode is neither payment nor subscription.");
                                Logger.logInfo("Stripe CheckoutSession: " + checkoutSession);
                            }
                        } else {
                            String status = checkoutSession.getString("status");
                            String paymentStatus = checkoutSession.getString("payment_status");
                            boolean fulfilledInDb = stripeTa.getFulfilled();
                            Logger.logInfo("Stripe Checkout Session ID " + checkoutSessionId + " is not paid yet or already fulfilled. Status: " + status
                                    + ", Payment Status: " + paymentStatus + ", Fulfilled: " + fulfilledInDb);
                        }
                        // Runs whenever the TA exists, including sessions that are unpaid or
                        // already fulfilled. Those pass null for fulfilled and the date.
                        stripeTaDao.recordStatus(checkoutSession, fulfilled, fulfillmentDate);
                    } else {
                        Logger.logError("Can't get Stripe TA for Checkout Session ID");
                    }

                    Logger.logInfo("Processing of Stripe Checkout Session ID " + checkoutSessionId + " for fulfillment completed");
                } else if (stripeSubId != null) {
                    // There was an update on a stripe subscription
                    Logger.logInfo("Processing next Stripe Subscription ID " + stripeSubId + " for fulfillment");
                    // An update of an existing subscription passes newSub false and no TA, so
                    // fulfillSubscription loads the owner from the stored subscription instead.
                    fulfillSubscription(false, stripeSubId, null, recheck, con);
                } else if (stripeInvoiceId != null) {
                    Logger.logInfo("Processing next Stripe Invoice ID " + stripeInvoiceId + " for fulfillment");
                    Logger.logInfo("NOT YET IMPLEMENTED!");
                }

                // Commit the request context
                requestContext.commit(con);
            } catch (Exception ex) {
                // Any Exception from the branches above rolls back everything this entry wrote.
                // The entry is not re-queued, and error triggers the cache reset below.
                requestContext.rollbackWithError(con, "Error when processing Stripe Checkout Session for fulfillment", ex);
                error = true;
            } finally {
                // Runs on success and on failure alike, so every acquired connection is handed
                // back before the next take().
                requestContext.release(con);
            }

            // The reset uses a new connection after the failed one is released. A failure here is
            // rolled back and logged without affecting the next queue entry.
            if (error) {
                Logger.logInfo("Resetting the Org Cache as the fulfillment has failed");
                try {
                    con = requestContext.acquireConnection();
                    // The earlier connection was released, so the new one must be registered
                    // before the cache code runs.
                    serviceLocator.register(Connection.class, con);

                    // As an error occurred, reset the org caches before the next try
                    OrgTenantUtils.clearCaches();
                    AppUrls.refreshHostCache(requestContext, con);

                    requestContext.commit(con);
                } catch (Exception ex) {
                    requestContext.rollbackWithError(con, "Error when resetting org caches for a failed Stripe fulfillment", ex);
                } finally {
                    requestContext.release(con);
                }
            }
        }
    }

    /**
     * Manages a Stripe Subscription, as the checkout session is paid and the customer has subscribed to a subscription.
     *
     * @param newSub        true, if this is called after a customer has finished the checkout session for a subscription.
     *                      This is false for an update of an existing subscription.
     * @param stripeSubId   Stripe ID of the subscription
     * @param stripeTa      StripeTA object. Only provided when newSub is true, else it is null
     * @param recheck       Pass on parameter how to deal with an existing subscription
     * @param con           Database connection
     * @throws JsonException    Thrown on JSON access failure.
     * @throws RestException    Thrown in subscription lookup failure or missing data coming from Stripe.
     * @throws DaoException     Thrown on DAO access failure.
     * @throws SQLException     Thrown if creating the Stripe Subscription or the UsrCntngntAssign failed
     * @throws ServiceException Thrown if service usage failed.
     */
    private static void fulfillSubscription(boolean newSub, @NotNull String stripeSubId, @Nullable StripeTA stripeTa, boolean recheck, @NotNull Connection con)
            throws JsonException, RestException, DaoException, SQLException, ServiceException, ConcurrencyException, DatabaseException {
        // Collaborators are looked up on every call. ContingentPackageDao comes from DaoFactory,
        // while the others come from the locator.
        UserTypeService userTypeService = ServiceLocator.getInstance().getService(UserTypeService.class);
        StripeSubServiceInterface stripeSubService = ServiceLocator.getInstance().getService(StripeSubService.class);
        PaymentUserInfoDao paymentUserInfoDao = ServiceLocator.getInstance().getService(PaymentUserInfoDao.class);
        CntngntTemplateService cntngntTemplateService = ServiceLocator.getInstance().getService(CntngntTemplateService.class);
        StripeSubUsrTypeServiceInterface stripeSubUsrTypeService = ServiceLocator.getInstance().getService(StripeSubUsrTypeService.class);
        TenantUserRestrictionRepository tenantUserRestrictionRepository = ServiceLocator.getInstance().getService(TenantUserRestrictionRepository.class);
        ContingentPackageDao contingentPackageDao = DaoFactory.getDao(ContingentPackageDao.class);
        UserContingentManager userContingentManager = ServiceLocator.getInstance().getService(UserContingentManager.class);
        UserMigrationService userMigrationService = ServiceLocator.getInstance().getService(UserMigrationService.class);
        SecSignIdProvider secSignIdProvider = ServiceLocator.getInstance().getService(SecSignIdProvider.class);
        StripeTaDao stripeTaDao = ServiceLocator.getInstance().getService(StripeTaDao.class);

        // These stay null on the new-subscription path until createStripeSub returns the database
        // ID. previousStatus stays null there, so the past_due reactivation is only reachable for
        // updates.
        Long stripeTaId = null;
        Long stripeSubIdDb = null;
        String previousStatus = null;

        Long userIdId;
        String userName;
        Long orgId;

        if (newSub) {
            // The assert is checked only when assertions are enabled. run passes a TA it has
            // already null-checked whenever newSub is true.
            assert stripeTa != null;

            Logger.logInfo("Creating a new Stripe Sub " + stripeSubId + " for StripeTA " + stripeTa.getId());
            stripeTaId = stripeTa.getId();
            userIdId = stripeTa.getUserIdId();
            userName = stripeTa.getUserName();
            orgId = stripeTa.getOrgId();
        } else {
            // The stripe sub already exists, so update it and check if the packages have to be renewed also
            Logger.logInfo("Updating the existing Stripe Sub " + stripeSubId);
            // An update for a subscription ID that is not stored locally throws, and run rolls
            // back and drops the entry.
            StripeSub dbSub = stripeSubService.getStripeSubBySubscriptionId(stripeSubId);
            if (dbSub == null) {
                throw new RestException("Can't update Stripe Sub because the Subscription ID " + stripeSubId + " is not known");
            }
            stripeSubIdDb = dbSub.getId();
            userIdId = dbSub.getUserIdId();
            userName = dbSub.getUserName();
            orgId = dbSub.getOrgId();
            previousStatus = dbSub.getStatus();
        }

        // The contingent is resolved from the current owner. It is resolved again below if the
        // owner is migrated to a new tenant.
        Long userContingentId = assignContingent(orgId, userIdId, userName, con);

        JsonObject stripeSub = StripeApi.getSubscription(stripeSubId, orgId);

        // The items array drives everything that follows. A subscription with zero items leaves
        // both period dates null and fails at requireNonNull for a new subscription.
        JsonArray stripeSubItems = stripeSub
                .getObject("items")
                .getArray("data");
        Logger.logInfo("The subscription " + stripeSubId + " has " + stripeSubItems.size() + " items.");

        String cancelAtPeriodEndStr = stripeSub.getString("cancel_at_period_end");
        // Boolean.valueOf(String) is true only for "true" in any letter case. Null or any other
        // text gives false.
        Boolean cancelAtPeriodEnd = Boolean.valueOf(cancelAtPeriodEndStr);

        // Check if this subscription belongs to a tenant
        boolean isTenant = OrgDao.isTenant(orgId, con);
        // Tenant subscriptions take their contingent templates from the parent org. Other
        // subscriptions use their own org.
        Long orgIdTemplate = orgId; // This is the org which gets the contingent templates from
        if (isTenant) {
            orgIdTemplate = OrgDao.getParentOrgId(orgId, con);
        }

        // Running total in cents of quantity times unit_amount over all items. For example, 3 ×
        // 500 plus 1 × 1200 gives 2700. It is kept in an int and stored as latestPrice.
        int totalPriceCent = 0;

        List<SubscriptionItem> subscriptionItemList = new LinkedList<>();

        Date currentPeriodStart = null;
        Date currentPeriodEnd = null;
        int itemQuantity = 0;

        for (int i = 0; i < stripeSubItems.size(); i++) {
            SubscriptionItem subscriptionItem = new SubscriptionItem();
            JsonObject stripeSubItem = stripeSubItems.getObject(i);
            subscriptionItem.setItemId(stripeSubItem.getString("id"));

            // Integer.valueOf throws NumberFormatException on a missing or non-numeric quantity,
            // which rolls back the entry. The summed quantity decides the tenant migration below.
            int quantity = Integer.valueOf(stripeSubItem.getString("quantity"));
            itemQuantity += quantity;
            subscriptionItem.setQuantity(quantity);

            // The item's price object must contain its product as an object, because the user type
            // name is read from the product's TEMPLATE metadata.
            JsonObject item = stripeSubItem.getObject("price");

            String userTypeName = item.getObject("product").getObject("metadata").getString("TEMPLATE");
            subscriptionItem.setUserTypeName(userTypeName);
            CntngntUserType2 userType = userTypeService.getUserTypeByName(userTypeName, orgId);
            subscriptionItem.setUserType(userType);

            totalPriceCent += quantity * Integer.valueOf(item.getString("unit_amount"));

            // Stripe timestamps are in seconds and Date needs milliseconds, so 1700000000 becomes
            // 1700000000000.
            Date itemCurrentPeriodStart = new Date(Long.valueOf(stripeSubItem.getString("current_period_start")) * 1000);
            subscriptionItem.setPeriodStart(itemCurrentPeriodStart);

            // Keeps the earliest start across all items.
            if (currentPeriodStart == null || currentPeriodStart.after(itemCurrentPeriodStart)) {
                currentPeriodStart = itemCurrentPeriodStart;
            }

            Date itemCurrentPeriodEnd = new Date(Long.valueOf(stripeSubItem.getString("current_period_end")) * 1000);
            subscriptionItem.setPeriodEnd(itemCurrentPeriodEnd);

            // Also keeps the earliest end. Items ending after 30 days and after 365 days give a
            // subscription period end of 30 days, while each item keeps its own end for its
            // packages.
            if (currentPeriodEnd == null || currentPeriodEnd.after(itemCurrentPeriodEnd)) {
                currentPeriodEnd = itemCurrentPeriodEnd;
            }

            // Parsed the same way as the subscription-level flag, so only "true" yields true.
            String itemCancelAtPeriodEndStr = stripeSubItem.getString("cancel_at_period_end");
            Boolean itemCancelAtPeriodEnd = Boolean.valueOf(itemCancelAtPeriodEndStr);
            subscriptionItem.setCancelAtPeriodEnd(itemCancelAtPeriodEnd);

            // Templates are looked up by the item's user type id in the template org. The list can
            // hold one template per runtime, for example monthly and yearly.
            List<CntngntTemplate> templates = cntngntTemplateService.findByUserType(subscriptionItem.getUserType().getUserTypeId(), orgIdTemplate);
            subscriptionItem.setTemplates(templates);

            subscriptionItemList.add(subscriptionItem);
            Logger.logInfo("Found " + subscriptionItem);
        }

        // The summed quantity across items decides the migration. Quantities 2 and 0 give 2 and
        // migrate the owner. A single item with quantity 1 keeps the owner on the main org.
        if (!isTenant && itemQuantity > 1) {
            Logger.logInfo("A user on the main org is buying a tenant and will be migrated to it");

            // The steps run in order: read the current identity, create the tenant, copy the user
            // data, and for a new subscription remove the TA entry by the new identity. Only then
            // are the old data marked migrated and deleted.
            SecSignID fromSid = secSignIdProvider.getSecSignIdForUser(userIdId, orgId);
            SecSignID toId = userMigrationService.createTenantFromStripe(orgId, userName);
            userMigrationService.migrateUserData(fromSid, toId, true);

            if (newSub) {
                stripeTaDao.removeByOrgAndUser(stripeTaId, toId.getUserIdId(), toId.getOrgId());
            }

            // Change orgId so all following stripe data goes onto the tenant instead of the org.
            userIdId = toId.getUserIdId();
            // Every record written after this point, such as the subscription, the payment info
            // and the packages, goes to the new tenant identity instead of the former user.
            orgId = toId.getOrgId();
            isTenant = true;
            orgIdTemplate = fromSid.getOrgId();
            // The contingent is resolved again for the tenant org, so packages go to the tenant's
            // contingent and not the former user's.
            userContingentId = assignContingent(orgId, userIdId, userName, con);
            userMigrationService.setUserStatusMigrated(fromSid, toId.getOrgId(), toId.getUserIdId());
            userMigrationService.deleteOldUserData(fromSid);
        }

        // Creation time is converted from seconds to milliseconds like the item periods.
        Date stripeSubCreated = new Date(Long.valueOf(stripeSub.getString("created")) * 1000);

        String status = stripeSub.getString("status");
        String currency = stripeSub.getString("currency");
        // The price stored on the subscription is the item total in cents computed in the loop.
        long latestPrice = totalPriceCent;

        // The payment method is fetched with the subscription's default_payment_method. Non-card
        // methods have no card object, so brand, last4 and fingerprint stay null.
        JsonObject paymentMethod = StripeApi.getPaymentMethod(stripeSub.getString("default_payment_method"), orgId);
        JsonObject card = paymentMethod.getObject("card");
        String paymentMethodType = paymentMethod.getString("type");
        String cardBrand = null;
        String cardLast4 = null;
        String cardFingerprint = null;
        if (card != null) {
            cardLast4 = card.getString("last4");
            cardFingerprint = card.getString("fingerprint");
            cardBrand = card.getString("brand");
        }

        if (newSub) {
            // Fails with this message when the subscription has no items, because
            // currentPeriodStart is only set inside the item loop.
            Objects.requireNonNull(currentPeriodStart, "Can't create Stripe Sub as the currentPeriodStart is null");

            // createStripeSub returns the new row's ID, which every package insert and lookup
            // below uses.
            stripeSubIdDb = stripeSubService.createStripeSub(orgId, stripeSubCreated, stripeTaId, stripeSubId, userIdId, userName, status, currentPeriodStart, currentPeriodEnd,
                    cancelAtPeriodEnd, currency, latestPrice, paymentMethodType, cardBrand, cardLast4, cardFingerprint);
            Logger.logInfo("Created StripeSub with ID " + stripeSubIdDb);
        } else {
            // Updates are matched by Stripe subscription ID. stripeSubIdDb already holds the local
            // ID loaded earlier.
            stripeSubService.updateStripeSub(stripeSubId, status, currentPeriodStart, currentPeriodEnd, cancelAtPeriodEnd, currency, latestPrice, paymentMethodType, cardBrand,
                    cardLast4, cardFingerprint);
            Logger.logInfo("Updated StripeSub with ID " + stripeSubIdDb);

            // Reactivation happens only on the move from past_due to active. Only packages that
            // are deactivated and whose notValidAfter is still in the future are switched back on.
            if ("active".equals(status) && "past_due".equals(previousStatus)) {
                // If the status of the subscription is active after the status was past_due the customer has paid again, so we activate the previously deactivated packages again
                Logger.logInfo("Subscription status is active but the previous status was past_due. The user has payed again to we activate the packages that were deactivated.");
                List<UsrCntngntPckg> packages = contingentPackageDao.findByUserContingentAndStripeSub(userContingentId, stripeSubIdDb, true, con).stream()
                        .filter(UsrCntngntPckg::getDeactivated).filter(p -> p.getNotValidAfter().after(new Date())).collect(Collectors.toList());
                if (!packages.isEmpty()) {
                    Logger.logInfo("Activating packages");
                    for (UsrCntngntPckg pckg : packages) {
                        contingentPackageDao.activatePackage(pckg.getId(), con);
                    }
                } else {
                    Logger.logInfo("No packages to activate");
                }
            }
        }

        // Store the user types that are part of the stripe subscription in the stripe sub user type table
        Logger.logInfo("Setting StripeSubUsrType");
        // The returned flag says whether the stored user types differ from the current items, and
        // it decides which package branch runs below.
        boolean userTypesChanged = stripeSubUsrTypeService.syncUserTypes(stripeSubIdDb, subscriptionItemList);

        // Items with quantity 0 still exist in Stripe but do not count toward the owner's user
        // type.
        List<Long> effectiveSubscriptionUserTypes = subscriptionItemList.stream()
                .filter(subscriptionItem -> subscriptionItem.getQuantity() > 0)
                .map(SubscriptionItem::getUserType).map(CntngntUserType2::getUserTypeId).collect(Collectors.toList());

        // The owner type is chosen from the effective types, written to PaymentUserInfo and used
        // for the user groups. It is also the type later removed if the subscription is not
        // active.
        Long userTypeId = userTypeService.getSubOwnerUserType(effectiveSubscriptionUserTypes);
        Logger.logInfo("Setting PaymentUserInfo.cntngntUserTypeId for this user to " + userTypeService.getUserTypeById(userTypeId).getName() + '(' + userTypeId + ')');
        paymentUserInfoDao.setUserType(userTypeId, userIdId, orgId);

        Logger.logInfo("Assigning user groups to sub owner");
        userContingentManager.setUserGroups(userIdId, userTypeId, orgId);

        // Check if there are any packages already assigned to this subscription.
        List<UsrCntngntPckg> previousPackages = contingentPackageDao.findByUserContingentAndStripeSub(userContingentId, stripeSubIdDb, false, con);

        // previousPackages is read before any change. The reconciliation below deactivates entries
        // and also removes them from this list, so later steps see only packages whose item still
        // exists.
        if (previousPackages.isEmpty()) {
            Logger.logInfo("There are currently no stripe UsrCntngntPckg for this stripe sub.");
        }

        if (recheck) {
            Logger.logInfo("Rechecking the packages for the sub");
        }

        // First payment: one package is inserted per template for every item, each with the item's
        // period end, item id and quantity. Two items with two templates each give four packages.
        if (userTypesChanged && newSub) {
            // This status is called, when a new subscription is paid at first.
            Logger.logInfo("Assigning " + subscriptionItemList.size() + " different user types to " + (isTenant ? "Tenant" : "User"));
            // Each item's user type name is passed as the package name, and the TA id links the
            // packages to the checkout.
            for (SubscriptionItem subscriptionItem : subscriptionItemList) {
                Logger.logInfo("Assigning " + subscriptionItem.getTemplates().size() + " Stripe Subscription packages for user type '" + subscriptionItem.getUserType().getName()
                        + "' with quantity " + subscriptionItem.getQuantity());
                for (CntngntTemplate template : subscriptionItem.getTemplates()) {
                    ContingentPackageDao.insertPackage(template, subscriptionItem.getUserType().getName(), stripeTaId, userIdId, orgId, stripeSubIdDb, subscriptionItem.getPeriodEnd(),
                            subscriptionItem.getItemId(), subscriptionItem.getQuantity(), userContingentId, null, con);
                }
            }
        } else if ((userTypesChanged) || previousPackages.isEmpty() || recheck) {
            // There are changes in the packages of the subscription, so check if packages have to be updated/deactivated
            List<String> itemIds = subscriptionItemList.stream().map(SubscriptionItem::getItemId).collect(Collectors.toList());

            // This handled the case, where an item is removed from the subscription. Then the packages for this item have to be deactivated.
            for (int i = previousPackages.size() - 1; i >= 0; i--) {
                // Walking backwards lets remove(i) drop an entry without shifting the indexes
                // still to be visited. A package whose item id is no longer in the subscription is
                // deactivated.
                UsrCntngntPckg pckg = previousPackages.get(i);
                if (!itemIds.contains(pckg.getStripeSubItemId())) {
                    Logger.logInfo("The UsrCntngntPckg " + pckg.getId() + " has StripeSubItemId " + pckg.getStripeSubItemId() + " which is not part of the current subscription. Deactivating it.");
                    contingentPackageDao.deactivatePackage(pckg.getId(), con);
                    previousPackages.remove(i);
                }
            }

            // This handles the case, where the quantity of an item has changed. First we check if there is a package for this item. If yes we check if the quantity of the package
            // differs from the quantity of the item.
            for (SubscriptionItem subscriptionItem : subscriptionItemList) {

                // Selects this item's packages whose stored quantity differs from the item's. A
                // package with quantity 3 whose item now has 5 gives a delta of +2, and an item
                // now at 1 gives −2.
                List<UsrCntngntPckg> itemPackages = previousPackages.stream().filter(p -> p.getStripeSubItemId().equals(subscriptionItem.getItemId()) && p.getUserTypeQuantity() != subscriptionItem.getQuantity()).collect(Collectors.toList());
                for (UsrCntngntPckg itemPackage : itemPackages) {
                    Logger.logInfo("The quantity of the UsrCntngntPckg " + itemPackage.getId() + " with name '" + itemPackage.getName() + "' and StripeSubItemId " + itemPackage.getStripeSubItemId()
                            + " has changed from " + itemPackage.getUserTypeQuantity() + " to " + subscriptionItem.getQuantity() + '.');

                    // The template with the same runtime as the package is chosen. If none
                    // matches, get(0) throws IndexOutOfBoundsException and the entry rolls back.
                    CntngntTemplate packageTemplate = subscriptionItem.getTemplates().stream().filter(template -> template.getRuntime().equals(itemPackage.getRuntime())).collect(Collectors.toList()).get(0);
                    int quantityDelta = subscriptionItem.getQuantity() - itemPackage.getUserTypeQuantity();
                    contingentPackageDao.changeQuantity(itemPackage, packageTemplate, quantityDelta, subscriptionItem.getQuantity(), con);
                }
            }

            // This handles the case in which a new user type is added to the subscription. Thus we have to create new UserTypePackages for this item.
            for (SubscriptionItem subscriptionItem : subscriptionItemList) {
                // Do not create any packages for items with quantity 0.
                if (subscriptionItem.getQuantity() <= 0) {
                    // Items with quantity 0 or less get no new packages in the update path.
                    continue;
                }

                List<UsrCntngntPckg> itemPackages = previousPackages.stream().filter(p -> p.getStripeSubItemId().equals(subscriptionItem.getItemId())).collect(Collectors.toList());

                // No package exists yet for this item, so the item was added to the subscription
                // and every template gets a package.
                if (itemPackages.isEmpty()) {
                    // There was no package at all for this user type of this item, so lets create all packages
                    Logger.logInfo("There is a new StripeSubscritpionItem " + subscriptionItem.getItemId() + ". Assigning " + subscriptionItem.getTemplates().size() + " Stripe Subscription packages"
                            + " for user type " + subscriptionItem.getUserType().getName() + " with quantity " + subscriptionItem.getQuantity() + " to " + (isTenant ? "Tenant" : "User"));
                    for (CntngntTemplate template : subscriptionItem.getTemplates()) {
                        ContingentPackageDao.insertPackage(template, subscriptionItem.getUserType().getName(), stripeTaId, userIdId, orgId, stripeSubIdDb, subscriptionItem.getPeriodEnd(),
                                subscriptionItem.getItemId(), subscriptionItem.getQuantity(), userContingentId, null, con);
                    }
                } else if (itemPackages.size() != subscriptionItem.getTemplates().size()) {
                    // There is at least one package missing
                    Logger.logInfo("There is a StripeSubscritpionItem " + subscriptionItem.getItemId() + ", but not all packages are assigned. Currently " + itemPackages.size() + " of "
                            + subscriptionItem.getTemplates().size() + " packages are assigned. " + "Assigning the missing Stripe Subscription packages for user type "
                            + subscriptionItem.getUserType().getName() + " with quantity " + subscriptionItem.getQuantity() + " to " + (isTenant ? "Tenant" : "User"));
                    // Missing packages are found by runtime. With monthly and yearly templates and
                    // only a yearly package present, just the monthly one is inserted.
                    List<Long> itemRuntimes = itemPackages.stream().map(UsrCntngntPckg::getRuntime).collect(Collectors.toList());
                    List<CntngntTemplate> missingTemplates = subscriptionItem.getTemplates().stream().filter(template -> !itemRuntimes.contains(template.getRuntime()))
                            .collect(Collectors.toList());
                    for (CntngntTemplate template : missingTemplates) {
                        ContingentPackageDao.insertPackage(template, subscriptionItem.getUserType().getName(), stripeTaId, userIdId, orgId, stripeSubIdDb, subscriptionItem.getPeriodEnd(),
                                subscriptionItem.getItemId(), subscriptionItem.getQuantity(), userContingentId, null, con);
                    }
                }
            }
        }

        if (userTypesChanged && isTenant) {
            // Save the tenant user restrictions for the subscription items
            List<Long> mainOrgUserTypesIds = userTypeService.getUserTypes(orgId).stream().map(CntngntUserType2::getUserTypeId).collect(Collectors.toList());
            List<CntngntUserType2> mainOrgUserTypes = userTypeService.getUserTypes(orgId);
            tenantUserRestrictionRepository.saveRestrictions(subscriptionItemList, orgId, mainOrgUserTypesIds, mainOrgUserTypes);
        }

        // Check if new monthly packages are assigned after a new month was paid. Or new packages have to be assigned if a yearly contingent was extended.
        if (!newSub) {
            // Runs only for updates, after the reconciliation, so the fresh lookup below sees the
            // packages that were just inserted or deactivated.
            Logger.logInfo("Checking if new subscription packages need to be assigned, because a new month was paid.");
            List<UsrCntngntPckg> usrCntngntPckgs = contingentPackageDao.findByUserContingentAndStripeSub(userContingentId, stripeSubIdDb, false, con);
            for (SubscriptionItem subscriptionItem : subscriptionItemList) {

                List<UsrCntngntPckg> itemPackages = usrCntngntPckgs.stream().filter(p -> p.getStripeSubItemId().equals(subscriptionItem.getItemId())).collect(Collectors.toList());
                List<UsrCntngntPckg> monthlyPackages = itemPackages.stream().filter(p -> p.getRuntime().equals(RuntimeType.MONTHLY)).collect(Collectors.toList());
                // Each item may hold at most one monthly and one yearly package. More than one
                // aborts with a RestException carrying status 500, and the entry rolls back.
                if (monthlyPackages.size() > 1) { //This should be 0 or 1 always
                    throw new RestException("There are " + monthlyPackages.size() + " monthly packages for Stripe Subscription Item " + subscriptionItem.getItemId() + ": " + monthlyPackages,
                            500);
                }
                List<UsrCntngntPckg> yearlyPackages = itemPackages.stream().filter(p -> p.getRuntime().equals(RuntimeType.YEARLY)).collect(Collectors.toList());
                if (yearlyPackages.size() > 1) { // This shouldn't happen
                    throw new RestException("There are " + yearlyPackages.size() + " yearly packages for Stripe Subscription Item " + subscriptionItem.getItemId() + ": " + yearlyPackages,
                            500);
                }

                // A monthly package is renewed once the item's period end is past its
                // notValidAfter. The old package is deactivated and a new one is inserted without
                // a TA id.
                for (UsrCntngntPckg monthlyPackage : monthlyPackages) {
                    if (subscriptionItem.getPeriodEnd().after(monthlyPackage.getNotValidAfter())) {
                        Logger.logInfo("The following monthly Package will be renewed because the ItemCurrentPeriodEnd (" + subscriptionItem.getPeriodEnd()
                                + ") is after the package NotValidAfter (" + monthlyPackage.getNotValidAfter() + "): " + monthlyPackage);
                        // Deactivate the old package and assign a new one with the monthly template of the item
                        contingentPackageDao.deactivatePackage(monthlyPackage.getId(), con);

                        // The item must have a monthly template, or get(0) throws and the renewal
                        // rolls back.
                        CntngntTemplate monthlyTemplate = subscriptionItem.getTemplates().stream().filter(template -> template.getRuntime().equals(RuntimeType.MONTHLY))
                                .collect(Collectors.toList()).get(0);
                        ContingentPackageDao.insertPackage(monthlyTemplate, subscriptionItem.getUserType().getName(), null, userIdId, orgId, stripeSubIdDb, subscriptionItem.getPeriodEnd(),
                                subscriptionItem.getItemId(), subscriptionItem.getQuantity(), userContingentId, null, con);
                    }
                }

                for (UsrCntngntPckg yearlyPackage : yearlyPackages) {
                    if (subscriptionItem.getPeriodEnd().after(yearlyPackage.getNotValidAfter())) {
                        Logger.logInfo("The following yearly Package will be renewed: " + yearlyPackage);
                        // A package spanning about a year is replaced by a new yearly package. A
                        // shorter one only has its notValidAfter moved to the item's period end.
                        if (isValidityPeriodLong(yearlyPackage.getNotValidBefore(), yearlyPackage.getNotValidAfter())) { // Normal renewal
                            contingentPackageDao.deactivatePackage(yearlyPackage.getId(), con);

                            CntngntTemplate yearlyTemplate = subscriptionItem.getTemplates().stream().filter(template -> template.getRuntime().equals(RuntimeType.YEARLY))
                                    .collect(Collectors.toList()).get(0);
                            ContingentPackageDao.insertPackage(yearlyTemplate, subscriptionItem.getUserType().getName(), null, userIdId, orgId, stripeSubIdDb, subscriptionItem.getPeriodEnd(),
                                    subscriptionItem.getItemId(), subscriptionItem.getQuantity(), userContingentId, null, con);
                        } else {
                            // Extends the existing package in place instead of creating a new one.
                            contingentPackageDao.updateNotValidAfter(yearlyPackage.getId(), subscriptionItem.getPeriodEnd(), con);
                        }
                    }
                }
            }
        }

        // Any status other than "active", such as "past_due" or "canceled", deactivates every
        // package of this subscription, including ones inserted earlier in this same call.
        if (!"active".equals(status)) {
            Logger.logInfo("Subscription status is not active but " + status + " the previous status was " + previousStatus);
            List<UsrCntngntPckg> packages = contingentPackageDao.findByUserContingentAndStripeSub(userContingentId, stripeSubIdDb, false, con);
            if (!packages.isEmpty()) {
                Logger.logInfo("Deactivating packages");
                for (UsrCntngntPckg pckg : packages) {
                    contingentPackageDao.deactivatePackage(pckg.getId(), con);
                }
            } else {
                Logger.logInfo("No packages to deactivate");
            }

            // Tenant owners keep their groups and user type. Only a non-tenant owner loses the
            // groups for userTypeId and the stored user type.
            if (!isTenant) {
                Logger.logInfo("Removing user groups from user");
                userContingentManager.removeUserGroups(userIdId, userTypeId, orgId);
                paymentUserInfoDao.removeUserType(userIdId, orgId);
            }
        }
    }

    /**
     * Checks if the validity period is one year. We define it to be one year if it is 363 days or more.
     *
     * @param notValidBefore The Date from wich on the yearly packages are valid.
     * @param notValidAfter  The Date when the yearly packages expire.
     * @return True if the validity period spans at least one year, else false.
     */
    private static boolean isValidityPeriodLong(@NotNull Date notValidBefore, @NotNull Date notValidAfter) {
        // Adds 363 days to the start and requires the end to be strictly later. A 365-day span
        // gives true and a 30-day span gives false.
        Date notValidBeforePlusOneYear = DateUtils.addDays(notValidBefore, 363);
        if (notValidBeforePlusOneYear.before(notValidAfter)) {
            Logger.logInfo("The difference between notValidBefore: " + notValidBefore + " and NotValidAfter: " + notValidAfter + " is at least one year (with 2 days tolerance).");
            return true;
        }
        return false;
    }

    /**
     * Assigns a UsrCntntnt to the OrgId of the Tenant or to the admin UserIdId of the contingent assign id of an user.
     *
     * @param orgId     OrgId of userIdId or Tenant respectively
     * @param userIdId  Subscription or one time payment owner
     * @param userName  User name of the owner, this is logged
     * @param con       Database connection
     * @return The users UserContingentId
     * @throws RestException    isTenant could not be resolved or contingent insertion failed.
     * @throws SQLException     Contingent insertion failed
     * @throws ServiceException Thrown if service usage failed.
     */
    private static Long assignContingent(@NotNull Long orgId, @NotNull Long userIdId, @Nullable String userName, @NotNull Connection con) throws RestException, SQLException, ServiceException {
        // Returns the contingent that should own new packages, creating it and, for users, its
        // assignment when missing. Every exception from saving is wrapped in a RestException.
        UserContingentDao userContingentDao = DaoFactory.getDao(UserContingentDao.class);
        UsrCntngntAssignDao usrCntngntAssignDao = DaoFactory.getDao(UsrCntngntAssignDao.class);
        Long userContingentId = null;
        // Tenants own one contingent looked up by org ID. Ordinary users are resolved through
        // their assignment, or else through the contingent they administer.
        if (OrgDao.isTenant(orgId, con)) {
            Logger.logInfo("The Contingent Packages will be assigned to the Tenant " + OrgDao.getShortNameByOrgId(orgId, con));
            UserContingent userContingent = userContingentDao.findByOrgId(orgId, con);

            // A new tenant contingent gets the tenant's org as both orgId and tenantId and has no
            // admin. The paying user is recorded only as its creator.
            if (userContingent == null) {
                Logger.logInfo("Tenant " + orgId + " owns no user contingent. Creating a new one.");

                userContingent = new UserContingent();
                userContingent.setOrgId(orgId);
                userContingent.setDateCreated(new Date());
                userContingent.setCreatedBy(userIdId);
                userContingent.setConfirmRequired(true);
                userContingent.setInvitecode(userContingentDao.generateInviteCode(con));

                // tenantId is set only in the tenant branch. User-owned contingents leave it
                // unset.
                userContingent.setTenantId(orgId);

                try {
                    userContingentDao.save(userContingent, con);
                } catch (SQLException | DatabaseException | ServiceException ex) {
                    throw new RestException("Can't create new contingent", ex);
                }
            }

            userContingentId = userContingent.getId();
        } else {
            Logger.logInfo("The Contingent Packages will be assigned to the user " + userName + " with useridid " + userIdId);

            // An existing assignment wins, even one to a contingent the user does not administer,
            // and it is returned without any change.
            UsrCntngntAssign userAssignToUserContingent = usrCntngntAssignDao.getAssignByUserId(userIdId, con);
            if (userAssignToUserContingent == null) {
                Logger.logInfo("UserIdId " + userIdId + " is not assigned to a user contingent.");

                // Get the user contingent from the DB
                UserContingent userContingent = userContingentDao.findByAdmin(userIdId, con);

                // Falls back to a contingent the user administers and creates one only if none
                // exists, so repeated calls reuse the same contingent.
                if (userContingent == null) {
                    Logger.logInfo("UserIdId " + userIdId + " owns no user contingent. Creating a new one.");
                    userContingent = new UserContingent();
                    userContingent.setAdmin(userIdId);
                    userContingent.setOrgId(orgId);
                    userContingent.setDateCreated(new Date());
                    userContingent.setCreatedBy(userIdId);
                    userContingent.setConfirmRequired(true);
                    userContingent.setInvitecode(userContingentDao.generateInviteCode(con));

                    try {
                        userContingentDao.save(userContingent, con);
                    } catch (DatabaseException | ServiceException | SQLException ex) {
                        throw new RestException("Can't create new contingent", ex);
                    }
                }

                // Assign the user to its own user contingent
                Logger.logInfo("UserIdId " + userIdId + " owns the user contingent with ID " + userContingent.getId() + ". Assigning user to it.");

                // The user is assigned to its own contingent as already confirmed, so the next
                // call finds this assignment and takes the shortcut.
                userAssignToUserContingent = new UsrCntngntAssign();
                userAssignToUserContingent.setUserIdID(userIdId);
                userAssignToUserContingent.setUserContingentId(userContingent.getId());
                userAssignToUserContingent.setConfirmed(true);

                try {
                    // The insert runs on the same connection as the rest of the entry's work.
                    usrCntngntAssignDao.insert(userAssignToUserContingent, con, false);
                } catch (MaxLengthException | DatabaseException | ServiceException | SQLException ex) {
                    throw new RestException("Can't insert user into contingent", ex);
                }

                userContingentId = userContingent.getId();
            } else {
                // With an assignment present, no contingent is read or created.
                userContingentId = userAssignToUserContingent.getUserContingentId();
            }
        }

        Logger.logInfo("The packages will be assigned to UserContingentId " + userContingentId);

        return userContingentId;
    }

    /**
     * Use nested class to create the singleton instance lazily without explicit synchronization.
     */
    private static class InstanceHolder {
        /**
         * Initialised on the first read of this field, which happens in getInstance.
         */
        private static final StripeFulfillmentWorker instance = InstanceHolder.createInstance();

        private static StripeFulfillmentWorker createInstance() {
            // Construction and start() happen together inside class initialisation, so the thread
            // is started exactly once however many callers race on getInstance.
            StripeFulfillmentWorker instance = new StripeFulfillmentWorker();

            // Worker needs to be started in holder cls, so 2 calls to the getInstance() method create only one instance and one worker
            instance.start();

            Logger.logInfo("Stripe Fulfillment Queue started");
            return instance;
        }
    }

    /**
     * Friendly class storing the objects put into the fullfillment queue
     */
    private static class QueueEntry {
        /**
         * Both fields are set only in the constructor and read by the worker after take().
         */
        private String stripeId;
        private boolean recheck;

        /**
         * Pairs the Stripe ID with its recheck flag. enqueue has already rejected a null ID.
         */
        public QueueEntry(@NotNull String stripeId, boolean recheck) {
            this.stripeId = stripeId;
            this.recheck = recheck;
        }

        public String getStripeId() {
            return stripeId;
        }

        public boolean getRecheck() {
            return recheck;
        }
    }
}
