package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.mobile.bo.LoginType;
import welroren.mobile.bo.SignUpInvite;
import welroren.user.bo.GroupTemplate;
import welroren.user.bo.SignUpConf;
import welroren.user.bo.SignUpConfGrpTmp;
import welroren.user.bo.SignUpConfUsrGrp;
import welroren.user.bo.SignUpItem;
import welroren.user.bo.UserGroup;

/**
 * Request-scoped, non-singleton service working on the injected connection. The static methods
 * take an explicit connection, so they can also run without an instance. A usecase is stored as a
 * Long: 0 is login signup and 1 is external user signup.
 */
@ServiceComponent(
    type = ApplicationType.IDSERVER,
    scope = ServiceScope.REQUEST,
    async = false
)
public class SignUpConfigService {

    // Injected
    @Injected private RequestContext configService;
    @Injected private Connection connection;
    @Injected private OrgConfigInheritance cacheManager;

    /**
     * Create a new SignUp configuration with default values
     * @param orgId the org id
     * @return the new config
     */
    @NotNull
    public static SignUpConf createDefaultConfig(@NotNull Long orgId) {
        // Validate
        Objects.requireNonNull(orgId, "Cannot create default signup config object. OrgId is null.");

        // SignUpConf
        SignUpConf conf = new SignUpConf();
        // The config gets no id and no usecase here. Callers must set the usecase before saving,
        // because saveConfig rejects a null usecase.
        conf.setOrgId(orgId);
        conf.setName("Default");
        // A pubSignUpPath of 0 means not public: findPublicConfig only returns configs whose path
        // is non-zero.
        conf.setPubSignUpPath(0L);
        conf.setEnableIdReuse(false);
        conf.setEnableDiffMail(true);
        conf.setLanguageCode("de");
        conf.setUserGroupIds("");
        conf.setUserGroupIdList(Collections.emptyList());
        conf.setGroupTemplateIdList(Collections.emptyList());
        conf.setLoginTypeIds("");
        conf.setModifiedBy(0L);
        // The invite duration is in hours. getExpiredInvitations multiplies it by 60 * 60 * 1000,
        // so 12 gives 43,200,000 ms.
        conf.setInviteDuration(12L);

        // Set the signup items
        conf.setSignUpItems(SignUpItemDao.createDefaultItems());

        return conf;
    }

    /**
     * Get the string pattern for the given SignUp usecase
     * @param usecase the SignUp usecase
     * @return the string pattern
     */
    public static String usecaseToString(final int usecase) {
        // This mapping is the inverse of parseUsecase. Any other number maps to "none", which
        // parseUsecase rejects, so the round trip only holds for 0 and 1.
        switch (usecase) {
        case 0:
            return "loginsignup";
        case 1:
            return "extspusr";
        }

        return "none";
    }

    /**
     * Parse a usecase from its string
     * @param usecase the usecase to parse
     * @return the parsed usecase
     */
    public static int parseUsecase(String usecase) {
        int usecaseInt;
        // A null string throws NullPointerException from the String switch before the default
        // branch is reached.
        switch (usecase) {
        case "loginsignup":
            usecaseInt = 0;
            break;
        case "extspusr":
            usecaseInt = 1;
            break;
        default:
            throw new SignUpConfigException("The provided SignUp usecase string doesn't correspond to any know usecase!");
        }

        return usecaseInt;
    }

    /**
     * Whether the provided login type string matches with the configured login types.
     * @param conf  the SignUp config
     * @param loginType the login type
     * @return whether it matches
     */
    public static boolean matchesLoginType(SignUpConf conf, String loginType) {
        String lt = conf.getLoginTypeIds();
        // A config with no login types accepts every login type.
        if (lt == null || lt.isEmpty()) {
            return true;
        }

        for (String lti : lt.split(",")) {
            // Each entry must be numeric: a non-numeric entry throws NumberFormatException from
            // Integer.valueOf.
            if (lti != null && LoginType.isValid(Integer.valueOf(lti.trim()))
                    && StringUtil.hasText(loginType) && lti.trim().equals(loginType.trim())) {
                return true;
            }
        }

        return false;
    }

    /**
     * Whether the sign-up with the configuration asks the user for a password: one of its login
     * types logs in with a password (alone or followed by a second factor). A configuration with
     * no login types signs up for the SecSign ID app, without a password.
     *
     * @param conf  the SignUp config
     * @param email the e-mail address the user signs up with, for the log
     * @return whether a password must be given
     */
    public static boolean isPasswordRequired(SignUpConf conf, String email) {
        final String lt = conf.getLoginTypeIds();
        if (StringUtil.hasText(lt)) {
            for (String lti : lt.split(",")) {
                if (StringUtil.hasText(lti) && LoginType.getFallbackType(Integer.parseInt(lti.trim())) == LoginType.PASSWORD) {
                    Logger.logTrace("The sign-up of '" + email + "' asks for a password (login type " + lti.trim() + ").");
                    return true;
                }
            }
        }
        return false;
    }

    private static SignUpConfMapper getSignUpConfDao() {
        return (SignUpConfMapper) OrgConfigInheritance.getRepository(SignUpConf.class);
    }

    /**
     * Load the default SignUp configurations for external and login signups. If the current config of an usecase does not exists, create a new one.
     * @param orgId the org id
     * @param connection the DB connection
     * @return the loaded or created default config of each type
     * @throws SQLException
     */
    public static List<SignUpConf> loadDefaultConfigs(@NotNull Long orgId, Connection connection) throws SQLException {
        // Load
        List<SignUpConf> defaults = Arrays.asList(
                loadOrCreateConfig(orgId, 1, connection),
                loadOrCreateConfig(orgId, 0, connection));

        // Return
        return defaults;
    }

