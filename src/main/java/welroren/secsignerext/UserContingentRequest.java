/*
 * Serves the REST endpoint for user contingents and the packages inside them, scoped to the
 * session's org and its direct child tenants. A GET dispatches on the URL path to return user
 * types, templates, tenants or a contingent's packages. Otherwise it uses the username or tenantId
 * request parameter to report whether a contingent exists, or lists the child tenants when neither
 * parameter is given. An update creates custom, user-type or one-time packages, renews or toggles
 * a package, or edits tenant user limits; a delete removes one package or a whole contingent.
 * Every handler first requires a complete session and then a data right, and GET fills the
 * inherited result map, which getEmptyHtml later reads to pick the HTML page.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import welroren.bo.Org;
import welroren.bo.OrgRestriction;
import welroren.mobile.bo.CntngntTemplate;
import welroren.mobile.bo.SecSignID;
import welroren.user.bo.UserContingent;
import welroren.user.bo.UsrCntngntAssign;
import welroren.user.bo.UsrCntngntPckg;

/**
 * Each handler writes its answer into the inherited result map or changes rows through DAOs from
 * DaoFactory and services from ServiceLocator. The tenantid request parameter, when present, moves
 * the target org from getOrgId() to that tenant.
 */
public class UserContingentRequest extends RestRequest {

   /**
    * Reuses the inherited ALL_METHODS set unchanged; getAllowedMethods hands it back to the base
    * class.
    */
   private static final Set<Integer> allowedMethods = ALL_METHODS;

   @Override
   protected Set<Integer> getAllowedMethods() {
      return allowedMethods;
   }

