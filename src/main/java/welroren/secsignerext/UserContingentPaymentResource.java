/*
 * Serves the pages and JSON behind buying user contingent packages with Stripe, for both one-time
 * packages and monthly subscriptions. GET requests either return template lists and contingent
 * status as JSON, or handle the return from Stripe checkout. For migrated users that return sends
 * them to the new tenant's onboarding; otherwise it loads the recorded checkout transaction.
 * Updates check the posted item amounts, resolve them to templates and decide whether the user
 * moves to a new tenant. They then either add items to an existing subscription or open a checkout
 * session and record it. Handlers fill the inherited result map, which getEmptyHtml serializes
 * into the page patterns, and a "sendredirect" entry carries the next URL.
 */
package welroren.secsignerext;

import java.net.HttpURLConnection;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import welroren.mobile.bo.CntngntTemplate;
import welroren.mobile.bo.SecSignID;
import welroren.mobile.bo.StripeConfig;
import welroren.mobile.bo.StripeSub;
import welroren.mobile.bo.StripeTA;
import welroren.user.bo.UserContingent;
import welroren.user.bo.UsrCntngntAssign;

/**
 * The handlers work through the inherited result map, serverSession and URL parameter accessors of
 * RestRequest.
 */
public class UserContingentPaymentResource extends RestRequest
{

    /**
     * Only the inherited read and update methods are allowed; handleDelete also rejects calls
     * itself.
     */
    private static final Set<Integer> defaultMethods = READ_UPDATE_METHODS;

    @Override
    protected Set<Integer> getAllowedMethods()
    {
        return defaultMethods;
    }

    @Override
    protected void handleRequest(final RequestContext rc, final Connection dbConn) throws SQLException, ServiceException,
            RestException
    {
        // Checked before any routing, so the JSON endpoints and even the Success and ItemsChanged
        // returns from Stripe fail with 400 when the licence lacks payment or Stripe.
        if (!rc.getLicence().hasPayment() || !rc.getLicence().hasStripe()) {
            throw new RestException("Stripe is disabled in the licence", HttpURLConnection.HTTP_BAD_REQUEST);
        }

        // The three JSON endpoints need exactly one path parameter; a path with no parameters
        // falls through to the overview page, whose HTML comes from getEmptyHtml with nothing
        // computed here.
        if (hasUrlParams() && getParamCount() == 1 && "usertemplates".equals(getParamAt(0))) {
            // Replaces the result map with the returned map instead of merging into it.
            result = getUserTemplates(dbConn);
        } else if (hasUrlParams() && getParamCount() == 1 && "onetimetemplates".equals(getParamAt(0))) {
            result = getOneTimeTemplates(dbConn);
        } else if (hasUrlParams() && getParamCount() == 1 && "usercontingentinfo".equals(getParamAt(0))) {
            result = getContingentInfo(dbConn);
        } else if (!hasUrlParams()) {
            // do nothing
        } else if ("Success".equalsIgnoreCase(getParamAt(0)) && getParamCount() >= 2) {
            // Success needs the checkout session id as its second parameter; for the path
            // Success/cs_1/migrate the count is 3 and getParamAt(1) is "cs_1". A migrated user
            // gets the onboarding redirect instead of the transaction data.
            if (!handleMigratedUser(rc, dbConn)) {
                try {
                    // Merged into the existing result, so the transaction fields appear in the
                    // JSON that getEmptyHtml inserts into the success pattern.
                    result.putAll(getCheckoutTransaction(getParamAt(1), dbConn));
                    // The page shows "Processing" when the transaction map has no paymentintstatus
                    // entry.
                    result.putIfAbsent("paymentintstatus", "Processing");
                } catch (final DaoException e) {
                    // The DAO failure is reported as 500 with the original exception as cause.
                    throw new RestException("Can't get stripe transaction", HttpURLConnection.HTTP_INTERNAL_ERROR, e);
                }
                serverSession.touchSession();
            }
        } else if ("ItemsChanged".equalsIgnoreCase(getParamAt(0)) && getParamCount() >= 1) {
            // ItemsChanged is the redirect target after items were added to an existing
            // subscription, with an optional /migrate suffix; it only runs the migration check.
            if (!handleMigratedUser(rc, dbConn)) {
                serverSession.touchSession();
            }
        } else if ("Failure".equalsIgnoreCase(getParamAt(0))) {
            // do nothing
        }
    }