    /**
     * When no config exists for the usecase, this inserts one, so a plain load can write to the
     * DB.
     */
    public static SignUpConf loadOrCreateConfig(@NotNull Long orgId, int usecase, Connection connection) throws SQLException {
        // Load the signup configurations first
        List<SignUpConf> list = loadConfigsForUsecase(usecase, orgId, connection);
        if (!list.isEmpty()) {
            // Prefer the config named Default, otherwise take the first one
            return list.stream().filter(sign -> "Default".equals(sign.getName())).findFirst().orElseGet(() -> CollectionUtils.getFirst(list));
        } else {
            // Create default config one and save it to DB
            return createAndSaveDefaultConfig(orgId, usecase, connection);
        }
    }

    /**
     * Create and save the sign up config of an usage case into the db for the provided org.
     * @param orgId the org id
     * @param usecase the usage case
     * @param connection  the DB connection
     * @return the created config object
     */
    @NotNull
    private static SignUpConf createAndSaveDefaultConfig(@NotNull Long orgId, int usecase, Connection connection) {
        // Build new config
        SignUpConf conf = createDefaultConfig(orgId);
        conf.setUsecase((long) usecase);

        // Insert signupconf
        try {
            // The insert sets the id on conf; the next step reads conf.getId() to attach the
            // items.
            getSignUpConfDao().insert(conf, connection);
        } catch (ServiceException | DatabaseException | SQLException e) {
            throw new SignUpConfigException("Could not create default signup config: " + e.getMessage(), e);
        }

        // Save signup items
        try {
            // The config row is already inserted at this point. If saving the items fails, the
            // exception is thrown without removing that row.
            saveSignUpItems(conf.getId(), conf.getSignUpItems(), connection);
        } catch (ServiceException | DatabaseException | SQLException e) {
            throw new SignUpConfigException("Could not create default signup config items: " + e.getMessage(), e);
        }

        return conf;
    }

    // ------------------------------------------------------------------------
    // General SignUp Config Methods
    // ------------------------------------------------------------------------

    /**
     * Delete the provided SignUp config preset in the provided org and with the provided id
     * @param id    the config id to delete
     * @param orgId the org id
     * @throws ServiceException when a generic service layer exception occurs
     * @throws SQLException     when a SQLException occurs
     */
    public void deleteConfig(Long id, @NotNull Long orgId) throws SQLException, ServiceException, RestException {
        Objects. requireNonNull(orgId, "Can't delete a SignUp config preset because orgid is null");
        Objects. requireNonNull(id, "Can't delete a SignUp config preset because the id is null");


        // Remove all invites for the config (otherwise RI constraint is invalidated)
        SignUpInviteDao invDao = DaoFactory.getDao(SignUpInviteDao.class);
        // The dependent rows are deleted first and the config itself last: invites, items, group
        // template relations, user group relations.
        invDao.deleteByConfigId(id, connection);

        // Remove SignUpItems for the config (otherwise RI constraint is invalidated)
        SignUpItemDao itemDao = DaoFactory.getDao(SignUpItemDao.class);
        SignUpItem itemTemplate = new SignUpItem();
        itemTemplate.setSignUpConfId(id);
        long countItems = itemDao.delete(itemTemplate, connection);
        Logger.logSevere("Deleted " + countItems + " signup items for signup conf with ID '" + id + "'.");

        // group template relation
        SignUpConfGrpTmpDao templRelDao = DaoFactory.getDao(SignUpConfGrpTmpDao.class);
        SignUpConfGrpTmp templRelDeleteTmpl = new SignUpConfGrpTmp();
        templRelDeleteTmpl.setSignUpConfId(id);
        countItems = templRelDao.delete(templRelDeleteTmpl, connection);
        Logger.logSevere("Deleted " + countItems + " group template relations for signup conf with ID '" + id + "'.");


        SignUpConfUsrGrpDao userGrpRelDao =  DaoFactory.getDao(SignUpConfUsrGrpDao.class);
        SignUpConfUsrGrp userGrpRelDeleteTmpl = new SignUpConfUsrGrp();
        userGrpRelDeleteTmpl.setSignUpConfId(id);
        countItems = userGrpRelDao.delete(userGrpRelDeleteTmpl, connection);
        Logger.logSevere("Deleted " + countItems + " user group relations for signup conf with ID '" + id + "'.");


        // Delete the general SignUp Config
        SignUpConf confTmpl = new SignUpConf();
        confTmpl.setId(id);
        cacheManager.deleteWithRepository(orgId, OrgInheritConfigName.SIGNUP_CONFIG, () -> getSignUpConfDao(), confTmpl, connection);
    }

    /**
     * Load the SignUp config for an external user in the current org
     * @param orgId the org id
     * @return the SignUp config
     * @throws SQLException     when a SQLException occurs
     * @throws ServiceException when a generic service layer exception occurs
     * @throws RestException    when a REST exception occurs
     */
    public SignUpConf loadExternalConfig(@NotNull Long orgId) throws SQLException, ServiceException, RestException {
        // The loader receives the org from the inheritance wrapper, so the configs may come from
        // another org than the one requested.
        List<SignUpConf> confs = cacheManager.getEntity(orgId, OrgInheritConfigName.SIGNUP_CONFIG, wrapper -> {
            try {
                return getConfigsForUsecase(1, wrapper.getOrgId());
            } catch (SQLException | ServiceException e) {
                throw new SignUpConfigException("Cannot load signup config for external user: " + e.getMessage(), e);
            }
        }, List.class, connection);
        return CollectionUtils.getFirst(confs);
    }