   /**
    * The checks run in a fixed order: session, read right, then the one-segment list paths
    * (usertypelist, templatelist, tenantlist, packages). Only after those comes the
    * parameter-driven status lookup. Each list branch returns early, so the status code below
    * never sees those paths.
    */
   @Override
   protected void handleRequest(final RequestContext requestContext, final Connection conn)
         throws SQLException, ServiceException, RestException {
      // These fail fast with a NullPointerException carrying the message before any DAO is
      // touched; the last check also calls getUserIdObject(), so that object must be present.
      Objects.requireNonNull(serverSession, "Session is null.");
      Objects.requireNonNull(serverSession.getSecSignId(), "LoggedIn SecSign ID in session is null.");
      Objects.requireNonNull(serverSession.getUserId(), "UserId in session is null.");
      Objects.requireNonNull(serverSession.getUserIdObject().getId(), "UserIdId in session is null.");

      // The DAOs are fetched once and shared by the branches below; not every branch uses all
      // three.
      final UserContingentDao userContingentDao = DaoFactory.getDao(UserContingentDao.class);
      final UsrCntngntAssignDao usrCntngntAssignDao = DaoFactory.getDao(UsrCntngntAssignDao.class);
      final ContingentPackageDao contingentPackageDao = DaoFactory.getDao(ContingentPackageDao.class);

      // check if current user has the right "welroren.secsignid.rest.v2.UserContingent.getUserContingent"
      if (!hasDataRight("welroren.secsignid.rest.v2.UserContingent.getUserContingent"))
      {
         // Thrown before any dispatch, so every GET variant, including the plain list queries,
         // needs this right and answers 403 without it.
         throw new RestException("User '" + serverSession.getUserName() + "' is not allowed to get user contingents.", 403);
      }

      // Matches exactly one path segment, case-insensitively, so "UserTypeList" and "usertypelist"
      // both land here; a DaoException from the service becomes a 500.
      if(getParamCount() ==1 && "usertypelist".equalsIgnoreCase(getParamAt(0))) {
         try {
            this.result = buildUserTypeList();
         } catch (DaoException e) {
            throw new RestException("Can't get user type list", 500, e);
         }
         return;
      }
      // Same single-segment pattern as above; any DaoException while building the list becomes a
      // 500.
      if(getParamCount() ==1 && "templatelist".equalsIgnoreCase(getParamAt(0))) {
         try {
            this.result = buildTemplateList();
         } catch (DaoException e) {
            throw new RestException("Can't get user type list", 500, e);
         }
         return;
      }
      // Here an SQLException is caught and turned into a 500, whereas the other GET branches let
      // SQLException propagate to the caller.
      if(getParamCount() ==1 && "tenantlist".equalsIgnoreCase(getParamAt(0))) {
          try {
              this.result = buildTenantList(conn);
          } catch (SQLException e) {
              throw new RestException("Can't get tenant list", 500, e);
          }
          return;
      }
      // With the single segment "packages" but neither username nor tenantId given, the branch
      // returns without assigning result.
      if(getParamCount() ==1 && "packages".equalsIgnoreCase(getParamAt(0))) {
         if(hasRequestParam("username") || hasRequestParam("tenantId") ) {
            result = new HashMap<>();

            UserContingent userContingent = null;

            // When both parameters are present, username wins and tenantId is ignored.
            if(hasRequestParam("username")) {
               userContingent = userContingentDao.findByUser(findSecSignId(getStringFirst("username"), true, requestContext, conn), conn);
            } else {
               userContingent = userContingentDao.findByTenantId(getLongFirst("tenantId"), conn);
            }
            if (userContingent != null)
            {
               result.put("usercontingentexists", Boolean.TRUE);
               result.put("usercontingentid", userContingent.getId());
               // The translated text and the flag true are passed straight to getPackageDetails,
               // which returns the contingent's package details as a list of maps.
               String translate = translateWith("71000566");
               List<Map<String, Object>> packages = contingentPackageDao.getPackageDetails(userContingent.getId(), translate, true, conn);
               result.put("packages", packages);
            }
            else
            {
               // The "packages" key is always present, as an empty list when no contingent exists,
               // while "usercontingentid" appears only when one does.
               result.put("usercontingentexists", Boolean.FALSE);
               result.put("packages", new ArrayList<>());
            }
         }
         return;
      }
      // With neither parameter, the response lists the session org's child orgs under "tenants";
      // getEmptyHtml relies on that key to choose the assignment page.
      if (!hasRequestParam("username") && !hasRequestParam("tenantId"))
      {
         result = new HashMap<>();

          OrgDao orgDao = DaoFactory.getDao(OrgDao.class);
          final List<Org> tenants = orgDao.findChildOrgs(getOrgId(), conn);
          result.put("tenants", tenants);

      } else
      {
         // From here the response describes one contingent, either for a named user or for a
         // tenant.
         result = new HashMap<>();

         UserContingent userContingent = null;

         if (hasRequestParam("username"))
         {
            // The resolved ID supplies both the manager name shown in the response and the lookup
            // key for the contingent.
            SecSignID forUserSecSignId = findSecSignId(getStringFirst("username"), true, requestContext, conn);
            userContingent = userContingentDao.findByUser(forUserSecSignId, conn);
            result.put("managerusername", forUserSecSignId.getUserName());
            // For a user-owned contingent the tenant id is reported as an empty string rather than
            // omitted.
            result.put("tenantid", "");
            // A user with no contingent of their own may still be a member of someone else's. In
            // that case the request is refused with 403 and names the admin of that other
            // contingent, so a member never gets a second, own contingent.
            if(userContingent == null){
               UsrCntngntAssign assign = usrCntngntAssignDao.getAssignByUserId(forUserSecSignId.getUserIdId(), conn);
               if(assign != null) {
                  UserContingent assignedToContingent = userContingentDao.findById(assign.getUserContingentId(), conn);
                  // loadSecSignIdName turns the admin id stored on the contingent into a readable
                  // name for the error message.
                  String assignedId = loadSecSignIdName(assignedToContingent.getAdmin(), requestContext, conn);
                  throw new RestException("Can't create a user contingent for " + getStringFirst("username") + " because it is already assigned to a user contingent managed by " + assignedId, 403);
               }
            }
         } else
         {
             // Tenant case: the manager name is fixed to "Tenant", and the response adds the
             // tenant's user limit and its current count of active IDs.
             Long tenantOrgId = getLongFirst("tenantId");
             result.put("tenantid", tenantOrgId);
            result.put("managerusername", "Tenant");
             MaxUserNumberDao maxUserNumberDao = DaoFactory.getDao(MaxUserNumberDao.class);
             // getOrgRestriction must return an object here; only its max-user value is allowed to
             // be null.
             OrgRestriction maxUserRestri = maxUserNumberDao.getOrgRestriction(tenantOrgId, conn);
             // With no stored maximum, a translated text takes the place of the number, so
             // "maxsecsignusersstring" holds either a String or the numeric limit.
             if(maxUserRestri.getMaxUsers() == null) {
                 result.put("maxsecsignusersstring", translateWith("71000566"));
             } else {
                 result.put("maxsecsignusersstring", maxUserRestri.getMaxUsers());
             }
             // The manager is built from both the requestContext argument and getRequestContext(),
             // and counts active IDs within the tenant org only.
             long currentActiveUsers = new UserIdManager(requestContext, getRequestContext()).countActiveSecSignIds(tenantOrgId, conn);
             result.put("currentsecsignusers", currentActiveUsers);
             
            userContingent = userContingentDao.findByTenantId(tenantOrgId, conn);
         }
         // Both the user and tenant branches end here, so "usercontingentexists" is always set and
         // "usercontingentid" only when a contingent was found.
         if (userContingent != null)
         {
            result.put("usercontingentexists", Boolean.TRUE);
            result.put("usercontingentid", userContingent.getId());
         }
         else
         {
            result.put("usercontingentexists", Boolean.FALSE);
         }
      }
   }

    /**
     * Builds a hashmap which maps the tenant name to the tenant id, but only for orgs where the current org is the parent org.
     * @param conn the db connection
     * @return the hashmap
     */
   private final Map<String, Object> buildTenantList(Connection conn) throws SQLException {
      Map<String, Object> tenantsMap = new HashMap<>();
      OrgDao orgDao = DaoFactory.getDao(OrgDao.class);
      final List<Org> tenants = orgDao.findChildOrgs(getOrgId(), conn);
      for (Org org : tenants) {
         // Names are used as keys of a HashMap, so two child orgs with the same name keep only the
         // last id written, and the map keeps no order.
         tenantsMap.put(org.getName(), org.getId());
      }
      return tenantsMap;
   }