    /**
     * Builds the flags the overview page uses: guest status in another user's contingent,
     * unconfirmed assignment, existing subscription, tenant org and open workflows. Defaults are
     * put first so each key is present even when the user has no contingent assignment.
     */
    private final Map<String, Object> getContingentInfo(final Connection dbConn) throws SQLException, ServiceException,
            RestException
    {
        // Fails with NullPointerException before any lookup when the session carries no user id.
        Objects.requireNonNull(serverSession.getUserId(), "session user id is null");
        final Map<String, Object> map = new HashMap<>();
        map.put("isguestincontingent", false);
        map.put("isguestincontingentadmin", "");
        map.put("contingentnotconfirmed", false);
        final UsrCntngntAssign assignedUser =
                DaoFactory.getDao(UsrCntngntAssignDao.class).getAssignByUserId(serverSession.getUserId(),
                        dbConn);
        // Without an assignment the guest and confirmation defaults stay as set above.
        if (assignedUser != null) {
            final UserContingent contingent =
                    DaoFactory.getDao(UserContingentDao.class).findById(assignedUser.getUserContingentId(), dbConn);
            // An unconfirmed assignment sets only contingentnotconfirmed; the guest fields are not
            // filled until the assignment is confirmed.
            if (!assignedUser.getConfirmed()) {
                map.put("contingentnotconfirmed", true);
            } else {
                // A confirmed member who is not the contingent's admin is a guest, and the admin's
                // user name is returned for display.
                if (!contingent.getAdmin().equals(serverSession.getUserId())) {
                    final String adminname =
                            DaoFactory.getDao(PasswordService.class)
                                    .findByUserId(contingent.getAdmin(), dbConn).getUserName();
                    map.put("isguestincontingent", true);
                    map.put("isguestincontingentadmin", adminname);
                }
            }
        }

        final StripeSubServiceInterface stripeSubs = ServiceLocator.getInstance().getService(StripeSubServiceInterface.class);
        try {
            // True when a subscription record exists for the user, whatever its status, including
            // canceled.
            map.put("userhassub", stripeSubs.getStripeSubByUserId(serverSession.getSecSignId().getUserIdId()) != null);
            map.put("istenant", OrgDao.isTenant(getOrgId3(), dbConn));
        } catch (final DaoException e) {
            throw new RestException("Can't get stripe sub", HttpURLConnection.HTTP_INTERNAL_ERROR, e);
        }

        map.put("noopenworkflows", true);
        // Widens the int literals to Long so the set matches the service's status parameter type;
        // the workflows counted are those in statuses 1, 2, 6 and 7.
        final Set<Long> activeStatuses = Arrays.stream(new int[] { 1, 2, 6, 7 }).mapToObj(i -> (long) i)
                .collect(Collectors.toSet());
        try {
            // Counts workflows of the user in the statuses above; any hit clears noopenworkflows.
            final int openWorkflows =
                    ServiceLocator.getInstance().getService(WorkflowService.class)
                            .getByUsersAndStatuses(Collections.singleton(serverSession.getSecSignId().getUserIdId()), activeStatuses)
                            .size();
            if (openWorkflows > 0) {
                map.put("noopenworkflows", false);
                Logger.info("There are " + openWorkflows + " active Workflows/Signers for this user");
            }
            // A second count of active workflows the user started; for example 0 workflows above
            // and 2 here still yields noopenworkflows false.
            final long openPfs =
                    ServiceLocator.getInstance().getService(WorkflowService.class)
                            .countActiveStartedBy(serverSession.getSecSignId().getUserIdId());
            if (openPfs > 0) {
                map.put("noopenworkflows", false);
                Logger.info("There are " + openPfs + " active PFs started by this user");
            }
        } catch (final DaoException e) {
            // Unlike the other DAO failures in this method, this one is raised without an explicit
            // HTTP status.
            throw new RestException("Can't get active workflows", e);
        }

        return map;
    }

    /**
     * Lists one purchasable monthly subscription template per user type. Both user types and
     * templates come from the parent org when the request runs on a tenant.
     */
    private final Map<String, Object> getUserTemplates(final Connection dbConn) throws ServiceException, RestException
    {
        Objects.requireNonNull(dbConn, "dbConn is null");
        Long orgId = getOrgId3();

        final boolean istenant;
        // On a tenant the lookup org switches to the parent, while istenant remembers the original
        // so PARENT_ONLY templates can be hidden below.
        if (OrgDao.isTenant(orgId, dbConn)) {
            orgId = OrgDao.getParentOrgId(orgId, dbConn);
            istenant = true;
        } else {
            istenant = false;
        }

        final List<CntngntUserType2> userTypes;
        final List<CntngntTemplate> templates;
        try {
            userTypes = ServiceLocator.getInstance().getService(UserTypeService.class).getUserTypes(orgId);
            templates = ServiceLocator.getInstance().getService(CntngntTemplateService.class).findAllForOrg(orgId);
        } catch (final DaoException e) {
            throw new RestException("Can't get data from db to render templates", e);
        }

        final List<Map<String, Object>> templateMaps = new LinkedList<>();
        for (final CntngntUserType2 userType : userTypes) {
            // Keeps the active, monthly, Stripe subscription templates of this user type; on a
            // tenant it also drops templates whose visibility is PARENT_ONLY. A null visibility
            // passes that filter.
            final List<CntngntTemplate> userTypeTemplates = templates.stream()
                    .filter(p -> userType.getUserTypeId().equals(p.getCntngntUserTypeId()))
                    .filter(p -> p.getDeactivated().equals(false))
                    .filter(p -> p.getCntngntPayTypeId().equals(PayType.STRIPE_SUB))
                    .filter(p -> p.getRuntime().equals(RuntimeType.MONTHLY))
                    .filter(p -> !istenant || !TemplateCategory.PARENT_ONLY.equals(p.getVisibility()))
                    .collect(Collectors.toList());

            // A user type is listed only when exactly one template survives; two matches log a
            // warning and the type is left out, just as with none.
            if (userTypeTemplates.size() == 1) {
                // getTemplateInfo gets the request's own org id, not the parent id used for the
                // lookups.
                final Map<String, Object> templateMap = ServiceLocator.getInstance().getService(UserContingentManager.class)
                        .getTemplateInfo(userTypeTemplates.get(0), getLanguageCode(), getOrgId3());
                // The template is shown under the name and title of its user type.
                templateMap.put("usertypename", userType.getName());
                // German title when the language code is "de" in any case, the English title
                // otherwise.
                templateMap.put("label", "de".equalsIgnoreCase(getLanguageCode()) ? userType.getTitleGerman()
                        : userType.getTitleEnglish());
                templateMaps.add(templateMap);
                try {
                    // The last element is the map just added, so this adds isTenantAdmin to the
                    // same templateMap.
                    templateMaps.get(templateMaps.size() - 1).put("isTenantAdmin",
                            ServiceLocator.getInstance().getService(UserTypeService.class).isTenantAdminUserType(userType.getUserTypeId()));
                } catch (final DaoException e) {
                    throw new RestException("Can't get if templates is for a tenant admin", e);
                }
            } else if (userTypeTemplates.size() > 1) {
                Logger.warn("There are " + userTypeTemplates.size() + " monthly Stripe Sub Templates for User Type " +
                        userType.getName());
            } else {
                Logger.info("There are no monthly Stripe Sub Templates for User Type " + userType.getName());
            }
        }

        final Map<String, Object> map = new HashMap<>();
        // The result has a "templates" key even when no user type qualifies, holding an empty
        // list.
        map.put("templates", templateMaps);
        return map;
    }