    /**
     * Load the SignUp config for Login SignUp in the current org
     * @param orgId the org id
     * @return the SignUp config
     * @throws SQLException     when a SQLException occurs
     * @throws ServiceException when a generic service layer exception occurs
     * @throws RestException    when a REST exception occurs
     */
    public SignUpConf loadLoginSignupConfig(@NotNull Long orgId) throws SQLException, ServiceException, RestException {
        // Load the config for the current org and usecase
        List<SignUpConf> confs = cacheManager.getEntity(orgId, OrgInheritConfigName.SIGNUP_CONFIG, wrapper -> {
            try {
                return getConfigsForUsecase(0, wrapper.getOrgId());
            } catch (SQLException | ServiceException e) {
                throw new SignUpConfigException("Cannot load signup config for login and signup invitations : " + e.getMessage(), e);
            }
        }, List.class, connection);
        return CollectionUtils.getFirst(confs);
    }

    /**
     * Load the SignUp configs in the current org for an use case
     * @param usecase the SignUp usecase
     * @param orgId the org id
     * @return the SignUp config
     * @throws SQLException     when a SQLException occurs
     * @throws ServiceException when a generic service layer exception occurs
     * @throws RestException    when a REST exception occurs
     */
    @NotNull
    public List<SignUpConf> loadConfigs(final int usecase, @NotNull Long orgId) throws SQLException, ServiceException, RestException {
        // Load the config for the current org and usecase
        List<SignUpConf> confs = cacheManager.getEntity(orgId, OrgInheritConfigName.SIGNUP_CONFIG, wrapper -> {
            try {
                return getConfigsForUsecase(usecase, wrapper.getOrgId());
            } catch (SQLException | ServiceException e) {
                throw new SignUpConfigException("Cannot load signup config for external user: " + e.getMessage(), e);
            }
        }, List.class, connection);

        // The visibility filter runs after the inherited list is loaded, so a config that is
        // visible to the owning org can still be dropped for orgs inheriting it.
        return confs.stream().filter(c -> isVisibleToOrg(c, orgId)).collect(Collectors.toList());
    }

    /**
     * With null visibility the config counts as global. Otherwise a tenant org sees GLOBAL and
     * TENANT configs, and a non-tenant org sees GLOBAL, MAIN_ORG and TENANT configs.
     */
    private final boolean isVisibleToOrg(@NotNull SignUpConf conf, @NotNull Long orgId) {
        if (conf.getVisibility() == null) {
            // Signup config is global.
            return true;
        }
        // Signup config is visible to the requesting org if:
        // 1. The config has global visibility
        // 2. The config is visible to tenants and the org is a tenant
        // 3. The config is visible to main orgs and the org is not a tenant
        // 4. The config is visible to tenants and the org is not a tenant
        return conf.getVisibility().equals(TemplateCategory.GLOBAL) ||
                conf.getVisibility().equals(OrgDao.isTenant(orgId, connection) ? TemplateCategory.TENANT : TemplateCategory.MAIN_ORG) ||
                (!OrgDao.isTenant(orgId, connection) && conf.getVisibility().equals(TemplateCategory.TENANT));
    }

    /**
     * Get the public signup config. Loads the public Sign Up config, then checks if it is visible to the provided org
     *
     * @param orgId the org id
     * @return the SignUp config or null if no public config is defined or if the public config is not visible to the requesting org.
     * @throws SQLException when an SQLException occurs
     * @throws ServiceException when a general service layer exception occurs
     */
    @Nullable
    public SignUpConf getPublicSignUpConfig(@NotNull final Long orgId) throws SQLException, ServiceException {
        final SignUpConf pubConf = cacheManager.getEntity(orgId, OrgInheritConfigName.SIGNUP_CONFIG, wrapper -> {
            try {
                return findPublicConfig(wrapper.getOrgId());
            } catch (SQLException | ServiceException e) {
                throw new SignUpConfigException("Cannot load signup config for external user: " + e.getMessage(), e);
            }
        }, SignUpConf.class, connection);

        // Check if the public config is visible to the provided org
        if (pubConf != null && pubConf.getVisibility() != null) {
            final Long visibility = pubConf.getVisibility();
            final boolean isTenant = OrgDao.isTenant(orgId, connection);

            if ((visibility.equals(TemplateCategory.TENANT) && !isTenant) || (visibility.equals(TemplateCategory.MAIN_ORG) && isTenant)) {
                return null;
            }
        }

        return pubConf;
    }

    /**
     * Loads a SignUp conf from either the db or provides a default one if the ID is null
     * @param id the id
     * @param orgId the org id
     * @return the config
     * @throws ServiceException when a general service layer exception occurs
     * @throws SQLException when an SQLException occurs
     * @throws RestException    when a REST exception occurs
     */
    public SignUpConf getConfig(@Nullable Long id, @NotNull Long orgId) throws ServiceException, SQLException, RestException {
        // New preset
        if (id == null) {
            // Returns an unsaved config with no id and no usecase. Items come from the defaults
            // and the relation lists are empty.
            return createDefaultConfig(orgId);
        }

        // Find
        final SignUpConf conf = findConfig(id, orgId);
        // A null from findConfig is turned into an exception, so this method never returns null
        // for a non-null id.
        if (conf == null) {
            throw new SignUpConfigException("Did not find a signup config with the ID '" + id + "'.");
        }

        // Load signup items
        conf.setSignUpItems(DaoFactory.getDao(SignUpItemDao.class).loadBySignUpConfId(conf.getId(), connection));

        // Process the user / user groups
        loadRelations(conf, connection);

        // Return
        return conf;
    }

    /**
     * Load all signup configurations together with their user group and group template relations
     *
     * @return list of all SignUpConf
     * @throws SQLException if DB connection not works
     */
    @Deprecated
    private final List<SignUpConf> loadAllAndInitialize() throws SQLException {
        // This selects the configs of all orgs, not only one org.
        List<SignUpConf> list = OrgConfigInheritance.getRepository(SignUpConf.class).findAll(connection);

        for (SignUpConf conf : list) {
            loadRelations(conf, connection);
        }

        return list;
    }

