package welroren.secsignerext;

import java.net.MalformedURLException;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.bo.Org;
import welroren.bo.OrgConfig;
import welroren.bo.OrgRestriction;
import welroren.mobile.bo.SecSignID;
import welroren.user.bo.IdProfile;
import welroren.user.bo.UserGroup;
import welroren.user.bo.UserId;

/**
 * Contains methods to create and update objects for organisations.
 */
@ServiceComponent(
        type = ApplicationType.IDSERVER,
        async = true,
        scope = ServiceScope.REQUEST)
public class OrgService {

    @Injected
    private RequestContext secSignIdService;

    @Injected
    private Connection dbConnection;

    @Injected
    private TenantConfigService adminConfigService;

    @Injected
    private SecSignIdProvider secSignIdFactory;

    @Injected
    private ToolService orgDataStore;

    /**
     * Creates a new organization or updates an existing one. If <u>orgId</u> is null the organization will be created,
     * otherwise the organization with ID <u>orgId</u> will be updated.
     *
     * @param orgId the ID of the organization to update or null to create a new organization.
     * @param shortName the new short name of the organization. This must not be null and not already exists.
     * @param name the name of the organization.
     * @param description the description of the organization.
     * @param parentOrgId the ID of the parent organization.
     * @return The created or updated org object.
     * @throws RestException if the short name is invalid or already used, or the organization cannot be saved.
     * @throws SQLException if a database error occurs.
     * @throws NullPointerException if the <u>shortName</u> is null.
     */
    public @NotNull Org createOrg(@Nullable Long orgId, @NotNull String shortName,
            @Nullable String name, @Nullable String description,
            @Nullable Long parentOrgId) throws RestException, SQLException, ServiceException
    {
        // A null shortName fails here with NullPointerException; only the empty string reaches the
        // 400 check below.
        Objects.requireNonNull(shortName, "Can't create or update org because the shortname is null");

        if (StringUtil.isNullOrEmpty(shortName)) {
            throw new RestException("Cannot create organization from request data. Org short name is empty.",
                    400);

        } else if (StringUtil.isInteger(shortName)) {
            // Rejects short names that consist only of digits. For example, "1234" fails with 400,
            // while "a1234" passes this check.
            throw new RestException("Cannot create organization from request data. Org short name contains only digits." +
                    " An org short name must have at least one letter character.", 400);
        }

        // Uniqueness is checked differently for the two paths. An update must tolerate finding its
        // own row; a create must find none.
        if (orgId != null) {

            // Fail if another organisation is returned. This means there is an existing organisation with given shortName.
            Org org = DaoFactory.getDao(OrgDao.class).findByShortName(shortName, dbConnection);
            // A match with the same ID is the org being updated, so keeping its current short name
            // passes. The 409 is raised only when a different org holds the name.
            if (org != null && !orgId.equals(org.getId())) {
                throw new RestException("Another organization (OrgId " +
                        org.getId() + ") with that name already exists", 409);
            }
        } else {
            // This is a create operation. Make sure the shortname is unique.
            if (DaoFactory.getDao(OrgDao.class).existsByShortName(shortName, dbConnection)) {
                throw new RestException("An organization with that short name already exists", 409);
            }
        }

        // Create or update the org object and return it.
        final Org org = new Org();
        org.setShortName(shortName);
        org.setName(name);
        org.setDescription(description);
        org.setParentId(parentOrgId);

        // orgId decides the path again: null creates, anything else updates the org with that ID.
        if (orgId == null) {
            try {
                // Org admin is empty in the first step.
                DaoFactory.getDao(OrgDao.class).createOrgWithAdmin(org, (UserId) null, dbConnection);

            } catch (SQLException | ServiceException | DatabaseException e) {
                // Every failure of the create call is reported as 400, with the cause attached.
                throw new RestException("Organization could not be created: " + e.getMessage(), 400, e);
            }
        } else {

            // Perform an update operation.
            final Org orgToUpdate = new Org();
            // orgToUpdate carries only the target ID. The new values travel in org.
            orgToUpdate.setId(orgId);

            try {
                DaoFactory.getDao(OrgDao.class).updateOrg(org, orgToUpdate, dbConnection);
                // The ID is set only after updateOrg returns, so a failed update never hands back
                // an Org carrying that ID.
                org.setId(orgId);
            } catch (ConcurrencyException e) {
                // Only ConcurrencyException is wrapped here. SQLException and ServiceException
                // from updateOrg propagate as declared.
                throw new RestException("Cannot update organization with ID '" + orgId + "'.", 500, e);
            }
        }

        return org;
    }

