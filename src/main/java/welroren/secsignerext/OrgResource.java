/*
 * Serves the REST resource for organizations (orgs and their tenants). Reads return a list of
 * orgs, one org's details, the session org's user types, or an org's tenant user restrictions.
 * Writes create or update orgs and tenants, resend a tenant admin's onboarding email, or delete an
 * org. The handle methods route by URL parameters or path and store their output in the inherited
 * result map, which getEmptyHtml later renders as a list or a detail page. Each operation first
 * checks its own data right and answers 403 without it. Create, update and delete end by
 * refreshing the host cache and clearing the tenant caches.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.bo.Org;
import welroren.bo.OrgConfig;
import welroren.bo.OrgRestriction;
import welroren.mobile.bo.CntngntTemplate;
import welroren.mobile.bo.SecSignID;
import welroren.user.bo.UserContingent;
import welroren.user.bo.UserGroup;
import welroren.user.bo.UserStatus;

/**
 * Represents the REST resource /rest/v1/Organization.
 */
public class OrgResource extends RestRequest {

	/**
	 * GET routing. An org that is not the master org only ever reads its own data through
	 * getOrgId(), so any id in the URL is ignored. The master org can name any org by the first
	 * URL parameter. For example, params ["42","tenantuserrestri"] give the restrictions of org
	 * 42, ["usertypes"] gives the user types, ["42"] gives the details of org 42, and no params
	 * give the list. The "usertypes" test must come before the generic hasUrlParams branch, or
	 * that word would be passed to getLongParam(0) as an org id.
	 */
	@Override
	protected void handleRequest(RequestContext reqCtx, Connection dbConn) throws SQLException, ServiceException, RestException {

		if (!OrgDao.isMasterOrg(getOrgId(), reqCtx, dbConn)) {
			if (hasUrlParams() && getParamCount() == 1 && "tenantuserrestri".equals(getParamAt(0))) {
				result = getTenantUserRestri(getOrgId(), reqCtx, dbConn);
			} else {
				result = getOrgDetails(getOrgId(), false, reqCtx, dbConn);
			}
		} else if (hasUrlParams() && getParamCount() == 1 && "usertypes".equals(getParamAt(0))) {
			result = getUserTypes(reqCtx, dbConn);
		} else if (hasUrlParams() && getParamCount() == 2 && "tenantuserrestri".equals(getParamAt(1))) {
			result = getTenantUserRestri(getLongParam(0), reqCtx, dbConn);
		} else if (hasUrlParams()) {
			// User groups are added to the details only when the request carries a "UserGroup"
			// parameter.
			result = getOrgDetails(getLongParam(0), hasParams("UserGroup"), reqCtx, dbConn);
		} else {
			result = getOrgList(reqCtx, dbConn);
		}

	}

	/**
	 * Checks the right, then delegates to UserContingentManager. The translated text for key
	 * "71000566" is handed over along with the org id.
	 */
	private Map<String, Object> getTenantUserRestri(Long orgId, RequestContext rc, Connection dbConn) throws RestException {
		if (!hasDataRight("welroren.secsignid.rest.v1.Organization.getTenantUserRestri")) {
			throw new RestException("User '" + CurrentUser.getUserName() + "' is not allowed to get tenantuserrestri of an organization.", 403);
		}
		return ServiceLocator.getInstance().getService(UserContingentManager.class).getTenantUserRestrictions(orgId, translate("71000566"));
	}

	/**
	 * Lists the user types of the session org, not of an org named in the URL, and it is guarded
	 * by the organization-details right. The result maps each type name to a map with the single
	 * entry "name". The LinkedHashMap keeps the order in which the service returned the types, and
	 * a repeated name overwrites the earlier entry. A DaoException becomes a 500.
	 */
	private Map<String, Object> getUserTypes(RequestContext reqCtx, Connection dbConn) throws RestException {
		if (!hasDataRight("welroren.secsignid.rest.v1.Organization.getOrganizationDetails")) {
			throw new RestException("User '" + CurrentUser.getUserName() + "' is not allowed to get usertypes of an organization.", 403);
		}
		UserTypeService userTypeService = ServiceLocator.getInstance().getService(UserTypeService.class);
		try {
			List<CntngntUserType2> userTypes = userTypeService.getUserTypes(getOrgId());
			Map<String, Object> userTypesMap = new LinkedHashMap<>();
			for (CntngntUserType2 userType:userTypes) {
				Map<String, Object> userTypeMap = new HashMap<>();
				userTypeMap.put("name", userType.getName());
				userTypesMap.put(userType.getName(), userTypeMap);
			}
			return userTypesMap;
		} catch (DaoException e) {
			throw new RestException("Can't get usertypes", 500, e);
		}
	}