    private final SignUpConf findConfig(@NotNull Long id, @NotNull Long orgId) throws ServiceException, SQLException {
        return (SignUpConf) cacheManager.getConfigById(id, orgId, OrgInheritConfigName.SIGNUP_CONFIG, connection);
    }

    /**
     * Update an existing config for an org or insert a new configuration
     * @param id the SignUpConfig id. Null if a new config should be inserted, otherwise an existing config is updated.
     * @param conf the SignUpConfig
     * @param items the SignUp items
     * @param orgId the org id
     * @throws ServiceException when a general service layer exception occurs
     * @throws SQLException     when a SQLException occurs
     * @throws RestException    when a REST exception occurs
     */
    public void updateConfig(Long id, SignUpConf conf, List<SignUpItem> items, @NotNull Long orgId) throws ServiceException, SQLException, RestException {
        // Save the config for the current org
        ValueAction<OrgIdWrapper> action = wrapper -> {
            try {
                saveConfig(id, conf, items, wrapper.getOrgId());
            } catch (ServiceException | SQLException e) {
                throw new SignUpConfigException("Cannot update signup config: " + e.getMessage(), e);
            }
        };
        cacheManager.updateConfigWith(orgId, OrgInheritConfigName.SIGNUP_CONFIG, action, connection);
    }

    /**
     * Get the user group ids set for the given {@link SignUpConf}.
     * This method should always be used to get the user group a new org member should belong to.
     * It will also resolve user group templates to user group ids and map the user group from the parent org to the tenant if in main-org-context.
     *
     * @param conf The conf to load the user group ids from.
     * @return The set of user group ids.
     * @throws SQLException A database exception.
     * @throws ServiceException A service exception.
     */
    public Set<Long> getUserGroupIds(@NotNull SignUpConf conf) throws SQLException, ServiceException {
        // Both id lists on conf must be non-null. loadRelations and createDefaultConfig always set
        // them.
        Objects.requireNonNull(conf, "Cannot get usergroup ids. The SignUpConf is null.");
        Long orgId = Objects.requireNonNull(conf.getOrgId(), "Cannot get usergroup ids. The org id is not set.");

        // Dissolve group templates
        Set<Long> resolvedIds = new HashSet<>();
        // Direct group ids and groups resolved from templates are merged into one set, so a group
        // reached both ways appears once.
        resolvedIds.addAll(conf.getUserGroupIdList());
        resolvedIds.addAll(resolveGroupTemplateUserGroups(conf.getGroupTemplateIdList(), orgId));

        // Map to main org, if required
        resolvedIds = cacheManager.mapUserGroupIdSet(resolvedIds, orgId, connection);

        return resolvedIds;
    }

    /**
     * Get user group ids for login type groups
     *
     * @param conf the sign up config
     * @return user group ids mapped from login type groups
     *
     * @throws SQLException A database exception.
     */
    public Set<Long> getLoginTypeGroupIds(@NotNull SignUpConf conf) throws SQLException {

        Objects.requireNonNull(conf, "Cannot get login type ids. The SignUpConf is null.");
        Long orgId = Objects.requireNonNull(conf.getOrgId(), "Cannot get login type ids. The org id is not set.");

        // Map (deprecated) login type assignment to user groups
        String loginTypeIds = conf.getLoginTypeIds();

        // Null or empty means no login type groups, and no DB lookups are made.
        if (StringUtil.isNullOrEmpty(loginTypeIds)) {
            return Collections.emptySet();
        }

        Set<Long> loginTypeAssignment = new HashSet<>();
        for (String s : loginTypeIds.split(",")) {
            // Blank entries are skipped and non-numeric ones throw NumberFormatException. For
            // example, "3, ,5" looks up types 3 and 5.
            s = s.trim();

            if (!StringUtil.isNullOrEmpty(s)) {
                List<UserGroup> lgs = UserGroupLoginUtils.getUserGroupsForLoginType(conf.getOrgId(), connection, Long.valueOf(s));
                for (UserGroup lg : lgs) {
                    loginTypeAssignment.add(lg.getId());
                }
            }
        }

        // Map to main org, if required
        return cacheManager.mapUserGroupIdSet(loginTypeAssignment, orgId, connection);
    }

    /**
     * Maps the user group ids of given {@link SignUpConf} to a string representation, if the sign up config belongs to a tenant and returns the resulting sign up config. The
     * sign up config must not be null. If the provided config belongs to an org which is not a tenant, it won't be changed at all and just returned unchanged.
     *
     * @param conf The sign up config to consider.
     * @return The resulting sign up config.
     * @throws SQLException A database error.
     * @throws ServiceException A service exception.
     */
    @NotNull
    public SignUpConf mapUserGroupIdsToString(@NotNull SignUpConf conf) throws SQLException, ServiceException {
        Objects.requireNonNull(conf, "Cannot get usergroup ids to map and set. The SignUpConf is null.");

        // Only tenant configs are rewritten. For other orgs the userGroupIds string is left as
        // stored.
        if (OrgDao.isTenant(conf.getOrgId(), connection)) {
            Set<Long> groups = getUserGroupIds(conf);
            // Resolved ids are joined with commas, for example {4, 7} gives "4,7" or "7,4". The
            // order comes from a HashSet and is not defined.
            String groupString = groups.stream().map(Object::toString).collect(Collectors.joining(","));
            // This changes the passed config in place; the returned object is that same instance.
            conf.setUserGroupIds(groupString);
        }

        return conf;
    }