   /**
    * Dispatches on the first path segment. Create, CreateUserType, CreateOneTime and
    * EditTenantUserRestri take one segment; Deactivate and Renew take two, the second being the
    * package id. Any other combination falls through and nothing happens. Rights are checked
    * inside each helper, except for EditTenantUserRestri, which checks inline.
    */
   @Override
   protected void handleUpdate(final RequestContext requestContext, final Connection conn)
         throws SQLException, ServiceException, RestException
   {
      Objects.requireNonNull(serverSession, "Session is null.");
      Objects.requireNonNull(serverSession.getSecSignId(), "LoggedIn SecSign ID in session is null.");
      Objects.requireNonNull(serverSession.getUserId(), "UserId in session is null.");
      Objects.requireNonNull(serverSession.getUserIdObject().getId(), "UserIdId in session is null.");

      if (hasUrlParams() && getParamCount() == 1 && "Create".equalsIgnoreCase(getParamAt(0)))
      {
         createPackage(requestContext, conn);
         return;
      } else if(hasUrlParams() && getParamCount() == 1 && "CreateUserType".equalsIgnoreCase(getParamAt(0))) {
         createUserTypePackage(requestContext, conn);
         return;
      }  else if(hasUrlParams() && getParamCount() == 1 && "CreateOneTime".equalsIgnoreCase(getParamAt(0))) {
         createOneTimePackage(requestContext, conn);
         return;
      } else if(hasUrlParams() && getParamCount() == 2 && "Deactivate".equalsIgnoreCase(getParamAt(0))) {
         deactivatePackage(requestContext, conn);
         return;
      } else if(hasUrlParams() && getParamCount() == 2 && "Renew".equalsIgnoreCase(getParamAt(0))) {
         renewPackage(requestContext, conn);
         return;
      } else if(hasUrlParams() && getParamCount() == 1 && "EditTenantUserRestri".equalsIgnoreCase(getParamAt(0))) {
         if (!hasDataRight("welroren.secsignid.rest.v2.UserContingent.updateUserContingent"))
         {
            throw new RestException("User '" + serverSession.getUserName() + "' is not allowed to update user contingents.",
                  403);
         }
         // The tenant must be a direct child of the session org. For example, session org 5 with
         // tenant 9 whose parent is 7 gives 403. If tenantid is absent the check is skipped and
         // updateTenantUserRestrictions stops on its own null check.
         Long tenantOrgId = getLongFirst("tenantid");
         if (tenantOrgId != null) {
            Org tenant = DaoFactory.getDao(OrgDao.class).getOrg(tenantOrgId, conn);
            if (tenant == null || !Objects.equals(tenant.getParentId(), getOrgId())) {
               throw new RestException("Can't update tenant user restriction of tenant " + tenantOrgId + " because it is not a tenant of org " + getOrgId(), 403);
            }
         }
         updateTenantUserRestrictions();
         return;
      }
   }

   /**
    * Creates a follow-up package for an invoice subscription from the single template of the old
    * package's user type, starting where the old one ends. For main-org packages it then reapplies
    * user groups to the contingent's admin.
    */
   private final void renewPackage(final RequestContext requestContext, final Connection conn) throws RestException, SQLException, ServiceException {
      if (!hasDataRight("welroren.secsignid.rest.v2.UserContingent.updateUserContingent"))
      {
         throw new RestException("User '" + serverSession.getUserName() + "' is not allowed to update user contingents.",
               403);
      }
      // Reads the second path segment, so "Renew/42" renews package 42.
      final Long id = getLongParam(1);
      Objects.requireNonNull(id, "Cannot renew package because the id is null");

      ContingentPackageDao packageDao =  DaoFactory.getDao(ContingentPackageDao.class);
      UsrCntngntPckg oldPckg = packageDao.findById(id, conn);
      Objects.requireNonNull(oldPckg, "Cannot renew package because the oldPckg is null");
      // Runs after the null check. The package must belong to the session org or to one of its
      // direct child tenants.
      checkPackageOrg(id, conn);
      // Only invoice subscriptions can be renewed; getCntngntPayTypeId() must be non-null because
      // equals is called on it.
      if(!oldPckg.getCntngntPayTypeId().equals(PayType.INVOICE_SUBSCRIPTION)) {
         throw new RestException("Can't renew package because it's not of type invoice subscription");
      }
      try {
         CntngntTemplateService templateService = ServiceLocator.getInstance().getService(CntngntTemplateService.class);
         // Templates are looked up with the session org, not the package's org, so a tenant's
         // renewal uses the parent org's templates.
         final List<CntngntTemplate> cntngntTemplates = templateService.findByUserType(oldPckg.getCntngntUserTypeId(), getOrgId());
         // Exactly one template is required; zero or several both give a 500 that reports the
         // count.
         if(cntngntTemplates.size() != 1) {
            throw new RestException("There are "+ cntngntTemplates.size()+" invoice subscription templates for usertype id "+oldPckg.getCntngntUserTypeId(), 500);
         }

         // The start is the later of now and the old end. If the old package ends in ten days, the
         // new one starts then; if it has already expired, it starts now. This way repeated
         // renewals chain without gaps or overlap.
         Date startDate = new Date();
         if(oldPckg.getNotValidAfter().after(startDate)) {
            startDate = oldPckg.getNotValidAfter();
         }

         // Name, org, quantity and contingent are copied from the old package, and the session
         // user is recorded as creator.
         ContingentPackageDao.insertPackage(cntngntTemplates.get(0), oldPckg.getName(), null, getSessionUserId(), oldPckg.getOrgId(), null, null, null, oldPckg.getUserTypeQuantity(), oldPckg.getUserContingentId(),startDate, conn);
      } catch (DaoException e) {
         throw new RestException("Can't renew package", 500, e);
      }

      // User groups are set only when the package's org has no parent; tenant packages skip this
      // step.
      if(!OrgDao.hasParentOrg(oldPckg.getOrgId())){
         Logger.logInfo("Assigning user groups to user");
         UserContingentDao userContingentDao = DaoFactory.getDao(UserContingentDao.class);
         UserContingent userContingent = userContingentDao.findById(oldPckg.getUserContingentId(),conn);
         // The contingent's admin id is what setUserGroups receives as the user to update.
         Long secSignId = userContingent.getAdmin();
         UserContingentManager manager = ServiceLocator.getInstance().getService(UserContingentManager.class);
         try {
            manager.setUserGroups(secSignId, oldPckg.getCntngntUserTypeId(), oldPckg.getOrgId());
         } catch (MaxLengthException | DaoException e) {
            throw new RestException("Can't add user groups to new user", 500, e);
         }
      }
   }