	/**
	 * Routes writes by matching regular expressions against the whole REST path. Any path ending
	 * in "/Tenant" takes the tenant branch, where two exact patterns choose between creating and
	 * updating. A path such as "/rest/v1/Organization/5/ResendOnboardingEmail" is tested before
	 * the generic hasUrlParams branch, which would otherwise treat it as an update of org 5.
	 */
	@Override
	protected void handleUpdate(RequestContext reqCtx, Connection dbConn) throws SQLException, ServiceException, RestException {
		checkFirstOrg(reqCtx, dbConn);
		String path = getRestPath();
		if (path.matches(".*/Tenant")) {
			checkFirstOrg(reqCtx, dbConn);
			// On the tenant path the wrapper is non-null even when the "parentorgid" parameter is
			// missing. createOrg therefore takes its tenant-only steps based on the wrapper, not
			// on its id.
			IdTO parentOrg = new IdTO();
			parentOrg.setId(getLongFirst("parentorgid"));
			if (path.matches("/rest/v1/Organization/Tenant")) {
				// Only creation fills result, with the base map of the new Org. Updates leave
				// result as it is.
				result = toBaseMap(createOrg(parentOrg, reqCtx, dbConn));
			}
			if (path.matches("/rest/v1/Organization/[0-9]+/Tenant")) {
				updateOrg(getLongParam(0), parentOrg, reqCtx, dbConn);
			}
		} else if (path.matches("/rest/v1/Organization/[0-9]+/ResendOnboardingEmail")) {
			resendOnboardingEmail(getLongParam(0), reqCtx, dbConn);
		} else if (hasUrlParams()) {
			updateOrg(getLongParam(0), null, reqCtx, dbConn);
		} else {
			// No URL params and no special path: a top-level org is created with no parent.
			result = toBaseMap(createOrg(null, reqCtx, dbConn));
		}
	}

	/**
	 * Resends the tenant admin's onboarding email. The target must be a tenant, its parent must be
	 * the session org, and it must hold exactly one SecSignID account with a pending onboarding
	 * OTP. A new initial password is generated and stored before the email is built. If sending
	 * fails, the stored password has already been replaced.
	 */
	private void resendOnboardingEmail(Long tenantOrgId, RequestContext rc, Connection dbConn) throws RestException, ServiceException, SQLException {
		if (!hasDataRight("welroren.secsignid.rest.v1.Organization.updateOrganization")) {
			throw new RestException("User '" + CurrentUser.getUserName() + "' is not allowed to resend onboarding email for tenant admin.", 403);
		}
		Objects.requireNonNull(tenantOrgId, "orgid is null");
		Logger.logInfo("Trying to resend the onboarding email for the tenant admin of org " + tenantOrgId);
		// check if the given org is a tenant
		if (!OrgDao.isTenant(tenantOrgId, dbConn)) {
			throw new RestException("given orgid is not a tenant", 403);
		}
		// check if the logged in org is the parentorg of the tenant
		Long reqOrgId = getOrgId();
		if (!OrgDao.getParentOrgId(tenantOrgId, dbConn).equals(reqOrgId)) {
			throw new RestException("given orgid is not a tenant of this org", 403);
		}
		PasswordService secSignIdBl = DaoFactory.getDao(PasswordService.class);
		SecSignID tenantSecSignId = new SecSignID();
		tenantSecSignId.setOrgId(tenantOrgId);
		// The probe SecSignID has only the org id set, so this counts every account of the tenant.
		// Requiring exactly 1 makes get(0) below pick the single admin.
		long l = secSignIdBl.countMatching(tenantSecSignId, dbConn);
		if (l != 1L) {
			throw new RestException("User count is not 1 but " + l, 403);
		}
		List<SecSignID> secSignIDs = secSignIdBl.findMatching(tenantSecSignId, dbConn);
		SecSignID tenantSecSignID = secSignIDs.get(0);
		String secSignId = tenantSecSignID.getUserName();
		// get the user email for the otp
		ContactDirPerson person = ServiceLocator.getInstance().getContactDirectoryService()
				.getPerson(tenantSecSignID.getUserIdId());
		String onboardingEmail = person.getEmail();
		if (onboardingEmail == null) {
			// If the contact has no email, the user name is used instead, both as the OTP lookup
			// key below and implicitly as the recipient identity.
			onboardingEmail = secSignId;
		}
		String onboardingOtp = DaoFactory.getDao(UserIdOtpDao.class).findOtpByEmail(onboardingEmail,
				Long.valueOf(1L), tenantSecSignID.getOrgId(), dbConn);
		// no otp means the user has completed the onboarding
		if (onboardingOtp == null) {
			throw new RestException("No onboarding otp was found for " + secSignId
					+ " as the user has already onboarded.", 403);
		}

		String password = getSecSignIdService().generatePassword(secSignId, 2, reqOrgId, dbConn);

		try {
			secSignIdBl.setInitialPassword(tenantSecSignID, password, dbConn);
		} catch (Exception e) {
			throw new RestException("The password cannot be updated for '" + secSignId + "' to sent an email: "
					+ e.getMessage(), 500, e);
		}
		// The service name from the requesting org's theme is used twice: as the default when
		// resolving the tenant's service name, and as the from address of the email.
		String dfltTenantServiceName = OrgThemeService.getOrgTheme(reqOrgId).getConfiguredValue(dbConn);
		// send email
		Map<String, String> patternData = new HashMap<>();
		patternData.put("SECSIGNID", secSignId);
		patternData.put("USER_NAME", secSignId);
		patternData.put("USER_PASSWORD", password);
		// The login URL is built for the tenant org and carries the onboarding OTP as the "otp"
		// query parameter.
		patternData.put("ID_SERVER_URL",
				UrlBuilder.forOrg(tenantSecSignID.getOrgId()).withPath(LoginRequestFactory.getLoginPath())
						.withParam("otp", onboardingOtp).build());
		patternData.put("ID_SERVER_SERVICE_NAME",
				getSecSignIdService().getServiceName(tenantOrgId, dfltTenantServiceName, dbConn));
		patternData.put("DASHBOARD_LOGIN_URL",
				UrlBuilder.buildOrgUrl(tenantOrgId, LoginRequestFactory.getLoginPath()));

		try {
			EmailPatternUtils.createBuilder(9, reqOrgId)
					.addPatterns(patternData)
					.addSecSignRecipient(tenantSecSignID)
					.setFromAddress(dfltTenantServiceName)
					.send(dbConn);
		} catch (EmailPatternException e) {
			throw new RestException("Can't send email", 500, e);
		}
		// Only a message is added to result. Everything else sent back comes from whatever result
		// already held.
		result.put("msg", "Email was successfully send");
	}

