/*
 * Reads and writes an organization's contact directory settings, and substitutes the enum default
 * for any setting that has no stored entry. Reads go through dataService under the
 * CONTACT_DIR_CONFIG name on the injected connection: getAllConfigs merges defaults with stored
 * entries, getConfig resolves one setting, and getSearchScopes and the is-methods turn the
 * resulting strings into flags. Writes go through updateConfigs, which gives
 * dataService.updateConfigWith one callback per entry. Each callback deletes the matching rows,
 * saves a new one through the repository and, when auto-accept is switched on, accepts all
 * existing contact requests of the org.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.mobile.bo.ContactDirConfig;

/**
 * Service which provides configuration values set for the contact directory.
 */
@ServiceComponent(
     type = ApplicationType.IDSERVER,
     scope = ServiceScope.REQUEST,
     async=true
)
public class ContactDirConfigService {
    @Injected
    private OrgConfigInheritance dataService;

    @Injected
    private ContactRequestRepository contactRequestService;

    /**
     * The same connection is passed to every dataService and repository call in this class, so all
     * reads and writes of one request use it.
     */
    @Injected
    private Connection connection;

    /**
     * Enum containing names for CONTACT_DIR_CONFIG configuration parameters
     */
    public enum ContactDirSetting{
        /**
         * Every default is the string "true", so a setting with no stored entry reads as enabled.
         */
        ALLOW_ORG_SHARE(Boolean.toString(true)),
        USER_SEARCH_TENANT(Boolean.toString(true)),
        USER_SEARCH_CONTINGENT(Boolean.toString(true)),
        USER_SEARCH_CONTACT_DIR(Boolean.toString(true)),
        COLLECT_CONTACTS(Boolean.toString(true)),
        AUTO_ACCEPT_CONTACT_REQUESTS(Boolean.toString(true));

        private final String defaultValue;

        ContactDirSetting(@NotNull String defaultValue) {
            Objects.requireNonNull(defaultValue, "ContactDirConfigValue: defaultValue must not be null");
            this.defaultValue = defaultValue;
        }

        /**
         * Returns the value used when no configuration is stored for this setting.
         *
         * @return Default value of this setting.
         */
        public String getDefaultValue() {
            return defaultValue;
        }
    }

    /**
     * @return List of all ConfigBOs which are available for the given org or fallback.
     */
    @NotNull
    public List<ContactTitleTO> getAllConfigs(@NotNull Long orgId) throws SQLException, RestException, ServiceException {
        // These are the entries dataService returns for this org; the code below only adds
        // defaults for settings that are absent from this list.
        List<BusinessObject> objects = dataService.getConfigListByOrg(orgId, OrgInheritConfigName.CONTACT_DIR_CONFIG, connection);
        List<BusinessObject> finalList = new ArrayList<>();
        // Names are compared exactly with the enum constant names, so a stored entry whose name
        // differs only in case does not suppress the default.
        Set<String> names = objects.stream().map(BusinessObject::getName).collect(Collectors.toSet());

        // add default values
        for (ContactDirSetting configName : ContactDirSetting.values()) {
            if (!names.contains(configName.name())) {
                ContactDirConfig cfg = new ContactDirConfig();
                cfg.setOrgId(orgId);
                cfg.setName(configName.name());
                cfg.setValue(configName.getDefaultValue());

                finalList.add(cfg);

            }
        }

        // Defaults come first, then every stored entry. For example, with only ALLOW_ORG_SHARE
        // stored, the list holds five defaults followed by that one entry.
        finalList.addAll(objects);

        // getSearchScopes keys the converted list by title and reads each description as the
        // value.
        return BaseTransferObject.convertList(finalList, ContactTitleTO::new);
    }

    /**
     * @return Configuration Data of mapped ContactDirConfig to ContactTitleTO.
     */
    @NotNull
    public ContactTitleTO getConfig(@NotNull Long orgId, ContactDirSetting name) throws RestException {
        Objects.requireNonNull(orgId, "get: orgId must not be null");

        // Only the name is set on this pattern object; the org is passed to the lookup as its own
        // argument.
        ContactDirConfig example = new ContactDirConfig();
        example.setName(name.name());
        ContactDirConfig result;

        try {
            result = dataService.getConfigByPattern(orgId, OrgInheritConfigName.CONTACT_DIR_CONFIG, example, connection);
        } catch (SQLException | ServiceException | RestException e) {
            throw new RestException("ContactDirConfigService: Error while trying to get ContactDirConfig with name "
                + name.name() + "Reason: " + e.getMessage(), e);
        }

        // A null result means nothing matched. The fallback has the same shape as a stored entry:
        // id is the orgId, title is the setting name and description is the default value.
        if (result != null) {
            return BaseTransferObject.copyFromBusinessObject(result, new ContactTitleTO());
        } else {
            ContactTitleTO toReturn = new ContactTitleTO();
            toReturn.setId(orgId);
            toReturn.setTitle(name.name());
            toReturn.setDescription(name.getDefaultValue());

            return toReturn;
        }
    }