   /**
    * Ownership is checked first, then the DAO toggle runs. DAO and service errors become a 500,
    * but the 403 RestException from checkPackageOrg is not in the catch list and passes through
    * unchanged.
    */
   private final void deactivatePackage(final RequestContext requestContext, final Connection conn) throws RestException {
      if (!hasDataRight("welroren.secsignid.rest.v2.UserContingent.updateUserContingent"))
      {
         throw new RestException("User '" + serverSession.getUserName() + "' is not allowed to update user contingents.",
               403);
      }
      final Long id = getLongParam(1);
      Objects.requireNonNull(id, "Cannot deactivate package because the id is null");
      ContingentPackageDao packageDao =  DaoFactory.getDao(ContingentPackageDao.class);
      try {
         checkPackageOrg(id, conn);
         packageDao.togglePackageDeactivated(id, conn);
      } catch (DatabaseException | SQLException | ServiceException e) {
         throw new RestException("Can't deactivate/Activate package", 500, e);
      }
   }

   /**
    * Adds a package built from one template, chosen by cntngnttemplateid, to the contingent of the
    * given user or tenant. The contingent is created first if missing, and the package has
    * quantity 1, the template's own name and no start date given.
    */
   private final void createOneTimePackage(final RequestContext requestContext, final Connection conn) throws SQLException, RestException, ServiceException {

      // Both the update and the create right are required, not either one.
      if (!hasAllRights("welroren.secsignid.rest.v2.UserContingent.updateUserContingent",
                        "welroren.secsignid.rest.v2.UserContingent.createUserContingent"))
      {
         throw new RestException("User '" + serverSession.getUserName() + "' is not allowed to create/update user contingents.",
               403);
      }
      final Long id = getLongFirst("cntngnttemplateid");
      Objects.requireNonNull(id, "Can't add package because cntngnttemplateid is null");

      final String username = getStringFirst("username");
      Long tenantId = getLongFirst("tenantid");
      Long orgId = getOrgId();
      // A tenantid switches the target org to that tenant; without it, the package lands in the
      // session org.
      if(tenantId != null) {
         orgId = tenantId;
      }
      final UserContingentManager userContingentManager = ServiceLocator.getInstance().getService(UserContingentManager.class);
      // Returns the id of the existing contingent or of a newly created one. Every package insert
      // below attaches to this id.
      final Long userContingentId = userContingentManager.getOrCreateUserContingent(username, tenantId, orgId);

      CntngntTemplateService templateService = ServiceLocator.getInstance().getService(CntngntTemplateService.class);
      CntngntTemplate cntngntTemplate = null;
      try {
         cntngntTemplate = templateService.findById(id);
         ContingentPackageDao.insertPackage(cntngntTemplate, cntngntTemplate.getName(), null, getSessionUserId(), orgId, null, null, null, 1, userContingentId, null, conn);
      } catch (DaoException e) {
         throw new RestException("Can't insert one time package", 500, e);
      }
   }

   /**
    * Adds packages for a user type: one per template of that type, each with the requested
    * quantity. For the main org, it also records the user type on the user and assigns the
    * matching user groups.
    */
   private final void createUserTypePackage(final RequestContext requestContext, final Connection conn) throws SQLException, RestException, ServiceException {

      if (!hasAllRights("welroren.secsignid.rest.v2.UserContingent.updateUserContingent",
            "welroren.secsignid.rest.v2.UserContingent.createUserContingent"))
      {
         throw new RestException("User '" + serverSession.getUserName() + "' is not allowed to create/update user contingents.",
               403);
      }
      final Long cntngntUserTypeId = getLongFirst("cntngntusertypeid");
      Objects.requireNonNull(cntngntUserTypeId, "Can't add package because cntngntUserTypeId is null");
      // quantity is read as an Integer; missing or null stops the request with a
      // NullPointerException.
      final Integer quantity = getIntegerFirst("quantity");
      Objects.requireNonNull(quantity, "Can't add package because quantity is null");
      final String username = getStringFirst("username");

      Long tenantId = getLongFirst("tenantid");
      Long orgId = getOrgId();
      if(tenantId != null) {
         orgId = tenantId;
      }

      final UserContingentManager userContingentManager = ServiceLocator.getInstance().getService(UserContingentManager.class);
      final Long userContingentId = userContingentManager.getOrCreateUserContingent(username, tenantId, orgId);

      // Runs before any insert, so a contingent that already holds an active Stripe user-type
      // subscription never gets invoice packages added.
      checkNoStripeSubscription(userContingentId, conn);

      UserTypeService userTypeService = ServiceLocator.getInstance().getService(UserTypeService.class);
      CntngntTemplateService templateService = ServiceLocator.getInstance().getService(CntngntTemplateService.class);
      CntngntUserType2 cntngntUserType;
      List<CntngntTemplate> cntngntTemplates;
      PaymentUserInfoDao paymentUserInfoDao = ServiceLocator.getInstance().getService(PaymentUserInfoDao.class);
      try {
          cntngntUserType = userTypeService.getUserTypeById(cntngntUserTypeId);
          // Templates come from the session org even when the target is a tenant.
          cntngntTemplates = templateService.findByUserType(cntngntUserTypeId, getOrgId());
          // Main-org rules: no TenantAdmin user type and a quantity of at most 1. For example,
          // quantity 2 without tenantid is rejected before anything is inserted. These
          // RestExceptions are not DaoExceptions, so they pass the catch below with their own
          // status.
          if(tenantId == null && userTypeService.isTenantAdminUserType(cntngntUserTypeId)) {
              throw new RestException("Can't set TenantAdmin user type on the main org");
          }
         if(tenantId == null && quantity>1) {
            throw new RestException("Can't set more than one user type on the main org");
         }
      } catch (DaoException e) {
         throw new RestException("Can't get user type with id " + cntngntUserTypeId, 500, e);
      }

      // One insert per template of the user type. An empty template list inserts nothing, yet the
      // main-org steps below still run.
      for (final CntngntTemplate cntngntTemplate : cntngntTemplates) {
         ContingentPackageDao.insertPackage(cntngntTemplate, cntngntUserType.getName(), null, serverSession.getSecSignId().getUserIdId(), orgId, null, null, null, quantity, userContingentId, null, conn);
      }

      // Only for the main org: the named user is resolved within orgId, their payment info gets
      // the user type, and their user groups are set.
      if(tenantId == null) {

         SecSignID id = findSecSignId(username, orgId, true, requestContext, conn);
         try {
            // getUserTypeById is called a second time only to put the type's name into the log
            // line.
            Logger.logInfo("Setting PaymentUserInfo.cntngntUserTypeId for this user to "+userTypeService.getUserTypeById(cntngntUserTypeId).getName() +'('+ cntngntUserTypeId + ')');
            paymentUserInfoDao.setUserType(cntngntUserTypeId, id.getUserIdId(), getOrgId());
         } catch (DaoException e) {
            throw new RestException("Can't set payment user info", 500, e);
         }

         Logger.logInfo("Assigning user groups to user");
         UserContingentManager manager = ServiceLocator.getInstance().getService(UserContingentManager.class);
         try {
            manager.setUserGroups(id.getUserIdId(), cntngntUserTypeId, getOrgId());
         } catch (MaxLengthException | DaoException e) {
            throw new RestException("Can't add user groups to new user", 500, e);
         }

      }

   }