    /**
     * Creates a new org config for the organization given with the orgId.
     * @param orgId An ID of the organization a new org config will be created to.
     * @param baseUrl the base URL of the organization.
     * @return the created org config.
     * @throws RestException if the base URL is invalid or the org config cannot be saved.
     */
    public @NotNull OrgConfig createOrgConfig(@NotNull Long orgId, @NotNull String baseUrl) throws RestException {
        // Passes null as the flag, so the org config is saved with unqIdsOrgTenants unset.
        return insertOrgConfig(orgId, baseUrl, null);
    }

    /**
     * Creates a new org config for the organization given with the orgId.
     * @param orgId An ID of the organization a new org config will be created to.
     * @param baseUrl the base URL of the organization.
     * @param onlyOneSending the unqidsorgtenants flag of the org config.
     * @return the created org config.
     * @throws RestException if the base URL is invalid or the org config cannot be saved.
     */
    public @NotNull OrgConfig createOrgConfig(@NotNull Long orgId, @NotNull String baseUrl, @NotNull Boolean onlyOneSending) throws RestException {
        // Unlike the two-argument overload, this one rejects a null flag before anything is saved.
        Objects.requireNonNull(onlyOneSending, "Can't create or update org config because unqidsorgtenants is null");
        return insertOrgConfig(orgId, baseUrl, onlyOneSending);
    }

    /**
     * Creates a new OrgConfig with given parameters for the organization given with the orgId.
     * @param orgId An ID of the organization the org config is created to.
     * @param baseUrl The base url of the organization. Must start with https://.
     * @param unqIdsOrgTenants the unqidsorgtenants flag of the org config.
     * @return the inserted org config.
     * @throws RestException if the base URL is invalid or the org config cannot be saved.
     */
    private final @NotNull OrgConfig insertOrgConfig(@NotNull Long orgId, @NotNull String baseUrl,
                                                     @Nullable Boolean unqIdsOrgTenants) throws RestException {
        Objects.requireNonNull(orgId, "Can't create or update org config because orgid is null");
        Objects.requireNonNull(baseUrl, "Can't create or update org config because orgid is null");

        if (!baseUrl.startsWith("https://")) {
            throw new RestException("Cannot create organization from request data. Base URL must start with 'https://'.",
                    400);
        }

        OrgConfig orgConfig = new OrgConfig();
        orgConfig.setOrgId(orgId);
        orgConfig.setBaseUrl(baseUrl);
        orgConfig.setUnqIdsOrgTenants(unqIdsOrgTenants);

        // Failures while saving, including MalformedURLException from the DAO, are logged with
        // stack trace and reported as 500.
        try {
            DaoFactory.getDao(AppUrls.class).saveOrgConfig(orgConfig, dbConnection);
        } catch (SQLException | DatabaseException | ServiceException | MalformedURLException e) {
            Logger.logStackTrace(e);
            throw new RestException("Cannot insert OrgConfig with OrgId '" + orgId + "': " + e,
                    500, e);
        }

        return orgConfig;
    }

    /**
     * Creates an org restriction for the organization given with ID <u>orgId</u> to limit the number of activated
     * user accounts in a tenant.
     * <p>
     * If <u>maxUsers</u> is null, the restriction type is set to "maxSecSignUsers".
     * </p>
     *
     * @param orgId the ID of the organization to create the restriction for
     * @param maxUsers the maximum number of activated user accounts or null.
     * @return the created org restriction object.
     * @throws RestException if the org restriction cannot be saved.
     */
    public @NotNull OrgRestriction createOrgRestriction(@NotNull Long orgId, @Nullable Long maxUsers) throws RestException {
        Objects.requireNonNull(orgId, "Can't create org restriction as the orgid is null");

        OrgRestriction orgRestriction = new OrgRestriction();
        orgRestriction.setOrgId(orgId);
        orgRestriction.setMaxUsers(maxUsers);
        // The restriction type is set only when there is no limit. With a numeric maxUsers it
        // stays unset on this object.
        if (null == maxUsers) {
            // set a restriction type if null is given as user limit.
            orgRestriction.setRestrictionType("maxSecSignUsers");
        }

        try {
            DaoFactory.getDao(MaxUserNumberDao.class).save(orgRestriction, dbConnection);
        } catch (SQLException | DatabaseException | ServiceException e) {
            // No HTTP status is given here, unlike the other RestExceptions in this class.
            throw new RestException("Cannot insert OrgRestriction with OrgId '" + orgId, e);
        }

        return orgRestriction;
    }