    /**
     * Returns the search scopes that are enabled for the given org.
     *
     * @param orgId Id of organization to query configuration of.
     * @return Set of sources to include in the UI search.
     */
    @NotNull
    public Set<ContactSource> getSearchScopes(@NotNull Long orgId) throws ServiceException {
        // Starts empty; each of the three search flags below can add one source.
        Set<ContactSource> set = EnumSet.noneOf(ContactSource.class);
        Map<String, String> config;

        try {
            // Collectors.toMap throws IllegalStateException if two entries share a title, for
            // example duplicate stored rows for one setting, and this is not caught here.
            config = getAllConfigs(orgId).stream().collect(Collectors.toMap(ContactTitleTO::getTitle, ContactTitleTO::getDescription));
        } catch (SQLException | RestException | ServiceException e) {
            throw new ServiceException("Could not get search scopes from ContactDirConfigs", e);
        }

        // Boolean.parseBoolean ignores case and treats anything other than "true" as false. Stored
        // "TRUE" enables the scope; "yes", "1" or "null" disable it.
        if(Boolean.parseBoolean(config.getOrDefault(ContactDirSetting.USER_SEARCH_CONTACT_DIR.name(), ContactDirSetting.USER_SEARCH_CONTACT_DIR.getDefaultValue()))){
            set.add(ContactSource.ADDRESSBOOK);
        }

        if(Boolean.parseBoolean(config.getOrDefault(ContactDirSetting.USER_SEARCH_CONTINGENT.name(), ContactDirSetting.USER_SEARCH_CONTINGENT.getDefaultValue()))){
            set.add(ContactSource.CONTINGENT);
        }

        if(Boolean.parseBoolean(config.getOrDefault(ContactDirSetting.USER_SEARCH_TENANT.name(), ContactDirSetting.USER_SEARCH_TENANT.getDefaultValue()))){
            set.add(ContactSource.TENANT);
        }

        return set;
    }

    /**
     * Updates the given configurations; existing entries with the same names are replaced.
     *
     * @param orgId Id of the organization.
     * @param userId Id of the user making the change.
     * @param values New values of the configurations.
     */
    public void updateConfigs(@NotNull Long orgId, @NotNull Long userId, @NotNull Map<String, Object> values) throws ServiceException, SQLException, RestException {
        Objects.requireNonNull(orgId, "updateConfigs: orgId must not be null");
        Objects.requireNonNull(values, "updateConfigs: values must not be null");

        // Entries are applied one at a time. If one fails, the remaining entries are not applied,
        // while earlier ones have already been written.
        for (Map.Entry<String, Object> valuesToUpdate : values.entrySet()) {
            // valueOf is case-sensitive and throws IllegalArgumentException for unknown keys, so
            // "allow_org_share" is rejected. It also ensures only canonical setting names are
            // stored.
            ContactDirSetting setting = ContactDirSetting.valueOf(valuesToUpdate.getKey());
            // String.valueOf turns Boolean.FALSE into "false" and a null map value into the string
            // "null", which later reads as false.
            String value = String.valueOf(valuesToUpdate.getValue());

            dataService.updateConfigWith(orgId, OrgInheritConfigName.CONTACT_DIR_CONFIG,
                (OrgIdWrapper valueWrapper) -> {
                    try {
                        updateContactDirConfigForOrg(orgId, userId, setting.name(), value);
                    } catch (ServiceException e) {
                        throw new ConfigServiceStateException("Could not update ContactDirConfig. Reason: " + e.getMessage(), e);
                    }
                }, connection);
        }
    }