    /**
     * Lists the one-time packages: templates of the org, or of its parent on a tenant, that have
     * no user type. They must be active and of the ONE_TIME pay type, and are ordered by their
     * orderby value.
     */
    private final Map<String, Object> getOneTimeTemplates(final Connection dbConn) throws ServiceException, RestException
    {
        Objects.requireNonNull(dbConn, "dbConn is null");
        Long orgId = getOrgId3();

        if (OrgDao.isTenant(orgId, dbConn)) {
            orgId = OrgDao.getParentOrgId(orgId, dbConn);
        }

        final List<CntngntTemplate> templates;
        try {
            templates = ServiceLocator.getInstance().getService(CntngntTemplateService.class).findAllForOrg(orgId);
        } catch (final DaoException e) {
            throw new RestException("Can't get data from db to render templates", e);
        }

        final List<Map<String, Object>> templateMaps = new LinkedList<>();

        final List<CntngntTemplate> oneTimePackages = templates.stream()
                .filter(p -> p.getCntngntUserTypeId() == null)
                .filter(p -> p.getDeactivated().equals(false))
                .filter(p -> p.getCntngntPayTypeId().equals(PayType.ONE_TIME))
                .sorted((p1, p2) -> {
                    final Long pos1 = p1.getOrderby();
                    final Long pos2 = p2.getOrderby();
                    return (pos1 != null ? pos1.intValue() : 0) - (pos2 != null ? pos2.intValue() : 0);
                })
                .collect(Collectors.toList());

        if (!oneTimePackages.isEmpty()) {
            for (final CntngntTemplate oneTimePackage : oneTimePackages) {
                // Each package is described by getTemplateInfo in the request language and the
                // request's own org id.
                templateMaps.add(ServiceLocator.getInstance().getService(UserContingentManager.class)
                        .getTemplateInfo(oneTimePackage, getLanguageCode(), getOrgId3()));
            }
        }

        final Map<String, Object> map = new HashMap<>();
        map.put("templates", templateMaps);
        return map;
    }

