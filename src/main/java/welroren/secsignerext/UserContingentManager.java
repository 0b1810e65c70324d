/*
 * Manages user contingents and the contingent user type stored for users of an org, and passes one
 * injected connection to the DAO calls it makes directly within a request. The stored type decides
 * the user's groups: the type's group names are resolved to group ids within the org and set on
 * the user, and setUserType first removes the groups of the type the user had before.
 * getOrCreateUserContingent and assignUserType create contingents with an invite code and assign
 * the admin user to them. getOrCreateUserContingent only adds a user who has no assignment yet.
 * Tenant orgs get a per-type user limit check instead of templates and packages, and
 * getTemplateInfo turns a template into a localized map for display.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.mobile.bo.CntngntTemplate;
import welroren.mobile.bo.SecSignID;
import welroren.user.bo.UserContingent;
import welroren.user.bo.UsrCntngntAssign;

@ServiceComponent(
        type = ApplicationType.IDSERVER,
        scope = ServiceScope.REQUEST,
        async = true
)
public class UserContingentManager {

    /**
     * Passed to the DaoFactory, OrgDao and ContingentPackageDao calls made directly in this class,
     * so their reads and writes for one request go through this one connection.
     */
    @Injected
    private Connection connection;
    @Injected
    private UserGroupService userGroupService;
    @Injected
    private UserGroupAssignmentService userTypeGroupService;
    @Injected
    private PaymentUserInfoDao paymentUserInfoService;
    @Injected
    private TenantUserRestrictionRepository tenantUserRestrictionService;
    @Injected
    private UserTypeService userTypeService;
    @Injected
    private SecSignIdProvider secSignIdLookup;
    @Injected
    private CntngntTemplateService contingentTemplateService;

    /**
     * Delegates the deactivation for the given org to ContingentPackageDao. The null check runs
     * first, so a null id fails with its message before any logging or database work.
     */
    public void deactivateContingentPackages(@NotNull Long orgId) throws SQLException, ServiceException, DatabaseException, RestException {
        Objects.requireNonNull(orgId, "Can't deactivate invalid package and remove user groups because the org id is null");

        Logger.logInfo("Running DeactivateUserContingentPackagesSchedule for OrgId " + orgId);

        DaoFactory.getDao(ContingentPackageDao.class)
                .deactivateInvalidPackages(orgId, this.connection);
    }

    /**
     * Reads the group names mapped to the user type, resolves them to group ids within orgId and
     * sets them on the user. The second argument to getGroupNames is false here and true in
     * removeUserGroups. An empty name list is passed on unchanged.
     */
    public void setUserGroups(@NotNull Long userIdId, @NotNull Long cntngntUserTypeId, @NotNull Long orgId) throws SQLException, ServiceException, MaxLengthException, DaoException {
        Objects.requireNonNull(userIdId, "Can't set user groups because userIdId is null");
        Objects.requireNonNull(cntngntUserTypeId, "Can't set user groups because cntngntUserTypeId is null");
        Objects.requireNonNull(orgId, "Can't set user groups because orgId is null");

        final List<String> groupNames = userTypeGroupService.getGroupNames(cntngntUserTypeId, false);

        Logger.logInfo("Will set the following user groups to the userIdId " + userIdId + ": " + String.join(", ", groupNames));

        final List<Long> groupIds = this.userGroupService.resolveUserGroupIds(groupNames, orgId);
        this.userGroupService.setUserGroupsForType(userIdId, groupIds, orgId);
    }

    /**
     * Counterpart of setUserGroups that takes a type's groups away from the user. setUserType
     * calls it with the previous type before the new type's groups are set.
     */
    public void removeUserGroups(@NotNull Long userIdId, @NotNull Long cntngntUserTypeId, @NotNull Long orgId) throws SQLException, ServiceException, DaoException
    {
        Objects.requireNonNull(userIdId, "Can't remove user groups because userIdId is null");
        Objects.requireNonNull(cntngntUserTypeId, "Can't remove user groups because cntngntUserTypeId is null");
        Objects.requireNonNull(orgId, "Can't remove user groups because orgId is null");
        final List<String> groupNames = userTypeGroupService.getGroupNames(cntngntUserTypeId, true);
        final List<Long> groupIds = userGroupService.resolveUserGroupIds(groupNames, orgId);
        userGroupService.removeUserGroupsForType(userIdId, groupIds, orgId);
    }

    /**
     * Any isDE other than true yields the English title, so every non-German language falls back
     * to English. getTemplateInfo passes true only for the code "de", in any letter case.
     */
    public static String getTitle(@NotNull CntngntTemplate template, boolean isDE) {
        Objects.requireNonNull(template, "Can't get title because template is null");
        if (isDE) {
            return template.getTitleGerman();
        } else {
            return template.getTitleEnglish();
        }
    }

    /**
     * Same German/English choice as getTitle, applied to the description fields.
     */
    public static String getDescription(@NotNull CntngntTemplate template, boolean isDE) {
        Objects.requireNonNull(template, "Can't get description because template is null");
        if (isDE) {
            return template.getDescriptionGerman();
        } else {
            return template.getDescriptionEnglish();
        }
    }

    /**
     * A null type clears the stored type, and any other value is stored. With setUserGroups, the
     * previous type's groups are removed first and the new type's are added after. For example, a
     * change from type 2 to 5 removes type 2's groups and then adds type 5's, while a change to
     * null only removes. DAO, SQL, length and service failures become a RestException with status
     * 500.
     */
    public void setUserType(@NotNull SecSignID userId, @Nullable Long cntngntUserTypeId, boolean setUserGroups) throws RestException {
        Objects.requireNonNull(userId, "Can't set payment user type because secSignID is null");
        try {
            // Read before the write below, because afterwards the lookup would return the new type
            // and the old type's groups could no longer be found.
            Long previousType = paymentUserInfoService.findUserType(userId.getUserIdId(), userId.getOrgId());
            if (cntngntUserTypeId == null) {
                paymentUserInfoService.removeUserType(userId.getUserIdId(), userId.getOrgId());
            } else {
                paymentUserInfoService.setUserType(cntngntUserTypeId, userId.getUserIdId(), userId.getOrgId());
            }

            if (setUserGroups) {
                if (previousType != null) {
                    removeUserGroups(userId.getUserIdId(), previousType, userId.getOrgId());
                }
                if (cntngntUserTypeId != null) {
                    setUserGroups(userId.getUserIdId(), cntngntUserTypeId, userId.getOrgId());
                }
            }
        } catch (DaoException | MaxLengthException | SQLException | ServiceException e) {
            throw new RestException("Can't set user type", 500, e);
        }
    }

    /**
     * Builds a map for each user type visible to the tenant, holding the name, the current user
     * count as a string, and max/maxcount. With a restriction, both max and maxcount hold the
     * allowed number: 3 users of a type limited to 5 gives count "3", max "5", maxcount "5".
     * Without a restriction, max holds unlimitedDisplay and maxcount is empty. Entries are keyed
     * by type name in the order getUserTypes returns, so two types with the same name leave only
     * the later one.
     */
    @NotNull
    public Map<String, Object> getTenantUserRestrictions(@NotNull Long tenantOrgId, @NotNull String unlimitedDisplay) throws RestException {
        Objects.requireNonNull(tenantOrgId, "Can't set tenant user restri because tenantOrgId is null");
        Objects.requireNonNull(unlimitedDisplay, "Can't set tenant user restri because localizedUnlimited is null");
        try {

            final List<CntngntUserType2> userTypes = userTypeService.getUserTypes(tenantOrgId);
            // Asked once for the tenant; when it holds, each type's allowed number is read
            // separately inside the loop.
            final boolean hasRestriction = tenantUserRestrictionService.hasRestriction(tenantOrgId);
            final Map<String, Object> infoMaps = new LinkedHashMap<>();

            for (CntngntUserType2 userType : userTypes) {
                final int currentUsers = paymentUserInfoService.countByUserAndOrg(tenantOrgId, userType.getId());
                final Map<String, Object> restrictMap = new HashMap<>();
                restrictMap.put("name", userType.getName());
                restrictMap.put("count", String.valueOf(currentUsers));

                if (hasRestriction) {

                    final int allowedUsers = tenantUserRestrictionService.getRestrictionLevel(tenantOrgId, userType.getId());

                    restrictMap.put("max", String.valueOf(allowedUsers));
                    restrictMap.put("maxcount", String.valueOf(allowedUsers));

                } else {
                    restrictMap.put("max", unlimitedDisplay);
                    restrictMap.put("maxcount", "");
                }

                infoMaps.put(userType.getName(), restrictMap);
            }
            return infoMaps;
        } catch (DaoException e) {
            throw new RestException("Can't check TenantUserRestriction", 500, e);
        }
    }


    /**
     * Returns the id of the contingent for a tenant or, when tenantId is null, for the user with
     * the given name, creating it if absent. tenantId wins when both are given, and only both
     * being null gives a 400 RestException.
     */
    @NotNull
    public Long getOrCreateUserContingent(@Nullable String username, @Nullable Long tenantId, @NotNull Long orgId) throws RestException, SQLException, ServiceException {
        if (username == null && tenantId == null) {
            throw new RestException("username or tenantid is not given", 400);
        }
        Objects.requireNonNull(orgId, "Can't get or create user contingent because orgId is null");
        final UserContingentDao userContingentDao = DaoFactory.getDao(UserContingentDao.class);


        SecSignID userId = null;
        UserContingent userContingent = null;
        Long admin = null;
        // On the user path, admin is the user's own id. On the tenant path, admin and userId stay
        // null, which the new row and the branches below rely on.
        if (tenantId == null) {
            userId = secSignIdLookup.getSecSignIdForUsername(username, orgId, true);
            admin = userId.getUserIdId();
            userContingent = userContingentDao.findByUser(userId, connection);
        } else {
            userContingent = userContingentDao.findByTenantId(tenantId, connection);
        }

        // A new contingent requires confirmation, gets a fresh invite code, and records the admin
        // on the user path or the tenant id on the tenant path.
        if (userContingent == null) {
            Logger.logSevere("Creating new user contingent for " + (userId != null ? "user \"" + userId.getUserName() + '"' : "tenant " + tenantId));

            userContingent = new UserContingent();
            userContingent.setAdmin(admin);
            userContingent.setOrgId(orgId);
            userContingent.setDateCreated(new Date());
            userContingent.setConfirmRequired(Boolean.TRUE);
            userContingent.setInvitecode(userContingentDao.generateInviteCode(this.connection));
            userContingent.setTenantId(tenantId);

            try {
                userContingentDao.insertContingent(userContingent, this.connection);
            } catch (Exception e) {
                throw new RestException("Can't create new contingent: " + e.getMessage(), e);
            }
            if (userId != null) {
                // assign admin to their own contingent
                final UsrCntngntAssignDao usrCntngntAssignDao = DaoFactory.getDao(UsrCntngntAssignDao.class);

                // A user may be in only one contingent. If an assignment already exists, a warning
                // naming the other contingent's admin is logged, and the new contingent is left
                // without its admin as a member.
                UsrCntngntAssign assignToCheck = usrCntngntAssignDao.getAssignByUserId(userId.getUserIdId(), connection);

                if (assignToCheck != null) {
                    UserContingent otherContingent = userContingentDao.findById(assignToCheck.getUserContingentId(), connection);
                    final SecSignID admin1 = DaoFactory.getDao(PasswordService.class).findById(otherContingent.getAdmin(), connection);
                    Logger.logWarning("The user is already assigned to a user contingent (UserContingentId " + assignToCheck.getUserContingentId() + ") managed by user \"" + admin1.getUserName() + "\". A user can only be assigned to exactly one contingent. Will not assign the user to its own contingent.");
                } else {
                    final UsrCntngntAssign assign = new UsrCntngntAssign();
                    assign.setUserIdID(userId.getUserIdId());
                    assign.setUserContingentId(userContingent.getId());
                    assign.setConfirmed(Boolean.TRUE);
                    try {
                        usrCntngntAssignDao.insertAssignment(assign, this.connection, false);
                    } catch (Exception e) {
                        throw new RestException("Can't insert user into new contingent: " + e.getMessage(), e);
                    }
                }
                // Re-read from the database so the returned id is that of the stored row; a null
                // result ends in the 500 below.
                userContingent = userContingentDao.findByUser(userId, connection);
            } else {
                userContingent = userContingentDao.findByTenantId(tenantId, connection);
            }


            if (userContingent == null)

            {
                throw new RestException("Can't get the newly created user contignent", 500);
            }

        } else

        {
            // An existing contingent is kept as it is. Only a user with no assignment at all is
            // added to it, so a user already in another contingent stays there.
            Logger.logSevere("Updating user contingent for " + (userId != null ? "user \"" + userId.getUserName() + '"' : "tenant " + tenantId));
            if (userId != null) {
                // assign user if necessary
                // assign admin to their own contingent
                final UsrCntngntAssignDao usrCntngntAssignDao = DaoFactory.getDao(UsrCntngntAssignDao.class);

                UsrCntngntAssign assignToCheck = usrCntngntAssignDao.getAssignByUserId(userId.getUserIdId(), connection);
                if (assignToCheck == null) {
                    Logger.logInfo("The user is currently not assigned to any contingent so we assign him to his own contingent");
                    final UsrCntngntAssign assign = new UsrCntngntAssign();
                    assign.setUserIdID(userId.getUserIdId());
                    assign.setUserContingentId(userContingent.getId());
                    assign.setConfirmed(Boolean.TRUE);
                    try {
                        usrCntngntAssignDao.insertAssignment(assign, this.connection, false);
                    } catch (Exception e) {
                        throw new RestException("Can't insert user into new contingent: " + e.getMessage(), e);
                    }
                }
            }
        }

        return userContingent.getId();

    }

    /**
     * Gives the user the type cntngntUserTypeId in orgId. For a non-tenant org, it creates a new
     * contingent administered by the user, assigns the user to it, and adds one package per
     * template of that type with paidUntil. For a tenant, it only enforces the tenant's limit for
     * that type. Both paths then store the type and set its user groups.
     */
    public void assignUserType(Long creatorId, SecSignID secSignId, Long cntngntUserTypeId, Date paidUntil, Long orgId) throws ServiceException, SQLException, RestException, SignerActionException {

        CntngntUserType2 cntngntUserType;
        List<CntngntTemplate> cntngntTemplates;
        try {
            // Both reads happen up front, so an unknown type id fails with a 500 before anything
            // is written.
            cntngntUserType = userTypeService.getUserTypeById(cntngntUserTypeId);
            cntngntTemplates = this.contingentTemplateService.findByUserType(cntngntUserTypeId, orgId);
        } catch (DaoException e) {
            throw new RestException("Can't get user type with id " + cntngntUserTypeId, 500, e);
        }
        Logger.logInfo("Will assign user type " + cntngntUserType.getName() + " (" + cntngntUserType.getId() + ") to user " + secSignId.getUserName() + " on orgId " + orgId);
        if (!OrgDao.isTenant(orgId, this.connection)) {
            // org is not a tenant: add contingent templates to newly created user contingent
            Logger.logInfo("Assigning " + cntngntTemplates.size() + " Contingent Templates to User Contingent.");
            UserContingentDao userContingentDao = DaoFactory.getDao(UserContingentDao.class);
            UserContingent userContingent = new UserContingent();
            userContingent.setAdmin(secSignId.getUserIdId());
            userContingent.setOrgId(orgId);
            userContingent.setDateCreated(new Date());
            userContingent.setCreatedBy(creatorId);
            userContingent.setConfirmRequired(Boolean.TRUE);
            userContingent.setInvitecode(userContingentDao.generateInviteCode(this.connection));

            try {
                userContingentDao.insertContingent(userContingent, this.connection);
            } catch (Exception e) {
                throw new RestException("Can't create new contingent: " + e.getMessage(), e);
            }

            // assign admin to their own contingent
            final UsrCntngntAssignDao usrCntngntAssignDao = DaoFactory.getDao(UsrCntngntAssignDao.class);
            final UsrCntngntAssign assign = new UsrCntngntAssign();
            assign.setUserIdID(secSignId.getUserIdId());
            assign.setUserContingentId(userContingent.getId());
            assign.setConfirmed(Boolean.TRUE);
            try {
                usrCntngntAssignDao.insertAssignment(assign, this.connection, false);
            } catch (Exception e) {
                throw new RestException("Can't insert user into new contingent: " + e.getMessage(), e);
            }
            // The contingent is looked up again by its admin, and the packages below are tied to
            // the id of that row.
            userContingent = userContingentDao.findByUser(secSignId, this.connection);
            if (userContingent == null) {
                throw new RestException("Can't get newly created user contigent", 500);
            }

            // Each template yields one package for the user in this contingent, labelled with the
            // type's name. An empty template list leaves the contingent without packages.
            for (CntngntTemplate cntngntTemplate : cntngntTemplates) {

                ContingentPackageDao.insertPackage(
                        cntngntTemplate,
                        cntngntUserType.getName(),
                        null,
                        secSignId.getUserIdId(),
                        orgId,
                        null,
                        null,
                        null,
                        1,
                        userContingent.getId(),
                        paidUntil,
                        this.connection
                );


            }

        } else {
            Logger.logInfo("Will not assign Contingent Templates to User Contingent because its a tenant and the tenant already has the contingent assigned.");

            try {
                // Runs before the type is stored, so the invited user is not yet in count. With a
                // limit of 5 and 4 users the invite passes; with 5 users it throws
                // SignerActionException and nothing is written.
                if (this.tenantUserRestrictionService.hasRestriction(orgId)) {
                    final int amount = this.tenantUserRestrictionService.getRestrictionLevel(orgId, cntngntUserTypeId);
                    final int count = this.paymentUserInfoService.countByUserAndOrg(orgId, cntngntUserTypeId);
                    if (amount <= count) {
                        throw new SignerActionException("Can't invite new user with user type " + cntngntUserType.getName() + " because the maximum is " + amount + " and the tenant already has " + count + " users of this type.");
                    }
                    Logger.logInfo("The current TenantUserRestriction for user type " + cntngntUserType.getName() + " is " + amount + " and the tenant has " + count + " users of this type. This invite is allowed.");

                } else {
                    Logger.logInfo("There is no TenantUserRestriction set for this tenant.");
                }
            } catch (DaoException e) {
                throw new RestException("Can't check TenantUserRestriction", 500, e);
            }
        }
        // Stored only after the contingent or limit step succeeded. Unlike setUserType, the groups
        // of any earlier type are not removed on this path.
        try {
            Logger.logInfo("Setting PaymentUserInfo.cntngntUserTypeId for this user to " + this.userTypeService.getUserTypeById(cntngntUserTypeId).getName() + "(" + cntngntUserTypeId + ")");
            this.paymentUserInfoService.setUserType(cntngntUserTypeId, secSignId.getUserIdId(), orgId);
        } catch (DaoException e) {
            throw new RestException("Can't set payment user info", 500, e);
        }

        Logger.logInfo("Assigning user groups to user");
        try {
            setUserGroups(secSignId.getUserIdId(), cntngntUserTypeId, orgId);
        } catch (MaxLengthException | DaoException e) {
            throw new RestException("Can't add user groups to new user", 500, e);
        }


    }

    /**
     * True only when the user has a stored type whose usesStarterCntgngt is TRUE; no stored type
     * or a null flag gives false.
     */
    public boolean usesStarterContingent(@NotNull Long useridid, @NotNull Long orgId) throws RestException {
        Objects.requireNonNull(useridid, "Can't check if user type of user uses the starter contingent because useridid is null");
        Objects.requireNonNull(orgId, "Can't check if user type of user uses the starter contingent because orgId is null");
        try {
            final Long cntngntUserTypeId = this.paymentUserInfoService.findUserType(useridid, orgId);
            if (cntngntUserTypeId == null) {
                return false;
            }
            final boolean flag = Boolean.TRUE.equals(this.userTypeService.getUserTypeById(cntngntUserTypeId).getUsesStarterCntgngt());
            if (flag) {
                Logger.logInfo("The user with useridid " + useridid + " has contingent user type " + this.userTypeService.getUserTypeById(cntngntUserTypeId).getName() + "(" + cntngntUserTypeId + ") which uses the workflow starter contingent.");
            }
            return flag;
        } catch (DaoException e) {
            throw new RestException("Can't check if user type of user uses the starter contingent", e);
        }
    }

    /**
     * Returns the translated name, description, pricestring of the given template
     *
     * @param template      the template to be translated
     * @param languageCode  the language code
     * @param currentOrgId  the org whose theme provides the texts
     * @return a map with the translated stuff and all non-translated fields for convenience
     * @throws RestException if a description can't be parsed
     */
    public Map<String, Object> getTemplateInfo(CntngntTemplate template, String languageCode, Long currentOrgId) throws RestException {
        ServiceLocator.getInstance().clearCache();
        // Starts from all of the template's fields, and the localized keys below are added to or
        // overwrite them.
        final Map<String, Object> templateMap = BaseDao.toMap(template, template.defAttributes(), false, true, false);

        templateMap.put("productname", getTitle(template, "de".equalsIgnoreCase(languageCode)));
        String pricestring = "";
        // The price text is built as a suffix first, and the formatted base price is put in front
        // at the end. With LIMITED runtime and a setup fee, it reads: price, a space, the runtime
        // text, " + ", the formatted fee, a space, the fee text. Any other runtime adds no runtime
        // text, and a null fee, or one whose int value is 0 or less, adds nothing.
        if (template.getRuntime().equals(RuntimeType.LIMITED)) {
            pricestring += ' ' + OrgThemeService.getOrgTheme(currentOrgId).translate("71000748", null, languageCode, true);
        } else if (template.getRuntime().equals(RuntimeType.UNLIMITED)) {
            pricestring += ' ' + OrgThemeService.getOrgTheme(currentOrgId).translate("71000749", null, languageCode, true);
        }
        if (template.getSetupFeeAmount() != null && template.getSetupFeeAmount().intValue() > 0) {
            pricestring += " + " + StripeApi.formatPrice(template.getSetupFeeAmount().intValue(), template.getPriceCurrency()) + ' ' + OrgThemeService.getOrgTheme(currentOrgId).translate("71000750", null, languageCode, true);
        }
        // Amounts are cut to int before formatting, both here and for the setup fee.
        pricestring = StripeApi.formatPrice(template.getPriceAmount().intValue(), template.getPriceCurrency()) + pricestring;
        templateMap.put("pricestring", pricestring);
        // This "description" holds the raw text; only the descriptiongerman and descriptionenglish
        // entries below are re-serialized.
        templateMap.put("description", getDescription(template, "de".equalsIgnoreCase(languageCode)));

        final String descr = (String) templateMap.get("descriptiongerman");
        // Text starting with '[' is taken as a JSON array and written back as JSON text. If it
        // can't be parsed, the whole call fails with a RestException instead of returning the raw
        // text.
        if (descr != null && descr.startsWith("[")) {
            try {
                templateMap.put("descriptiongerman", JsonParser.parse(descr).getArray(JsonObject.ARRAY).toJsonString());
            } catch (JsonException e) {
                throw new RestException("Can't parse description", e);
            }
        }

        // Same handling for the English description.
        final String descr2 = (String) templateMap.get("descriptionenglish");
        if (descr2 != null && descr2.startsWith("[")) {
            try {
                templateMap.put("descriptionenglish", JsonParser.parse(descr2).getArray(JsonObject.ARRAY).toJsonString());
            } catch (JsonException e) {
                throw new RestException("Can't parse description", e);
            }
        }

        return templateMap;
    }

    /**
     * Finds the contingent the given user administers and has the DAO replace its invite code; a
     * user without one gets a 403 RestException.
     */
    public void regenerateInviteCode(SecSignID admin) throws SQLException, RestException, ServiceException {
        Objects.requireNonNull(admin, "Can't regenerate invite code because the manager is null");
        UserContingentDao userContingentDao = DaoFactory.getDao(UserContingentDao.class);
        UserContingent userContingent = userContingentDao.findByUser(admin, this.connection);
        if (userContingent == null) {
            throw new RestException("User '" + admin + "' got no user contingent to manage.", 403);
        }
        userContingentDao.regenerateInviteCode(userContingent.getId(), this.connection);
    }
}