    /**
     * Load usergroup ids from provided {@link GroupTemplate}s and map to appropriate user group of the specified org.
     *
     * @param groupTemplateIdList A list of group template ids.
     * @param orgId The org id to map the resulting group ids to.
     * @return The user group ids.
     * @throws SQLException A database exception.
     * @throws ServiceException A service exception.
     */
    private final Set<Long> resolveGroupTemplateUserGroups(@NotNull Collection<Long> groupTemplateIdList, @NotNull Long orgId)
            throws SQLException, ServiceException {

        Set<Long> resolvedIds = new HashSet<>();
        for (Long templId : groupTemplateIdList) {
            // Template ids are resolved in orgId, and the set removes groups that more than one
            // template yields.
            resolvedIds.addAll(cacheManager.getUserGroupIds(templId, orgId, connection));
        }

        return resolvedIds;
    }

    /**
     * Clear the userGroupId string.
     *
     * @deprecated Used to migrate string based user groups to individual user group relations. Only used in the context of
     * {@link #migrateUserGroupIdData()}.
     *
     * @param signUpConfId The sign up config id.
     * @throws ServiceException A service exception.
     * @throws SQLException A database exception.
     */
    @Deprecated
    public void clearUserGroupIdString(Long signUpConfId) throws ServiceException, SQLException {
        SignUpConf tmpl = new SignUpConf();
        tmpl.setId(signUpConfId);

        SignUpConf newValues = new SignUpConf();
        // newValues carries no values; only the listed attribute is written, as null. The where
        // template matches by id alone.
        newValues.setUpdateNullAttributes(new String[] {"userGroupIds"});

        try {
            getSignUpConfDao().update(newValues, tmpl, connection);
        } catch (DatabaseException e) {
            throw new ServiceException("Failed to clear userGroupId string after migrating SignUpConf: " + signUpConfId, e);
        }

    }

    /**
     * Updates the config or inserts it if it's new, then saves the list of sign up items and the group relations.
     *
     * @param signUpConfId id of the SignUpConfig, may be null if a new one is to be inserted
     * @param conf the SignUpConfig
     * @param items the List with SignUp items
     * @param orgId the org id
     * @return the number of affected configs
     * @throws ServiceException when a general service layer exception occurs
     * @throws SQLException     when an SQLException occurs
     */
    private final long saveConfig(Long signUpConfId, SignUpConf conf, List<SignUpItem> items, Long orgId) throws ServiceException, SQLException {
        // Validate
        Objects.requireNonNull(conf.getUsecase(), "The provided SignUp config is missing a usecase");
        Objects.requireNonNull(orgId, "Cannot save signup config as the provided orgId is null");

        long affected = 0;

        try {
            conf.setOrgId(orgId);
            // Deactivate public signup for other SignUpConfigs.
            if (conf.getPubSignUpPath().longValue() != 0L) {
                deactivatePublicSignUp(conf.getUsecase(), orgId, 0L);
            }

            // Insert or update the preset
            if (signUpConfId == null) {
                // Insert
                conf.setOrgId(orgId);
                getSignUpConfDao().insert(conf, connection);
                Logger.logTrace("Inserted the new SignUpConf for org:" + orgId);
                affected++;
                signUpConfId = conf.getId(); // We got an id now
            } else {
                // Update
                SignUpConf where = new SignUpConf();
                where.setOrgId(orgId);
                where.setId(signUpConfId);
                // The where template includes orgId, so an id from another org matches no row and
                // the update throws.
                affected = getSignUpConfDao().update(conf, where, connection);
                Logger.logTrace("Updated the SignUpConf with ID:" + signUpConfId);
                if (affected != 1) {
                    throw new SignUpConfigException("Failed to update the SignUp config as the update affected more than one config.");
                }
            }

            // Remove old signup items, then inserting the new ones
            long removedSignupItems = DaoFactory.getDao(SignUpItemDao.class).deleteBySignUpConfId(signUpConfId, connection);
            Logger.logTrace("Deleted '" + removedSignupItems + "' SignUpItems for the SignUpConfig of org '" + orgId + "' when saving a new SignUpConfig.");
            saveSignUpItems(signUpConfId, items, connection);

            // group template relations
            SignUpConfGrpTmpDao templRelDao = DaoFactory.getDao(SignUpConfGrpTmpDao.class);
            // The relation tables are synced from the id lists on conf. Lists left unset or empty
            // on conf decide what remains stored.
            templRelDao.syncRelations("signUpConfId", signUpConfId, "groupTemplateId", conf.getGroupTemplateIdList(), false, connection);

            // user group relation
            SignUpConfUsrGrpDao userGrpRelDao = DaoFactory.getDao(SignUpConfUsrGrpDao.class);
            userGrpRelDao.syncRelations("signUpConfId", signUpConfId, "userGroupId", conf.getUserGroupIdList(), false, connection);

            return affected;
        } catch (DatabaseException e) {
            throw new SignUpConfigException("Failed to save the new signup configuration.", e);
        }
    }

    /**
     * Insert or update the provided sign up items.
     *
     * @param signUpConfId The sign up config id to relate the items to
     * @param items The items to be updated or inserted.
     * @param c A database connection.
     * @throws MaxLengthException A DB exception thrown from DAO.
     * @throws ServiceException A generic service layer exception.
     * @throws DatabaseException A DB exception thrown from DAO.
     * @throws SQLException A DB exception thrown from DAO.
     */
    private static void saveSignUpItems(Long signUpConfId, List<SignUpItem> items, Connection c)
            throws MaxLengthException, ServiceException, DatabaseException, SQLException {
        // Fall back to the default items
        if (items == null || items.isEmpty()) {
            // Falling back to the defaults means a saved config always has items.
            items = SignUpItemDao.createDefaultItems();
        }
        for (final SignUpItem item : items) {
            // Mutates the passed items by setting their config id.
            item.setSignUpConfId(signUpConfId);
            DaoFactory.getDao(SignUpItemDao.class).insert(item, c);
        }
    }

