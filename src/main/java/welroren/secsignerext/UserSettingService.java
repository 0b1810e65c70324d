package welroren.secsignerext;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import welroren.mobile.bo.SecSignID;
import welroren.secpki.bo.UserSetting;
import welroren.user.bo.UserConfig;

/**
 * Class that manages user specific settings
 */
@ServiceComponent(type = ApplicationType.IDSERVER, scope = ServiceScope.REQUEST, async = false)
public class UserSettingService {

    @Injected
    private UserSettingRepository userSettingRepository;

    @Injected
    private UserConfigService userConfigService;

    @Injected
    private SecSignIdProvider secSignIdService;

    /**
     * Enum of all possible String user settings
     */
    public enum StringSetting {
        /**
         * The constant name is the label stored in the database, so renaming a constant makes
         * existing rows for it unreadable. The code travels with the entry in getAllUserSettings.
         */
        delegate_secsignid("", "96000205");

        private final String defaultValue;
        private final String code;

        StringSetting(String defaultValue, String code) {
            this.defaultValue = defaultValue;
            this.code = code;
        }

        public String getDefaultValue() {
            return this.defaultValue;
        }

        public String getCode() {
            return this.code;
        }
    }

    /**
     * Enum of all possible Boolean user settings
     */
    public enum BooleanSetting {
        /**
         * As with the other enums, the constant name is the stored label. Every default is true,
         * so a user without a stored row counts as enabled.
         */
        suggest_contacts_from_contact_directories(true, "69003000", null),
        email_portal_sharing_invitations(true, "50010105", null),
        email_portal_acceptance_sharing_invitations(true, "50010106", null),
        email_portal_update_shared_folders(true, "50010107", null),
        email_signer_signature_requests(true, "70004839", null),
        email_signer_signing_reminder(true, "70004840", null),
        email_signer_workflow_end(true, "70004841", null),
        email_signer_other_notifications(true, "70004849", "70004850"),
        email_wf_starter_pending_workflows(true, "70004844", null),
        email_wf_starter_workflow_end(true, "70004845", null),
        email_wf_starter_pending_approval(true, "70004846", null),
        email_wf_starter_workflow_refusal(true, "70004853", null),
        email_wf_starter_workflow_deletion(true, "70004847", null),
        email_wf_starter_other_notifications(true, "70004851", "70004852");

        private final Boolean defaultValue;
        private final String code;
        private final String secondaryCode;

        BooleanSetting(Boolean defaultValue, String code, String secondaryCode) {
            this.defaultValue = defaultValue;
            this.code = code;
            this.secondaryCode = secondaryCode;
        }

        public Boolean getDefaultValue() {
            return defaultValue;
        }

        public String getCode() {
            return this.code;
        }
    }

    /**
     * Enum of all possible Numeric user settings
     */
    public enum NumericSetting {
        /**
         * The constant name is the stored label. There is no code, so this setting's entries carry
         * an empty string.
         */
        delegate_contact(1L);

        private final Long defaultValue;

        NumericSetting(Long defaultValue) {
            this.defaultValue = defaultValue;
        }

        public Long getDefaultValue() {
            return this.defaultValue;
        }
    }

    /**
     * Enum of all possible Date user settings
     */
    public enum DateSetting {
        /**
         * The names are stored labels and are also matched, ignoring case, in isUpdateAllowed to
         * gate absence-date updates.
         */
        absence_from_date(null, "96000207"),
        absence_to_date(null, "96000208");

        private final Date defaultDate;
        private final String code;

        DateSetting(Date defaultDate, String code) {
            this.defaultDate = defaultDate;
            this.code = code;
        }

        public String getCode() {
            return this.code;
        }
    }

    /**
     * Reads a user setting as string value.
     *
     * @param setting      User setting to read
     * @param userId       User id
     * @param defaultValue Default value to return if user setting has not been defined
     * @return User setting value, can be null
     */
    public String getStringSetting(StringSetting setting, Long userId, String... defaultValue) throws RestException {
        // Only the first vararg is used; with none, the enum default applies. For example,
        // delegate_secsignid for a user without a row reads as "", while passing null as the
        // default returns null.
        Objects.requireNonNull(setting, "Cannot getStringSetting: setting is null");
        Objects.requireNonNull(userId, "Cannot getStringSetting: userIdId is null");

        // Get setting
        return readSetting(userId, setting.name(), "String", PersonDataTypeConstants.STRING_TYPE, UserSetting::getStringValue, defaultValue.length > 0 ? defaultValue[0] : setting.getDefaultValue());
    }