    /**
     * Clears and prepares the data of a new organization.
     * <ul>
     * <li>Reloads the custom layout.</li>
     * <li>Enables IdP configurations if a tenant ID is given.</li>
     * <li>Checks the default user groups and removes the user groups of the org.</li>
     * <li>Sets up the org schedules.</li>
     * <li>Removes signature units, documents and document templates of the org.</li>
     * <li>Checks the email patterns and the default tools of the org.</li>
     * <li>Clears the caches.</li>
     * </ul>
     * @param orgId the ID of the new organization to clear.
     * @param tenantId if not null, the configuration of this organization is copied to the new organization and
     *                 the IdP configurations are enabled.
     * @param enableSamlIdp Enables SAML configuration of organization (null-able, ignored if tenantId is null!)
     * @param enableOidcIdp Enables OIDC configuration of organization (null-able, ignored if tenantId is null!)
     * @throws SQLException if a database error occurs.
     * @throws ServiceException if a service error occurs.
     * @throws RestException if a rest error occurs.
     */
    public void clearOrgData(@NotNull Long orgId, @Nullable Long tenantId,
            @Nullable Boolean enableSamlIdp, @Nullable Boolean enableOidcIdp)
            throws SQLException, ServiceException, RestException
    {
        // Reloads layout.
        OrgThemeService.reloadCustomLayout(orgId);

        // IdP configurations
        if (tenantId != null) {
            // Without a tenantId no config is copied, and enableSamlIdp and enableOidcIdp are
            // ignored.
            enableIdpConfigs(orgId, tenantId, enableSamlIdp, enableOidcIdp);
        }

        // Checks the default user groups of the org.
        DefaultUserGroup.checkOrgDefaultUserGroups(orgId, secSignIdService, dbConnection);

        // Deletes all user groups from the new org
        OrgUserGroupRemover.removeForOrgs(new Long[]{orgId}, secSignIdService, dbConnection);

        // Sets up the schedules of the org.
        DefaultOrgSchedule.checkOrgSchedules(orgId, secSignIdService, dbConnection);

        // Removes all signature units of the new org.
        OrgSignUnitRemover.removeForOrg(orgId, secSignIdService, dbConnection);

        // Removes all documents of the new org.
        OrgDocumentRemover.removeForOrg(orgId, secSignIdService, dbConnection);

        // Checks the email patterns (templates) of the new org.
        DefaultEMailGroup.checkEMailPatternsForOrg(orgId, dbConnection);

        // Removes all document templates of the new org.
        OrgTemplateRemover.removeForOrg(orgId, secSignIdService, dbConnection);

        // checks all default tools for the new org ID.
        orgDataStore.checkAllDefaultToolsOnDatabase(orgId);

        // Runs after every step above, so cached org data reflects all of their changes.
        OrgTenantUtils.clearCaches();
    }