    /**
     * POST handler. The customerportal path returns a Stripe portal link; the base path starts a
     * purchase of user type subscriptions or a single one-time package.
     */
    @Override
    @SuppressWarnings("unchecked")
    protected void handleUpdate(final RequestContext rc, final Connection dbConn) throws SQLException, ServiceException,
            RestException
    {
        // Handled before the licence and Stripe config checks below, so the portal link does not
        // depend on them.
        if (getParamCount() == 1 && "customerportal".equals(getParamAt(0))) {
            final String stripeCustomerId;
            try {
                stripeCustomerId = ServiceLocator.getInstance().getService(PaymentUserInfoDao.class)
                        .findStripeCustomerId(serverSession.getSecSignId().getUserIdId(), getOrgId3());
            } catch (final DaoException e) {
                throw new RestException("Can't get stripeCustomerId for user", HttpURLConnection.HTTP_INTERNAL_ERROR, e);
            }
            // A user without a stored Stripe customer id never started a purchase here, so there
            // is no portal to open and 403 is returned.
            if (stripeCustomerId == null) {
                throw new RestException("You didn't buy anything on Stripe yet.", HttpURLConnection.HTTP_FORBIDDEN);
            }

            Logger.info("Generating Stripe Customer Portal URL for SecSign ID " + serverSession.getUserName() +
                    " with StripeCustomerId " + stripeCustomerId);
            // The portal's return URL points back to this resource on the request's org.
            final String customerPortalURL =
                    StripeApi.createCustomerPortalUrl(stripeCustomerId, UrlBuilder.buildUrl(getOrgId3(),
                            "/rest/v2/UserContingentPayment"), getOrgId3());
            result.put("customerportalurl", customerPortalURL);

            return;
        }

        if (!rc.getLicence().hasPayment() || !rc.getLicence().hasStripe()) {
            throw new RestException("Payment is disabled in the licence", HttpURLConnection.HTTP_BAD_REQUEST);
        }

        final StripeConfig stripeConfig = ServiceLocator.getInstance().getService(StripeConfigDao.class).getByOrgId(getOrgId3());
        // A missing config or a use-case flag that is null or false disables purchases with 400.
        if (stripeConfig == null || !Boolean.TRUE.equals(stripeConfig.getUserContEnabled())) {
            throw new RestException("user contingents use case is disabled in the stripe config",
                    HttpURLConnection.HTTP_BAD_REQUEST);
        }

        // Purchases are posted only to the base path; the amounts come from the body.
        if (hasUrlParams()) {
            throw new RestException("no path parameters are expected", HttpURLConnection.HTTP_BAD_REQUEST);
        }

        // Maps each posted template or user type name to its requested quantity, in posted order.
        final Map<String, Long> bodyParams = getBodyParams();
        if (bodyParams.isEmpty()) {
            throw new RestException("no user types or one times packages given to buy",
                    HttpURLConnection.HTTP_BAD_REQUEST);
        }

        // On a tenant, templates are resolved on the parent org, and the tenant flag decides
        // migration and which subscription is reused.
        final boolean istenant = OrgDao.isTenant(getOrgId3(), dbConn);
        if (stripeConfig == null) {
            throw new RestException("Stripe is not configured", HttpURLConnection.HTTP_BAD_REQUEST);
        }
        // The live flag must be set; it is stored with the checkout transaction.
        final Boolean isLive = stripeConfig.getLiveEnv();
        if (isLive == null) {
            throw new RestException("Stripe is disabled", HttpURLConnection.HTTP_BAD_REQUEST);
        }

        Logger.info("User wants to buy: " + JsonUtil.toJson(bodyParams, false));

        final List<Pair<CntngntTemplate, Long>> templateAmounts = new LinkedList<>();
        int amountOfItems = 0;
        boolean tenantOnly = false;
        boolean tenantadmins = false;
        int numberOfOneTimesPackages = 0;
        // Sums the quantities and splits templates into one-time packages, which have no user
        // type, and user type subscriptions. Entries with an amount of zero or less are ignored.
        for (final String identifier : bodyParams.keySet()) {
            final int amount = bodyParams.get(identifier).intValue();
            if (amount > 0) {
                final CntngntTemplate template = getTemplateByName(
                        istenant ? OrgDao.getParentOrgId(getOrgId3(), dbConn) : getOrgId3(), identifier);
                if (template.getCntngntUserTypeId() == null) {
                    // A single one-time package entry may not ask for more than one unit.
                    if (amount > 1) {
                        throw new RestException("Can't buy more than one one time package",
                                HttpURLConnection.HTTP_BAD_REQUEST);
                    }
                    validateTemplateAccess(identifier, dbConn);
                    numberOfOneTimesPackages += amount;
                } else {
                    // Once a tenant admin user type has been seen, no further lookups are made for
                    // later entries.
                    if (!tenantadmins) {
                        try {
                            tenantadmins = ServiceLocator.getInstance().getService(UserTypeService.class)
                                    .isTenantAdminUserType(template.getCntngntUserTypeId());
                        } catch (final DaoException e) {
                            throw new RestException("Can't check tenantAdmin status", HttpURLConnection.HTTP_INTERNAL_ERROR,
                                    e);
                        }
                    }

                    // Any TENANT_ONLY template among the items forces a tenant migration when
                    // buying from the main org.
                    if (TemplateCategory.TENANT_ONLY.equals(template.getVisibility())) {
                        tenantOnly = true;
                    }
                }

                // Stores the original Long quantity, which later sets the line item quantity and
                // is sent with the subscription items.
                templateAmounts.add(Pair.of(template, bodyParams.get(identifier)));
                amountOfItems += amount;
            }
        }

        // Reached when every posted amount was zero or negative.
        if (amountOfItems == 0) {
            throw new RestException("No packages selected to buy", HttpURLConnection.HTTP_BAD_REQUEST);
        }

        // Two different one-time packages with amount 1 each give 2 here and are rejected,
        // although each passed the per-entry check.
        if (numberOfOneTimesPackages > 1) {
            throw new RestException("Can't buy more than one one time package", HttpURLConnection.HTTP_BAD_REQUEST);
        }

        // Mixing is rejected: one one-time package plus 3 users gives 4 items against 1 package.
        if (numberOfOneTimesPackages > 0 && amountOfItems > numberOfOneTimesPackages) {
            throw new RestException("Can't buy one time package and user types at the same time",
                    HttpURLConnection.HTTP_BAD_REQUEST);
        }

        // Any one-time package makes the purchase a single payment; otherwise it is a
        // subscription.
        final boolean recurrentPurchase = numberOfOneTimesPackages <= 0;
        // do not allow creating a stripe subscription if the user already
        // has user types as contingent packages bought with invoice
        if (recurrentPurchase) {
            checkNoInvoiceSubscriptions(serverSession.getSecSignId(), dbConn);
        }

        final boolean migrateToTenant;
        // Counts summed quantities, not distinct templates: on the main org, one user type with
        // quantity 2 gives amountOfItems 2 and forces migration.
        if (amountOfItems > 1 && !istenant) {
            Logger.info("The user is on the main org and buying more than one user type. He will be migrated to a new tenant it after it's created");
            migrateToTenant = true;
        } else if (tenantOnly && !istenant) {
            Logger.info("The user is on the main org and buying a TenantOnly user type. He will be migrated to a new tenant it after it's created");
            migrateToTenant = true;
        } else {
            migrateToTenant = false;
        }

        if (migrateToTenant) {
            // A migration needs at least 5 items, at least one tenant admin user type and a user
            // who is not a SysAdmin member; 4 items fail here with 400.
            if (amountOfItems < 5) {
                throw new RestException("Can't buy tenant users because you only selected " + amountOfItems +
                        " users but 5 are needed at least", HttpURLConnection.HTTP_BAD_REQUEST);
            }
            if (!tenantadmins) {
                throw new RestException(
                        "Can't buy tenant admin users because you must selected at least one tenant admin",
                        HttpURLConnection.HTTP_BAD_REQUEST);
            }

            if (UserRoleUpdater.isSysAdminMember(serverSession, dbConn)) {
                throw new RestException("The SysAdmin can't migrate to a tenant.", HttpURLConnection.HTTP_BAD_REQUEST);
            }
        }

        Logger.info("Templates to buy:");
        final List<LineItemParam> lineItems = new LinkedList<>();
        // Builds one line item per template with unit price, currency, quantity and the template
        // name as TEMPLATE metadata; line items recur only for subscriptions.
        for (final Pair<CntngntTemplate, Long> templateAmount : templateAmounts) {
            final CntngntTemplate template = templateAmount.getFirst();
            final LineItemParam lineItemInfo = new LineItemParam(
                    UserContingentManager.getTitle(template, "de".equalsIgnoreCase(getLanguageCode())))
                    .setUnitAmount(template.getPriceAmount().intValue())
                    .setCurrency(template.getPriceCurrency())
                    .putMetadata("TEMPLATE", template.getName())
                    .setQuantity(templateAmount.getSecond().intValue());
            if (recurrentPurchase) {
                lineItemInfo.setRecurring();
            }
            lineItems.add(lineItemInfo);

            // A positive setup fee adds a second line item with the same quantity, tagged
            // SETUPFEE. For quantity 5 and a fee of 1000 that is 5 units of 1000 in the template's
            // currency.
            if (template.getSetupFeeAmount() != null && template.getSetupFeeAmount().intValue() > 0) {
                // The label is the localized title, two spaces, then "Setup Fee".
                final String format = UserContingentManager.getTitle(template, "de".equalsIgnoreCase(getLanguageCode())) + ' ' + ' '
                        + "Setup Fee";
                final LineItemParam setupFee = new LineItemParam(format)
                        .setUnitAmount(template.getSetupFeeAmount().intValue()).setCurrency(template.getPriceCurrency())
                        .putMetadata("TEMPLATE", "SETUPFEE")
                        .setQuantity(templateAmount.getSecond().intValue());
                lineItems.add(setupFee);
            }

            Logger.info("Template: " + template.getName() + " Quantity: " + templateAmount.getSecond().intValue());
        }

        final StripeSub existingSub;
        // Looks for a subscription to extend; one-time purchases never reuse one.
        if (recurrentPurchase) {
            final StripeSubServiceInterface stripeSubService = ServiceLocator.getInstance().getService(StripeSubServiceInterface.class);
            StripeSub existingSub1;
            try {
                if (istenant) {
                    final List<StripeSub> allSubs =
                            stripeSubService.getStripeSubsByOrgId(getOrgId3());
                    final StripeSub userSub = stripeSubService.getStripeSubByUserId(serverSession.getSecSignId().getUserIdId());
                    existingSub1 = null;
                    // With no subscriptions on the tenant, or only canceled ones, existingSub1
                    // stays null and a new subscription is created.
                    if (!allSubs.isEmpty()) {
                        final boolean canHaveNewSub =
                                allSubs.stream().allMatch(p -> "canceled".equals(p.getStatus()));
                        if (canHaveNewSub) {
                            Logger.info("There is already a StripeSub with status canceled and id " +
                                    allSubs.get(0).getSubscriptionId() + ". Allowing to create a new one");
                        } else if (userSub == null) {
                            // Another user holds an active subscription on this tenant and the
                            // current user has none, so the purchase is refused with the first
                            // active owner's name.
                            final String userWhoAlreadyBoughtUserTypesOnTenant =
                                    allSubs.stream().filter(p -> !"canceled".equals(p.getStatus()))
                                            .collect(Collectors.toList()).get(0).getUserName();
                            throw new RestException("Can't create a new Stripe Subscription as the user " +
                                    userWhoAlreadyBoughtUserTypesOnTenant +
                                    " already has one on this tenant", HttpURLConnection.HTTP_BAD_REQUEST);
                        } else {
                            // The user's own subscription on the tenant is extended.
                            existingSub1 = userSub;
                        }
                    }
                } else {
                    existingSub1 = stripeSubService.getStripeSubByUserId(serverSession.getSecSignId().getUserIdId());
                    if (existingSub1 != null) {
                        // On the main org a canceled subscription is treated as none, so a new
                        // checkout follows.
                        if ("canceled".equals(existingSub1.getStatus())) {
                            Logger.info("There is already a StripeSub with status canceled and id "
                                    + existingSub1.getSubscriptionId() + ". Allowing to create a new one");
                            existingSub1 = null;
                        }
                    }
                }

            } catch (final DaoException e) {
                throw new RestException("Can't check sub", HttpURLConnection.HTTP_INTERNAL_ERROR, e);
            }
            existingSub = existingSub1;
        } else {
            existingSub = null;
        }

        // Reuses the user's stored Stripe customer for this org, or creates one and stores its id
        // so later purchases and the portal find it.
        String stripeCustomerId;
        try {
            stripeCustomerId = ServiceLocator.getInstance().getService(PaymentUserInfoDao.class)
                    .findStripeCustomerId(serverSession.getSecSignId().getUserIdId(), getOrgId3());
            if (stripeCustomerId == null) {
                // The customer is created from a hashed identifier built from the user's name
                // parts, email and user name; handleMigratedUser builds the same hash to find the
                // onboarding otp.
                final String hashedNameAndEmail = UserMigrationService.hashIdentifier(
                        UserMigrationService.getUserEmail(
                                ServiceLocator.getInstance().getService(IdProfileStore.class).getNameParts(serverSession.getSecSignId().getUserIdId()),
                                serverSession.getSecSignId().getUserName()),
                        serverSession.getSecSignId().getUserName());
                final String newStripeCustomerId = StripeApi.createCustomer(getOrgId3(), hashedNameAndEmail);
                Logger.debug("Created Stripe Customer " + newStripeCustomerId);
                ServiceLocator.getInstance().getService(PaymentUserInfoDao.class)
                        .setStripeCustomerId(newStripeCustomerId, serverSession.getSecSignId().getUserIdId(), getOrgId3());
                stripeCustomerId = newStripeCustomerId;
            } else {
                Logger.debug("Using existing Stripe Customer " + stripeCustomerId);
            }
        } catch (final DaoException e) {
            throw new RestException("Can't get or set the Stripe Customer Id", HttpURLConnection.HTTP_INTERNAL_ERROR, e);
        }

        // Extending an existing subscription changes its items directly, without a checkout
        // session or a new transaction record.
        if (recurrentPurchase && existingSub != null) {
            Logger.info("There is already a stripe sub. Adding items to it: " + existingSub);
            if (istenant) {
                Logger.info("Adding items to tenant sub.");
                // The last argument is true only for tenant subscriptions.
                StripeApi.addItemsToSubscription(existingSub, templateAmounts, stripeCustomerId,
                        "de".equalsIgnoreCase(getLanguageCode()), true);
            } else {
                if (migrateToTenant) {
                    Logger.info("Changing subscription from single user on main org to tenant");
                } else {
                    final Long currentUserTypeOfUser;
                    final PaymentUserInfoDao paymentInfoDao = ServiceLocator.getInstance().getService(PaymentUserInfoDao.class);
                    try {
                        currentUserTypeOfUser = paymentInfoDao.findUserType(serverSession.getSecSignId().getUserIdId(),
                                getOrgId3());
                    } catch (final DaoException e) {
                        throw new RestException("Can't get user type", HttpURLConnection.HTTP_INTERNAL_ERROR, e);
                    }
                    // Only the first template is compared with the user's current user type;
                    // buying the same type again is rejected.
                    if (currentUserTypeOfUser != null &&
                            currentUserTypeOfUser.equals(templateAmounts.get(0).getFirst().getCntngntUserTypeId())) {
                        throw new RestException("Can't change the user type to the current one",
                                HttpURLConnection.HTTP_BAD_REQUEST);
                    }
                    Logger.info("Changing subscription user type.");
                }
                StripeApi.addItemsToSubscription(existingSub, templateAmounts, stripeCustomerId,
                        "de".equalsIgnoreCase(getLanguageCode()), false);
            }

            // The browser is sent to ItemsChanged, with /migrate added when the user moves to a
            // new tenant.
            final String redirectTo =
                    "/rest/v2/UserContingentPayment/ItemsChanged" + (migrateToTenant ? "/migrate" : "");
            result.put("sendredirect", redirectTo);
        } else {
            if (numberOfOneTimesPackages > 0) {
                Logger.info("Buying a one time package");
            } else if (migrateToTenant) {
                Logger.info("Creating a new Stripe subscription to buy user types and a new tenant");
            } else if (istenant) {
                // A tenant buying its first subscription is held to the same minimum of 5 items
                // and one tenant admin, since the migration checks above ran only on the main org.
                if (amountOfItems < 5) {
                    throw new RestException("Can't buy tenant users because you only selected " + amountOfItems +
                            " users but 5 are needed at least", HttpURLConnection.HTTP_BAD_REQUEST);
                }
                if (!tenantadmins) {
                    throw new RestException(
                            "Can't buy tenant admin users because you must selected at least one tenant admin",
                            HttpURLConnection.HTTP_BAD_REQUEST);
                }
                Logger.info("Creating a new Stripe subscription to buy a user types on a tenant");
            } else {
                Logger.info("Creating a new Stripe subscription to buy a user type on the main org");
            }

            // The checkout success and failure URLs carry the {CHECKOUT_SESSION_ID} placeholder,
            // which comes back as the second path parameter that the Success route reads.
            final JsonObject checkoutSession = StripeApi.createCheckoutSession(recurrentPurchase, stripeCustomerId,
                    lineItems,
                    "/rest/v2/UserContingentPayment/Success/{CHECKOUT_SESSION_ID}"
                            + (migrateToTenant ? "/migrate" : ""),
                    "/rest/v2/UserContingentPayment/Failure/{CHECKOUT_SESSION_ID}", getOrgId3());

            // 2 for a subscription, 1 for a one time payment
            final int mode = recurrentPurchase ? 2 : 1;
            // Records the checkout session id, buyer, mode, live flag and the payment status and
            // status Stripe reported, so the Success page can find the transaction later.
            final Long transactionId = ServiceLocator.getInstance().getService(StripeTaDao.class)
                    .createStripeTa(getOrgId3(),
                            checkoutSession.getString("id"), serverSession.getSecSignId().getUserIdId(),
                            serverSession.getSecSignId().getUserName(), mode, isLive,
                            checkoutSession.getString("payment_status"), checkoutSession.getString("status"));

            // A one-time purchase has exactly one template entry, because mixing and more than one
            // package were rejected above. Its contingent is created now and linked to the
            // transaction.
            if (!recurrentPurchase) {
                ServiceLocator.getInstance().getService(StripeTaContingentServiceInterface.class)
                        .createContingent(templateAmounts.get(0).getFirst(), transactionId,
                                getOrgId3());
            }

            // The client is sent to the Stripe hosted checkout page.
            result.put("sendredirect", checkoutSession.getString("url"));
        }

    }