    /**
     * Reads a user setting as boolean value.
     *
     * @param setting      User setting to read
     * @param userId       User id
     * @param defaultValue Default value to return if user setting has not been defined
     * @return User setting value, can be null
     */
    public Boolean getBooleanSetting(BooleanSetting setting, Long userId, Boolean... defaultValue) throws RestException {
        // For example, email_signer_workflow_end with no stored row reads as true, or false if
        // false is passed. A stored row wins over both.
        Objects.requireNonNull(setting, "Cannot getBooleanSetting: setting is null");
        Objects.requireNonNull(userId, "Cannot getBooleanSetting: userIdId is null");

        // Get setting
        return readSetting(userId, setting.name(), "Boolean", PersonDataTypeConstants.BOOLEAN_TYPE, UserSetting::getBooleanValue, defaultValue.length > 0 ? defaultValue[0] : setting.getDefaultValue());
    }

    /**
     * Reads a user setting as numeric value.
     *
     * @param setting      User setting to read
     * @param userId       User id
     * @param defaultValue Default value to return if user setting has not been defined
     * @return User setting value, can be null
     */
    public Long getNumericSetting(NumericSetting setting, Long userId, Long... defaultValue) throws RestException {
        // A user without a stored row reads as 1 unless another default is passed.
        Objects.requireNonNull(setting, "Cannot getNumericSetting: setting is null");
        Objects.requireNonNull(userId, "Cannot getNumericSetting: userIdId is null");

        // Get setting
        return readSetting(userId, setting.name(), "Numeric", PersonDataTypeConstants.NUMERIC_TYPE, UserSetting::getNumericValue, defaultValue.length > 0 ? defaultValue[0] : setting.getDefaultValue());
    }

    /**
     * @param setting      User setting to read
     * @param userId       User id
     * @param defaultValue Default value to return if user setting has not been defined
     * @return User setting value, can be null
     */
    public Date getDateSetting(DateSetting setting, Long userId, Date... defaultValue) throws RestException {
        // The enum's default date is not consulted. Without an explicit default, a missing row
        // reads as null.
        Objects.requireNonNull(setting, "Cannot getDateSetting: setting is null");
        Objects.requireNonNull(userId, "Cannot getDateSetting: userIdId is null");

        // Get setting
        return readSetting(userId, setting.name(), "Date", PersonDataTypeConstants.DATE_TYPE, UserSetting::getDateValue, defaultValue.length > 0 ? defaultValue[0] : null);
    }

    /**
     * Reads a specific UserSetting
     *
     * @param userId        User id
     * @param label         UserSetting label/key
     * @param type          UserSetting type
     * @param datatypeId    expected UserSetting type id
     * @param valueRetrieve Function to return the UserSetting value for the given type
     * @param defaultValue  default value if the setting has not been defined
     * @param <T>           Datatype which is uder investigation
     */
    private <T> T readSetting(Long userId, String label, String type, Integer datatypeId, Function<UserSetting, T> valueRetrieve, T defaultValue) throws RestException {
        UserSetting userSetting = new UserSetting();
        userSetting.setUserId(userId);
        // Rows are looked up by the lowercased label. The enum constant names are already
        // lowercase, so they pass unchanged.
        userSetting.setLabel(label.toLowerCase());

        try {
            List<UserSetting> userSettings = userSettingRepository.findMatching(userSetting);
            // Check user settings

            if (userSettings.size() > 1) {
                // More than one row for the same user and label counts as an error. No row at all
                // falls back to the default.
                throw new RestException("Error while reading " + type + " user setting " + label + " for user " + userId + ". Reason: Expected to find exactly one result, but found " + userSettings.size());
            } else if (userSettings.isEmpty()) {
                return defaultValue;
            }

            // Check that the setting has the expected type
            UserSetting userSettingEntity = userSettings.get(0);
            // The stored datatype id is a Long and the constant is an Integer. Objects.equals on
            // two different boxed types is never true, so the constant is widened to Long first. A
            // row under the right label but of another type is rejected, not read through the
            // wrong getter.
            if (!Objects.equals(userSettingEntity.getDatatypeId(), Long.valueOf(datatypeId.longValue()))) {
                // Invalid user setting
                throw new RestException("Error while reading " + type + " user setting " + label + " for user " + userId + ". Reason: unexpected datatypeid " + userSettingEntity.getDatatypeId());
            }

            // Read setting value
            return valueRetrieve.apply(userSettingEntity);
        } catch (DaoException e) {
            // Failed to read settings
            throw new RestException("Error while reading " + type + " user setting " + label + " for user " + userId + ". Reason: " + e.getLocalizedMessage(), e);
        }
    }