    /**
     * Set the public signup path of all SignUpConfigs of the given org and usecase to the provided value.
     *
     * @param usecase the usecase
     * @param orgId the org id
     * @param keepPublicId the public signup path value to set
     * @return count of updated records
     * @throws ServiceException when a generic service layer exception occurs
     * @throws SQLException     when an SQLException occurs
     */
    private final long deactivatePublicSignUp(Long usecase, Long orgId, Long keepPublicId) throws ServiceException, SQLException {
        SignUpConf newValues;
        long updated;

        // All configs of an org
        SignUpConf whereTmpl = new SignUpConf();
        whereTmpl.setOrgId(orgId);
        // The where template has no id, so every config of the org and usecase is updated.
        whereTmpl.setUsecase(usecase);

        // Set the new value
        newValues = new SignUpConf();
        newValues.setPubSignUpPath(keepPublicId);
        try {
            updated = getSignUpConfDao().update(newValues, whereTmpl, connection);
        } catch (DatabaseException e) {
            throw new SignUpConfigException("Failed to deactivate the public signup for other SignUpConfigs.", e);
        }

        Logger.logSevere("Set the public signup to " + keepPublicId + " for " + updated + " SignUpConfigs in Org " + orgId);
        return updated;
    }

    /**
     * Find a public configuration in the given org for the login signup usecase
     *
     * @param orgId the org id
     * @return the config or null if there is no public one
     * @throws SQLException     when an SQLException occurs
     * @throws ServiceException when a generic service layer exception occurs
     */
    private final SignUpConf findPublicConfig(Long orgId) throws SQLException, ServiceException {
        List<SignUpConf> configs = getConfigsForUsecase(0, orgId);
        for (SignUpConf conf : configs) {
            // Only the login signup usecase (0) is searched. getConfigsForUsecase creates a
            // default config when none exists, and that default has path 0, so the result is then
            // null.
            if (!conf.getPubSignUpPath().equals(0L)) {
                return conf;
            }
        }
        return null;
    }

    /**
     * Load all configurations for the provided orgId and usecase.
     *
     * @param usecase the usecase the data set to load is for
     * @param orgId the org id
     * @param connection the DB connection
     * @return list of loaded configs, should usually contain only one element
     * @throws SQLException     when a SQL Exception occurs
     */
    @NotNull
    private static List<SignUpConf> loadConfigsForUsecase(final int usecase, @NotNull Long orgId, Connection connection) throws SQLException {
        // Load configurations by the provided template
        final SignUpConf tmpl = new SignUpConf();
        tmpl.setOrgId(orgId);
        // Both orgId and usecase are set on the template, so the select is limited to one org and
        // one usecase.
        tmpl.setUsecase((long) usecase);

        // Select
        List<SignUpConf> confs = getSignUpConfDao().selectByTemplate(tmpl, connection);

        // Load signup items for each config
        for (SignUpConf sc : confs) {
            sc.setSignUpItems(DaoFactory.getDao(SignUpItemDao.class).loadBySignUpConfId(sc.getId(), connection));
            loadRelations(sc, connection);
        }

        // Return configurations
        return confs;
    }

    /**
     * Load all configurations for the provided orgId and usecase. If not existing, create a new one.
     *
     * @param usecase the usecase the data set to load is for
     * @param orgId the org id
     * @return list of loaded or created configs, should usually contain only one element
     * @throws SQLException when a SQL Exception occurs
     * @throws ServiceException when a generic service layer exception occurs
     */
    @NotNull
    private final List<SignUpConf> getConfigsForUsecase(final int usecase, @NotNull Long orgId) throws SQLException, ServiceException {
        // Validate
        Objects.requireNonNull(orgId, "Cannot get signup config for use case. OrgId is null.");

        // Select
        List<SignUpConf> loaded = loadConfigsForUsecase(usecase, orgId, connection);
        // The default is written through saveConfig. Its path is 0, so no public signup gets
        // deactivated.
        if (loaded.isEmpty()) {
            // Create default configuration
            return createDefaultConfigs(usecase, orgId);
        }

        return loaded;
    }

    /**
     * Create a list of default configurations in the given org
     *
     * @param usecase the usecase
     * @param orgId the org id
     * @return The created configurations.
     * @throws ServiceException when a generic service layer exception occurs
     * @throws SQLException when a SQL Exception occurs
     */
    @NotNull
    private final List<SignUpConf> createDefaultConfigs(final int usecase, final Long orgId) throws ServiceException, SQLException {
        // Create the default config
        SignUpConf conf = createDefaultConfig(orgId);
        conf.setUsecase((long) usecase);

        // Save to DB
        saveConfig(null, conf, conf.getSignUpItems(), orgId);

        // Return as list
        return Collections.singletonList(conf);
    }

    /**
     * Whether the entity {@link SignUpInvite} is still valid. It is valid if the createdDate of the entity plus the configured
     * duration of SignUpConf is greater than the current time.
     *
     * @param inv the entity which contains the createDate colum
     * @param indurationSignupConf the duration in milliseconds
     * @return true if the invite is still valid
     */
    private final boolean isInviteValid(final SignUpInvite inv, long indurationSignupConf) {
        // The comparison is strict: an invite whose expiry equals the current millisecond is
        // already invalid. createdDate must not be null.
        final long expDate = inv.getCreatedDate().getTime() + indurationSignupConf;
        return (expDate > System.currentTimeMillis());
    }