   /**
    * Passes when the package is not found, when it belongs to the session org, or when its org is
    * a direct child of the session org. For example, session org 1 with package org 3 whose parent
    * is 1 passes, while parent 2 gives 403.
    */
   private void checkPackageOrg(final Long packageId, final Connection conn) throws SQLException, ServiceException, RestException {
      final UsrCntngntPckg pckg = DaoFactory.getDao(ContingentPackageDao.class).findById(packageId, conn);
      if (pckg != null && !Objects.equals(pckg.getOrgId(), getOrgId())) {
         final Org org = DaoFactory.getDao(OrgDao.class).getOrg(pckg.getOrgId(), conn);
         if (org == null || !Objects.equals(org.getParentId(), getOrgId())) {
            throw new RestException("Package " + packageId + " does not belong to org " + getOrgId(), 403);
         }
      }
   }

   /**
    * Counts the contingent's packages with pay type STRIPE_SUBSCRIPTION and a quantity above 0.
    * For example, one such package with quantity 0 is allowed, but one with quantity 2 gives 400.
    */
   private static void checkNoStripeSubscription(@NotNull Long userContingentId, @NotNull Connection conn) throws SQLException, RestException, ServiceException {
      Objects.requireNonNull(userContingentId, "Can't check if user already has an stripe user type subscription");
      UserContingentDao userContingentDao = DaoFactory.getDao(UserContingentDao.class);
      // The contingent must exist for this id, since its getId() is used right after.
      UserContingent userContingent = userContingentDao.findById(userContingentId, conn);
      ContingentPackageDao packageDao = DaoFactory.getDao(ContingentPackageDao.class);
      List<UsrCntngntPckg> packages = packageDao.findByUserContingent(userContingent.getId(), false, conn);
      long stipeSubsCount = packages.stream().filter(pckg -> pckg.getCntngntPayTypeId().equals(PayType.STRIPE_SUBSCRIPTION))
              .filter(pckg->pckg.getUserTypeQuantity()>0)
              .count();

      if(stipeSubsCount > 0) {
         Logger.logWarning("User Contingent "+userContingent.getId()+" already has "+stipeSubsCount+" stripe subscription packages assigned and the user can't therefore buy an invoice subscription.");
         throw new RestException("You can't buy something over invoice as you already have stripe subscriptions for user types. Please contact the support for more information.", 400);
      }
   }

