package welroren.secsignerext;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.bo.Org;
import welroren.bo.OrgInheritConfig;
import welroren.mobile.bo.GenericUserGroup;
import welroren.user.bo.GenericUserGroupMapping;
import welroren.user.bo.GroupTemplate;
import welroren.user.bo.UserGroup;

/**
 * Loads and stores org-wide configurations, where a tenant may inherit parts of its configuration from its parent
 * org. Tenant and org configurations are stored in the same tables; the inheritance is determined by the orgId value
 * of the records and by the {@link OrgInheritConfig} settings of the tenant or its parent org.
 */
@ServiceComponent(
    type = ApplicationType.IDSERVER,
    scope = ServiceScope.STATELESS,
    async = true)
public class OrgConfigInheritance {

    /**
     * Filled by initConfigs and never cleared, with no locking, so initConfigs must finish before
     * other threads read it. Each attribute maps to every provider that lists it as inheritable or
     * writable.
     */
    private static final Map<String, Set<BaseEntityHandler>> configsByAttribute = new HashMap<>();

    /**
     * Holds one provider per OrgInheritConfigName once initConfigs has run. Before that, getConfig throws
     * NullPointerException for every type.
     */
    private static final EnumMap<OrgInheritConfigName, BaseEntityHandler> configsByType = new EnumMap<>(OrgInheritConfigName.class);