    @NotNull
    public List<SignUpInvite> getExpiredInvitations(@NotNull Long orgId) throws ServiceException, SQLException {
        Objects.requireNonNull(orgId, "Cannot get expired signup invitation. OrgId is null.");
        // Load all invites for the given org
        SignUpInviteDao invDao = DaoFactory.getDao(SignUpInviteDao.class);
        List<SignUpInvite> invs = invDao.loadByOrgId(orgId, connection);

        // In case there are no invites, return an empty list
        if (invs.isEmpty()) {
            return Collections.emptyList();
        }

        // For each invitation, check if the corresponding SignuUpConf has an specific duration configured and check the invite against that duration
        final List<SignUpInvite> expiredInvitations = new ArrayList<>(invs.size());
        // The invite's createdBy value is used as the config id for the lookup. A null result from
        // findConfig is cached too, so the same id is not looked up again.
        final Map<Long, SignUpConf> signUpConfCache = new HashMap<>();  // Cache is only valid for this method call
        for (SignUpInvite inv : invs) {
            SignUpConf config = null;
            if (!signUpConfCache.containsKey(inv.getCreatedBy())) {
                try {
                    config = findConfig(inv.getCreatedBy(), orgId);
                    // On ConfigLoadException nothing is cached, so later invites with the same id
                    // try the load again.
                    signUpConfCache.put(inv.getCreatedBy(), config);
                } catch (ConfigLoadException e) {
                    // Could not load config -> Invite will be discarded.
                    Logger.logWarning("Could not load signup config: " + e.getMessage());
                }
            } else {
                config = signUpConfCache.get(inv.getCreatedBy());
            }

            // If the config has no duration, 12 hours is used; this value is only used when config
            // is not null.
            final Long maxDurationConfigDb = Long.valueOf(ObjectUtils.defaultIfNull(config != null ? config.getInviteDuration() : null, 12L));

            // Config could not be loaded -> the invitation counts as expired.
            if (config == null) {
                Logger.logWarning("Signup invitation for " + inv.getEmailAddress() + " uses signup config id '" + inv.getCreatedBy() +
                        "' for signup config which could not be loaded.");
                expiredInvitations.add(inv);
            }
            // In case the config is not visible for the given org, discard it, too.
            else if (!isVisibleToOrg(config, orgId)) {
                Logger.logWarning("Signup invitation for " + inv.getEmailAddress() + " uses signup config id '" + inv.getCreatedBy() +
                        "' for signup config which is not visible (" + config.getVisibility() + ") in org '" +
                        orgId + "'.");
                expiredInvitations.add(inv);
            } else if (!isInviteValid(inv, maxDurationConfigDb * 60 * 60 * 1000)) {
                // Duration in hours has passed
                expiredInvitations.add(inv);
            }
        }

        return expiredInvitations;
    }

    /**
     * Set the provided {@link List} of {@link SignUpInvite} expired
     *
     * @param expiredInvitations A {@link List} of {@link SignUpInvite} to be set expired
     * @param orgId The org id.
     */
    public void markInvitesExpired(@NotNull List<SignUpInvite> expiredInvitations, @NotNull Long orgId) {
        Objects.requireNonNull(orgId, "Cannot set expired signup invitation to state expired. OrgId is null.");
        // Create a 'from' and 'to' copy and only update signUpConfigId
        SignUpInvite changedRecord = new SignUpInvite();
        // The same change record is used for every invite in the list; no other field is set on
        // it.
        changedRecord.setSignUpConfId(Long.valueOf(1L));
        try {
            final Iterator<SignUpInvite> toIter = Collections.singletonList(changedRecord).iterator();
            final Iterator<SignUpInvite> fromIter = expiredInvitations.iterator();

            // Update them separately
            DaoFactory.getDao(SignUpInviteDao.class).updateAll(toIter, fromIter, connection);
        } catch (MaxLengthException | ServiceException | SQLException e) {
            throw new SignUpConfigException("Cannot set the signup invitation state to expired.");
        }
    }

    /**
     * Delete all configurations in the current org
     *
     * @return the number of deleted configurations
     * @throws ServiceException when a generic service layer exception occurs
     * @throws SQLException     when an SQLException occurs
     */
    public long deleteAllConfigs(@NotNull Long orgId) throws ServiceException, SQLException {
        // get all SignUpConf in the current org for deleting SignUp items first
        List<SignUpConf> list = this.cacheManager.findByOrg(orgId, OrgInheritConfigName.SIGNUP_CONFIG, connection);
        // delete signUp items by signUp preset
        SignUpItemDao itemDao = DaoFactory.getDao(SignUpItemDao.class);
        // Items are deleted first, because the config rows are deleted afterwards through
        // cacheManager.deleteAll.
        int count = 0;
        for (SignUpConf configToBeDeleted : list) {
            SignUpItem itemTemplate = new SignUpItem();
            itemTemplate.setSignUpConfId(configToBeDeleted.getId());
            count += itemDao.delete(itemTemplate, connection);
        }
        Logger.logInfo("Deleted " + count + " SignUpItem objects from DB");


        // delete all related signUpConf in the current org.
        return this.cacheManager.deleteByOrg(orgId, OrgInheritConfigName.SIGNUP_CONFIG, connection);
    }

    /**
     * This method load the relations of user groups and user group templates to a SignUpConf object.
     *
     * @param conf The SignupConf object to be enhanced.
     * @param con A datbase connection.
     * @throws SQLException A datbase exception.
     */
    private static void loadRelations(SignUpConf conf, Connection con) throws SQLException {
        List<UserGroup> grps = getSignUpConfDao().loadRelated(new UserGroup(), conf.getId(), DaoFactory.getDao(SignUpConfUsrGrpDao.class), con);
        conf.setUserGroupList(grps);
        // nullToEmpty keeps the id lists non-null even when no relations are loaded. The object
        // lists are set as returned.
        conf.setUserGroupIdList(CollectionUtils.nullToEmpty(grps).stream().map(BusinessObject::getId).collect(Collectors.toList()));

        List<GroupTemplate> templs = getSignUpConfDao().loadRelated(new GroupTemplate(), conf.getId(), DaoFactory.getDao(SignUpConfGrpTmpDao.class), con);
        conf.setGroupTemplateList(templs);
        conf.setGroupTemplateIdList(CollectionUtils.nullToEmpty(templs).stream().map(BusinessObject::getId).collect(Collectors.toList()));
    }