    /**
     * Sets ContactDirConfig for the specified organization and deletes the one previously saved.
     *
     * @param orgId ContactDirConfig belongs to.
     * @param userId User id.
     * @param name  Key name of the configured value.
     * @param value Value to be saved.
     */
    private final void updateContactDirConfigForOrg(@NotNull Long orgId, @NotNull Long userId, @NotNull String name, @Nullable String value) throws ServiceException {
        Objects.requireNonNull(orgId, "updateContactDirConfigForOrg: orgId must not be null");
        Objects.requireNonNull(userId, "updateContactDirConfigForOrg: userIdId must not be null");
        Objects.requireNonNull(name, "updateContactDirConfigForOrg: name must not be null");
        long cnt;
        ContactDirConfig config = new ContactDirConfig();
        config.setOrgId(orgId);
        config.setName(name);

        try {
            // The pattern matches on org and name, so every earlier row for this setting is
            // removed before the insert. The count is 0 the first time a setting is written.
            cnt = getConfigRepository().deleteMatching(config, connection);
        } catch (ServiceException | SQLException e) {
            throw new ServiceException("Cannot delete existing entries in ContactDirConfig for '" + name + "'.", e);
        }

        Logger.logSevere("Deleted " + cnt + " entries in ContactDirConfig to store a new entry for '" + name + "'.");
        ContactDirConfig updated = new ContactDirConfig();
        updated.setOrgId(orgId);
        updated.setUserId11(userId);
        updated.setName(name);
        updated.setValue(value);
        // The modified date is taken at the moment the replacement row is built.
        updated.setModifiedDate(new Date());

        try {
            getConfigRepository().save(updated, connection);
        } catch (DatabaseException | ServiceException | SQLException e) {
            throw new ServiceException("Cannot insert entry in ContactDirConfig for '"
                + name + "': " + e.getMessage(), e);
        }

        // Requests are accepted only when the value is exactly lowercase "true". Turning the
        // setting off leaves existing requests unchanged, and a value such as "TRUE" is saved
        // without triggering acceptance.
        if(name.equalsIgnoreCase(ContactDirSetting.AUTO_ACCEPT_CONTACT_REQUESTS.name())){
            if(Boolean.toString(true).equals(value)){
                setAllContactRequestsToAccepted(orgId);
            }
        }

    }

    /**
     * Returns repository capable of getting and storing objects from table ContactDirConfig.
     *
     * @return Obtained repository for ContactDirConfig.
     */
    private static ContactDirConfigRepository getConfigRepository() {
        // The cast throws ClassCastException if the repository registered for ContactDirConfig is
        // not a ContactDirConfigRepository.
        return (ContactDirConfigRepository) OrgConfigInheritance.getRepository(ContactDirConfig.class);
    }

    /**
     * Deletes all objects belonging to the given organization from the database.
     */
    public long deleteConfigsForOrg(@NotNull Long orgId) throws SQLException, ServiceException {
        Objects.requireNonNull(orgId, "ContactDirConfigService: Cannot deleteObjectsForOrg: orgId is null");

        // Returns the count reported by dataService for the removed CONTACT_DIR_CONFIG entries of
        // this org.
        return dataService.deleteByOrg(orgId, OrgInheritConfigName.CONTACT_DIR_CONFIG, connection);
    }

    /**
     * @return List of default ContactDirConfig bos.
     */
    @NotNull
    public static List<ContactDirConfig> getDefaultConfigs(@NotNull Long orgId) {
        // Builds one unsaved entry per enum constant with its default value, six in all, without
        // reading the database.
        Objects.requireNonNull(orgId, "getDefaultConfigs: orgId must not be null");
        List<ContactDirConfig> defaultConfigs = new ArrayList<>();

        for (ContactDirSetting configName : ContactDirSetting.values()) {
            ContactDirConfig cfg = new ContactDirConfig();
            cfg.setOrgId(orgId);
            cfg.setName(configName.name());
            cfg.setValue(configName.getDefaultValue());

            defaultConfigs.add(cfg);
        }

        return defaultConfigs;
    }

    /**
     * Returns whether the collection is allowed.
     */
    public boolean isCollectionAllowed(@NotNull Long orgId) throws RestException {
        Objects.requireNonNull(orgId, "ContactDirConfigService.isCollectionAllowed: orgId must not be null");
        // getConfig falls back to the default "true" when nothing is stored, so collection is
        // allowed unless the stored value parses as false.
        ContactTitleTO setting = getConfig(orgId, ContactDirSetting.COLLECT_CONTACTS);

        return Boolean.parseBoolean(setting.getDescription());
    }

    /**
     * Indicates if a new contact request should be accepted automatically.
     */
    public boolean isAutoAcceptContactRequests(@NotNull Long orgId) throws RestException {
        Objects.requireNonNull(orgId, "ContactDirConfigService.isAutoAcceptContactRequests: orgId must not be null");
        // Reads the same setting whose switch to "true" in updateContactDirConfigForOrg also
        // accepts the pending requests.
        ContactTitleTO setting = getConfig(orgId, ContactDirSetting.AUTO_ACCEPT_CONTACT_REQUESTS);

        return Boolean.parseBoolean(setting.getDescription());
    }

	/**
	 * Called only after the new auto-accept value has been saved; a DaoException is rethrown as
	 * ServiceException, which the update callback then wraps again.
	 */
	private final void setAllContactRequestsToAccepted(@NotNull Long orgId) throws ServiceException {
		Objects.requireNonNull(orgId, "ContactDirConfigService.setAllContactRequestsToAccepted: orgId must not be null");
		
		try {
			contactRequestService.acceptAllContactRequests(orgId);
		} catch (DaoException daoException) {
			throw new ServiceException("Error while trying to accept all existing contact requests", daoException);
		}
	}
}