	@Override
	protected void handleDelete(RequestContext reqCtx, Connection dbConn) throws SQLException, ServiceException, RestException {
		// Deletion needs exactly one URL param, the org id. Any other count throws
		// wrongParameterCount().
		checkFirstOrg(reqCtx, dbConn);
		if (getParamCount() == 1) {
			deleteOrg(getLongParam(0), reqCtx, dbConn);
		} else {
			throw wrongParameterCount();
		}
	}

	/**
	 * Returns every org known to OrgDao, keyed by the org id as a string (org 3 becomes "3"), with
	 * each value built by toOrgMap. An empty DAO map yields Collections.emptyMap(), which cannot
	 * be modified.
	 */
	private Map<String, Object> getOrgList(RequestContext reqCtx, Connection dbConn) throws RestException, SQLException {
		if (!hasDataRight("welroren.secsignid.rest.v1.Organization.getOrganizationList")) {
			throw new RestException("User '" + CurrentUser.getUserName() + "' is not allowed to get list of known organizations.", 403);
		}
		OrgDao orgDao = new OrgDao(reqCtx, null);
		Map<Long, Org> orgs = orgDao.getOrgMap(dbConn);
		if (orgs.isEmpty()) {
			return Collections.emptyMap();
		} else {
			return orgs.entrySet().stream().collect(Collectors.toMap(entry -> String.valueOf(entry.getKey()), entry -> toOrgMap(entry.getValue())));
		}
	}

	/**
	 * Builds one flat map from several sources in a fixed order: org fields, the tenant flag, org
	 * config, and restriction fields. Because putAll can overwrite a key set by an earlier source,
	 * the order matters. Two user counts are added after that, plus the user groups keyed by group
	 * name when withGroups is true.
	 */
	private Map<String, Object> getOrgDetails(@NotNull Long orgId, boolean withGroups, RequestContext reqCtx, Connection dbCon) throws RestException, SQLException, ServiceException {
		if (!hasDataRight("welroren.secsignid.rest.v1.Organization.getOrganizationDetails")) {
			throw new RestException("User '" + CurrentUser.getUserName() + "' is not allowed to get details of an organization.", 403);
		}
		// toOrgMap adds "orgid". getEmptyHtml relies on that key to tell a details result from a
		// list result.
		Map<String, Object> orgMap = toOrgMap(DaoFactory.getDao(OrgDao.class).getOrg(orgId, dbCon));
		orgMap.put("orgistenant", OrgDao.hasParentOrg(orgId));
		orgMap.putAll(toConfigMap(DaoFactory.getDao(AppUrls.class).getOrgConfig(orgId, dbCon)));
		OrgRestriction orgRestriction = DaoFactory.getDao(MaxUserNumberDao.class).findOrgRestriction(orgId, dbCon);
		orgMap.putAll(toBaseMap(orgRestriction));
		// When no user limit is stored, the display string becomes the translated text for key
		// "71000566". Otherwise it is the number itself.
		if (orgRestriction.getMaxSecSignUsers() == null) {
			orgMap.put("maxsecsignusersstring", translate("71000566"));
		} else {
			orgMap.put("maxsecsignusersstring", orgRestriction.getMaxSecSignUsers());
		}
		orgMap.put("activesecsignusers",
				new UserIdManager(reqCtx, getRequestContext()).countActiveSecSignIds(orgId, dbCon));
		orgMap.put("currentsecsignusers",
				new UserIdManager(reqCtx, getRequestContext()).countSecSignIds(orgId, dbCon));
		if (withGroups) {
			Map<String, Object> userGroups = new HashMap<>();
			List<UserGroup> orgUserGroups = DaoFactory.getDao(UserGroupDao.class).getUserGroups(dbCon, orgId);
			for (UserGroup userGroup : orgUserGroups) {
				Map<String, Object> userGroupMap = toUserGroupMap(userGroup, dbCon);
				userGroups.put(userGroup.getName(), userGroupMap);
			}
			orgMap.put("usergroups", userGroups);
		}
		return orgMap;
	}