    @Override
    protected void handleDelete(final RequestContext rc, final Connection dbConn) throws SQLException, ServiceException,
            RestException
    {
        // Deleting is not supported on this resource.
        throw methodNotAllowed();
    }

    /**
     * The posted amounts by template or user type name.
     */
    private Map<String, Long> getBodyParams() throws RestException
    {
        // A LinkedHashMap keeps the posted order, which fixes the order of templates and line
        // items, and which template handleUpdate compares as the first one.
        final Map<String, Long> amounts = new LinkedHashMap<>();
        for (final Map.Entry<String, Object> param : getParameters().entrySet()) {
            final Object value = param.getValue();
            try {
                // Numbers are truncated to long (2.7 becomes 2); other values are trimmed and
                // parsed, so " 3 " gives 3. "abc" or a null value, which becomes "null", is
                // reported as a parse error for that key.
                amounts.put(param.getKey(), value instanceof Number ? Long.valueOf(((Number) value).longValue())
                        : Long.valueOf(String.valueOf(value).trim()));
            } catch (final NumberFormatException e) {
                throw parseErrorWithCause(param.getKey(), e);
            }
        }
        return amounts;
    }

    @Override
    public StringBuilder getEmptyHtml()
    {
        // Returns the HTML page for the overview and for the Success, ItemsChanged and Failure
        // returns, embedding the result map as JSON. Any other path, such as the JSON endpoints,
        // gives null.
        if (!hasUrlParams()) {
            return getPattern("user-contingents/usercontingentpaymentoverview.html");
        } else if ("Success".equalsIgnoreCase(getParamAt(0)) && getParamCount() >= 2) {
            final StringBuilder builder = getPattern("pattern/pattern_usercontingentpayment_success.html");
            StringUtil.insertData(builder, JsonUtil.toJson(result, false));
            return builder;
        } else if ("ItemsChanged".equalsIgnoreCase(getParamAt(0)) && getParamCount() >= 1) {
            final StringBuilder builder = getPattern("pattern/pattern_usercontingentpayment_itemschanged.html");
            StringUtil.insertData(builder, JsonUtil.toJson(result, false));
            return builder;
        } else if ("Failure".equalsIgnoreCase(getParamAt(0))) {
            final StringBuilder builder = getPattern("pattern/pattern_usercontingentpayment_failure.html");
            StringUtil.insertData(builder, JsonUtil.toJson(result, false));
            return builder;
        } else {
            return null;
        }
    }