    /**
     * Gets a list of all user settings with their current values
     *
     * @param userId user id of the user whose settings are read
     * @return list of all user setting fields
     */
    public List<UserSettingEntry> getAllUserSettings(Long userId) {
        // Each setting is read on its own. A RestException for one is logged and that entry is
        // left out. The list can therefore hold fewer entries than there are constants, and no
        // RestException leaves this method.
        List<UserSettingEntry> userSettingEntries = new ArrayList<>();

        for (StringSetting setting : StringSetting.values()) {
            try {
                String value = getStringSetting(setting, userId);
                userSettingEntries.add(new UserSettingEntry("string", setting.name(), setting.getCode(), value));
            } catch (RestException e) {
                Logger.logStackTrace(e);
                Logger.error("Error while reading string user settings.");
            }
        }

        for (BooleanSetting setting : BooleanSetting.values()) {
            try {
                Boolean value = getBooleanSetting(setting, userId);
                userSettingEntries.add(new UserSettingEntry("boolean", setting.name(), setting.getCode(), value));
            } catch (RestException e) {
                Logger.logStackTrace(e);
                Logger.error("Error while reading boolean user settings.");
            }
        }

        for (NumericSetting setting : NumericSetting.values()) {
            try {
                Long value = getNumericSetting(setting, userId);
                userSettingEntries.add(new UserSettingEntry("numeric", setting.name(), "", value));
            } catch (RestException e) {
                Logger.logStackTrace(e);
                Logger.error("Error while reading numeric user settings.");
            }
        }

        for (DateSetting setting : DateSetting.values()) {
            try {
                Date value = getDateSetting(setting, userId);
                // A new formatter is created per value because SimpleDateFormat keeps mutable
                // state. The output is day.month.four-digit year, and a missing date stays null.
                String stringValue = value != null ? new SimpleDateFormat("dd.MM.yyyy").format(value) : null;
                userSettingEntries.add(new UserSettingEntry("date", setting.name(), setting.getCode(), stringValue));
            } catch (RestException e) {
                Logger.logStackTrace(e);
                Logger.error("Error while reading date user settings.");
            }
        }

        return userSettingEntries;
    }