	/**
	 * Creates an org, or a tenant when a parent wrapper is given. First it validates the admin
	 * data. Then it writes the org record, config, restriction and SSO settings, and creates the
	 * first admin. After that it applies the user type limits, sets up optional contact directory
	 * sharing for tenants, and, in migration mode, moves the parent-org user into the tenant. If a
	 * step after createOrgRecord fails, the earlier steps are not undone here.
	 */
	@NotNull
	private Org createOrg(@Nullable IdTO parentOrgId, @NotNull RequestContext reqCtx, @NotNull Connection dbCon) throws
			RestException, SQLException, ServiceException {
		if (!hasDataRight("welroren.secsignid.rest.v1.Organization.createOrganization")) {
			throw new RestException("User '" + CurrentUser.getUserName() + "' is not allowed to create new organization.", 403);
		}

		final String userName = getRequestParam("secsignid");
		String email = getRequestParam("email");
		String firstName = getRequestParam("firstname");
		String lastName = getRequestParam("lastname");
		// Boolean.TRUE.equals turns a missing or null "migratesecsignid" into false.
		final boolean migrationFlag = Boolean.TRUE.equals(getBooleanFirst("migratesecsignid"));

		if (StringUtil.isNullOrEmpty(userName)) {
			throw new RestException("Cannot create new organization. SecSign ID user name of administrator is null or " +
					"empty.", 400);
		}


		// This can be null even when the wrapper is non-null, for example on the tenant path with
		// no "parentorgid" parameter.
		Long parentOrgIdValue = parentOrgId != null ? parentOrgId.getId() : null;
		SecSignID mainOrgUser = null; // Not null if parameter migratesecsignid is true.
		if (migrationFlag) {
			// Migration needs a parent id. Without one, requireNonNull throws a
			// NullPointerException, not a RestException.
			Objects.requireNonNull(parentOrgIdValue, "Can't migration user because parentOrgId is null");
			// Only in migration mode may first name, last name and email be omitted. Missing
			// values are taken from the contact data of the matching user in the parent org.
			mainOrgUser = findMigratableUser(userName, parentOrgIdValue, dbCon);
			// Fill missing first name, last name and email address from the user of the parent organization.
			final ContactDirPerson parentUserData =
					ServiceLocator.getInstance()
					              .getContactDirectoryService()
					              .getPerson(mainOrgUser.getUserIdId());
			if (StringUtil.isNullOrEmpty(firstName)) {
				firstName = parentUserData.getFirstName();
			}
			if (StringUtil.isNullOrEmpty(lastName)) {
				lastName = parentUserData.getLastName();
			}
			if (StringUtil.isNullOrEmpty(email)) {
				email = UserMigrationService.getUserEmail(parentUserData, mainOrgUser.getUserName());
			}
		} else {
			// Not in migration mode: First name, last name and email address are mandatory properties of the
			// new user.
			if (StringUtil.isNullOrEmpty(firstName)) {
				throw new RestException("Cannot create new organization. First name of administrator is null or empty.", 400);
			}
			if (StringUtil.isNullOrEmpty(lastName)) {
				throw new RestException("Cannot create new organization. Last name of administrator is null or empty.", 400);
			}
			if (StringUtil.isNullOrEmpty(email)) {
				throw new RestException("Cannot create new organization. Email address of administrator is null or empty.", 400);
			}
		}

		// all required mandatory parameters to create an organization are set
		// and valid. Create the new organization.
		Org org = createOrgRecord(null, parentOrgId);
		Long orgId = org.getId();
		if (orgId == null) {
			throw new RestException("Organization could not be created. Id of new created org is null.",
					500);
		}
		// The two SSO flags are read once and passed both to clearOrgData and to
		// createFirstAdminUser.
		Boolean samlIdpTenantOnly = getBooleanFromMap("samlidptenant", getParameters());
		Boolean oidcIdpTenantOnly = getBooleanFromMap("oidcidptenant", getParameters());
		// "baseurl" is checked only here, after the org record already exists. A missing value
		// raises 400 at this point.
		setOrgBaseUrl(orgId);
		setOrgRestriction(orgId);

		//set Idp tenant only sso settings
		ServiceLocator.getInstance().getService(OrgService.class).clearOrgData(orgId, parentOrgIdValue, samlIdpTenantOnly, oidcIdpTenantOnly
				);
		final Long assignedByUserId = getSessionUserId();
		// The assignment reason depends only on migrationFlag: one reason for a migrated user,
		// another for a new one.
		final NamedNumber assignmentReason =
				migrationFlag ?
					new NamedNumber(8, "First user of a newly created tenant migrated from parent org") :
					new NamedNumber(10, "First user of a newly created org");
		// create the first user as administrator
		SecSignID createdAdmin = ServiceLocator.getInstance()
		                                       .getService(OrgService.class)
		                                       .createFirstAdminUser(getOrgId(),
		                                                        orgId,
		                                                        userName,
		                                                        email,
		                                                        firstName,
		                                                        lastName,
		                                                        assignedByUserId,
		                                                        assignmentReason,
		                                                        samlIdpTenantOnly,
		                                                        oidcIdpTenantOnly,
		                                                        (parentOrgId != null)
		                                               );

		//assign the user types
		Map<CntngntUserType2, Integer> userTypes = getUserTypeLimits();
		if (userTypes.values().stream().anyMatch(Objects::nonNull)) {
			// if we are here at least one user type is set and if at least one has a value > 0 then create a paymentuserinfo record
			if (userTypes.values().stream().anyMatch(i -> i != null && i > 0)) {
				//at least one user type is > 0. So create the paymentuserinfo record
				assignUserTypes(orgId, userTypes, createdAdmin, dbCon);
			} else {
				// There is no user type which has a limit > 0 so no subowner will be created and no usertype assigned
				Logger.logInfo("No User Types will be assigned but the limits will be set to 0");
				TenantUserRestrictionRepository userRestrictions = ServiceLocator.getInstance().getService(TenantUserRestrictionRepository.class);
				for (CntngntUserType2 userType: userTypes.keySet()) {
					Logger.logInfo("Will set user type " + userType.getName() + " (" + userType.getId() + ") on tenant " + orgId + " to user restriction maxcount of 0");
					try {
						userRestrictions.setRestrictionLevel(orgId, userType.getUserTypeId(), 0);
					} catch (DaoException ex2) {
						throw new RestException("Can't set tenant user restrictions", 500,ex2);
					}
				}
			}
		} else {
			// no user type was set
			Logger.logInfo("No User Types will be assigned and no limits set.");
		}

		// check if contact directory requests are allowed
		if (parentOrgId != null) {
			// Only tenants get a shared contact directory, and only when the ALLOW_ORG_SHARE
			// description parses as "true" (case-insensitive). Boolean.parseBoolean returns false
			// for null or any other text.
			ContactTitleTO allowOrgShare = ServiceLocator.getInstance().getService(ContactDirConfigService.class).getConfig(orgId, ContactDirConfigService.ContactDirSetting.ALLOW_ORG_SHARE);
			try {
				if (Boolean.parseBoolean(allowOrgShare.getDescription())) {
					ContactDirectorySessionlessService contactCategoryService = ServiceLocator.getInstance().getService(ContactDirectorySessionlessService.class);
					// The directory is created for the new admin and named after the org, then
					// shared with the whole org.
					ContactCategoryTO contactCategory = contactCategoryService.createContactDirectory(orgId, createdAdmin.getUserIdId(), org.getName());
					ContactDirectoryShareSessionlessService contactDirectoryShareService = ServiceLocator.getInstance().getService(ContactDirectoryShareSessionlessService.class);
					contactDirectoryShareService.createOrgShare(orgId, contactCategory.getId());
				}
			} catch (RestException exc) {
				Logger.logStackTraceWithMessage(exc, "Cannot create contact directory for new org and user '" + userName);
				revokeRights("Cannot create contact directory for new org and user '" + userName + "'.(Original error message: " + exc.getMessage() + ").");
			}
		}
		// Migration runs last, once the tenant admin exists, because moveUserToTenant needs it as
		// the target account.
		if (migrationFlag) { // "Migrate user" (aka transfer user to tenant):
			Objects.requireNonNull(mainOrgUser, "Can't migrate user to tenant because userOnMainOrg is null");
			moveUserToTenant(mainOrgUser, createdAdmin, orgId);
		}
		// Caches are refreshed only after all writes above have succeeded.
		AppUrls.refreshHostCache(reqCtx, dbCon);
		OrgTenantUtils.clearCaches();
		return org;
	}