    /**
     * initConfigs requires exactly as many providers as there are OrgInheritConfigName values. As a HashSet,
     * its iteration order is unspecified.
     */
    private static Set<BaseEntityHandler> allConfigs = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
        new SignUpConfigProvider(),
        new IdProfileConfigProvider(),
        new UserConfigProvider(),
        new DashboardThemeConfigProvider(),
        new OrgThemeTextConfigProvider(),
        new OrgThemeStyleConfigProvider(),
        new OrgThemeColorConfigProvider(),
        new OrgThemeFontConfigProvider(),
        new OrgThemeImageConfigProvider(),
        new DashboardConfigProvider(),
        new EMailGroupConfigProvider(),
        new EMailPatternConfigProvider(),
        new WorkflowConfigProvider(),
        new WorkflowProtocolConfigProvider(),
        new WorkflowPresetProvider(),
        new SoftSignUnitConfigService(),
        new TrustCenterConfigProvider(),
        new RemoteSignatureProviderInherit(),
        new RemoteSignatureConfigInherit(),
        new SigAnnotationConfigService(),
        new StripeConfigHandler(),
        new SmsProvConfigProvider(),
        new ContactDirConfigProvider(),
        new SamlServiceProviderInherit(),
        new OidcClientHandler(),
        new OidcIdentityProvConfigService()
    )));

    /**
     * Registers the given config implementation for each of its inheritable and writable fields.
     *
     * @param inheritConfig the configuration implementation to store by its preferred fields to be inherited.
     * @param <T> the type of the stored entity
     * @param <U> the type of the repository supplying data
     */
    private static<T extends BusinessObject, U extends BaseDao<T>> void registerByAttribute(@NotNull BaseEntityHandler<T, U> inheritConfig) {
        // Both sets are registered, so an attribute that is only writable still finds its provider
        // in computeSettingInherited.
        for (Set<String> list : Arrays.asList(inheritConfig.getInheritableFields(), inheritConfig.getWritableFields())) {
            for (String name : list) {
                configsByAttribute.computeIfAbsent(name, configName -> new HashSet<>()).add(inheritConfig);
            }
        }
    }

    /**
     * Passed as a callback to DaoFactory.getDao. It throws when the requested type is the DTO
     * class itself and returns false otherwise; the annotation only adds the mapping type to the
     * message.
     */
    private static boolean rejectDirectInstance(Class<?> dto, Class<?> type) {
        if (dto == type) {
            String name = "?";
            if (dto.isAnnotationPresent(ConfigMapping.class)) {
                name = String.valueOf(dto.getAnnotation(ConfigMapping.class).type());
            }
            throw new ConfigLoadException(
                "Cannot create instance of " + type + " directly. " +
                    "Use a config service from service layer to access the data layer: " +
                    name);
        }

        return false;
    }

    private static @Nullable Set<BaseEntityHandler> getConfigsByAttribute(@NotNull String name) {
        return configsByAttribute.get(name);
    }

    static @NotNull<T extends BusinessObject, U extends BaseDao<T>> BaseEntityHandler<T, U> getConfig(OrgInheritConfigName configType) {
        // Throws NullPointerException with this message when initConfigs has not registered the
        // type.
        return Objects.requireNonNull(configsByType.get(configType), () -> "No inheritable config found for " + configType);
    }

    static void applyInheritance(@NotNull Long orgId, Connection connection) {
        // Parent orgs have nothing to inherit.
        if (!OrgDao.isTenant(orgId, connection)) return;
        for (BaseEntityHandler config : allConfigs) {
            // getTenant goes through orgCache, so repeating it for each provider reads the org
            // from the database once.
            TenantInheritedConfigTO inheritance = getInheritanceState(getTenant(orgId, connection), config.getServiceType(), connection);
            config.saveEntity(orgId, inheritance, connection);
        }
    }

    private static <T extends BusinessObject, U extends BaseDao<T>>
        boolean isConfigInheritable(@NotNull OrgInheritConfig config, @NotNull Long orgId, @NotNull String attributeName) {
        // The provider is looked up by the config name stored on the record, and the field must be
        // both inheritable and writable.
        BaseEntityHandler inheritConfig = getConfig(OrgInheritConfigName.fromName(config.getConfigName()));
        return inheritConfig.canInheritField(config, attributeName)
            && inheritConfig.canWriteField(config, attributeName);
    }

    public static @NotNull <T extends BusinessObject, U extends BaseDao<T>> U getRepository(@NotNull OrgInheritConfigName configType) {
        return ConfigServiceFactory.getService(OrgConfigInheritance.<T, U>getConfig(configType).getEntityClass());
    }

    public static @NotNull <T extends BusinessObject> BaseDao<T> getRepository(@NotNull Class<T> entityClazz) {
        return ConfigServiceFactory.getService(entityClazz);
    }

    /**
     * booleanCache results are derived from the inherit settings in inheritConfigCache, so both
     * must be cleared together.
     */
    static void clearCaches() {
        orgCache().clearAll();
        booleanCache().clearAll();
        inheritConfigCache().clearAll();
        tenantAdminCache().clearAll();
    }

    /*
     * Caches
     */

    private static @NotNull Cache<SettingKey, Boolean> booleanCache() {
        // The four caches share the owner class. The org cache and the tenant admin cache both use
        // Long keys and differ only in their value type.
        return CacheManager.getInstance().getOrCreateGlobalCache(OrgConfigInheritance.class, SettingKey.class, Boolean.class);
    }

    private static @NotNull Cache<Long, Org> orgCache() {
        return CacheManager.getInstance().getOrCreateGlobalCache(OrgConfigInheritance.class, Long.class, Org.class);
    }

    private static @NotNull Cache<ConfigKey, OrgInheritConfig> inheritConfigCache() {
        return CacheManager.getInstance().getOrCreateGlobalCache(OrgConfigInheritance.class, ConfigKey.class, OrgInheritConfig.class);
    }

    private static @NotNull Cache<Long, Long> tenantAdminCache() {
        return CacheManager.getInstance().getOrCreateGlobalCache(OrgConfigInheritance.class, Long.class, Long.class);
    }

    private static @NotNull Org loadOrg(@NotNull Long orgId, Connection connection) {
        return orgCache().getOrCompute(orgId, () -> {
            try {
                return DaoFactory.getDao(OrgDao.class).getOrg(orgId, connection);
            } catch (ServiceException | SQLException e) {
                // Unchecked so that it can be thrown from the cache loader.
                throw new ConfigServiceFailureException("Cannot load org with ID '" + orgId + " from database.", e);
            }
        });
    }

    /**
     * Loads the parent of the tenant with the given Id from the database.
     *
     * @param tenantId the id of the tenant whose parent org is to be loaded.
     * @return the parent org.
     */
    private static @NotNull Org getParentOrg(@NotNull Long tenantId, Connection connection) throws ServiceException {
        // Only tenants have a parent org.
        if (!OrgDao.isTenant(tenantId, connection)) {
            throw new ConfigServiceStateException(
                "Cannot get the parent org for tenant with ID '" + tenantId + "'. " +
                    "The parent org id is null.");
        }

        return loadOrg(OrgDao.getParentOrgId(tenantId, connection), connection);
    }

    /**
     * Loads an org with the given Id from the database.
     *
     * @param orgId the id of the org to be loaded.
     * @return the org with that Id from the database.
     */
    static @NotNull Org getOrg(@NotNull Long orgId, Connection connection) {
        return loadOrg(orgId, connection);
    }

    /**
     * Loads a tenant with the given Id from the database. This function does not load orgs.
     *
     * @param tenantId the id of the tenant to be loaded.
     * @return the tenant with that Id from the database.
     */
    static @NotNull Org getTenant(@NotNull Long tenantId, Connection connection) {
        // Parent org ids are rejected; use getOrg for any id.
        if (!OrgDao.isTenant(tenantId, connection)) {
            throw new ConfigLoadException("Cannot load the tenant because the id '" + tenantId + "' does not belong to a tenant!");
        }

        return loadOrg(tenantId, connection);
    }

    /**
     * Loads the tenant admin for the given tenant from the database.
     *
     * @param tenantId the id of the tenant.
     * @return the admin id.
     */
    private static @Nullable Long getTenantAdminId(@NotNull Long tenantId, Connection connection) {
        // On a miss the id is loaded and stored, and the value returned by put is what the caller
        // gets.
        return tenantAdminCache().lookup(tenantId).orElseGet(() -> {
            try {
                Long adminId = DaoFactory.getDao(UserGroupDao.class).getTenantAdminId(tenantId, connection);
                return tenantAdminCache().put(tenantId, adminId);
            } catch (ServiceException | SQLException e) {
                throw new ConfigServiceFailureException("Cannot load tenant admin for tenant with ID '" + tenantId + "'", e);
            }
        });
    }

    /**
     * Loads from the database an OrgInheritConfig with the given org and config type. For configs with multiple
     * types the settings of all types are combined.
     *
     * @param orgId the id of the org that the configuration belongs to.
     * @param configType the name of the config.
     * @return the OrgInheritConfig with the given value as stored in the database, or null if there is no such value in the
     * database.
     */
    private static @Nullable OrgInheritConfig getInheritedConfig(@NotNull Long orgId, @NotNull OrgInheritConfigName configType, Connection c) {
        BaseEntityHandler inheritConfig = getConfig(configType);
        // Single-type configs are returned as stored, or null when no record exists.
        if (!inheritConfig.hasMultipleTypes()) {
            return loadInheritedConfig(orgId, configType, c);
        }

        // Multi-type configs never yield null, because missing records become defaults with
        // priority 1, not visible and not editable. Visible and editable are combined with or, and
        // the priority is the maximum; e.g. priorities 1, 3 and 2 give 3.
        OrgInheritConfig config = getInheritedConfigOrDefault(orgId, configType, c);
        for (OrgInheritConfigName type : inheritConfig.getAllTypes()) {
            OrgInheritConfig otherConfig = getInheritedConfigOrDefault(orgId, type, c);
            config.setVisible(ObjectUtils.or(config.getVisible(), otherConfig.getVisible()));
            config.setEditable(ObjectUtils.or(config.getEditable(), otherConfig.getEditable()));
            // Priorities are compared as int values and stored back as Long.
            config.setPriority(Long.valueOf(Math.max(config.getPriority().intValue(), otherConfig.getPriority().intValue())));
        }

        return config;
    }

    private static @NotNull OrgInheritConfig getInheritedConfigOrDefault(@NotNull Long orgId, @NotNull OrgInheritConfigName configType, Connection c) {
        return ObjectUtils.orElseGet(loadInheritedConfig(orgId, configType, c), () -> {
            OrgInheritConfig config1 = new OrgInheritConfig();
            config1.setConfigName(configType.getName());
            config1.setOrgId(orgId);
            config1.setPriority(Long.valueOf(1));
            config1.setVisible(Boolean.FALSE);
            config1.setEditable(Boolean.FALSE);
            return config1;
        });
    }

    /**
     * Loads from the database an OrgInheritConfig with the given org and config name. The result is cached.
     *
     * @param orgId the id of the org which associates to the configuration.
     * @param configType the name of the config.
     * @return the OrgInheritConfig with the given value as stored in the database, or null if there is no such value in
     * the database.
     */
    private static @Nullable OrgInheritConfig loadInheritedConfig(@NotNull Long orgId, @NotNull OrgInheritConfigName configType, Connection c) {
        // Cached per org id and config name until clearCaches.
        return inheritConfigCache().lookup(ConfigKey.create(orgId, configType)).orElseGet(() -> {
            try {
                OrgInheritConfig config = DaoFactory.getDao(OrgInheritConfigManager.class).getInheritedConfig(orgId, configType, c);
                return inheritConfigCache().put(ConfigKey.create(orgId, configType), config);
            } catch (ServiceException | SQLException e) {
                throw new ConfigServiceFailureException("Cannot load org inherited config for org or tenant with ID '" +
                    orgId + " from database.", e);
            }
        });
    }

    /**
     * Loads from the database all OrgInheritConfig entries with the given org and config type.
     *
     * @param orgId the id of the org that the configuration belongs to.
     * @param attribute the name of the config.
     * @return the OrgInheritConfig entries as stored in the database.
     */
    private static @NotNull List<OrgInheritConfig> loadInheritedConfigs(@NotNull Long orgId, @NotNull OrgInheritConfigName attribute, Connection c)
        throws SQLException, ServiceException {
       return DaoFactory.getDao(OrgInheritConfigManager.class).getDefaultValues(orgId, attribute, c);
    }

    private static @NotNull<T extends BusinessObject, U extends BaseDao<T>>
        TenantInheritedConfigTO getInheritanceState(@NotNull Org org, @NotNull OrgInheritConfigName configType, Connection c) {
        return TenantInheritedConfigTO.fromOrgInheritConfig(resolveInheritedConfig(org, configType, c));
    }

    /**
     * Registers all config implementations and checks that there is exactly one implementation for each config type.
     *
     * @param <T> the type of the business object.
     * @param <U> the type of the business logic implementation.
     */
    public static <T extends BusinessObject, U extends BaseDao<T>> void initConfigs() {
        // Only the counts are compared. If two providers share a service type, the later put
        // replaces the earlier one in configsByType.
        if (OrgInheritConfigName.values().length > allConfigs.size()) {
            throw new ConfigLoadException("More names for inheritable configs are defined as inheritable configs are implemented.");
        }
        if (OrgInheritConfigName.values().length < allConfigs.size()) {
            throw new ConfigLoadException("More inheritable configs are implemented as inheritable config names are defined.");
        }

        allConfigs.forEach(config -> {
            BaseEntityHandler prev = configsByType.put(config.getServiceType(), config);
        });

        for (BaseEntityHandler config : configsByType.values()) {
            registerByAttribute(config);

            // Every type listed by a composite provider must have a registered provider annotated
            // with SecureConfig.
            if (BaseEntityHandler.hasAnnotation(config, InheritConfigTypes.class)) {
                for (OrgInheritConfigName type : config.getAllTypes()) {
                    BaseEntityHandler parent = configsByType.get(type);
                    if (parent == null) {
                        throw new ConfigLoadException(config.getServiceType() +
                            " is marked as part of a composite config '" + config.getAllTypes() +
                            "'. The parent could not be found.");
                    }
                    if (!BaseEntityHandler.hasAnnotation(parent, SecureConfig.class)) {
                        throw new ConfigLoadException(config.getServiceType() +
                            " is marked as part of a composite config '" + config.getAllTypes() +
                            "' but the parent does not have the annotation @CompositeConfig.");
                    }
                }
            }

            // Without ConfigClass, DaoFactory.getDao is given rejectDirectInstance, which throws
            // when the DTO class itself is requested.
            if (!BaseEntityHandler.hasAnnotation(config, ConfigClass.class)) {
                Class<?> dto = config.getDtoClass();
                DaoFactory.getDao(dto, type -> rejectDirectInstance(dto, type));
            }

            for (Class<?> dependentClass : (List<Class<?>>) config.getDependentClasses()) {
                DaoFactory.getDao(dependentClass, type -> rejectDirectInstance(dependentClass, type));
            }
        }
    }

    /**
     * Gets the default inheritance settings of all config types for the given org.
     *
     * @param orgId the id of the org.
     * @return the default inheritance settings.
     */
    static @NotNull Set<OrgInheritConfig> getAllConfigs(@NotNull Long orgId) {
        // Each provider's default for orgId; nothing is read from the database.
        return allConfigs.stream()
            .map(config -> config.createInheritConfig(orgId))
            .collect(Collectors.toSet());
    }

    /**
     * Resolution order: the org's own settings, then those of its parent, then the provider's
     * default for the org.
     */
    private static @NotNull OrgInheritConfig resolveInheritedConfig(@NotNull Org org, @NotNull OrgInheritConfigName configType, Connection connection) {
        OrgInheritConfig config = getInheritedConfig(org.getId(), configType, connection);
        // For a provider with multiple types, getInheritedConfig never returns null because
        // missing types fall back to defaults. For such configs the parent's record and the
        // provider default below are never reached.
        if (config != null) {
            return config;
        }

        if (org.getParentId() != null) {
            config = getInheritedConfig(org.getParentId(), configType, connection);
        }

        if (config != null) {
            return config;
        }

        return getConfig(configType).createInheritConfig(org.getId());
    }

    private static @NotNull List<OrgInheritConfig> getInheritedConfigList(Org org, OrgInheritConfigName configType, Connection connection)
        throws ServiceException, SQLException {
        // Lists are not merged: a single own entry hides all of the parent's entries.
        List<OrgInheritConfig> list = loadInheritedConfigs(org.getId(), configType, connection);
        if (!list.isEmpty()) {
            return list;
        }

        if (org.getParentId() != null) {
            return loadInheritedConfigs(org.getParentId(), configType, connection);
        }

        return Collections.emptyList();
    }

    static
        <T extends BusinessObject, U extends BaseDao<T>>
        boolean isSettingInherited(
        @NotNull String name, @NotNull Long orgId, Connection connection) {
        // For a parent org every setting counts as inherited.
        if (!OrgDao.isTenant(orgId, connection)) return true;

        // The result is cached per orgId and setting name until clearCaches. Changes to stored
        // OrgInheritConfig records are not seen before then.
        return booleanCache().getOrCompute(
            SettingKey.create(orgId , name),
            () -> computeSettingInherited(orgId, name, connection));
    }

    private static
        Boolean computeSettingInherited(@NotNull Long orgId, @NotNull String name, Connection connection) {
        Set<BaseEntityHandler> names = getConfigsByAttribute(name);
        // Attributes that no provider registers count as inherited.
        if (names == null || names.isEmpty()) return true;

        // A HashSet has no fixed iteration order. When several providers register the attribute,
        // the first inheritable one returns true, so the result does not depend on that order.
        for (BaseEntityHandler config : names) {
            OrgInheritConfig configDB = null;
            try {
                configDB = getInheritedConfig(orgId, config.getServiceType(), connection);
            } catch (ConfigServiceException ex) {
                Logger.logStackTrace(ex);
                throw ex;
            }

            // A provider without stored settings is skipped, so a later provider may still allow
            // the attribute.
            if (configDB == null) {
                continue;
            }

            if (isConfigInheritable(configDB, orgId, name)) {
                return true;
            }
        }

        return false;
    }

    @Nullable
    private final<T extends BusinessObject, U extends BaseDao<T>> T applyParentValues(
        T entity,
        BaseEntityHandler<T, U> inheritConfig,
        TenantInheritedConfigTO inheritance, @NotNull Long orgId, Connection c) throws ServiceException, SQLException {
        // An editable tenant with its own record keeps it unchanged and without
        // applyInheritanceToOne. Otherwise the provider's entity for the tenant is filled with the
        // values of the tenant's inherit settings, or the parent's when the tenant has none.
        if (inheritance.getEditable() && entity != null) return entity;

        T result = inheritConfig.findById(orgId);
        for (OrgInheritConfig inheritConfig1 : getInheritedConfigList(getTenant(orgId, c), inheritConfig.getServiceType(), c)) {
            String attr = inheritConfig1.getConfigName();
            int firstDot = attr.indexOf('.');
            if (firstDot < 0) {
                continue;
            }
            // Inherited values are stored under names of the form prefix.attribute, and only the
            // text after the first dot is used, e.g. "theme.color.dark" sets "color.dark". Names
            // without a dot are skipped.
            attr = attr.substring(firstDot + 1);

            Object val = inheritConfig1.getValue();
            setAttribute(result, val, attr);
        }
        return applyInheritanceToOne(inheritConfig, result, orgId, c);
    }

    /**
     * Gets an entity of the config for the given org or tenant. For a tenant the entity of the parent org is used if
     * the config is inherited and not editable by the tenant.
     *
     * @param orgId id of tenant or parent org.
     * @param configType the config type / config name.
     * @param entityConsumer function for retrieving the entity for the given org or tenant.
     * @param returnType the type of the returned entity.
     * @return the entity returned by the function.
     * @throws SQLException in case of DB errors.
     * @throws ServiceException in case of erroneous or missing messages in LC terms.
     * @param <R> type of return entity.
     * @throws NullPointerException if any argument is {@code null}.
     */
    public <R> R getEntity(@NotNull Long orgId, @NotNull OrgInheritConfigName configType,
                           @NotNull Function<OrgIdWrapper, R> entityConsumer,
                           @NotNull Class<R> returnType, Connection c)
        throws SQLException, ServiceException {
        Objects.requireNonNull(orgId,
            () -> "Cannot get entity for config '" + configType + "'. OrgId is null.");
        Objects.requireNonNull(configType,
            () -> "Cannot get entity for config '" + configType + "'. ConfigName is null.");
        Objects.requireNonNull(entityConsumer,
            () -> "Cannot get entity for config '" + configType + "'. EntitySupplier is null.");
        Objects.requireNonNull(returnType,
            () -> "Cannot get entity for config '" + configType + "'. Entity clas is null.");

        // A parent org reads its own record, with no inheritance applied.
        if (!OrgDao.isTenant(orgId, c)) {
            // if orgId is parent org: get config for org
            return entityConsumer.apply(OrgIdWrapper.of(orgId));
        }

        Long tenantId = orgId;
        Org tenant = getTenant(tenantId, c);
        Org org = getParentOrg(tenantId, c);
        TenantInheritedConfigTO inherit = getInheritanceState(tenant, configType, c);
        // Only type three without edit rights switches to the parent's record. Otherwise the
        // tenant's record is returned even if it is null, unlike getConfigValue.
        if (inherit.isInheritanceTypeThree() && !inherit.getEditable()) {
            return entityConsumer.apply(OrgIdWrapper.of(org.getId()));
        }

        return entityConsumer.apply(OrgIdWrapper.of(tenantId));
    }

    /**
     * Get the an entity of configuration for the given orgId and the given config name.
     *
     * @param orgId id of tenant or parent org
     * @param configType the config type / config name.
     * @param configSupplier function for retrieving the config as entity
     * @return the inherited entity.
     * @throws SQLException in case of DB errors.
     * @throws ServiceException in case of erroneous or missing entities in LC terms.
     * @param <T> type of entity returned
     * @param <U> type of repository or value-like structure storing the entity.
     * @throws NullPointerException if any argument is {@code null}.
     */
    @Nullable
    public<T extends BusinessObject, U extends BaseDao<T>> T getConfigValue(
        @NotNull Long orgId, @NotNull OrgInheritConfigName configType,
        @NotNull Function<OrgIdWrapper, T> configSupplier, Connection c)
        throws SQLException, ServiceException {
        Objects.requireNonNull(orgId,
            () -> "Cannot get config '" + configType + "'. OrgId is null.");
        Objects.requireNonNull(configType,
            () -> "Cannot get config '" + configType + "'. ConfigName is null.");
        Objects.requireNonNull(configSupplier,
            () -> "Cannot get config '" + configType + "'. ConfigSupplier is null.");

        if (!OrgDao.isTenant(orgId, c)) {
            // if orgId is parent org: get config for org
            return configSupplier.apply(OrgIdWrapper.of(orgId));
        }

        Long tenantId = orgId;
        Org tenant = getTenant(tenantId, c);
        Org org = getParentOrg(tenantId, c);
        TenantInheritedConfigTO inherit = getInheritanceState(tenant, configType, c);
        BaseEntityHandler inheritConfig = getConfig(configType);

        // case 1
        if (inherit.isInheritanceTypeThree()) {
            if (!inherit.getEditable()) {
                // The parent's record is adapted to the tenant: org id fields set to the tenant
                // and group ids mapped.
                return (T) applyInheritanceToOne(inheritConfig, configSupplier.apply(OrgIdWrapper.of(org.getId())), tenantId, c);
            }

            // use the own record, or the parent's record if there is none
            T ownRecord = configSupplier.apply(OrgIdWrapper.of(tenantId));
            // An editable tenant without its own record falls back to the parent's record.
            if (ownRecord == null) {
                return (T) applyInheritanceToOne(inheritConfig, configSupplier.apply(OrgIdWrapper.of(org.getId())), tenantId, c);
            }

            // An own record is returned without applyInheritanceToOne.
            return ownRecord;
        } else if (inherit.isInheritanceTypeTwo()) {
            // fill in the inherited fields
            T ownRecord = configSupplier.apply(OrgIdWrapper.of(tenantId));
            // Type two keeps an editable tenant's own record; otherwise it fills in the inherited
            // field values.
            return (T) applyParentValues(ownRecord, inheritConfig, inherit, tenantId, c);
        }

        // use the own record if editable and existent
        if (inherit.getEditable()) {
            T ownRecord = configSupplier.apply(OrgIdWrapper.of(tenantId));
            if (ownRecord != null) {
                return ownRecord;
            }
        }

        // use default config
        T parentConfigSrc = (T) inheritConfig.findById(tenantId);
        // Reached for the remaining types when there is no usable own record: the provider's
        // entity for the tenant is adapted, or null is returned if the provider has none.
        if (parentConfigSrc == null) {
            return null;
        }

        return (T) applyInheritanceToOne(inheritConfig, parentConfigSrc, tenantId, c);
    }

    /**
     * Gets the config of the given type for the given org or tenant, considering the inheritance.
     *
     * @param orgId the id of the org to which the loaded configuration shall belong, the tenant id, or the parent org id.
     * @param configType the name of the config.
     * @param <T> the type of the business object.
     * @param <U> the type of the business logic implementation.
     * @return the config as DTO.
     */
    public <T extends BusinessObject, U extends BaseDao<T>> T getConfigByOrg(
        @NotNull Long orgId, @NotNull OrgInheritConfigName configType, Connection c)
        throws SQLException, ServiceException {
        Objects.requireNonNull(orgId,
            () -> "Cannot get config '" + configType + "' by orgid. OrgOrTenantId is null.");
        Objects.requireNonNull(configType,
            () -> "Cannot get config '" + configType + "' by orgid. ConfigName is null.");

        BaseEntityHandler inheritConfig = getConfig(configType);
        BaseDao entityProvider = getRepository(configType);

        return getConfigValue(orgId, configType, entity -> {
            try {
                // Checked exceptions are wrapped because the Function cannot throw them.
                return (T) fetchRecord(inheritConfig, entity, entityProvider, c);
            } catch (SQLException | ServiceException e) {
                throw new ConfigServiceStateException(e.getMessage(), e);
            }
        }, c);
    }

    private final <T extends BusinessObject, U extends BaseDao<T>>
        T fetchRecord(BaseEntityHandler<T, U> inheritConfig, OrgIdWrapper entities,
                      BaseDao<T> repository, Connection c)
        throws SQLException, ServiceException {
        T pattern = inheritConfig.newEntity();

        // The pattern is restricted to the record owner through the org id fields.
        setAttributes(pattern, entities.getOrgId(), inheritConfig.getOrgIdFields());

        return ObjectUtils.orElseGet(BaseDao.selectUnique(
            repository.findMatching(pattern, c),
            inheritConfig.getServiceType().getName(), entities.getOrgId(), false), () -> inheritConfig.findById(entities.getOrgId()));
    }

    private
        <T extends BusinessObject, U extends BaseDao<T>> T loadConfigById(
        @NotNull Long configId, @NotNull Long orgId, @NotNull OrgInheritConfigName configType, Connection c)
        throws ServiceException, SQLException {
        if (OrgDao.isTenant(orgId, c)) {
            BaseEntityHandler inheritConfig = getConfig(configType);
            Org tenant = getTenant(orgId, c);
            TenantInheritedConfigTO inheritance = getInheritanceState(tenant, configType, c);
            if (inheritance.isInheritanceTypeOne() && !inheritance.getEditable()) {
                if (inheritConfig.isTrackedChange()) {
                    try {
                        return (T) inheritConfig.findEntity(orgId, c).findById(configId);
                    } catch (DaoException e) {
                        throw new ConfigServiceStateException("Cannot initialize alternative object repository.", e);
                    }
                }

                // For type one without edit rights, the tenant sees the provider's entity for the
                // tenant and configId is not used. Tracked-change providers look the id up in the
                // repository from findEntity instead.
                return (T) inheritConfig.findById(orgId);
            }
        }

        // A plain lookup by id with no org filter; callers check the owner of the result.
        return (T) getRepository(configType).findById(configId, c);
    }

    /**
     * Loads the configuration with the given ID for the given org or tenant. For a tenant the configuration may also
     * belong to its parent org.
     *
     * @param configId the ID of the config to be loaded.
     * @param orgId the id of the org to which the loaded configuration shall belong, the tenant id, or the parent org id.
     * @param configType the name of the config.
     * @param <T> the type of the business object.
     * @param <U> the type of the business logic implementation.
     * @return the config as DTO with the given config ID.
     */
    @Nullable
    public <T extends BusinessObject, U extends BaseDao<T>> T getConfigById(
        @NotNull Long configId, @NotNull Long orgId, @NotNull OrgInheritConfigName configType, Connection c)
        throws SQLException, ServiceException {
        Objects.requireNonNull(configId,
            () -> "Cannot get config '" + configType + "' by config id. ConfigId is null.");
        Objects.requireNonNull(orgId,
            () -> "Cannot get config '" + configType + "' by config id. OrgId is null.");
        Objects.requireNonNull(configType,
            () -> "Cannot get config '" + configType + "' by config id. ConfigName is null.");

        BaseEntityHandler inheritConfig = getConfig(configType);
        BusinessObject entity = loadConfigById(configId, orgId, configType, c);

        // A parent org accepts records without an org id value (allowNullRef true) and rejects
        // records of any other org.
        if (!OrgDao.isTenant(orgId, c)) {
            // for an org the config must belong to the org
            if (!belongsToOrg(entity, orgId, inheritConfig, true)) {
                throw new ConfigLoadException(
                    "The loaded config '" + inheritConfig.getServiceType() + "' belongs to a different org and cannot be accessed.");
            }

            return (T) entity;
        }

        if (belongsToOrg(entity, orgId, inheritConfig, c)) {
            return (T) applyInheritanceToOne(inheritConfig, entity, orgId, c);
        }

        // A tenant may read a record of its parent org only with inheritance type three.
        // belongsToOrg has already thrown for records of any other org.
        TenantInheritedConfigTO inheritance = getInheritanceState(getTenant(orgId, c), configType, c);
        if (!inheritance.isInheritanceTypeThree()) {
            throw new ConfigLoadException(
                "The loaded config '" + inheritConfig.getServiceType() +
                    "' belongs to a different org and shall not be inherited from the parent.");
        }

        return (T) applyInheritanceToOne(inheritConfig, entity, orgId, c);
    }

    /**
     * Gets the first config matching the given pattern.
     * See {@link #getConfigListByPattern(Long, OrgInheritConfigName, BusinessObject, Connection)} for details.
     *
     * @param orgId the org or tenant id.
     * @param configType the config type / config name.
     * @param config example of the config search query to match the values.
     * @return the first matching config, {@code null} if none was found.
     * @throws SQLException in case of DB errors.
     * @throws ServiceException in case of erroneous or missing messages in LC terms.
     * @throws RestException in case of wrong REST requests.
     * @param <T> type of entity returned
     * @param <U> type of repository or value-like structure storing the entity.
     * @throws NullPointerException if any argument is {@code null}.
     */
    @Nullable
    public <T extends BusinessObject, U extends BaseDao<T>> T getConfigByPattern(
        @NotNull Long orgId, @NotNull OrgInheritConfigName configType, @NotNull T config, Connection c)
        throws SQLException, ServiceException, RestException {
        Objects.requireNonNull(orgId,
            () -> "Cannot get config list '" + configType + "' by pattern. OrgId is null.");
        Objects.requireNonNull(configType,
            () -> "Cannot get config list '" + configType + "' by pattern. ConfigName is null.");
        Objects.requireNonNull(config,
            () -> "Cannot get config list '" + configType + "' by pattern. Pattern is null.");

        return CollectionUtils.first(getConfigListByPattern(orgId, configType, config, c));
    }

    /**
     * Loads a list of the configuration objects of the given config name for the given orgId or tenantId.
     *
     * @param orgId the id of the object to which the loaded configuration shall belong.
     * @param configType the name of the config.
     * @param configSupplier supplier for getting the stored list of configs for an org or tenant.
     * @param <T> the type of the business object.
     * @param <U> the type of the business logic implementation.
     * @param c          the SQL connection with the data source
     * @return the list of configs.
     * @throws SQLException in case of DB errors.
     * @throws ServiceException in case of erroneous or missing messages in LC terms.
     * @throws RestException in case of wrong REST requests
     */
    public
    @NotNull
    <T extends BusinessObject, U extends BaseDao<T>>
        List<T> getConfigList(@NotNull Long orgId, @NotNull OrgInheritConfigName configType,
                              @NotNull Function<OrgIdWrapper<T>, List<T>> configSupplier, Connection c)
        throws SQLException, ServiceException, RestException {

        Objects.requireNonNull(orgId,
            () -> "Cannot get config list '" + configType + "'. OrgId is null.");
        Objects.requireNonNull(configType,
            () -> "Cannot get config list '" + configType + "'. ConfigName is null.");
        Objects.requireNonNull(configSupplier,
            () -> "Cannot get config list '" + configType + "'. ConfigSupplier is null.");

        if (!OrgDao.isTenant(orgId, c)) {
            // if orgId is parent org: get config list for org
            return configSupplier.apply(OrgIdWrapper.of(orgId));
        }

        Long tenantId = orgId;
        Org tenant = getTenant(tenantId, c);
        Org org = getParentOrg(tenantId, c);
        TenantInheritedConfigTO inherit = getInheritanceState(tenant, configType, c);
        BaseEntityHandler inheritConfig = getConfig(configType);

        if (inherit.isInheritanceTypeThree()) {
            // case 1
            if (!inherit.getEditable()) {
                return applyInheritanceToList(inheritConfig, configSupplier.apply(OrgIdWrapper.of(org.getId())), tenantId, c);
            }

            // If both PresetSource and Registered are present, PresetSource wins, because mapIds
            // is then false and mapRecords is checked first. The parent's list is only loaded when
            // it is merged in.
            boolean mapRecords = BaseEntityHandler.hasAnnotation(inheritConfig, PresetSource.class);
            boolean registeredFlags = BaseEntityHandler.hasAnnotation(inheritConfig, Registered.class);
            boolean mapIds = !mapRecords && !registeredFlags;

            List<T> inheritedEntries = null;
            if (mapIds || mapRecords) {
                inheritedEntries = applyInheritanceToList(inheritConfig, configSupplier.apply(OrgIdWrapper.of(org.getId())), tenantId, c);
            }
            // Own entries are not passed through applyInheritanceToList; only the parent's entries
            // are adapted.
            List<T> ownEntries = configSupplier.apply(OrgIdWrapper.of(tenantId));
            if (mapIds) {
                return CollectionUtils.merge(ownEntries, inheritedEntries, inheritConfig.getComparator());
            } else if (mapRecords) {
                return CollectionUtils.merge(
                        ownEntries, inheritedEntries, inheritConfig.getMapper(), inheritConfig.getComparator());
            }

            // only the own entries for @Registered
            return ownEntries;
        }
        if (inherit.isInheritanceTypeTwo()) {
            // no special handling for lists
        }
        if (inherit.isInheritanceTypeOne()) {
            // no special handling for lists
        }
        // For every case except type three, an editable tenant gets only its own list. A tenant
        // without edit rights gets the provider's list for the tenant, or, for tracked-change
        // providers, the supplier's result from the repository returned by findEntity.
        if (inherit.getEditable()) {
            return configSupplier.apply(OrgIdWrapper.of(tenantId));
        }

        if (inheritConfig.isTrackedChange()) {
            EntityDao entityProvider = null;
            try {
                entityProvider = inheritConfig.findEntity(tenantId, c);
            } catch (DaoException e) {
                throw new ConfigServiceStateException("Cannot initialize alternative object repository.", e);
            }

            return configSupplier.apply(OrgIdWrapper.of(tenantId, entityProvider));
        }

        List<T> list = inheritConfig.findAllForOrg(tenantId, c);
        return applyInheritanceToList(inheritConfig, list, tenantId, c);
    }

    /**
     * Loads a list of the configuration objects of the given config name for the given orgId or tenantId that match
     * the given pattern.
     *
     * @param orgId the id of the org that the configuration belongs to.
     * @param configType the name of the config.
     * @param config example of the config search query to match the values.
     * @param <T> the type of the business object.
     * @param <U> the type of the business logic implementation.
     * @param c          the SQL connection with the data source
     * @return the list of configs.
     * @throws SQLException in case of DB errors.
     * @throws ServiceException in case of erroneous or missing messages in LC terms.
     * @throws RestException in case of wrong REST requests
     */
    @NotNull
    public <T extends BusinessObject, U extends BaseDao<T>> List<T> getConfigListByPattern(
        @NotNull Long orgId, @NotNull OrgInheritConfigName configType, @NotNull T config, Connection c)
        throws SQLException, ServiceException, RestException {
        Objects.requireNonNull(orgId,
            () -> "Cannot get config list '" + configType + "' by pattern. OrgId is null.");
        Objects.requireNonNull(configType,
            () -> "Cannot get config list '" + configType + "' by pattern. ConfigName is null.");
        Objects.requireNonNull(config,
            () -> "Cannot get config list '" + configType + "' by pattern. Pattern is null.");

        return getConfigList(orgId, configType, record -> {
            try {
                // The caller's pattern is changed in place. When getConfigList merges, the
                // supplier runs for the parent first and the tenant last, so the pattern ends up
                // holding the tenant's org id.
                ensureOrgId(config, record.getOrgId(), getConfig(configType));
                if (record.getRepository() != null) {
                    return record.getRepository().findMatching(config);
                }

                return OrgConfigInheritance.<T, BaseDao<T>>getRepository(configType).findMatching(config, c);
            } catch (SQLException | DaoException e) {
                throw new ConfigServiceStateException(e.getMessage(), e);
            }
        }, c);
    }

    /**
     * Loads all configs of the given type for the given org or tenant, considering the inheritance.
     */
    public @NotNull
    <T extends BusinessObject, U extends BaseDao<T>> List<T> getConfigListByOrg(
        @NotNull Long orgId, @NotNull OrgInheritConfigName configType, Connection c)
        throws SQLException, ServiceException, RestException {
        Objects.requireNonNull(orgId,
            () -> "Cannot get config list '" + configType + "' by orgId. OrgId is null.");
        Objects.requireNonNull(configType,
            () -> "Cannot get config list '" + configType + "' by orgId. ConfigName is null.");

        BaseEntityHandler inheritConfig = getConfig(configType);
        T pattern = (T) inheritConfig.newEntity();
        setAttributes(pattern, orgId, inheritConfig.getOrgIdFields());

        return getConfigListByPattern(orgId, configType, pattern, c);
    }

    public <T extends BusinessObject, U extends BaseDao<T>>
        long getLongValue(@NotNull Long orgId, @NotNull OrgInheritConfigName configType,
                          @NotNull Function<OrgIdWrapper, Long> configSupplier, Connection c)
        throws ServiceException {
        // The supplier must not return null, because the result is unboxed to long and would throw
        // NullPointerException.
        return getValue(orgId, configType, configSupplier, c);
    }

    public <T extends BusinessObject, U extends BaseDao<T>>
        String getStringValue(@NotNull Long orgId, @NotNull OrgInheritConfigName configType,
                              @NotNull Function<OrgIdWrapper, String> configSupplier, Connection c)
        throws ServiceException {
        return getValue(orgId, configType, configSupplier, c);
    }

    private <T extends BusinessObject, U extends BaseDao<T>, V>
        V getValue(@NotNull Long orgId, @NotNull OrgInheritConfigName configType,
                   @NotNull Function<OrgIdWrapper, V> configSupplier, Connection c)
        throws ServiceException {
        Objects.requireNonNull(orgId,
            () -> "Cannot get value from config '" + configType + "'. OrgId is null.");
        Objects.requireNonNull(configType,
            () -> "Cannot get value from config '" + configType + "'. ConfigName is null.");
        Objects.requireNonNull(configSupplier,
            () -> "Cannot get value from config '" + configType + "'. ConfigSupplier is null.");

        if (!OrgDao.isTenant(orgId, c)) {
            // if orgId is parent org: get config for org
            return configSupplier.apply(OrgIdWrapper.of(orgId));
        }

        Long tenantId = orgId;
        Org tenant = getTenant(tenantId, c);
        Org org = getParentOrg(tenantId, c);
        TenantInheritedConfigTO inherit = getInheritanceState(tenant, configType, c);

        // case 1
        if (inherit.isInheritanceTypeThree() && !inherit.getEditable()) {
            return configSupplier.apply(OrgIdWrapper.of(org.getId()));
        }

        // Plain values are returned as read; no inheritance adapters apply to them.
        return configSupplier.apply(OrgIdWrapper.of(tenantId));
    }

    /**
     * Gets the default configuration for the given orgId. For a tenant the inheritance is applied to it.
     *
     * @param orgId the orgId.
     * @param configType the config type / config name.
     * @return the default configuration.
     */
    @Nullable
    public <T extends BusinessObject, U extends BaseDao<T>>
        T getDefaultConfig(@NotNull Long orgId, @NotNull OrgInheritConfigName configType, Connection c) {
        Objects.requireNonNull(orgId,
            () -> "Cannot get default onfig '" + configType + "'. OrgId is null.");
        Objects.requireNonNull(configType,
            () -> "Cannot get default config '" + configType + "'. ConfigName is null.");

        BaseEntityHandler inheritConfig = getConfig(configType);
        if (!OrgDao.isTenant(orgId, c)) {
            // if orgId is parent org: get config for org
            return (T) inheritConfig.findById(orgId);
        }

        try {
            Long tenantId = orgId;
            Org tenant = getTenant(tenantId, c);
            BusinessObject result = inheritConfig.findById(tenantId);
            TenantInheritedConfigTO inherit = getInheritanceState(tenant, configType, c);
            // Type two fills in inherited fields; for other types the provider's entity is adapted
            // as is.
            if (inherit.isInheritanceTypeTwo()) {
                return (T) applyParentValues((T) result, inheritConfig, inherit, tenantId, c);
            }
            return (T) applyInheritanceToOne(inheritConfig, result, tenantId, c);
        } catch (SQLException | ServiceException e) {
            throw new ConfigServiceStateException("Cannot get default config '" + configType + "'.", e);
        }
    }

    public <T extends BusinessObject> void insertConfig(
        @NotNull Long orgId, @NotNull OrgInheritConfigName configType,
        T config, Connection c)
        throws SQLException, ServiceException, RestException {
        insertConfigWith(orgId, configType, config,
            (entities, copy) -> {
                try {
                    // The record owner passed in entities is not used; the repository is chosen by
                    // config type.
                    getRepository(configType).save(copy, c);
                } catch (DatabaseException | ServiceException | SQLException e) {
                    throw new ConfigServiceStateException("Cannot insert a new instance of config " +
                        configType + ": " + e.getMessage(), e);
                }
            }, c);
    }

    /**
     * Inserts a config into storage. For a tenant it is checked that the config may be changed.
     *
     * @param orgId the id of the object.
     * @param configType the name of the config.
     * @param config storage pattern for config.
     * @throws SQLException in case of DB errors.
     * @throws ServiceException in case of erroneous or missing messages in LC terms.
     * @throws RestException in case of wrong REST requests, e.g. empty changes.
     */
    public <T extends BusinessObject, U extends BaseDao<T>>
        void insertConfigWith(
        @NotNull Long orgId, @NotNull OrgInheritConfigName configType, T config, EntityProcessor<OrgIdWrapper, T> inserter, Connection c)
        throws SQLException, ServiceException, RestException {
        Objects.requireNonNull(orgId,
            () -> "Cannot insert config '" + configType + "'. OrgId is null.");
        Objects.requireNonNull(configType,
            () -> "Cannot insert config '" + configType + "'. ConfigName is null.");
        Objects.requireNonNull(config,
            () -> "Cannot insert config '" + configType + "'. Pattern is null.");
        Objects.requireNonNull(inserter,
            () -> "Cannot insert config '" + configType + "'. Inserter is null.");

        BaseEntityHandler inheritConfig = getConfig(configType);
        // Only providers with isEnabledInConfig accept inserts. The others keep one record per org
        // and go through updateOrgConfig, which in turn rejects providers with isEnabledInConfig.
        if (!inheritConfig.isEnabledInConfig()) {
            throw new ConfigLoadException("Cannot insert new config " + configType + " because it does not " +
                "use auto id generation.");
        }

        // Runs before the tenant check, so parent orgs are held to it as well.
        checkOrgIdMatches(config, orgId, inheritConfig);
        if (!OrgDao.isTenant(orgId, c)) {
            // orgId is parent org, store config for orgId.
            inserter.process(OrgIdWrapper.of(orgId), config);
            return;
        }

        Long checkedOrgId = checkEditable(orgId, configType, c);
        inserter.process(OrgIdWrapper.of(checkedOrgId), config);
    }

    /**
     * Update the value(s) in the given repository. Inheritance is taken into account.
     *
     * @param orgId the id of the org or tenant.
     * @param configType the name of the config.
     * @param updater to update the values for the given org or tenant.
     * @throws SQLException in case of DB errors.
     * @throws ServiceException in case of erroneous or missing entries in LC terms.
     * @throws RestException in case of wrong REST requests, e.g. disabled updates by a tenant.
     */
    public <T extends BusinessObject, U extends BaseDao<T>>
        void updateConfigWith(
        @NotNull Long orgId, @NotNull OrgInheritConfigName configType, @NotNull ValueAction<OrgIdWrapper> updater, Connection c)
        throws RestException, SQLException, ServiceException {
        Objects.requireNonNull(orgId,
            () -> "Cannot update config '" + configType + "'. OrgId is null.");
        Objects.requireNonNull(configType,
            () -> "Cannot update config '" + configType + "'. ConfigName is null.");
        Objects.requireNonNull(updater,
            () -> "Cannot update config '" + configType + "'. ConfigSupplier is null.");

        if (!OrgDao.isTenant(orgId, c)) {
            // Parent orgs write without an edit check.
            updater.accept(OrgIdWrapper.of(orgId));
            return;
        }

        updater.accept(OrgIdWrapper.of(checkEditable(orgId, configType, c)));
    }

    /**
     * Update or create an entry in the given business object with given values and repository. Existing entries with
     * the same name are deleted and a new entry with a modified date is stored.
     *
     * @param orgId id of the org or tenant.
     * @param configType the name of the config.
     * @param name the setting name.
     * @param value the entity value for this BO.
     * @param dao a repository to store and query the values of type T.
     * @param entityProvider the generator for new entities.
     * @return the stored entity.
     * @param <T> type of entity returned
     * @param <U> type of repository or value-like structure storing the entity.
     * @throws ServiceException in case of erroneous or missing entries in LC terms.
     * @throws SQLException in case of DB errors.
     * @throws RestException in case of wrong REST requests, e.g. disabled updates by a tenant.
     * @throws NullPointerException if any argument is {@code null}.
     */
    public<T extends BusinessObject & OrgScoped, U extends BaseDao<T>> T updateConfigSetting(
        @NotNull Long orgId, @NotNull OrgInheritConfigName configType, @NotNull String name, @Nullable Object value,
        @NotNull U dao, @NotNull Supplier<T> entityProvider, Connection c)
        throws ServiceException, RestException, SQLException {
        Objects.requireNonNull(orgId,
            () -> "Cannot update config setting '" + configType + "' by config id. OrgId is null.");
        Objects.requireNonNull(configType,
            () -> "Cannot update config setting '" + configType + "' by config id. ConfigName is null.");
        Objects.requireNonNull(name,
            () -> "Cannot update config setting '" + configType + "' by config id. Setting name is null.");

        BaseEntityHandler inheritConfig = getConfig(configType);

        if (!OrgDao.isTenant(orgId, c)) {
            return saveSettingEntry(name, value, orgId, dao, entityProvider, inheritConfig.getWritableFlag(), c);
        }

        return saveSettingEntry(name, value,
            checkEditable(orgId, configType, c), dao, entityProvider, inheritConfig.getWritableFlag(), c);
    }

    /**
     * Update or create an entry in the given business object with given values and repository. Existing entries with
     * the same name are deleted and a new entry with a modified date is stored.
     *
     * @param orgId id of the org or tenant.
     * @param settingName the setting name.
     * @param value the entity value for this BO.
     * @param repository a repository to store and query the values of type T.
     * @param entityBuilder the generator for new entities.
     * @param lowercase whether to convert the setting name to lowercase.
     * @return the stored entity.
     * @param <T> type of entity returned
     * @param <U> type of repository or value-like structure storing the entity.
     * @throws ServiceException if the entries cannot be deleted or stored.
     * @throws NullPointerException if any argument is {@code null}.
     */
    final <T extends BusinessObject & OrgScoped, U extends BaseDao<T>> T saveSettingEntry(
        @NotNull String settingName, Object value, @NotNull Long orgId, @NotNull U repository, @NotNull Supplier<T> entityBuilder, boolean lowercase, Connection c)
        throws ServiceException {
        Objects.requireNonNull(settingName, "Cannot update setting for an org settings list. The setting name is null.");
        Objects.requireNonNull(orgId, "Cannot update setting for an org settings list. OrgId is null.");
        Objects.requireNonNull(repository, "Cannot update setting for an org settings list. BL is null.");
        Objects.requireNonNull(entityBuilder, "Cannot update setting for an org settings list. The settings supplier is null.");

        T fetchEntry = entityBuilder.get();
        fetchEntry.setOrgId(orgId);
        // Only the delete pattern uses the lowercased name; the stored entity keeps the caller's
        // spelling. updateConfigSetting passes getWritableFlag as the lowercase flag.
        if (lowercase) {
            fetchEntry.setName(settingName.toLowerCase());
            try {
                fetchEntry.addWhereFunctionPattern("name", 23);
            } catch (DatabaseException ex) {
                throw new ServiceException("Cannot set setting name to case insensitive.", ex);
            }
        } else {
            fetchEntry.setName(settingName);
        }
        long deleteCount;
        try {
            // Old entries are deleted before the new one is saved on the same connection. If the
            // save fails, the old entries stay deleted unless the caller rolls back.
            deleteCount = repository.deleteMatching(fetchEntry, c);
        } catch (ServiceException | SQLException e) {
            throw new ServiceException("Cannot delete existing entries in " +
                fetchEntry.getClass().getSimpleName() + " for '" + settingName + "'.", e);
        }

        Logger.logDebug("Deleted " + deleteCount + " entries in " + fetchEntry.getClass().getSimpleName() +
            " to store a new entry for '" + settingName + "'.");

        // A fresh entity is saved, separate from the delete pattern.
        T entity = entityBuilder.get();
        entity.setOrgId(orgId);
        entity.setName(settingName);
        // The value is stored after conversion with ObjectUtils.toLong, and the modified date is
        // set to the current time.
        entity.setValue(ObjectUtils.toLong(value));
        entity.setModifiedDate(new Date());

        try {
            repository.save(entity, c);
        } catch (DatabaseException | ServiceException | SQLException e) {
            throw new ServiceException("Cannot insert entry in " +
                fetchEntry.getClass().getSimpleName() +
                " for '" + settingName + "': " + e.getMessage(), e);
        }

        return entity;
    }

    /**
     * Updates the config with the given ID for the given org or tenant.
     *
     * @param orgId the id of the object to which the loaded configuration shall belong.
     * @param configId the configId to be updated.
     * @param configType the name of the config.
     * @param config the new config as DTO.
     * @param <T> the type of the business object.
     * @param <U> the type of the business logic implementation.
     * @throws SQLException in case of DB errors.
     * @throws ServiceException in case of erroneous or missing entries in LC terms.
     * @throws RestException in case of wrong REST requests, e.g. disabled updates by a tenant.
     */
    public <T extends BusinessObject, U extends BaseDao<T>>
        void updateConfigById(
        @NotNull Long orgId, @NotNull Long configId, @NotNull T config,
        @NotNull OrgInheritConfigName configType, Connection c)
        throws SQLException, ServiceException, RestException {
        Objects.requireNonNull(orgId,
            () -> "Cannot update config '" + configType + "' by config id. OrgId is null.");
        Objects.requireNonNull(configId,
            () -> "Cannot update config '" + configType + "' by config id. ConfigId is null.");
        Objects.requireNonNull(configType,
            () -> "Cannot update config '" + configType + "' by config id. ConfigName is null.");
        Objects.requireNonNull(config,
            () -> "Cannot update config '" + configType + "' by config id. Pattern is null.");

        BaseEntityHandler inheritConfig = getConfig(configType);
        checkOrgIdMatches(config, orgId, inheritConfig);

        if (!inheritConfig.isEnabledInConfig()) {
            throw new ConfigLoadException("Cannot insert new config " + configType + " because it does not " +
                "use auto id generation.");
        }

        BusinessObject loadedEntry = loadConfigById(configId, orgId, configType, c);

        // A tenant may only update records whose org id equals its own. Records without an org id
        // value and records of the parent are rejected.
        if (OrgDao.isTenant(orgId, c)) {
            // check config being updated is from the orgId
            if (!belongsToOrg(loadedEntry, orgId, inheritConfig, false)) {
                throw new ConfigLoadException("Cannot update config " + configType + " because it belongs to a different org.");
            }

            // The org id fields are forced to the tenant id, so the update cannot move the record
            // to another org.
            setAttributeValues(config, checkEditable(orgId, configType, c),
                inheritConfig.getOrgIdFields());

            updateEntry(configId, configType, config, c);
            return;
        }

        if (loadedEntry != null && !belongsToOrg(loadedEntry, orgId, inheritConfig, true)) {
            throw new ConfigLoadException("Cannot update config " + configType + " because it belongs to a different org.");
        }

        updateEntry(configId, configType, config, c);
    }

    private <T extends BusinessObject, U extends BaseDao<T>>
        void updateEntry(@NotNull Long configId, @NotNull OrgInheritConfigName configType, @NotNull T config, Connection c)
        throws ServiceException, SQLException {
        // The pattern has only the id set, so the update matches by id alone.
        BusinessObject pattern = getConfig(configType).newEntity();
        pattern.setId(configId);

        try {
            long count = ((BaseDao)getRepository(configType)).updateMatching(config, pattern, c);
            // The count is checked after updateMatching has run, so the error for more than one
            // row does not undo that update here.
            if (count == 0) {
                throw new ExtensionException(
                    "Cannot update config '" + configType +
                        "' with ID '" + configId + "'. The config does not exist.");
            } else if (count != 1) {
                throw new ExtensionException(
                    "Updated " + count + " config '" + configType +
                        "' with ID '" + configId + "'. Must be exactly 1!");
            }
        } catch (DatabaseException ex) {
            throw new ExtensionException("Cannot update config '" + configType +
                "' by id with ID '" + configId + "': " + ex.getMessage(), ex);
        }
    }

    /**
     * Updates the configs matching the given pattern with the given updater for the given org or tenant.
     *
     * @param orgId the id of the object to which the loaded configuration shall belong
     * @param configType the name of the config.
     * @param config example of the config search query to match the values.
     * @param <T> the type of the business object.
     * @param <U> the type of the business logic implementation.
     * @return the result of the updater.
     * @throws SQLException in case of DB errors.
     * @throws ServiceException in case of erroneous or missing entries in LC terms.
     * @throws RestException in case of wrong REST requests.
     */
    public<T extends BusinessObject, U extends BaseDao<T>>
        long updateConfigUsing(
        @NotNull Long orgId, @NotNull OrgInheritConfigName configType, @NotNull T config,
        ComputeFunction<OrgIdWrapper, T> updater, Connection c)
        throws RestException, SQLException, ServiceException {
        Objects.requireNonNull(orgId,
            () -> "Cannot update config '" + configType + "'. OrgId is null.");
        Objects.requireNonNull(configType,
            () -> "Cannot update config '" + configType + "'. ConfigName is null.");
        Objects.requireNonNull(config,
            () -> "Cannot update config '" + configType + "'. Pattern is null.");
        Objects.requireNonNull(updater,
            () -> "Cannot update config '" + configType + "'. ConfigUpdater is null.");

        BaseEntityHandler inheritConfig = getConfig(configType);
        checkOrgIdMatches(config, orgId, inheritConfig);

        if (!OrgDao.isTenant(orgId, c)) {
            // The org id fields are forced to the owner before the updater runs, so the updater
            // cannot write another org's id.
            setAttributeValues(config, orgId, inheritConfig.getOrgIdFields());
            return updater.compute(OrgIdWrapper.of(orgId), config);
        }

        Long checkedOrgId = checkEditable(orgId, configType, c);
        setAttributeValues(config, checkedOrgId, inheritConfig.getOrgIdFields());
        return updater.compute(OrgIdWrapper.of(checkedOrgId), config);
    }

    /**
     * Updates the config with the given config name to the given config for the given org or tenant. If no config
     * exists for the org yet, one is inserted first.
     *
     * @param orgId the id of the object to which the loaded configuration shall belong.
     * @param configType the name of the config.
     * @param config the new pattern of the configuration as DTO.
     * @param <T> the type of the business object.
     * @param <U> the type of the business logic implementation.
     * @throws SQLException in case of DB errors.
     * @throws ServiceException in case of erroneous or missing entries in LC terms.
     * @throws RestException in case of wrong REST requests, e.g. disabled updates by a tenant.
     */
    public <T extends BusinessObject, U extends BaseDao<T>>
        void updateOrgConfig(
        @NotNull Long orgId, @NotNull OrgInheritConfigName configType, @NotNull T config, Connection c)
        throws RestException, SQLException, ServiceException {
        Objects.requireNonNull(configType,
            () -> "Cannot update config '" + configType + "' by org. Config name is null.");
        Objects.requireNonNull(orgId,
            () -> "Cannot update config '" + configType + "' by org. Org or tenant id is null.");
        Objects.requireNonNull(config,
            () -> "Cannot update config '" + configType + "' by org. Pattern is null.");

        BaseEntityHandler inheritConfig = getConfig(configType);

        if (inheritConfig.isEnabledInConfig()) {
            throw new ConfigLoadException("Cannot update a config with autoid '" + configType + "' in org config update method.");
        }

        // The edit check runs before any insert, so a tenant without edit rights never gets a
        // record created here.
        if (OrgDao.isTenant(orgId, c)
            && !getInheritanceState(getTenant(orgId, c), configType, c).getEditable()) {
            throw new ConfigServiceStateException(
                "Cannot update config '" + configType + "'. Changes and updates are disabled by the parent org.");
        }

        BaseDao repository = getRepository(configType);
        // Providers reaching this point have one record per org. If none exists yet, the
        // provider's entity from findById is stored first so the update has a row to match.
        // Without such an entity, a copy of the given pattern is stored and no update follows.
        if (!existsForOrg(inheritConfig, orgId, configType, repository, c)) {
            BusinessObject rec = inheritConfig.findById(orgId);

            if (rec == null) {
                // no default config exists: insert a copy of the given pattern
                BusinessObject clonedConfig = clonePattern(config, orgId, inheritConfig);
                insertEntry(inheritConfig, orgId, clonedConfig, repository, c);
                return;
            }

            // insert the default config before updating it
            insertEntry(inheritConfig, orgId, rec, repository, c);
        }

        // The clone's org id fields are cleared so checkOrgIdMatches in updateConfigUsing accepts
        // it; updateConfigUsing then sets them to the owner id again. updateEntries matches every
        // record of the owner, and existsForOrg guarantees there is at most one.
        updateConfigUsing(orgId, configType, clonePattern(config, null, inheritConfig), (ids, entry) -> {
            try {
                return updateEntries(inheritConfig, ids.getOrgId(), entry, repository, c);
            } catch (SQLException | ServiceException e) {
                throw new ConfigServiceStateException(e.getMessage(), e);
            }
        }, c);
    }

    private
        <T extends BusinessObject, U extends BaseDao<T>>
        T clonePattern(T pattern, Long orgId, BaseEntityHandler<T, U> inheritConfig) {
        T entry;
        try {
            entry = (T)((BusinessObject)pattern.clone());
        } catch (CloneNotSupportedException e) {
            throw new ConfigServiceStateException("Cannot create copy of given pattern for " +
                inheritConfig.getServiceType() + ": " + e.getMessage(), e);
        }

        // orgId is written to every org id field; updateOrgConfig passes null here.
        setAttributes(entry, orgId, inheritConfig.getOrgIdFields());

        return entry;
    }

    private
        <T extends BusinessObject, U extends BaseDao<T>>
        long updateEntries(@NotNull BaseEntityHandler<T, U> inheritConfig, @NotNull Long orgId,
                           @NotNull T entry, @NotNull BaseDao<T> repository, Connection c)
        throws SQLException, ServiceException {
        BusinessObject pattern = inheritConfig.newEntity();
        setAttributes(pattern, orgId, inheritConfig.getOrgIdFields());
        try {
            return ((BaseDao) repository).updateMatching(entry, pattern, c);
        } catch (DatabaseException ex) {
            throw new ServiceException(ex.getMessage(), ex);
        }
    }

    private <T extends BusinessObject, U extends BaseDao<T>> void insertEntry(
        @NotNull BaseEntityHandler<T, U> inheritConfig, @NotNull Long orgId, @NotNull T entry, @NotNull BaseDao<T> repository, Connection c)
        throws SQLException, ServiceException {
        try {
            repository.save(entry, c);
        } catch (DatabaseException ex) {
            throw new ServiceException(ex.getMessage(), ex);
        }
    }

    private <T extends BusinessObject, U extends BaseDao<T>> boolean existsForOrg(
        @NotNull BaseEntityHandler<T, U> inheritConfig, @NotNull Long orgId, @NotNull OrgInheritConfigName configType, @NotNull BaseDao<T> repository, Connection c)
        throws SQLException {
        BusinessObject pattern = inheritConfig.newEntity();
        setAttributes(pattern, orgId, inheritConfig.getOrgIdFields());
        long count = ((BaseDao) repository).countMatching(pattern, c);
        // The org config update methods assume one record per org. A count of 0 makes
        // updateOrgConfig insert one first.
        if (count > 1) {
            throw new ConfigLoadException(
                "Found " + count + " configurations of " + configType + " for org with ID '" +
                    orgId + "'. Must be exactly 1!");
        }

        return count > 0;
    }

    /**
     * Delete the configs with the given config name that correspond to the given orgId or tenantId.
     *
     * @param orgId the id of the object to which the loaded configuration shall belong
     * @param configType the name of the config
     * @param deleter the action that deletes the values
     * @param <T> the type of the business object.
     * @param <U> the type of the business logic implementation.
     * @throws SQLException in case of DB errors.
     * @throws ServiceException in case of erroneous or missing entries in LC terms.
     * @throws RestException in case of wrong REST requests.
     */
    public <T extends BusinessObject, U extends BaseDao<T>>
        void deleteConfigWith(
        @NotNull Long orgId, @NotNull OrgInheritConfigName configType, Callback<OrgIdWrapper> deleter, Connection c)
        throws RestException, SQLException, ServiceException {
        Objects.requireNonNull(orgId,
            () -> "Cannot delete config '"+ configType+"'. OrgId is null.");
        Objects.requireNonNull(configType,
            () -> "Cannot delete config '"+ configType+"'. ConfigName is null.");
        Objects.requireNonNull(deleter,
            () -> "Cannot delete config '"+ configType+"'. ConfigDeleter is null.");

        if (!OrgDao.isTenant(orgId, c)) {
            // orgId is parent org, delete config for org.
            deleter.accept(OrgIdWrapper.of(orgId));
            return;
        }

        Long checkedOrgId = checkEditable(orgId, configType, c);
        deleter.accept(OrgIdWrapper.of(checkedOrgId));
    }

    /**
     * Deletes the configs matching the given pattern which correspond to the given orgId or tenantId.
     *
     * @param orgId the id of the object to which the loaded configuration shall belong
     * @param configType the name of the config
     * @param config the config defining the query pattern.
     * @param <T> the type of the business object.
     * @param <U> the type of the business logic implementation.
     * @return the amount of deleted entries from the database.
     * @throws SQLException in case of DB errors.
     * @throws ServiceException in case of erroneous or missing entries in LC terms.
     * @throws RestException in case of wrong REST requests.
     */
    public <T extends BusinessObject, U extends BaseDao<T>>
        long deleteConfig(
        @NotNull Long orgId, @NotNull OrgInheritConfigName configType, @NotNull T config, Connection c)
        throws RestException, SQLException, ServiceException {
        Objects.requireNonNull(orgId,
            () -> "Cannot delete config '"+ configType+"'. OrgId is null.");
        Objects.requireNonNull(configType,
            () -> "Cannot delete config '"+ configType+"'. ConfigName is null.");
        Objects.requireNonNull(config,
            () -> "Cannot delete config '"+ configType+"'. Pattern is null.");

        BaseEntityHandler inheritConfig = getConfig(configType);
        checkOrgIdMatches(config, orgId, inheritConfig);

        if (!OrgDao.isTenant(orgId, c)) {
            // orgId is parent org, delete config for org.
            ensureOrgId(config, orgId, inheritConfig);
            // Deletes whatever matches the pattern as completed by ensureOrgId.
            return getRepository(configType).deleteMatching(config, c);
        }

        Long checkedOrgId = checkEditable(orgId, configType, c);
        ensureOrgId(config, checkedOrgId, inheritConfig);
        return getRepository(configType).deleteMatching(config, c);
    }

    /**
     * Deletes the config with the given ID for the given tenant or org id.
     *
     * @param configId the configId to be deleted, can be an id from the tenant or the parent org only.
     * @param orgId the id of the object to which the loaded configuration shall belong.
     * @param configType the name of the config
     * @param <T> the type of the business object.
     * @param <U> the type of the business logic implementation.
     * @throws SQLException in case of DB errors.
     * @throws ServiceException in case of erroneous or missing messages in LC terms.
     * @throws RestException in case of wrong REST requests, e.g. tenant not from org.
     */
    public <T extends BusinessObject, U extends BaseDao<T>>
        void deleteConfigById(
        @NotNull Long configId, @NotNull Long orgId, @NotNull OrgInheritConfigName configType, Connection c)
        throws RestException, SQLException, ServiceException {
        Objects.requireNonNull(configId,
            () -> "Cannot delete config '"+ configType+"' by config id. ConfigId is null.");
        Objects.requireNonNull(orgId,
            () -> "Cannot delete config '"+ configType+"' by config id. OrgId is null.");
        Objects.requireNonNull(configType,
            () -> "Cannot delete config '"+ configType+"' by config id. ConfigName is null.");

        BaseEntityHandler inheritConfig = getConfig(configType);
        if (!inheritConfig.isEnabledInConfig()) {
            throw new ConfigLoadException("Cannot delete config " + configType + " because it does not " +
                "use auto id generation.");
        }

        BusinessObject config = loadConfigById(configId, orgId, configType, c);
        // A config that does not exist is not an error.
        if (config == null) return;

        // A tenant can only delete records whose org id equals its own.
        if (OrgDao.isTenant(orgId, c) && !belongsToOrg(config, orgId, inheritConfig, false)) {
            throw new ConfigLoadException("Cannot delete config " + configType + " because it belongs to a different org.");
        }

        if (!OrgDao.isTenant(orgId, c) && !belongsToOrg(config, orgId, inheritConfig, true)) {
            throw new ConfigLoadException("Cannot delete config " + configType + " because it belongs to a different org.");
        }

        if (OrgDao.isTenant(orgId, c) && !belongsToOrg(config, orgId, inheritConfig, c)) {
            Long checkedOrgId = checkEditable(orgId, configType, c);
            deleteConfigWith(checkedOrgId, configType, entity -> {
                BusinessObject pattern = inheritConfig.newEntity();
                pattern.setId(configId);

                try {
                    getRepository(configType).remove(pattern, c);
                } catch (ServiceException | SQLException e) {
                    throw new ConfigServiceStateException("Cannot delete config by id: " + e.getMessage(), e);
                }

            }, c);

            return;
        }

        // deleteConfigWith repeats the edit check for tenants. The deleter removes the record by
        // id and ignores the record owner it is given.
        deleteConfigWith(orgId, configType, ids -> {
            BusinessObject pattern = inheritConfig.newEntity();
            pattern.setId(configId);

            try {
                getRepository(configType).remove(pattern, c);
            } catch (ServiceException | SQLException e) {
                throw new ConfigServiceStateException("Cannot delete config by id: " + e.getMessage(), e);
            }

        }, c);
    }

    /**
     * Checks whether the config may be changed for the given tenant.
     *
     * @param orgId the tenant id.
     * @param configType the name of the config.
     * @return the given id.
     * @throws SQLException in case of DB errors.
     * @throws ServiceException in case of erroneous or missing messages in LC terms.
     * @throws RestException in case of wrong REST requests, e.g. disabled updates by a tenant.
     */
    private @NotNull <T extends BusinessObject, U extends BaseDao<T>>
        Long checkEditable(@NotNull Long orgId, @NotNull OrgInheritConfigName configType, Connection c)
        throws SQLException, ServiceException, RestException {
        Org tenant = getTenant(orgId, c);
        // Providers annotated with Auditable are never writable by tenants, whatever the
        // inheritance settings say. Parent orgs do not pass through this check.
        if (BaseEntityHandler.hasAnnotation(getConfig(configType), Auditable.class)) {
            throw new ConfigServiceStateException(
                "Cannot update (or delete) config. " +
                    "Changes and updates are disabled by annotation ConfigNotEditable.");
        }
        if (!getInheritanceState(tenant, configType, c).getEditable()) {
            throw new ConfigServiceStateException(
                "Cannot update (or delete) config. Changes and updates are disabled by the parent org.");
        }

        // Returns the given id unchanged, and callers use it as the owner of the write.
        return orgId;
    }

    private <T extends BusinessObject, U extends BaseDao<T>> void checkOrgIdMatches(
        T config, @NotNull Long orgId, BaseEntityHandler<T, U> inheritConfig) {
        for (String orgIdField : inheritConfig.getOrgIdFields()) {
            Long orgIdFromConfig = getAttributeAs(config, orgIdField, Long.class);
            // Null org id values in the pattern are accepted and filled in later by the callers;
            // only a different non-null value is rejected. Values are converted to Long before
            // comparing.
            if (orgIdFromConfig != null && !orgIdFromConfig.equals(orgId)) {
                throw new ConfigLoadException("The config pattern contains a value for the org id which does not match the " +
                    "org/tenant id (orgIdFromConfig=" + orgIdFromConfig + ", orgOrTenantId=" + orgId + ")");

            }
        }
    }

    /**
     * Returns true for the org's own records and false for records of the tenant's parent org, and
     * throws for any other owner.
     */
    private <T extends BusinessObject, U extends BaseDao<T>> boolean belongsToOrg(
        @NotNull T config, @NotNull Long orgId, @NotNull BaseEntityHandler<T, U> inheritConfig, Connection c)
        throws SQLException, ServiceException {

        // The first non-null value among the provider's org id fields is used.
        Long orgIdFromConfig = getAttribute(config, inheritConfig.getOrgIdFields(), Long.class);
        if (orgIdFromConfig == null) {
            // A config type without any org id attribute belongs to every org. If the attributes
            // exist but are all null, the warning is logged and the checks below run with null.
            // That throws for orgs and for tenants whose parent id is set.
            if (Collections.disjoint(Arrays.asList(config.defAttributes()), inheritConfig.getOrgIdFields())) {
                return true;
            }

            Logger.logWarning("The loaded config '" + inheritConfig.getServiceType() + "' " +
                "(" + config + ")" +
                " with ID '" + config.getId() + "' does not have an attribute orgId " +
                "to check whether it belongs to the org/tenant '" + orgId + "'.");
        }

        if (Objects.equals(orgId, orgIdFromConfig)) {
            return true;
        }

        if (!OrgDao.isTenant(orgId, c)) {
            throw new ConfigLoadException("The loaded config '" + inheritConfig.getServiceType() +
                "' belongs to a different org.");
        }

        if (!Objects.equals(getTenant(orgId, c).getParentId(), orgIdFromConfig)) {
            throw new ConfigLoadException("The loaded config '" + inheritConfig.getServiceType() +
                "' does not belong to the parent org of the tenant with Id '" + orgId + "'.");
        }

        return false;
    }

    /**
     * A pure comparison with no database access and no exception. allowNullRef decides whether a
     * record without an org id value counts as the org's own.
     */
    private <T extends BusinessObject, U extends BaseDao<T>> boolean belongsToOrg(
        T config, @NotNull Long orgId, @NotNull BaseEntityHandler<T, U> inheritConfig, boolean allowNullRef) {

        Long orgIdFromConfig = getAttribute(
            config, inheritConfig.getOrgIdFields(), Long.class);

        if (allowNullRef && orgIdFromConfig == null) {
            return true;
        }

        return orgIdFromConfig != null && orgIdFromConfig.equals(orgId);
    }

    @Nullable
    private
        <T extends BusinessObject, U extends BaseDao<T>>
        T applyInheritanceToOne(BaseEntityHandler<T, U> inheritConfig,
                           @Nullable T config, @NotNull Long orgId, Connection c) throws ServiceException, SQLException {
        if (config == null) return config;
        // Collections.singletonList cannot change size. This works because applyInheritanceToList
        // only mutates the elements and returns the same list, so get(0) is the given config.
        return applyInheritanceToList(inheritConfig, Collections.singletonList(config), orgId, c)
            .get(0);
    }

    @NotNull
    private
        <T extends BusinessObject, U extends BaseDao<T>>
        List<T> applyInheritanceToList(BaseEntityHandler<T, U> inheritConfig,
                               @NotNull List<T> entities, @NotNull Long orgId, Connection c) throws ServiceException, SQLException {
        // Entries are marked read-only from their stored "orgid" value before the org id fields
        // are overwritten with orgId. After that overwrite, a parent record looks like the
        // tenant's own, and the read-only flag is the only trace of where it came from, so this
        // order must stay.
        for (T entry : entities) {
            Long entryOrgId = getAttributeAs(entry, "orgid", Long.class);

            // records of another org are read-only
            if (entryOrgId != null && !entryOrgId.equals(orgId)) {
                entry.setReadOnly(true);
            }

            setAttributeValues(entry, orgId, inheritConfig.getOrgIdFields());
        }
        // Audit fields are set to the admin id of orgId, which may be null. It is loaded once for
        // all entries and cached.
        if (!inheritConfig.getAuditFields().isEmpty()) {
            Long adminId = getTenantAdminId(orgId, c);
            for (String auditField : inheritConfig.getAuditFields()) {
                entities.forEach(entry -> setAttributeValue(entry, adminId, auditField));
            }
        }

        mapIdsForList(inheritConfig.getExtraFields(), entities, orgId, c);
        mapGenericIdsForList(inheritConfig.getIgnoredFields(), entities, orgId, c);

        // Each field updater receives orgId and the current value, and its result replaces that
        // value. Updaters run after the group ids have been mapped.
        for (Map.Entry<String, BiFunction<Long, Object, Object>> entry : inheritConfig.getFieldUpdaters().entrySet()) {
            for (T config : entities) {
                Object oldValue = getAttribute(config, entry.getKey());
                setAttribute(config, entry.getValue().apply(orgId, oldValue), entry.getKey());
            }
        }

        // prepareEntity runs only for tenants; parent orgs get the entities after the steps above.
        if (OrgDao.isTenant(orgId, c)) {
            entities.forEach(inheritConfig::prepareEntity);
        }

        return entities;
    }

    private<T extends BusinessObject> void mapIdsForList(
        @NotNull List<String> field, @NotNull List<T> entries,
        @NotNull Long orgId, Connection c) {
        for (T entity : entries) {
            mapIdFields(field, entity, orgId, c);
        }
    }

    private
    <T extends BusinessObject> boolean mapIdFields(
        @NotNull List<String> field, @NotNull T entity, @NotNull Long orgId, Connection c) {

        boolean result = true;
        // An id that cannot be mapped keeps the parent org's value and only turns the result
        // false, which mapIdsForList discards. mapUserGroupIdSet, in contrast, drops such ids.
        for (String attr : field) {
            Long id = getAttributeAs(entity, attr, Long.class);

            if (id == null) continue;

            id = mapUserGroupId(id, orgId, c);
            if (id == null) {
                result = false;
                continue;
            }

            setAttribute(entity, id, attr);
        }

        return result;
    }

    private<T extends BusinessObject> void mapGenericIdsForList(
        @NotNull List<String> field, @NotNull List<T> entries,
        @NotNull Long orgId, Connection c) {
        for (T entity : entries) {
            mapGenericIds(field, entity, orgId, c);
        }
    }

    private
    <T extends BusinessObject> boolean mapGenericIds(
        @NotNull List<String> field, @NotNull T entity, @NotNull Long orgId, Connection c) {

        boolean result = true;
        for (String attr : field) {
            Long id = getAttributeAs(entity, attr, Long.class);

            if (id == null) continue;

            id = mapGenericUserGroupId(id, orgId, c);
            if (id == null) {
                result = false;
                continue;
            }

            setAttribute(entity, id, attr);
        }

        return result;
    }

    private<T extends BusinessObject> void setAttributeValue(
        @NotNull T config, Long orgId, @NotNull String attr) {
        setAttribute(config, orgId, attr);
    }

    private<T extends BusinessObject> void setAttributeValues(
        @NotNull T config, Long orgId, @NotNull List<String> attributeNames) {
        setAttributes(config, orgId, attributeNames);
    }

    private<T extends BusinessObject> void ensureOrgId(
        @NotNull T config, @NotNull Long orgId, BaseEntityHandler<T, ?> inheritConfig) {
        // The org id fields are always set, also for a pattern that already has an id, so the
        // pattern only matches records of orgId.
        setAttributeValues(config, orgId, inheritConfig.getOrgIdFields());
    }

    private <T extends BusinessObject> void setAttributes(
        @NotNull T config, Long orgId, List<String> attributeNames) {
        for (String orgIdField : attributeNames) {
            setAttribute(config, orgId, orgIdField);
        }
    }

    private<T extends BusinessObject> void setAttribute(
        T config, Object value, @NotNull String orgIdField) {
        // A missing setter is ignored silently, so names the entity type does not have are
        // skipped. The value is converted to the setter's first parameter type.
        Method setter = ChatbotPropertyNames.findSetter(config, orgIdField);
        if (setter == null) return;

        Class<?> type = setter.getParameterTypes()[0];
        try {
            setter.invoke(config, ObjectUtils.convert(value, type));
        } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
            throw new ConfigServiceStateException("Cannot set attribute in field " +
                orgIdField + ": " + e.getMessage(), e);
        }
    }

    @Nullable
    private<T extends BusinessObject>
        Object getAttribute(T config, String attr) {
        Method getter = ChatbotPropertyNames.findGetter(config, attr);
        if (getter == null) return null;

        Object result;
        try {
            result = getter.invoke(config);
        } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
            throw new ConfigServiceStateException("Cannot get attribute in field " +
                attr + ": " + e.getMessage(), e);
        }

        return result;
    }

    @Nullable
    private<T extends BusinessObject, R>
        R getAttribute(T config, List<String> attributeNames, Class<R> attributeType) {
        // Fields are tried in order, and the first non-null value wins.
        for (String attr : attributeNames) {
            R result = getAttributeAs(config, attr, attributeType);
            if (result != null) return result;
        }

        return null;
    }

    @Nullable
    private<T extends BusinessObject, R>
        R getAttributeAs(T config, String attr, Class<R> attributeType) {
        Method getter = ChatbotPropertyNames.findGetter(config, attr);
        if (getter == null) return null;

        Object result;
        try {
            result = getter.invoke(config);
            // The class must match exactly; any other value, including a subclass instance, goes
            // through ObjectUtils.convert.
            if (result == null || result.getClass() == attributeType) {
                return (R) result;
            }

            return (R) ObjectUtils.convert(result, attributeType);
        } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
            throw new ConfigServiceStateException("Cannot get attribute in field " +
                attr + ": " + e.getMessage(), e);
        }
    }

    private void checkParentOrg(@NotNull Long orgId, @NotNull Long tenantId, String action, Connection c) {
        // Equal ids pass without database access. Otherwise tenantId must be a tenant, or
        // getTenant throws, and its parent must be orgId.
        if (Objects.equals(orgId, tenantId)) return;

        Org tenant = getTenant(tenantId, c);
        if (tenant.getParentId() == null || !tenant.getParentId().equals(orgId)) {
           throw new ConfigServiceStateException(action + ": the org is not the parent of the tenant " +
               "(org: " + orgId + ", tenant: " + tenant.getId() + ", parent: " + tenant.getParentId() + ").");
        }
    }

    /**
     * Maps a user group of the parent org to the tenant's group with the same name. Returns null
     * when the parent group or the same-named tenant group is missing, and throws when the group
     * belongs to an org that is neither the tenant nor its parent.
     */
    private @Nullable Long mapUserGroupId(@NotNull Long parentGroupId, @NotNull Long orgId, Connection c) {
        Objects.requireNonNull(parentGroupId, "Cannot map user group id from parent org to tenant. Parent org user group ID is null.");
        Objects.requireNonNull(orgId, "Cannot map user group id from parent org to tenant. Tenant ID is null.");

        UserGroup parentOrgUserGroup;
        try {
            parentOrgUserGroup = DaoFactory.getDao(UserGroupDao.class).findById(parentGroupId, c);
        } catch (SQLException e) {
            throw new ConfigServiceStateException("Could not load usergroup from org: " + e.getMessage(), e);
        }

        if (parentOrgUserGroup == null) {
            Logger.logWarning("Did not find a usergroup with id '" + parentGroupId + "' in org.");
            return null;
        }

        // The ownership check runs before the name lookup, so names from unrelated orgs are never
        // resolved in the tenant.
        checkParentOrg(parentOrgUserGroup.getOrgId(), orgId, "Cannot load user group", c);

        UserGroup tenantUserGroup;
        try {
            tenantUserGroup = DaoFactory.getDao(UserGroupDao.class).findByName(parentOrgUserGroup.getName(), orgId, c);
        } catch (SQLException e) {
            throw new ConfigServiceStateException("Could not load usergroup from tenant: " + e.getMessage(), e);
        }

        if (tenantUserGroup == null) {
            Logger.logWarning("Did not find a usergroup with name '" + parentOrgUserGroup.getName() + "' in tenant with ID '" + orgId + "'.");
            return null;
        }

        return tenantUserGroup.getId();
    }

    private @Nullable Long mapGenericUserGroupId(@NotNull Long parentGroupId, @NotNull Long orgId, Connection c) {
        Objects.requireNonNull(parentGroupId, "Cannot map generic user group id from parent org to tenant. Parent org generic user group ID is null.");
        Objects.requireNonNull(orgId, "Cannot map generic user group id from parent org to tenant. Tenant ID is null.");

        GenericUserGroup parentOrgGeneric;
        try {
            parentOrgGeneric = DaoFactory.getDao(GenericUserGroupDao.class).findById(parentGroupId, c);
        } catch (SQLException e) {
            throw new ConfigServiceStateException("Could not load generic usergroup from org: " + e.getMessage(), e);
        }

        if (parentOrgGeneric == null) {
            Logger.logWarning("Did not find a generic usergroup with id '" + parentGroupId + "' in org.");
            return null;
        }

        GenericUserGroup tenantGeneric = mapGenericUserGroup(parentOrgGeneric, orgId, c);
        if (tenantGeneric == null) {
            Logger.logWarning("Could not map the generic usergroup with id '" + parentGroupId + "' in org to a generic user group in tenant.");
            return null;
        }

        return tenantGeneric.getId();
    }

    public @Nullable GenericUserGroup mapGenericUserGroup(
        @NotNull GenericUserGroup parentOrgGeneric, @NotNull Long orgId, Connection c) {
        Objects.requireNonNull(parentOrgGeneric, "Cannot map generic user group from parent org to tenant. Generic user group ID is null.");
        Objects.requireNonNull(orgId, "Cannot map generic user group from parent org to tenant. Tenant ID is null.");

        // A group already owned by orgId is returned unchanged, which also covers parent orgs
        // mapping their own groups.
        if (Objects.equals(parentOrgGeneric.getOrgId(), orgId)) {
            return parentOrgGeneric;
        }

        checkParentOrg(parentOrgGeneric.getOrgId(), orgId, "Cannot load generic user group", c);

        // type 2 references an external user group
        if (parentOrgGeneric.getTypeId().intValue() == 2) {
            Logger.logDebug("Cannot map a generic user group referencing an external usergroup '" + parentOrgGeneric +
                    "' from parent org '" + parentOrgGeneric.getOrgId() + "' to tenant '" + orgId + "'.");
            // Returning null makes callers skip such groups or keep the parent's id.
            return null;
        }

        // Resolution goes by name: parent generic group, then the name of its local user group,
        // then the tenant user group with that name, then the tenant generic group that refers to
        // it.
        String parentUserGroupName;
        try {
            parentUserGroupName = DaoFactory.getDao(GenericUserGroupDao.class).getGroupName(parentOrgGeneric.getId(), c);
        } catch (ServiceException | SQLException e) {
            throw new ConfigServiceStateException("Could not get name of referenced local usergroup from org: " + e.getMessage(), e);
        }

        UserGroup tenantUserGroup;
        try {
            tenantUserGroup = DaoFactory.getDao(UserGroupDao.class).findByName(parentUserGroupName, orgId, c);
        } catch (SQLException e) {
            throw new ConfigServiceStateException("Could not load usergroup from tenant: " + e.getMessage(), e);
        }

        if (tenantUserGroup == null) {
            Logger.logWarning("Did not find a local usergroup with name '" + parentUserGroupName + "' in tenant with ID '" + orgId + "' " +
                "to map the generic user group id.");
            return null;
        }

        try {
            return DaoFactory.getDao(GenericUserGroupDao.class).lookupByReference(
                Long.valueOf(1L), tenantUserGroup.getId(), orgId, c);
        } catch (ServiceException ex) {
            throw new ConfigServiceStateException("Could not load generic usergroup from tenant: " + ex.getMessage(), ex);
        }
    }

    public @NotNull List<GenericUserGroup> getMappedGenericUserGroups(
        @NotNull List<? extends GenericUserGroupMapping> parentOrgMappings, @NotNull Long orgId, Connection c)
        throws ServiceException, SQLException, RestException {
        GenericUserGroup genericUserGroup;
        boolean orgIsTenant = OrgDao.isTenant(orgId, c);

        List<GenericUserGroup> forTenant = new ArrayList<>(parentOrgMappings.size());
        for (GenericUserGroupMapping mapping : parentOrgMappings) {
            genericUserGroup = DaoFactory.getDao(GenericUserGroupDao.class).findById(mapping.getGenericUserGroupId(), c);

            // Mappings to groups that no longer exist are left out.
            if (genericUserGroup == null) continue;

            // A group of another org is accepted only if orgId is a tenant of that org.
            if (!genericUserGroup.getOrgId().equals(orgId)) {
                if (!isTenantOfParent(genericUserGroup.getOrgId(), orgId, c)) {
                    throw new RestException("Cannot get generic usergroup mapping details (" + mapping.getIdName() + ") " +
                            "as it is linked to another group of a different org.");
                }
            }

            genericUserGroup = mapGenericUserGroup(genericUserGroup, orgId, c);

            // Groups that cannot be mapped to the tenant are left out.
            if (genericUserGroup == null) continue;

            // For tenants, groups with reserved names are left out; parent orgs get all groups.
            if (!orgIsTenant || OrgTenantUtils.isNotReservedName(genericUserGroup.getName())) {
                forTenant.add(genericUserGroup);
            }
        }

        return forTenant;
    }

    public Set<Long> getUserGroupIds(@NotNull Long templateId, @NotNull Long orgId, Connection c)
        throws SQLException, ServiceException {
        GroupTemplateDao dao = DaoFactory.getDao(GroupTemplateDao.class);

        if (!OrgDao.isTenant(orgId, c)) {
            GroupTemplate template = dao.findByIdForOrg(templateId, orgId, c);
            if (template == null) {
                return Collections.emptySet();
            }

            return template.getUserGroupIdSet();
        }

        GroupTemplate template = dao.findById(templateId, c);
        if (template == null) {
            return Collections.emptySet();
        }

        // A tenant may use its own group templates and those of its parent org.
        checkParentOrg(template.getOrgId(), orgId, "Cannot load group template", c);
        dao.refreshUserGroups(template, c);
        return mapUserGroupIdSet(template.getUserGroupIdSet(), orgId, c);
    }

    public Set<Long> mapUserGroupIdSet(Set<Long> parentIds, @NotNull Long tenantId, Connection connection) {
        if (!OrgDao.isTenant(tenantId, connection)) return parentIds;

        // Ids with no same-named group in the tenant are dropped, so the result can be smaller
        // than parentIds. For a parent org the given set itself is returned.
        return parentIds.stream()
                .map(id -> mapUserGroupId(id, tenantId, connection))
                .filter(Objects::nonNull)
                .collect(Collectors.toSet());
    }

    public @Nullable Long mapToTenant(Long parentGroupId, @NotNull Long orgId, Connection connection) {
        // A parent org gets the id as given. For a tenant, null means the group cannot be mapped,
        // and a null parentGroupId fails in mapGenericUserGroupId.
        if (!OrgDao.isTenant(orgId, connection)) return parentGroupId;

        return mapGenericUserGroupId(parentGroupId, orgId, connection);
    }

    public <T extends BusinessObject, U extends BaseDao<T>> long deleteByOrg(
        @NotNull Long orgId, @NotNull OrgInheritConfigName configType, Connection connection)
        throws ServiceException, SQLException {
        BaseEntityHandler inheritConfig = getConfig(configType);

        // The pattern has only the org id fields set, so it matches every record of the org. No
        // inheritance and no edit check apply.
        return deleteWithRepository(orgId, configType, () -> getRepository(configType), inheritConfig.newEntity(), connection);
    }

    public <T extends BusinessObject, U extends BaseDao<T>> long deleteWithRepository(
        @NotNull Long orgId, @NotNull OrgInheritConfigName configType, @NotNull Supplier<BaseDao<T>> repository, T configEntity, Connection connection)
        throws ServiceException, SQLException {
        BaseEntityHandler inheritConfig = getConfig(configType);
        // configEntity is modified in place before being used as the pattern.
        setAttributes(configEntity, orgId, inheritConfig.getOrgIdFields());

        return repository.get().deleteMatching(configEntity, connection);
    }

    public <T extends BusinessObject, U extends BaseDao<T>> List<T> findByOrg(
        @NotNull Long orgId, @NotNull OrgInheritConfigName configType, Connection connection)
        throws SQLException {
        BaseEntityHandler inheritConfig = getConfig(configType);

        return findWithRepository(orgId, configType, () -> getRepository(configType), (T) inheritConfig.newEntity(), connection);
    }

    public <T extends BusinessObject, U extends BaseDao<T>>  List<T> findWithRepository(
        @NotNull Long orgId, @NotNull OrgInheritConfigName configType, @NotNull Supplier<BaseDao<T>> repository, T configEntity, Connection connection)
        throws SQLException {
        BaseEntityHandler inheritConfig = getConfig(configType);
        setAttributes(configEntity, orgId, inheritConfig.getOrgIdFields());

        return repository.get().findMatching(configEntity, connection);
    }

    public static boolean isTenantOfParent(@NotNull Long parentId, @NotNull Long tenantId, Connection connection) {
        Objects.requireNonNull(parentId, "Cannot check tenant and inheritance. OrgId is null.");
        Objects.requireNonNull(tenantId, "Cannot check tenant and inheritance. TenantId is null.");

        // A tenant is never a parent. The result is also false when tenantId is not a tenant or
        // belongs to another parent.
        if (OrgDao.isTenant(parentId, connection)) return false;

        if (!OrgDao.isTenant(tenantId, connection)) return false;

        Org tenant = getTenant(tenantId, connection);
        if (tenant.getParentId() == null || !tenant.getParentId().equals(parentId)) {
            return false;
        }

        return true;
    }

    private static class SettingKey extends CacheKey {
        private Long orgId;
        private String name;

        /**
         * The key's parts are orgId and name, and instances are obtained through
         * CacheKey.getOrCreate.
         */
        public static SettingKey create(@NotNull Long orgId, @NotNull String name) {
            return (SettingKey) CacheKey.getOrCreate(orgId, name,
                () -> {
                    SettingKey key = new SettingKey();
                    key.orgId = orgId;
                    key.name = name;
                    return key;
                });
        }

        @Override
        protected Object[] getKeyParts() {
            return new Object[] { orgId, name };
        }
    }

    private static class ConfigKey extends CacheKey {
        private Long orgId;
        private String name;

        /**
         * The key uses the config type's name, so cached inherit settings are per org and config
         * name.
         */
        public static ConfigKey create(@NotNull Long orgId, @NotNull OrgInheritConfigName configType) {
            return create(orgId, configType.getName());
        }

        public static ConfigKey create(@NotNull Long orgId, @NotNull String name) {
            return (ConfigKey) CacheKey.getOrCreate(orgId, name,
                () -> {
                    ConfigKey key = new ConfigKey();
                    key.orgId = orgId;
                    key.name = name;
                    return key;
                });
        }

        @Override
        protected Object[] getKeyParts() {
            return new Object[] { orgId, name };
        }
    }

}