    /**
     * Updates the given user settings for a user specified by @userId and the given organization @orgId.
     * Settings, which are not allowed by the account config, will not be persisted in the database.
     *
     * @param orgId                  ID of the organization of the user
     * @param userSettingUpdates     list of user setting updates to store
     * @param userId                 user id of the user whose settings are updated
     * @throws RestException
     */
    public void updateUserSettings(@NotNull Long orgId, @NotNull List<NamedValue> userSettingUpdates, @NotNull Long userId) throws RestException {
        Objects.requireNonNull(orgId, "updateUserSettings: orgId must not be null");
        Objects.requireNonNull(userSettingUpdates, "updateUserSettings: userSettingUpdates must not be null");
        Objects.requireNonNull(userId, "updateUserSettings: userIdId must not be null");

        // Updates are applied one at a time. A refused update is skipped without notice. A thrown
        // RestException stops the loop, and later updates are not attempted.
        for (NamedValue update : userSettingUpdates) {
            if (!isUpdateAllowed(orgId, userId, update)) {
                continue;
            }

            try {
                UserSetting userSettingfilter = new UserSetting();
                userSettingfilter.setUserId(userId);
                userSettingfilter.setLabel(update.getLabel().toLowerCase());
                List<UserSetting> existingUserSettings = userSettingRepository.findMatching(userSettingfilter);

                UserSetting newUserSetting = new UserSetting();

                // The key is matched case-insensitively, but the value must have exactly the
                // expected Java type. For example, key "numeric" with an Integer value falls
                // through to the exception, and so does key "string" with a null value.
                if (update.getKey().equalsIgnoreCase("string") && update.getValue() instanceof String) {
                    newUserSetting.setStringValue((String) update.getValue());
                    newUserSetting.setDatatypeId(Long.valueOf(PersonDataTypeConstants.STRING_TYPE.longValue()));
                } else if (update.getKey().equalsIgnoreCase("boolean") && update.getValue() instanceof Boolean) {
                    newUserSetting.setBooleanValue((Boolean) update.getValue());
                    newUserSetting.setDatatypeId(Long.valueOf(PersonDataTypeConstants.BOOLEAN_TYPE.longValue()));
                } else if (update.getKey().equalsIgnoreCase("numeric") && update.getValue() instanceof Long) {
                    newUserSetting.setNumericValue((Long) update.getValue());
                    newUserSetting.setDatatypeId(Long.valueOf(PersonDataTypeConstants.NUMERIC_TYPE.longValue()));
                } else if (update.getKey().equalsIgnoreCase("date")) {
                    // A date update is never rejected for its value. A non-Date value, including
                    // null, clears the stored date.
                    newUserSetting.setDatatypeId(Long.valueOf(PersonDataTypeConstants.DATE_TYPE.longValue()));
                    if (update.getValue() instanceof Date) {
                        newUserSetting.setDateValue((Date) update.getValue());
                    } else {
                        // Clear the stored date explicitly
                        newUserSetting.setDateValue((Date) null);
                        // Besides the null value, the field is registered by its property name as
                        // a null field. The name must match the property name.
                        newUserSetting.setSelectedAttributes("dateValue");
                    }
                } else {
                    throw new RestException("Unexpected type " + update.getKey() + " when trying to update user setting " + update.getLabel());
                }

                // With no row, a new one is created with user and label. With one row, it is
                // overwritten through the same filter. With more rows, neither branch runs and the
                // update is dropped without error.
                if (existingUserSettings.isEmpty()) {
                    // Create a new user setting
                    newUserSetting.setUserId(userId);
                    newUserSetting.setLabel(update.getLabel().toLowerCase());

                    Logger.debug("Creating UserSetting for userIdId: " + userId + " Key: " + update.getLabel() + " Value: " + update.getValue());
                    userSettingRepository.save(newUserSetting);
                } else if (existingUserSettings.size() == 1) {
                    // Update existing user setting
                    Logger.debug("Updating UserSetting for userIdId: " + userId + " Key: " + update.getLabel() + " Value: " + update.getValue());
                    userSettingRepository.updateMatching(userSettingfilter, newUserSetting);
                }
            } catch (DaoException e) {
                throw new RestException("Error while storing user setting. Reason: " + e.getLocalizedMessage(), e);
            }
        }
    }

    /**
     * Checks whether a {@link NamedValue} is allowed to be persisted in DB based on orgId, userId and the corresponding account config
     *
     * @param orgId            ID of the organization of the user
     * @param userId           user id of the user whose settings are updated
     * @param update User setting transfer object to check
     * @return  true if the update is allowed, false otherwise
     * @throws RestException
     */
    private boolean isUpdateAllowed(@NotNull Long orgId, @NotNull Long userId, @NotNull NamedValue update) throws RestException {
        Objects.requireNonNull(orgId, "isUpdateAllowed: orgId must not be null");
        Objects.requireNonNull(userId, "isUpdateAllowed: userIdId must not be null");
        Objects.requireNonNull(update, "isUpdateAllowed: userSettingUpdateTO must not be null");

        UserConfig userConfig;
        try {
            // The organization's config is fetched again for every update in the list.
            userConfig = userConfigService.getUserConfig(orgId);
        } catch (SQLException | ServiceException e) {
            throw new RestException("Error while getting UserConfig for orgId " + orgId, e);
        }

        if (update.getLabel().equalsIgnoreCase(DateSetting.absence_from_date.name())
                || update.getLabel().equalsIgnoreCase(DateSetting.absence_to_date.name())) {
            // Absence dates and the delegate contact can only be changed when the organization's
            // config allows it. Every other label is allowed unless the self-delegate check below
            // throws.
            return userConfig.getAlwAbsenceDate();
        } else if (update.getLabel().equalsIgnoreCase(NumericSetting.delegate_contact.name())) {
            return userConfig.getAlwAbsenceDelegate();
        } else if (update.getLabel().equalsIgnoreCase(StringSetting.delegate_secsignid.name()) && update.getValue() != null) {
            SecSignID userSecSignID ;

            try {
                userSecSignID = secSignIdService.getSecSignIdForUser(userId, orgId);
            } catch (SQLException e) {
                throw new RestException("Error while trying to update UserSettings", e);
            }
            // if we're about to set the delegate to our own user (the user is absent for himself)
            if (userSecSignID.getUserName().equalsIgnoreCase((String) update.getValue())) {
                throw new RestException("Setting own user as delegate is not allowed");
            }
        }

        return true;
    }