	/**
	 * Checks run in order, and each failure is a 400: the user must exist in the parent org, have
	 * ACTIVE status, not be the logged-in user, and not be a SysAdmin. Database errors during the
	 * checks become 500s.
	 */
	@NotNull
	private SecSignID findMigratableUser(@NotNull String secSignIdUserName,
	                                     @NotNull Long orgId,
	                                     @NotNull Connection dbConn) throws RestException {
		Objects.requireNonNull(secSignIdUserName, "Can't migration user because secSignIdUserName is null");
		Objects.requireNonNull(orgId, "Can't migration user because parentOrgId is null");
		Objects.requireNonNull(dbConn, "Can't migration user because dbConn is null");

		// Get user account:
		final SecSignID user = ServiceLocator.getInstance().getService(SecSignIdProvider.class).getSecSignIdForUsername(secSignIdUserName, orgId, false);
		if (user == null) {
			throw new RestException("Can't migrate SecSign ID '" + secSignIdUserName + "' because no user with " +
					"this name exists in the parent organization.", 400);
		}
		// Check account status:
		try {
			UserStatusService userStatusService = DaoFactory.getDao(UserStatusService.class);
			UserStatus userStatus = userStatusService.findUserStatus(dbConn, user.getUserIdId());
			// A missing status record counts as not active. getUserStatusAsString receives that
			// null for the message.
			if (userStatus == null ||
			    !Long.valueOf(UserStatus.ACTIVE).equals(userStatus.getUserStatusTypeId())) {
				throw new RestException("Can't migrate SecSign ID '" + secSignIdUserName + "' because the user " +
						"is not active (current status: " + UserStatus.getUserStatusAsString(userStatus) + ").",
						400);
			}
		} catch (SQLException dbError) {
			throw new RestException("Can't check user status before migration.", 500, dbError);
		}
		if (user.getUserIdId().equals(getSessionUserId())) {
			throw new RestException("Can't migrate the currently logged in user '" + secSignIdUserName + "'.",
					400);
		}
		try {
			UserIdManager userIdDao = DaoFactory.getDao(UserIdManager.class);
			if (userIdDao.isSysAdminId(user.getUserIdId(), dbConn)) {
				throw new RestException("Can't migrate SecSign ID '" + secSignIdUserName + "' because SysAdmin users are not allowed to be migrated.",
						400);
			}
		} catch (SQLException | ServiceException dbError) {
			throw new RestException("Can't check SysAdmin status before migration.", 500, dbError);
		}
		return user;
	}

	/**
	 * First the data is copied to the tenant account, then the source is marked as migrated, and
	 * last the source's old data is deleted. The deletion therefore comes only after both earlier
	 * steps have succeeded. Any of the listed exception types becomes a 500.
	 */
	private void moveUserToTenant(@NotNull SecSignID sourceUser,
	                              @NotNull SecSignID targetUser,
	                              @NotNull Long tenantOrgId) throws RestException {
		Objects.requireNonNull(sourceUser, "Can't migrate user to tenant because userOnMainOrg is null");
		Objects.requireNonNull(targetUser, "Can't migrate user to tenant because userOnTenant is null");
		Objects.requireNonNull(tenantOrgId, "Can't migrate user to tenant because tenantOrgId is null");
		final UserMigrationService userMigration = ServiceLocator.getInstance().getService(UserMigrationService.class);
		try {
			userMigration.migrateUserData(sourceUser, targetUser, false);
			userMigration.setUserStatusMigrated(sourceUser, tenantOrgId, getSessionUserId());
			userMigration.deleteOldUserData(sourceUser);
		} catch (DatabaseException | SQLException | ServiceException | DaoException dbError) {
			throw new RestException("Can't migrate SecSign ID '" + sourceUser.getUserName() + "' to tenant "
					+ tenantOrgId + '.', 500, dbError);
		}
	}