    /**
     * Checks that the request's org may buy the named template. A tenant cannot buy PARENT_ONLY
     * templates and the main org cannot buy TENANT_ONLY ones; a null visibility allows both.
     * handleUpdate calls it only for templates without a user type.
     */
    private final void validateTemplateAccess(@NotNull final String identifier,
        @NotNull final Connection dbConn) throws RestException, ServiceException
    {
        // Resolves the name again, on the parent org when the request runs on a tenant, as
        // handleUpdate does.
        final CntngntTemplate template = getTemplateByName(OrgDao.isTenant(getOrgId3(), dbConn)
                ? OrgDao.getParentOrgId(getOrgId3(), dbConn) : getOrgId3(), identifier);
        // Users whose user type draws on the workflow starter's contingent may not buy one-time
        // packages.
        if (ServiceLocator.getInstance().getService(UserContingentManager.class)
                .usesStarterContingent(serverSession.getSecSignId().getUserIdId(), getOrgId3())) {
            if (template.getCntngntUserTypeId() == null) {
                throw new RestException(
                        "You can't buy a one time package because your user type uses the contingent of the workflow starter");
            }
        }
        final Long categoy = template.getVisibility();
        if (categoy != null) {
            if (OrgDao.isTenant(getOrgId3(), dbConn)) {
                if (categoy.equals(TemplateCategory.PARENT_ONLY)) {
                    throw new RestException("You can't buy this template on a tenant");
                }
            } else {
                if (categoy.equals(TemplateCategory.TENANT_ONLY)) {
                    throw new RestException("You can't buy this template on a parent");
                }
            }

        }
    }