    /**
     * Gets IDs and secSignIds of all absent users with their respective delegates.
     *
     * @param orgId  orgId to be used to find matching users
     * @return Mapping of userIDs and secSignIds
     * @throws RestException if database operations fail
     */
    @NotNull
    public Map<Long, String> getAbsentUsersWithDelegates(@NotNull Long orgId) throws RestException {
        Objects.requireNonNull(orgId, "getAbsentUsersWithDelegates: orgId must not be null");

        try {
            // Rows without a user id or a delegate string are dropped. Collectors.toMap throws
            // IllegalStateException when two rows share a user id. That is not a DaoException, so
            // it is not wrapped.
            return userSettingRepository.getAbsentUsersWithDelegates(orgId)
                    .stream()
                    .filter(userSetting -> userSetting.getUserId() != null && userSetting.getStringValue() != null)
                    .collect(Collectors.toMap(UserSetting::getUserId, UserSetting::getStringValue));
        } catch (DaoException daoException) {
            throw new RestException("Error while trying to get all absent users with delegates", daoException);
        }
    }

    /**
     * Checks whether a given notification is enabled for a given user. True if the notification is enabled, false otherwise
     * @param userId user ID
     * @param setting the type of notification
     * @return True if the notification is enabled, false otherwise
     * @throws RestException
     */
    private final boolean isSettingEnabled(@NotNull Long userId, @NotNull BooleanSetting setting) throws RestException {
       // Passing true makes a missing row count as enabled, whatever the enum default is.
       return getBooleanSetting(setting, userId, true);
    }

    public boolean isSignerSignatureRequestsEnabled(@NotNull Long userId) throws RestException {
        return isSettingEnabled(userId, BooleanSetting.email_signer_signature_requests);
    }

    public boolean isSignerSigningReminderEnabled(@NotNull Long userId) throws RestException {
        return isSettingEnabled(userId, BooleanSetting.email_signer_signing_reminder);
    }

    public boolean isSignerWorkflowEndEnabled(@NotNull Long userId) throws RestException {
        return isSettingEnabled(userId, BooleanSetting.email_signer_workflow_end);
    }

    public boolean isSignerOtherNotificationsEnabled(@NotNull Long userId) throws RestException {
        return isSettingEnabled(userId, BooleanSetting.email_signer_other_notifications);
    }

    public boolean isWfStarterWorkflowEndEnabled(@NotNull Long userId) throws RestException {
        return isSettingEnabled(userId, BooleanSetting.email_wf_starter_workflow_end);
    }

    public boolean isWfStarterPendingApprovalEnabled(@NotNull Long userId) throws RestException {
        return isSettingEnabled(userId, BooleanSetting.email_wf_starter_pending_approval);
    }

    public boolean isWfStarterPendingWorkflowsEnabled(@NotNull Long userId) throws RestException {
        return isSettingEnabled(userId, BooleanSetting.email_wf_starter_pending_workflows);
    }

    public boolean isWfStarterWorkflowDeletionEnabled(@NotNull Long userId) throws RestException {
        return isSettingEnabled(userId, BooleanSetting.email_wf_starter_workflow_deletion);
    }

    public boolean isWfStarterWorkflowRefusalEnabled(@NotNull Long userId) throws RestException {
        return isSettingEnabled(userId, BooleanSetting.email_wf_starter_workflow_refusal);
    }

    public boolean isWfStarterOtherNotificationsEnabled(@NotNull Long userId) throws RestException {
        return isSettingEnabled(userId, BooleanSetting.email_wf_starter_other_notifications);
    }
}