	/**
	 * Reuses the create helpers with an existing id: record, base URL, restriction. It also
	 * refreshes the org theme and rewrites the tenant user restrictions from the request before
	 * clearing caches. parentOrgId is null for a plain update.
	 */
	private void updateOrg(@NotNull Long orgId, @Nullable IdTO parentOrgId, @NotNull RequestContext reqCtx, @NotNull Connection dbCon)
			throws RestException, ServiceException, SQLException {
		if (!hasDataRight("welroren.secsignid.rest.v1.Organization.updateOrganization")) {
			throw new RestException("User '" + CurrentUser.getUserName() + "' is not allowed to update organization.", 403);
		}
		createOrgRecord(orgId, parentOrgId);
		setOrgBaseUrl(orgId);
		OrgThemeService.refreshOrgTheme(orgId, dbCon);
		setOrgRestriction(orgId);
		updateTenantUserRestri(orgId);
		AppUrls.refreshHostCache(reqCtx, dbCon);
		OrgTenantUtils.clearCaches();
	}

	private void deleteOrg(@NotNull Long orgId, @NotNull RequestContext reqCtx, @NotNull Connection dbCon) throws RestException, ServiceException, SQLException {
		if (!hasDataRight("welroren.secsignid.rest.v1.Organization.deleteOrganization")) {
			throw new RestException("User '" + CurrentUser.getUserName() + "' is not allowed to delete organization.", 403);
		}
		// The first org can never be deleted, whatever rights the user has.
		if (orgId.equals(reqCtx.getFirstOrgId(dbCon))) {
			throw new RestException("You can't delete the first org", 403);
		}
		OrgDao orgDao = new OrgDao(reqCtx, getRequestContext());
		// Caches are refreshed only when the delete succeeds. A DatabaseException is wrapped by
		// serverErrorWithCause.
		try {
			orgDao.deleteOrg(orgId, dbCon);
			AppUrls.refreshHostCache(reqCtx, dbCon);
			OrgTenantUtils.clearCaches();
		} catch (DatabaseException e) {
			throw serverErrorWithCause("Cannot delete organization with ID '" + orgId + "'.", e);
		}
	}

	/**
	 * The same OrgService.createOrg call serves both cases: null orgId on create, the existing id
	 * on update. "shortname" is required, and "name" and "ltaconnectionid" may be absent.
	 */
	@NotNull
	private Org createOrgRecord(@Nullable Long orgId, @Nullable IdTO parentOrgId) throws RestException, SQLException, ServiceException {
		String orgShortName = getRequiredParam("shortname");
		String orgName = getRequestParam("name");
		String ltaConnectionId = getRequestParam("ltaconnectionid");
		Long parentOrgIdValue = null;
		if (parentOrgId != null) {
			parentOrgIdValue = parentOrgId.getId();
		}
		return ServiceLocator.getInstance().getService(OrgService.class).createOrg(orgId, orgShortName, orgName, ltaConnectionId, parentOrgIdValue);
	}

	/**
	 * "baseurl" is required on both create and update. "unqidsorgtenants" is passed as read from
	 * the parameter map.
	 */
	private void setOrgBaseUrl(@NotNull Long orgId) throws RestException {
		String baseUrl = getRequestParam("baseurl");
		if (StringUtil.isNullOrEmpty(baseUrl)) {
			throw new RestException("Cannot create organization from request data. Base URL is null or empty.", 400);
		}
		Boolean unqIds = MapUtils.getBooleanValue(getParameters(), "unqidsorgtenants");
		ServiceLocator.getInstance().getService(OrgService.class).createOrgConfig(orgId, baseUrl, unqIds);
	}

	/**
	 * A missing "maxsecsignusers" passes null on to createOrgRestriction. getOrgDetails shows such
	 * a stored null as translated text.
	 */
	private void setOrgRestriction(@NotNull Long orgId) throws RestException {
		Objects.requireNonNull(orgId, "Can't create org restriction from request data as the orgid is null");
		Long userRestri = getLongFirst("maxsecsignusers");
		ServiceLocator.getInstance().getService(OrgService.class).createOrgRestriction(orgId, userRestri);
	}