    /**
     * Resolves a posted identifier to a template on the given org. User type names are matched
     * first and take the first active monthly Stripe subscription template of that type; any other
     * identifier is looked up as a template name.
     */
    @NotNull
    private final static CntngntTemplate getTemplateByName(@NotNull final Long orgId,
        @NotNull final String identifier) throws RestException
    {
        Objects.requireNonNull(orgId, "Can't get the template for a name as the orgId is null");
        Objects.requireNonNull(identifier, "Can't get the template for a name as the name is null");

        final CntngntTemplate template;
        try {
            final CntngntTemplateService templateService = ServiceLocator.getInstance().getService(CntngntTemplateService.class);
            final UserTypeService userTypeService = ServiceLocator.getInstance().getService(UserTypeService.class);
            final List<String> userTypeNames = userTypeService.getUserTypes(orgId).stream()
                    .map(CntngntUserType2::getName)
                    .collect(Collectors.toList());
            // A template sharing its name with a user type is never reached by name, because the
            // user type match wins.
            if (userTypeNames.contains(identifier)) {
                final CntngntUserType2 userType = userTypeService.getUserTypeByName(identifier, orgId);
                final List<CntngntTemplate> templates = templateService.findByUserType(userType.getUserTypeId(), orgId);
                // A user type without any template, or without an active monthly subscription
                // template, fails with an error naming the org and user type id.
                if (templates.isEmpty()) {
                    throw new RestException("Can't find templates for user type with name '" + identifier +
                            "' on orgid " + orgId + " and userTypeId " + userType.getUserTypeId());
                }
                final List<CntngntTemplate> filteredTemplates =
                        templates.stream().filter(p -> p.getDeactivated().equals(false))
                                .filter(p -> p.getCntngntPayTypeId().equals(PayType.STRIPE_SUB))
                                .filter(p -> p.getRuntime().equals(RuntimeType.MONTHLY))
                                .collect(Collectors.toList());
                if (filteredTemplates.isEmpty()) {
                    Logger.error("There are no monthly stripe templates in the templates: " +
                            templates.stream().map(Object::toString).collect(Collectors.joining(", ")));
                    throw new RestException("Can't find filtered templates for user type with name '" + identifier +
                            "' on orgid " + orgId + " and userTypeId " + userType.getUserTypeId());
                }

                // The first monthly Stripe subscription template is chosen.
                template = filteredTemplates.get(0);
            } else {
                // May return null for an unknown name, which the check below turns into 400.
                template = templateService.findByNameAndOrg(identifier, orgId);
            }
        } catch (final DaoException e) {
            throw new RestException("Can't get data from db to render templates", e);
        }

        if (template == null) {
            throw new RestException("Unknown Item", HttpURLConnection.HTTP_BAD_REQUEST);
        }
        return template;
    }