    /**
     * Creates the first administrator of the organization with ID <u>idOfNewOrg</u>.
     * Unless <u>itiTenant</u> is set, the new user will belong to the SysAdmin group.
     *
     * @param parentOrgId the org id of the parent org.
     * @param idOfNewOrg the org id of the new org for the admin user account.
     * @param secSignIdUserName the user name of the new admin account.
     * @param email the email address of the new admin account.
     * @param givenName the given name of the new admin account.
     * @param surname the surname of the new admin account.
     * @param createdByUser the user id of the user who creates the new admin account.
     * @param userOrigin the origin for user creating/registration.
     * @param enableSamlIdp flag indicates whether the new admin is also added to the SAML admin group (null-able)
     * @param enableOidcIdp flag indicates whether the new admin is also added to the OIDC admin group (null-able)
     * @param itiTenant is the new org/ tenant ITI-Tenant with create-tenant-admin group?
     * @return the new admin SecSign ID.
     *
     * @throws SQLException if a database error occurs.
     * @throws RestException if the new admin secsign id user cannot be created.
     */
    public @NotNull SecSignID createFirstAdminUser(@NotNull Long parentOrgId, @NotNull Long idOfNewOrg,
            @NotNull String secSignIdUserName, @NotNull String email, @Nullable String givenName, @Nullable String surname,
            @NotNull Long createdByUser, @NotNull NamedNumber userOrigin, @Nullable Boolean enableSamlIdp,
            @Nullable Boolean enableOidcIdp, boolean itiTenant) throws RestException, SQLException, ServiceException
    {

        // givenName and surname may be null. Every other reference argument is required.
        Objects.requireNonNull(parentOrgId, "Can't create first user of an org because is parentOrgId null");
        Objects.requireNonNull(idOfNewOrg, "Can't create first user of an org because is idOfNewOrg null");
        Objects.requireNonNull(secSignIdUserName, "Can't create first user of an org because is secSignIdUserName null");
        Objects.requireNonNull(email, "Can't create first user of an org because is email null");
        Objects.requireNonNull(createdByUser, "Can't create first user of an org because is createdByUser null");
        Objects.requireNonNull(userOrigin, "Can't create first user of an org because is userOrigin null");

        // Create personal profile with email address for the new admin account.
        IdProfile profile = new IdProfile();
        profile.setFirstName(givenName);
        profile.setLastName(surname);
        profile.setEmailAddress(email);

        // Create first org admin in the new org.
        try {
            // Only EmailPatternException is wrapped as 500. SQLException and ServiceException from
            // user creation propagate unchanged.
            DaoFactory.getDao(UserIdManager.class).createSecSignIdUser(secSignIdUserName, null, idOfNewOrg, profile, true, null,
                    null, userOrigin, dbConnection);
        } catch (ParseException | DatabaseException epe) {
            throw new RestException("Cannot create new admin secsign id user for new org: " + epe.getMessage(),
                    500, epe);
        }

        Logger.logInfo("Created SecSign ID with username '" + secSignIdUserName
                + "' in org with ID '" + idOfNewOrg + "'.");

        // Retrieve new admin user.
        final SecSignID adminSecSignID = secSignIdFactory.findSecSignIdForUsername(secSignIdUserName, idOfNewOrg, true, false);
        // The admin was created just above. The lookup uses the same username in the new org.
        final UserGroupDao userGroupDao = DaoFactory.getDao(UserGroupDao.class);
        final UserRoleDao userRoleDao = DaoFactory.getDao(UserRoleDao.class);
        final PasswordService secSignIdBl = DaoFactory.getDao(PasswordService.class);

        // In the non-ITI branch the admin joins only the SysAdmin group, and the SAML and OIDC
        // flags have no effect.
        if (!itiTenant) {

            // Add new admin user to SysAdmin group.
            try {
                userRoleDao.addUserToGroup(adminSecSignID.getUserIdId(),
                        userGroupDao.findByName("SysAdmin", idOfNewOrg, dbConnection).getId(), idOfNewOrg, dbConnection);
            } catch (ServiceException | SQLException e) {
                throw new RestException("Cannot add user to SysAdmin group in org with ID '" + idOfNewOrg + "': " + e.getMessage(),
                        500, e);
            }
        } else {

            // Runs outside the try below, so its exceptions propagate unwrapped and before any
            // group assignment.
            PinTanAdminFactory.initForOrg(parentOrgId, idOfNewOrg, dbConnection);

            // Add new admin user to tenant admin group and all used IDP-admin groups
            try {
                // Groups are looked up by their description text within the new org.
                UserGroup userGroup =  userGroupDao.findByName(DefaultUserGroupName.GROUP_TENANT_ADMIN.getDescription(),
                          idOfNewOrg, dbConnection);
                userRoleDao.addUserToGroup(adminSecSignID.getUserIdId(), userGroup.getId(), idOfNewOrg, dbConnection);

                // Boolean.TRUE.equals treats null as false, so a null flag skips the group.
                if (Boolean.TRUE.equals(enableSamlIdp)) {
                    userGroup = userGroupDao.findByName(DefaultUserGroupName.ADMIN_GROUP_SAML.getDescription(),
                              idOfNewOrg, dbConnection);
                    userRoleDao.addUserToGroup(adminSecSignID.getUserIdId(), userGroup.getId(), idOfNewOrg, dbConnection);
                }
                if (Boolean.TRUE.equals(enableOidcIdp)) {
                    userGroup = userGroupDao.findByName(DefaultUserGroupName.ADMIN_GROUP_OIDC.getDescription(),
                              idOfNewOrg, dbConnection);
                    userRoleDao.addUserToGroup(adminSecSignID.getUserIdId(), userGroup.getId(), idOfNewOrg, dbConnection);
                }
            } catch (ServiceException | SQLException e) {
                throw new RestException("Cannot add user to tenant admin group in org with ID '" + idOfNewOrg + "': "
                        + e.getMessage(), 500, e);
            }
        }

        // Set the login type of the new admin user.
        try {
            // Set before the password and activation steps that follow.
            secSignIdBl.updateLoginType(adminSecSignID, Integer.valueOf(2), dbConnection);
        } catch (ServiceException | SQLException e) {
            throw new RestException("Cannot update login type of SecSignID '" + secSignIdUserName + '\'',
                    500, e);
        }

        // generate password for admin user and set it.
        String password = ServiceLocator.getInstance().getService(SecSignIdService.class).generatePassword(secSignIdUserName, 2, parentOrgId,
                dbConnection);
        try {
            secSignIdBl.setInitialPassword(adminSecSignID, password, dbConnection);
        } catch (Exception e) {
            throw new RestException("The password cannot be updated for '" + secSignIdUserName + "' to sent an email: "
                    + e.getMessage(), 500, e);
        }

        // generate OTP for the login link in the email
        String otp = DaoFactory.getDao(UserIdOtpDao.class).generateOtpForCreateUserMail(adminSecSignID.getUserIdId(), email, idOfNewOrg, dbConnection);

        // send the login credentials to the new admin user by email.
        String locale = OrgThemeService.getOrgTheme(parentOrgId).getConfigKey();
        try {
            Map<String, String> tags = new HashMap<>();
            tags.put("SECSIGNID", secSignIdUserName);
            tags.put("USER_NAME", secSignIdUserName);
            tags.put("USER_PASSWORD", password);
            // Only this link carries the one-time OTP. DASHBOARD_LOGIN_URL is the plain login path
            // of the new org.
            tags.put("ID_SERVER_URL", UrlBuilder.forOrg(adminSecSignID.getOrgId())
                    .withPath(LoginRequestFactory.getLoginPath())
                    .withParam("otp", otp).build());
            tags.put("ID_SERVER_SERVICE_NAME", OrgThemeService.getOrgTheme(idOfNewOrg).readValue(locale, dbConnection));
            tags.put("DASHBOARD_LOGIN_URL", UrlBuilder.buildUrl(idOfNewOrg,
                    LoginRequestFactory.getLoginPath()));

            EmailPatternUtils.createBuilder(9, parentOrgId)
                    .addPatterns(tags)
                    .addSecSignRecipient(adminSecSignID)
                    .setLanguage(locale)
                    .send(dbConnection);
        } catch (Exception e) {
            // A failed send is only logged. The admin is still activated and returned, with the
            // password not delivered.
            Logger.logError("Cannot send email to SecSign ID '" + secSignIdUserName + "'. "
                    + "Wrong email address in users profile? (Original error message: "
                    + e.getMessage() + ").");
        }

        // Activate the new admin user.
        try {
            // Activation is the last step, after credentials were set and the mail was attempted.
            // createdByUser is recorded as the one who changed the status, in the new org.
            ServiceLocator.getInstance().getService(SecSignIdService.class).unlockSecSignId(adminSecSignID, createdByUser, idOfNewOrg, null,
                    "Activate admin secsign id of new org", dbConnection);
        } catch (EmailPatternException epe) {
            throw new RestException("Cannot activate new admin secsign id user for new org",
                    500, epe);
        }

        return adminSecSignID;
    }