   /**
    * Builds a custom package from the request's form fields and adds it to the user's or tenant's
    * contingent through addCustomPackage, recording the session user's id.
    */
   private final void createPackage(final RequestContext requestContext, final Connection conn) throws RestException, SQLException, ServiceException
   {
      if (!hasAllRights("welroren.secsignid.rest.v2.UserContingent.updateUserContingent",
                        "welroren.secsignid.rest.v2.UserContingent.createUserContingent"))
      {
         throw new RestException("User '" + serverSession.getUserName() + "' is not allowed to create/update user contingents.",
                                 403);
      }
      final String username = getStringFirst("username");

      Long tenantId = getLongFirst("tenantid");
      Long orgId = getOrgId();
      if(tenantId != null) {
         orgId = tenantId;
      }
      
      final UserContingentManager userContingentManager = ServiceLocator.getInstance().getService(UserContingentManager.class);
      final Long userContingentId = userContingentManager.getOrCreateUserContingent(username, tenantId, orgId);

      // Fields are parsed only after the contingent has been fetched or created; a missing field
      // throws the error from parseError.
      final UsrCntngntPckg newPckg = buildPackage();
      final ContingentPackageDao packageDao = DaoFactory.getDao(ContingentPackageDao.class);
      packageDao.addCustomPackage(newPckg, userContingentId, serverSession.getUserIdObject().getId(), orgId, conn);

   }

   
   /**
    * Two forms. "Package/{id}" deletes one package after the ownership check. A single segment is
    * first tried as an ID name, and if none is found it is taken as a tenant org id whose whole
    * contingent is removed.
    */
   @Override
   protected void handleDelete(final RequestContext requestContext, final Connection conn)
         throws SQLException, ServiceException, RestException
   {
      Objects.requireNonNull(serverSession, "Session is null.");
      Objects.requireNonNull(serverSession.getSecSignId(), "LoggedIn SecSign ID in session is null.");
      Objects.requireNonNull(serverSession.getUserId(), "UserId in session is null.");
      Objects.requireNonNull(serverSession.getUserIdObject().getId(), "UserIdId in session is null.");
      
      if (this.hasUrlParams() && getParamCount() == 2 && getParamAt(0).equalsIgnoreCase("Package"))
      {
         // check if user has the right "welroren.secsignid.rest.v2.UserContingent.deleteUserContingent"
         if (!hasDataRight("welroren.secsignid.rest.v2.UserContingent.deleteUserContingent"))
         {
            throw new RestException("User '" + serverSession.getUserName() + "' is not allowed to delete user contingents.",
                  403);
         } 
         // A non-numeric id segment makes Long.valueOf throw a NumberFormatException.
         Long packageId = Long.valueOf(getParamAt(1));
         checkPackageOrg(packageId, conn);
         Logger.logSevere("Deleting UsrCntngntPckg wirh ID " + packageId);
         DaoFactory.getDao(ContingentPackageDao.class).deletePackage(packageId, conn);
         return;
      }

      // check if user has the right "welroren.secsignid.rest.v2.UserContingent.deleteUserContingent"
      if (!hasDataRight("welroren.secsignid.rest.v2.UserContingent.deleteUserContingent"))
      {
         throw new RestException("User '" + serverSession.getUserName() + "' is not allowed to delete user contingents.",
               403);
      }
      // The false argument lets the lookup return null, which the branch below uses to fall back
      // to the org-id path. For example, "12" is first tried as an ID name and only then as org
      // 12.
      SecSignID secSignId = findSecSignId(getParamAt(0), false, requestContext, conn);
      if (secSignId != null)
      {
         Logger.logSevere("Deleting User Contingent for SecSign ID " + secSignId.getUserName());
         DaoFactory.getDao(UserContingentDao.class).deleteByUserIdId(secSignId.getUserIdId(), conn);
      }
      else
      {
         // The segment must then parse as a number and name an existing org.
         Org org = DaoFactory.getDao(OrgDao.class).getOrg(Long.valueOf(getParamAt(0)), conn);

         // Only a direct child tenant of the session org may lose its contingent; this exception
         // carries no explicit status code.
         if(!org.getParentId().equals(getOrgId())) {
             throw new RestException("Can't delete user contingent of tenant " + getParamAt(0) + " because the parentorgid is " + org.getParentId() + " and not " + getOrgId());
         }
         Logger.logSevere("Deleting User Contingent for Tenant " + org.getName());
         DaoFactory.getDao(UserContingentDao.class).deleteByOrgId(org.getId(), conn);
      }
   }
   