	/**
	 * First pass: each user type of the session org gets the value of the request parameter with
	 * the type's name, null included. incompleteList records a missing value, and
	 * onlyInfinityRestri records a present one. Second pass: if both happened, the missing ones
	 * are reset to 0. Example: A=5 and B absent gives A=5 and B=0, while A and B both absent
	 * leaves both null.
	 */
	private void updateTenantUserRestri(@NotNull Long orgId) throws RestException {
		Objects.requireNonNull(orgId, "Can't update tenant user restriction from request data as the orgid is null");
		UserTypeService userTypeService = ServiceLocator.getInstance().getService(UserTypeService.class);
		TenantUserRestrictionRepository userRestrictions = ServiceLocator.getInstance().getService(TenantUserRestrictionRepository.class);
		try {
			List<CntngntUserType2> userTypes = userTypeService.getUserTypes(getOrgId());
			boolean incompleteList = false;
			boolean onlyInfinityRestri = false;
			for (CntngntUserType2 userType:userTypes) {
				Integer userRestri = getIntegerFirst(userType.getName());
				if (userRestri == null) {
					incompleteList = true;
				} else {
					onlyInfinityRestri = true;
				}
				userRestrictions.setRestrictionLevel(orgId, userType.getUserTypeId(), userRestri);
			}
			// we have to check whether we have an incomplete list of user types
			if (incompleteList && onlyInfinityRestri) {
				Logger.logInfo("Some limits are not set while others are set. In this case we set all not set limits to 0, as restrictions apply to all user types or none");
				// there are some user types where the limit is not set while others are set
				// in order to be consistent we just set not set limit of user types to 0
				// because the restrictions apply for all user types or none.
				for (CntngntUserType2 userType:userTypes) {
					// The request is read again by type name, so the same rule that found the
					// missing values picks which types to reset to 0.
					Integer userRestri = getIntegerFirst(userType.getName());
					if (userRestri == null) {
						userRestrictions.setRestrictionLevel(orgId, userType.getUserTypeId(), 0);
					}
				}
			}
		} catch (DaoException dbError) {
			throw new RestException("Cannot update tenantuserrestri", 500, dbError);
		}
	}

	/**
	 * Return a map with all user types and their respective user restrictions as defined in the request
	 * @return a Map with all active user types and their respective limit as defined in the request. If the user type is not in the request -> value is null
	 * @throws RestException if the UserTypes could not be queried from the database
	 */
	@NotNull
	private Map<CntngntUserType2, Integer> getUserTypeLimits() throws RestException {
		UserTypeService userTypeService = ServiceLocator.getInstance().getService(UserTypeService.class);
		try {
			// The request parameter name is the user type's name. With a type named X and request
			// X=4, the entry is X→4; an absent parameter gives null. The types come from the
			// session org, not from the org being created.
			Map<CntngntUserType2, Integer> userTypeLimits = new HashMap<>();
			List<CntngntUserType2> userTypes = userTypeService.getUserTypes(getOrgId());
			for (CntngntUserType2 userType:userTypes) {
				userTypeLimits.put(userType, getIntegerFirst(userType.getName()));
			}
			return userTypeLimits;
		} catch (DaoException dbError) {
			throw new RestException("Cannot get user types", 500, dbError);
		}
	}

	/**
	 * Creates a new user contingent for the tenant, with confirmation required and a fresh invite
	 * code. Each type with a positive limit gets one package per template of that type, using the
	 * limit as quantity, and a matching restriction. All other types get a restriction of 0. The
	 * admin is then given the sub-owner user type and its user groups.
	 */
	private void assignUserTypes(@NotNull Long orgId, @NotNull Map<CntngntUserType2, Integer> userTypeLimits, @NotNull SecSignID createdAdmin, @NotNull Connection dbCon) throws ServiceException, SQLException, RestException {
		final UserTypeService userTypeService = ServiceLocator.getInstance().getService(UserTypeService.class);
		final CntngntTemplateService cntngntTemplateService = ServiceLocator.getInstance().getService(CntngntTemplateService.class);
		final PaymentUserInfoDao paymentUserInfoDao = ServiceLocator.getInstance().getService(PaymentUserInfoDao.class);
		TenantUserRestrictionRepository userRestrictions = ServiceLocator.getInstance().getService(TenantUserRestrictionRepository.class);
		final UserContingentDao userContingentDao = DaoFactory.getDao(UserContingentDao.class);
		UserContingent newUserContingent = new UserContingent();
		//setting the orgid
		newUserContingent.setOrgId(orgId);
		// set date created
		newUserContingent.setDateCreated(new Date());
		// set the sessionuserid
		newUserContingent.setCreatedBy(getSessionUserId());
		newUserContingent.setConfirmRequired(Boolean.TRUE);
		// The invite code is generated before the insert, so the inserted row already holds it.
		newUserContingent.setInvitecode(userContingentDao.generateInviteCode(dbCon));
		// set the tenantId
		newUserContingent.setTenantId(orgId);
		try {
			userContingentDao.insertContingent(newUserContingent, dbCon);
		} catch (SQLException | DatabaseException | ServiceException ex) {
			// This RestException is built without a status code, unlike the 500s used elsewhere in
			// this method.
			throw new RestException("Can't create new contingent", ex);
		}
		// After the insert, newUserContingent.getId() links every package created below to this
		// contingent.
		Logger.logInfo("Created new User Contingent for Tenant with UserContingentId " + newUserContingent.getId());
		try {
			// find the owner usertype for the given usertypes with a limit > 0
			Long ownerUserTypeId = userTypeService.getSubOwnerUserType(userTypeLimits.keySet().stream().filter(r -> userTypeLimits.get(r) != null && userTypeLimits.get(r) > 0).map(CntngntUserType2::getId).collect(Collectors.toList()));
			// assign all usertypes with a limit > 0
			for (CntngntUserType2 userType:userTypeLimits.keySet()) {
				if (userTypeLimits.get(userType) != null && userTypeLimits.get(userType) > 0 ) {
					Logger.logInfo("Will assign user type " + userType.getName() + " (" + userType.getId() + ") to tenant " + orgId + " with quantity " + userTypeLimits.get(userType));
					// The templates are looked up for the session org, while the packages are
					// written for the new tenant orgId.
					List<CntngntTemplate> cntngntTemplates = cntngntTemplateService.findByUserType(userType.getUserTypeId(),
							getOrgId());
					for (CntngntTemplate cntngntTemplate:cntngntTemplates) {
						ContingentPackageDao.insertPackage(cntngntTemplate, userType.getName(), null, getSessionUserId(), orgId, null, null, null, userTypeLimits.get(userType), newUserContingent.getId(), null, dbCon);
					}
					// set restrictions
					userRestrictions.setRestrictionLevel(orgId, userType.getUserTypeId(), userTypeLimits.get(userType));
				} else {
					// set restriction to 0 for all usertypes that are null or equal 0
					Logger.logInfo("Will set user type " + userType.getName() + " (" + userType.getId() + ") on tenant " + orgId + " to user restriction maxcount of 0");
					userRestrictions.setRestrictionLevel(orgId, userType.getUserTypeId(), 0);
				}
			}
			// set paymentuserinfo.cntngntUserTypeId to the ownerUserTypeId
			Logger.logInfo("Setting PaymentUserInfo.cntngntUserTypeId for the tenantadmin to " + userTypeService.getUserTypeById(ownerUserTypeId).getName() + '(' + ownerUserTypeId + ')');
			// The admin's payment user type is set to the owner type chosen above, not to each
			// assigned type.
			paymentUserInfoDao.setUserType(ownerUserTypeId, createdAdmin.getUserIdId(), orgId);
			Logger.logInfo("Assigning user groups to tenantadmin");
			// get usergroups and assign to tenant admin
			ServiceLocator.getInstance().getService(UserContingentManager.class).setUserGroups(createdAdmin.getUserIdId(), ownerUserTypeId, orgId);
		} catch (DaoException | MaxLengthException e) {
			throw new RestException("Can't assign user type to tenant", 500, e);
		}

	}