    /**
     * Enables IdP configuration of new org. Copies the configuration of the organization <u>tenantId</u> to the new org
     * and updates the inherited configurations of the new org.
     * NB: Runs only if tenantId is given -> does not run for new main org with no parent.
     *
     * @param orgId Org ID of new org.
     * @param tenantId ID of new org's parent.
     * @param enableSaml shows whether SAML2 config is enabled for new org (Null-able value)
     * @param enableOidc shows whether OIDC config is enabled for new org (Null-able value)
     * @throws SQLException if a database error occurs.
     * @throws RestException if a rest error occurs.
     * @throws ServiceException if a service error occurs.
     */
    private void enableIdpConfigs(@NotNull Long orgId, @NotNull Long tenantId, @Nullable Boolean enableSaml,
                                 @Nullable Boolean enableOidc) throws SQLException, RestException, ServiceException
    {

        // Must run first: the inherited config read below is that of the target org after the
        // copy.
        adminConfigService.copyConfigToTenant(tenantId, orgId);

        // SAML IdP
        if (Boolean.TRUE.equals(enableSaml)) {

            // update inherited settings to make SAML2-IdP enabled
            final OrgInheritedConfigTO inheritedConfig = adminConfigService.getInheritedConfig(orgId);
            // Copied into a new HashMap so the replacements below do not touch the map held by
            // inheritedConfig.
            final Map<String, TenantInheritedConfigTO> configMap = new HashMap<>(inheritedConfig.getConfigs());

            // Map.replace changes only keys already present. A config name missing from the
            // inherited configs is not added.
            configMap.replace(OrgInheritConfigName.SAML_IDP_CONFIG.toString(), new TenantInheritedConfigTO(orgId,
                    OrgInheritConfigName.SAML_IDP_CONFIG.toString(), 1L, true, true));

            // SIGNUP_CONFIG is enabled by both the SAML and the OIDC branch.
            configMap.replace(OrgInheritConfigName.SIGNUP_CONFIG.toString(), new TenantInheritedConfigTO(orgId,
                    OrgInheritConfigName.SIGNUP_CONFIG.toString(), 1L, true, true));

            configMap.replace(OrgInheritConfigName.SOFT_SIGNUNIT_CONFIG.toString(), new TenantInheritedConfigTO(orgId,
                    OrgInheritConfigName.SOFT_SIGNUNIT_CONFIG.toString(), 1L, true, true));

            configMap.replace(OrgInheritConfigName.TRUSTCENTER_CONFIG.toString(), new TenantInheritedConfigTO(orgId,
                    OrgInheritConfigName.TRUSTCENTER_CONFIG.toString(), 1L, true, true));

            List<TenantInheritedConfigTO> inheritedConfigList = new ArrayList<>(configMap.values());
            // Writes back every inherited entry, changed or not.
            adminConfigService.updateTenantConfigs(orgId, inheritedConfigList);
        }

        // OAuth2/OIDC IdP
        if (Boolean.TRUE.equals(enableOidc)) {

            // update inherited settings to make OAuth2/OIDC-IdP enabled
            final OrgInheritedConfigTO inheritedConfig = adminConfigService.getInheritedConfig(orgId);
            // Read again rather than reusing the SAML map, so this branch starts from what is
            // stored after the SAML update.
            final Map<String, TenantInheritedConfigTO> configMap = new HashMap<>(inheritedConfig.getConfigs());

            configMap.replace(OrgInheritConfigName.OIDC_IDP_CONFIG.toString(), new TenantInheritedConfigTO(orgId,
                    OrgInheritConfigName.OIDC_IDP_CONFIG.toString(), 1L, true, true));

            configMap.replace(OrgInheritConfigName.SIGNUP_CONFIG.toString(), new TenantInheritedConfigTO(orgId,
                    OrgInheritConfigName.SIGNUP_CONFIG.toString(), 1L, true, true));

            List<TenantInheritedConfigTO> inheritedConfigList = new ArrayList<>(configMap.values());
            // Writes back every inherited entry, including the SAML changes read above.
            adminConfigService.updateTenantConfigs(orgId, inheritedConfigList);
        }
    }

    /**
     * Retrieves an org config of an organization.
     * @param orgId ID of the organization to get the config for.
     * @return the org config of the organization.
     */
    public @NotNull OrgConfig getOrgConfig(@NotNull Long orgId) throws SQLException {
        return DaoFactory.getDao(AppUrls.class).getOrgConfig(orgId, dbConnection);
    }
}