   /**
    * Every weight and every unlimited flag is required, and a null value throws the parseError
    * result for that field. Weights go through Long.valueOf, so "abc" throws a
    * NumberFormatException. Flags go through Boolean.valueOf, so only "true" in any case gives
    * true and "yes" gives false.
    */
   private final UsrCntngntPckg buildPackage() throws RestException
   {
      final UsrCntngntPckg newPckg = new UsrCntngntPckg();
      String simpleSigWeight = getStringFirst("simpleSig");
      if (simpleSigWeight == null) {
         throw parseError("simpleSig");
      }
      newPckg.setSimpleSig(Long.valueOf(simpleSigWeight));
      
      String advancedSigWeight = getStringFirst("advancedSig");
      if (advancedSigWeight == null) {
          throw parseError("advancedSig");
      }
      newPckg.setAdvancedSig(Long.valueOf(advancedSigWeight));
      
      String advancedSealWeight = getStringFirst("advancedSeal");
      if (advancedSealWeight == null) {
          throw parseError("advancedSeal");
      }
      newPckg.setAdvancedSeal(Long.valueOf(advancedSealWeight));
      
      String qualifiedSealIdWeight = getStringFirst("qualifiedSealId");
      if (qualifiedSealIdWeight == null) {
          throw parseError("qualifiedSealId");
      }
      newPckg.setQualifiedSealId(Long.valueOf(qualifiedSealIdWeight));
      
      String qualifiedSigWeight = getStringFirst("qualifiedSig");
      if (qualifiedSigWeight == null) {
          throw parseError("qualifiedSig");
      }
      newPckg.setQualifiedSig(Long.valueOf(qualifiedSigWeight));
      
      String qualifiedSealWeight = getStringFirst("qualifiedSeal");
      if (qualifiedSealWeight == null) {
          throw parseError("qualifiedSeal");
      }
      newPckg.setQualifiedSeal(Long.valueOf(qualifiedSealWeight));
      
      String simpleRmtSigWeight = getStringFirst("simpleRmtSig");
      if (simpleRmtSigWeight == null) {
          throw parseError("simpleRmtSig");
      }
      newPckg.setSimpleRmtSig(Long.valueOf(simpleRmtSigWeight));
      
      String advancedRmtSigWeight = getStringFirst("advancedRmtSig");
      if (advancedRmtSigWeight == null) {
          throw parseError("advancedRmtSig");
      }
      newPckg.setAdvancedRmtSig(Long.valueOf(advancedRmtSigWeight));
      
      String qualifiedRmtSigWeight = getStringFirst("qualifiedRmtSig");
      if (qualifiedRmtSigWeight == null) {
          throw parseError("qualifiedRmtSig");
      }
      newPckg.setQualifiedRmtSig(Long.valueOf(qualifiedRmtSigWeight));
      
      String qualifiedRmtSealWeight = getStringFirst("qualifiedRmtSeal");
      if (qualifiedRmtSealWeight == null) {
          throw parseError("qualifiedRmtSeal");
      }
      newPckg.setQualifiedRmtSeal(Long.valueOf(qualifiedRmtSealWeight));
      
      String identificationWeight = getStringFirst("identification");
      if (identificationWeight == null) {
          throw parseError("identification");
      }
      newPckg.setIdentification(Long.valueOf(identificationWeight));
      
      String smsWeight = getStringFirst("sms");
      if (smsWeight == null) {
          throw parseError("sms");
      }
      newPckg.setSms(Long.valueOf(smsWeight));
      
      String isSimpleSigUnlimited = getStringFirst("ulSimpleSig");
      if (isSimpleSigUnlimited == null) {
          throw parseError("ulSimpleSig");
      }
      newPckg.setUlSimpleSig(Boolean.valueOf(isSimpleSigUnlimited));
      
      String isAdvancedSigUnlimited = getStringFirst("ulAdvancedSig");
      if (isAdvancedSigUnlimited == null) {
          throw parseError("ulAdvancedSig");
      }
      newPckg.setUlAdvancedSig(Boolean.valueOf(isAdvancedSigUnlimited));
      
      String isAdvancedSealUnlimited = getStringFirst("ulAdvancedSeal");
      if (isAdvancedSealUnlimited == null) {
          throw parseError("ulAdvancedSeal");
      }
      newPckg.setUlAdvancedSeal(Boolean.valueOf(isAdvancedSealUnlimited));
      
      String isQualifiedSealIdUnlimited = getStringFirst("ulQualifiedSealId");
      if (isQualifiedSealIdUnlimited == null) {
          throw parseError("ulQualifiedSealId");
      }
      newPckg.setUlQualifiedSealId(Boolean.valueOf(isQualifiedSealIdUnlimited));
      
      String isQualifiedSigUnlimited = getStringFirst("ulQualifiedSig");
      if (isQualifiedSigUnlimited == null) {
          throw parseError("ulQualifiedSig");
      }
      newPckg.setUlQualifiedSig(Boolean.valueOf(isQualifiedSigUnlimited));
      
      String isQualifiedSealUnlimited = getStringFirst("ulQualifiedSeal");
      if (isQualifiedSealUnlimited == null) {
          throw parseError("ulQualifiedSeal");
      }
      newPckg.setUlQualifiedSeal(Boolean.valueOf(isQualifiedSealUnlimited));
      
      String ulSimpleRmtSig = getStringFirst("ulSimpleRmtSig");
      if (ulSimpleRmtSig == null) {
          throw parseError("ulSimpleRmtSig");
      }
      newPckg.setUlSimpleRmtSig(Boolean.valueOf(ulSimpleRmtSig));
      
      String ulAdvancedRmtSig = getStringFirst("ulAdvancedRmtSig");
      if (ulAdvancedRmtSig == null) {
          throw parseError("ulAdvancedRmtSig");
      }
      newPckg.setUlAdvancedRmtSig(Boolean.valueOf(ulAdvancedRmtSig));
      
      String ulQualifiedRmtSig = getStringFirst("ulQualifiedRmtSig");
      if (ulQualifiedRmtSig == null) {
          throw parseError("ulQualifiedRmtSig");
      }
      newPckg.setUlQualifiedRmtSig(Boolean.valueOf(ulQualifiedRmtSig));
      
      String ulQualifiedRmtSeal = getStringFirst("ulQualifiedRmtSeal");
      if (ulQualifiedRmtSeal == null) {
          throw parseError("ulQualifiedRmtSeal");
      }
      newPckg.setUlQualifiedRmtSeal(Boolean.valueOf(ulQualifiedRmtSeal));
      
      String ulIdentification = getStringFirst("ulIdentification");
      if (ulIdentification == null) {
          throw parseError("ulIdentification");
      }
      newPckg.setUlIdentification(Boolean.valueOf(ulIdentification));
      
      String ulSms = getStringFirst("ulSms");
      if (ulSms == null) {
          throw parseError("ulSms");
      }
      newPckg.setUlSms(Boolean.valueOf(ulSms));
      
      String packageName = getStringFirst("name");
      if (packageName == null) {
          throw parseError("name");
      }
      newPckg.setName(packageName);
      
      // Fixed values for custom packages: custom runtime and pay type, active, and quantity 1.
      newPckg.setRuntime(RuntimeType.CUSTOM);

      newPckg.setCntngntPayTypeId(PayType.CUSTOM);
      newPckg.setDeactivated(Boolean.FALSE);
      newPckg.setUserTypeQuantity(1);
      try {
         // A missing or empty notValidAfter falls back to a fixed far-future value. That value
         // goes through the same parseBirthDate, so it must match the format that parser accepts.
         String notValidAfter = getStringFirst("notValidAfter");
         if (notValidAfter != null && !notValidAfter.isEmpty()) {
            newPckg.setNotValidAfter(parseBirthDate(notValidAfter));
         } else {
            newPckg.setNotValidAfter(parseBirthDate("31.12.9999 00:00:00"));
         }
      } catch (ParseException e) {
         throw new RestException("Can't parse after date", e);
      }
      try {
         String notValidBefore = getStringFirst("notValidBefore");
         // A missing or empty notValidBefore makes the package valid from now.
         if (notValidBefore != null && !notValidBefore.isEmpty()) {
            newPckg.setNotValidBefore(parseBirthDate(notValidBefore));
         } else {
            newPckg.setNotValidBefore(new Date());
         }
      } catch (ParseException e) {
         throw new RestException("Can't parse before date", e);
      }
      return newPckg;
   }