    /**
     * This class is private, so callers can only catch it as ConfigServiceException. It is
     * unchecked, since the lambdas above throw it without declaring it.
     */
    private static class SignUpConfigException extends ConfigServiceException {

        private static final long serialVersionUID = -1669629094287228668L;

        /**
         * Class constructor
         *
         * @param message the message to return
         */
        public SignUpConfigException(final String message) {
            super(message);
        }

        /**
         * Class constructor
         *
         * @param message the message to return
         * @param cause the cause
         */
        public SignUpConfigException(final String message, final Throwable cause) {
            super(message, cause);
        }
    }

    /**
     * This method is part of the migration of SignupConf.userGroupIds, which is now splitted into userGroupIds and groupTemplateIds.
     * Migrates all user and group template ids from the old model to the new model. Also if user groups are found for the id or
     * name set in the userGroupIds, the user group objects are assigned using the bridge tables.
     */
    public void migrateUserGroupIdData() {
        // Everything runs in one transaction, committed once at the end. Any failure not caught
        // inside the loop rolls back the whole migration.
        try {
    
            SignUpConfGrpTmpDao ggTmplDao = DaoFactory.getDao(SignUpConfGrpTmpDao.class);
            SignUpConfUsrGrpDao signUpConfUsrGroupDao = DaoFactory.getDao(SignUpConfUsrGrpDao.class);
    
            // Load sign up config.
            List<SignUpConf> list = loadAllAndInitialize();

            // Iterate over sign up config, parse usergroupids and migrate to new data model.
            for (SignUpConf signUpConf : list) {

                // Get original data.
                String userGroupIds = signUpConf.getUserGroupIds();

                // Skip data migration if original is not available.
                if (StringUtil.isNullOrEmpty(userGroupIds)) {
                    continue;
                }

                // Parse data.
                String[] split = userGroupIds.split(",");

                // Try to resolve all usergroup ids and insert a record.
                for (String s : split) {

                    // Trim for safety reasons.
                    s = s.trim();

                    // Seems to be a group template, insert sign up group template bridge table record.
                    if (s.startsWith("gt_")) {

                        // Insert signupconf to grouptemplate binding.
                        SignUpConfGrpTmp binding = new SignUpConfGrpTmp();
                        binding.setSignUpConfId(signUpConf.getId());
                        // A non-numeric suffix after "gt_" throws NumberFormatException, which
                        // rolls back everything.
                        binding.setGroupTemplateId(Long.valueOf(s.substring("gt_".length())));
                        ggTmplDao.insert(binding, connection);
                    } else {
                        // Insert signup to usergroup binding.

                        // Create binding.
                        SignUpConfUsrGrp binding = new SignUpConfUsrGrp();
                        binding.setSignUpConfId(signUpConf.getId());

                        // Only an id can be a usergroup id, no need to check the DB.
                        if (StringUtil.isInteger(s)) {
                            binding.setUserGroupId(Long.valueOf(s));
                            signUpConfUsrGroupDao.insert(binding, connection);
                        } else {
                            // Assume a name, load group by name and create the binding, if it can be located.
                            UserGroup group = null;
                            try {
                                group = DaoFactory.getDao(UserGroupDao.class).findByName(s, signUpConf.getOrgId(), connection);
                            } catch (Exception e) {
                                // Cannot be found... Do not map.
                                Logger.logStackTrace(e);
                            }
                            if (group != null) {
                                binding.setUserGroupId(group.getId());
                                signUpConfUsrGroupDao.insert(binding, connection);
                            }
                        }
                    }
                }

                // Clear data of SignUpConf.userGroupIds
                clearUserGroupIdString(signUpConf.getId());
            }
            
            configService.commit(connection);
        } catch (final Exception e) {
            Logger.logStackTraceWithMessage(e, "Could not migrate userGroupId data to relation table.");
            configService.rollback(connection, e);
        } finally {
            // The injected connection is closed here, so this instance must not use it after the
            // call.
            configService.release(connection);
        }
    }

    /**
     * Updates the signup invites of the provided tenant org which reference a signup config of its parent org
     * and sets the signup config id 1 on them. Does nothing if the org is not a tenant.
     *
     * @param userOrg the tenant org
     * @param connection the DB connection
     */
    public static void migrateOrgSignUpInvites(@NotNull Long userOrg, Connection connection) {
        // A non-tenant org returns before any DB access.
        if (!OrgDao.isTenant(userOrg, connection)) {
            return;
        }

        try {
            // Get the org level signup config
            SignUpConf orglvlsignupconfBO = new SignUpConf();
            orglvlsignupconfBO.setId(1L);

            // Get the system org
            Long rootorg = OrgDao.getParentOrgId(userOrg, connection);

            // Create search template
            SignUpConf usrOrgTmpl = new SignUpConf();
            usrOrgTmpl.setOrgId(rootorg);
            usrOrgTmpl.setTableName("SignUpConf");
            usrOrgTmpl.setSelectPattern(orglvlsignupconfBO);
            SignUpInvite inviteTmple = new SignUpInvite();
            inviteTmple.addCondition("signUpConfId", 12, usrOrgTmpl);
            SignUpInvite usrOrgTmpl2 = new SignUpInvite();
            usrOrgTmpl2.setOrgId(userOrg);
            usrOrgTmpl2.addOrPattern(inviteTmple);
            SignUpInvite inviteToTmpl = new SignUpInvite();
            inviteToTmpl.setSignUpConfId(Long.valueOf(1L));

            // Update the db
            SignUpInviteDao dao = DaoFactory.getDao(SignUpInviteDao.class);
            dao.updateMatching(inviteToTmpl, usrOrgTmpl2, connection);
        } catch (ServiceException | DatabaseException | SQLException e) {
            // Checked DB exceptions are rethrown unchecked, keeping the original as cause.
            throw new SignUpConfigException(e.getMessage(), e);
        }
    }
    
}