    /**
     * Loads the transaction that the Success redirect refers to, as a map for the page.
     */
    @NotNull
    private final Map<String, Object> getCheckoutTransaction(@NotNull final String checkoutSessionId,
                                                             @NotNull final Connection dbConn) throws RestException, DaoException
    {
        Objects.requireNonNull(checkoutSessionId, "checkoutSessionId is null");
        Objects.requireNonNull(dbConn, "dbConn is null");

        // The probe sets org, checkout session id and session user, and is passed to findMatching;
        // anything other than exactly one match, including none, is rejected with 400.
        final StripeTA tx = new StripeTA();
        tx.setOrgId(getOrgId3());
        tx.setCheckoutSessionId(checkoutSessionId);
        tx.setUserIdId(serverSession.getUserId());

        final List<StripeTA> stripeTAs = ServiceLocator.getInstance().getService(StripeTaDao.class).findMatching(tx);

        if (stripeTAs.size() != 1) {
            throw new RestException("Unknown Stripe Transaction " + checkoutSessionId, HttpURLConnection.HTTP_BAD_REQUEST);
        }

        return toBaseMap(stripeTAs.get(0));
    }

    /**
     * Blocks Stripe subscriptions for users whose contingent already holds invoice-paid packages
     * with a positive user type quantity. A user without a contingent passes.
     */
    private static void checkNoInvoiceSubscriptions(@NotNull final SecSignID secsignId,
        @NotNull final Connection dbConn) throws SQLException, ServiceException, RestException
    {
        Objects.requireNonNull(secsignId, "Can't check if user already has an invoice user type subscription");
        final UserContingent userContingent = DaoFactory.getDao(UserContingentDao.class)
                .findByUser(secsignId, dbConn);
        if (userContingent != null) {
            // Counts packages returned by findByUserContingent with the true flag whose pay type
            // is INVOICE and whose user type quantity is above zero; one such package is enough to
            // refuse.
            final long numOfActualInvoicePackages =
                    DaoFactory.getDao(ContingentPackageDao.class)
                            .findByUserContingent(userContingent.getId(), true, dbConn).stream()
                            .filter(p -> p.getCntngntPayTypeId().equals(PayType.INVOICE))
                            .filter(p -> p.getUserTypeQuantity().intValue() > 0)
                            .count();
            if (numOfActualInvoicePackages > 0) {
                Logger.warn("User Contingent " + userContingent.getId() + " already has " + numOfActualInvoicePackages +
                        " invoice subscription packages assigned and the user can't therefore buy anything on stripe.");
                throw new RestException(
                        "You can't buy something over Stripe as you already have invoice subscriptions for user types. " +
                                "Please contact the support for more information.",
                        HttpURLConnection.HTTP_BAD_REQUEST);
            }
        }
    }

    // redirects a user that was migrated to a tenant to the onboarding of the new tenant
    private final boolean handleMigratedUser(final RequestContext requestContext,
                                             final Connection dbConn) throws RestException,
            SQLException, ServiceException
    {
        // Only user status type 9 takes the migration path; any other status returns false and the
        // caller goes on with the normal page.
        final Long userStatusType = DaoFactory.getDao(UserStatusService.class).getUserStatus(dbConn, serverSession.getUserId())
                .getUserStatusTypeId();

        if (userStatusType.equals(9L)) {
            final PasswordService secSignIdBl =
                    DaoFactory.getDao(PasswordService.class);
            // The login lookup for the session's user name must yield a user on a tenant org,
            // otherwise the request fails.
            final SecSignID migratedUser = secSignIdBl.findForLogin(serverSession.getUserName(),
                    getOrgId3(), true, dbConn);
            if (!OrgDao.isTenant(migratedUser.getOrgId(), dbConn)) {
                Logger.error("User was migrated to tenant but the new user is not on a tenant but on org " +
                        migratedUser.getOrgId());
                throw new RestException("User was migrated to tenant but the new user is not on a tenant");
            }
            Logger.info("User was migrated to the tenant with orgid " + migratedUser.getOrgId());

            final UserIdOtpDao userIdOtpDao =
                    DaoFactory.getDao(UserIdOtpDao.class);
            // The same hashed identifier that identifies the Stripe customer is built here, from
            // the session's name parts and the user name of the user found above.
            final String hashedEmail = UserMigrationService.hashIdentifier(
                    UserMigrationService.getUserEmail(
                            ServiceLocator.getInstance().getService(IdProfileStore.class).getNameParts(serverSession.getUserId()),
                            migratedUser.getUserName()),
                    migratedUser.getUserName());
            // Without a stored otp the onboarding link cannot be built, so the request fails
            // instead of redirecting.
            final String otp = userIdOtpDao.findOtp(hashedEmail, Long.valueOf(1L),
                        migratedUser.getOrgId(), dbConn);
            if (otp == null) {
                throw new RestException("User was migrated to tenant but no onboarding otp was found");
            } else {
                // The onboarding URL lives on the new tenant's org and carries the otp as its
                // query parameter.
                final String uri =
                        UrlBuilder.forOrg(migratedUser.getOrgId())
                                .withPath(LoginRequestFactory.getOnboardingPath()).withParam("otp", otp)
                                .build();
                Logger.info("Logging the user out from the current session and redirecting to onboarding of new tenant");
                // The current session is cleaned up before the redirect; the caller then skips
                // touching the session because true is returned.
                cleanup(requestContext, dbConn);
                result.put("sendredirect", uri);
                return true;
            }
        } else {
            return false;
        }
    }
}