   /**
    * Wraps the session org's user types as a list of id/name maps under the single key
    * "usertypelist", keeping the service's order.
    */
   private final Map<String, Object> buildUserTypeList() throws RestException, DaoException {
      UserTypeService userTypeService = ServiceLocator.getInstance().getService(UserTypeService.class);
      final List<CntngntUserType2> cntngntUserTypes = userTypeService.getUserTypes(getOrgId());
      Map<String, Object> map = new LinkedHashMap<String, Object>();
      List<Map<String, Object>> entries = new LinkedList<Map<String, Object>>();
      for (CntngntUserType2 cntngntUserType : cntngntUserTypes) {
         Map<String, Object> entry = new HashMap<String, Object>();
         entry.put("id", cntngntUserType.getUserTypeId());
         entry.put("name",cntngntUserType.getName());
         entries.add(entry);
      }
      map.put("usertypelist", entries);
      return map;
   }

   /**
    * Keeps only templates with no user type and sorts them by orderby, with null counted as 0. For
    * example, orderby 3, null, 1 become null, 1, 3. The stream sort is stable, so ties keep the
    * service's order.
    */
   private final Map<String, Object> buildTemplateList() throws RestException, DaoException {
      CntngntTemplateService cntngntTemplateService = ServiceLocator.getInstance().getService(CntngntTemplateService.class);
      final List<CntngntTemplate> cntngntTemplates = cntngntTemplateService.findAllForOrg(getOrgId());
      final List<CntngntTemplate> filteredCntngntTemplates = cntngntTemplates.stream()
         .filter(t->t.getCntngntUserTypeId()==null)
         .sorted((a,b)->{
            Long orderA = a.getOrderby();
            Long orderB = b.getOrderby();
            return (orderA != null? orderA.intValue(): 0) - (orderB != null? orderB.intValue(): 0);
         })
         .collect(Collectors.toList());

      Map<String, Object> map = new LinkedHashMap<String, Object>();
      List<Map<String, Object>> entries = new LinkedList<Map<String, Object>>();
      for (CntngntTemplate cntngntTemplate : filteredCntngntTemplates) {
         Map<String, Object> entry = new HashMap<String, Object>();
         entry.put("id", cntngntTemplate.getId());
         entry.put("name",cntngntTemplate.getName());
         entries.add(entry);
      }
      map.put("templatelist", entries);
      return map;
   }

   /**
    * For each user type of the session org, reads an integer request parameter named after that
    * type and stores it as the tenant's limit, null included. If some values are set and others
    * missing, the missing ones are rewritten to 0. For example, A=5, B missing, C=2 stores 5,
    * null, 2 and then B=0. If all are missing they stay null, and if all are set there is no
    * second pass.
    */
   private final void updateTenantUserRestrictions() throws RestException {
      Long tenantOrgId = getLongFirst("tenantid");
      Objects.requireNonNull(tenantOrgId, "Can't update tenant user restriction from request data as the tenantId is null");

      UserTypeService userTypeService = ServiceLocator.getInstance().getService(UserTypeService.class);
      TenantUserRestrictionRepository repository = ServiceLocator.getInstance().getService(TenantUserRestrictionRepository.class);

      try {
         List<CntngntUserType2> userTypes = userTypeService.getUserTypes(getOrgId());
         boolean nullFound = false;
         boolean nonNullFound = false;
         for (CntngntUserType2 cntngntUserType2 : userTypes) {
            // The request field name is the user type's display name, so renaming a type changes
            // which parameter it reads.
            Integer value = getIntegerFirst(cntngntUserType2.getName());
            if(value == null){
               nullFound = true;
            } else {
               nonNullFound = true;
            }
            repository.setRestrictionLevel(tenantOrgId, cntngntUserType2.getUserTypeId(), value);
         }
         if(nullFound && nonNullFound){
            Logger.logInfo("Some limits are not set while others are set. In this case we set all not set limits to 0, as restrictions apply to all user types or none");
            for (CntngntUserType2 cntngntUserType2 : userTypes) {
               // The parameter is read again here instead of reusing the first pass's value.
               if(null == getIntegerFirst(cntngntUserType2.getName())){
                  repository.setRestrictionLevel(tenantOrgId, cntngntUserType2.getUserTypeId(), 0);
               }
            }
         }
      } catch (DaoException e) {
         throw new RestException("Cannot update tenantuserrestri", 500, e);
      }
   }

   /**
    * The "tenants" key is set only by the GET branch that had neither username nor tenantId, so
    * that case gets the assignment page and all others the per-user page.
    */
   @Override
   public StringBuilder getEmptyHtml()
   {
      if(result.containsKey("tenants")) {
         return getPattern("user-contingents/usercontingentassignment.html");
      } else {
         return getPattern("user-contingents/usercontingentassignmentuser.html");
      }
   }

}