	/**
	 * Shared by the list and details views. It adds "orgid" and the cached base URL to the org's
	 * base fields.
	 */
	static Map<String, Object> toOrgMap(@NotNull Org org) {
		Map<String, Object> map = toBaseMap(org);
		map.put("orgid", org.getId());
		map.put("baseurl", AppUrls.getCachedBaseUrl(org.getId()));
		return map;
	}

	@NotNull
	private static Map<String, Object> toConfigMap(@NotNull OrgConfig config) {
		return toBaseMap(config);
	}

	/**
	 * Every method is allowed at this level. Access is enforced per operation through
	 * hasDataRight.
	 */
	private static final Set<Integer> allowedMethods = ALL_METHODS;

	@Override
	protected Set<Integer> getAllowedMethods() {
		return allowedMethods;
	}

	/**
	 * A details result has a top-level "orgid" key. A list result is keyed by numeric id strings
	 * and never has that key.
	 */
	@Override
	public StringBuilder getEmptyHtml() {
		if (result.containsKey("orgid")) {
			return buildOrgDetailHtml();
		} else {
			return buildOrgListHtml();
		}
	}

	/**
	 * Renders the list view. Entries are sorted by their "shortname" value. Header placeholders
	 * for the current org, its base URL and its tenant flag are filled in, and then one list item
	 * is appended per org before the closing pattern.
	 */
	private StringBuilder buildOrgListHtml() {
		StringBuilder allOrgHtml = getPattern("pattern/pattern_org_inherit_config.html");
		allOrgHtml.append(renderListView("org"));

		final String sortedField = "shortname";
		final List<String> orgIds = sortedKeys(result, sortedField);
		final Long currentOrgId = getOrgId();
		final String currentBaseUrl = AppUrls.getCachedBaseUrl(currentOrgId);

		final Map<String, String> headerData =
				MapUtils.buildMap(new String[]{"%currentorg%", "%currentbaseurl%", "%orgistenant%"},
				                  new String[]{
						                  String.valueOf(currentOrgId),
						                  currentBaseUrl,
						                  String.valueOf(OrgDao.hasParentOrg(currentOrgId))});
		StringUtil.replacePatterns(allOrgHtml, headerData);
		StringBuilder tempHtml = getPattern("pattern/pattern_org_listitem.html");

		for (final String orgId : orgIds) {
			// Each value in a list result is a map built by toOrgMap, so the unchecked cast holds
			// for results produced by getOrgList.
			final Map<String, Object> orgMap = (Map<String, Object>) result.get(orgId);
			final Map<String, String> replacements = toStringMap(orgMap);
			replacements.put(
					"%issessionorg%",
					String.valueOf(((Long) orgMap.get("id")).equals(currentOrgId))
			);
			replacements.put(
					"%istenant%",
					Boolean.valueOf(orgMap.get("parentorgid") != null).toString()
			);

			// replacePatterns edits the builder in place, so each org needs a fresh copy of the
			// item template. Reusing tempHtml would leave the first org's values in every row.
			StringBuilder orgDetailHtml = new StringBuilder(tempHtml);
			StringUtil.replacePatterns(orgDetailHtml, replacements);
			allOrgHtml.append(orgDetailHtml);
		}
		allOrgHtml.append(getPattern("pattern/pattern_listview_end.html"));
		return allOrgHtml;
	}

	/**
	 * Renders the details view by combining three patterns and filling them from the string form
	 * of the details result.
	 */
	private StringBuilder buildOrgDetailHtml() {
		StringBuilder secSignIdHtml = buildPattern("pattern/pattern_org_inherit_config.html",
				"pattern/pattern_org_details.html",
				"pattern/pattern_secsignid_create_admin_secsignid.html");
		StringUtil.replacePatterns(secSignIdHtml, toStringMap(result));
		return secSignIdHtml;
	}

}
