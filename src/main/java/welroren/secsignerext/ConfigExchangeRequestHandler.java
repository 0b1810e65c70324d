/*
 * Validates the posted request data for one configuration exchange, holds it, and keeps a running
 * log of localized messages. The constructor checks the checkbox selection, the password and, for
 * imports, the file and merge mode, logging a message before each rejection. The processor then
 * reads the values through package-private getters and reports progress through logMessage and
 * logException.
 */
package welroren.secsignerext;

import java.util.Collections;
import java.util.Map;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ConfigExchangeRequestHandler {

    private Map<String, Object> configMap;
    private String password;
    /**
     * Filled from the checks string by parseBitmap; once construction succeeds at least one entry
     * is true.
     */
    private Map<ConfigSection, Boolean> checkboxes;
    /**
     * Stays null for exports and when the merge entry is absent or names no known mode.
     */
    private MergeMode mergeStrategy;
    private String language = "en";
    private Long organizationId;
    private Long fallbackId;
    private StringBuilder log;

    public ConfigExchangeRequestHandler(@NotNull Map<String, Object> configMap, boolean isImport,
            @Nullable String language, @NotNull Long organizationId, Long fallbackId) throws ServiceException {
        Objects.requireNonNull(organizationId,
                "Cannot create ConfigExchangeRequestHandler. Given organization ID must not be null.");
        // the log must exist before the first validation message is written
        this.log = new StringBuilder();
        // set before any message is logged, so every message uses the requested language
        this.setLanguage(language);
        // A null or empty map, or one without checks, is rejected; next the password must be
        // present and a String.
        if (MapUtils.isEmpty(configMap) || !configMap.containsKey("checks")) {
            logMessage(
                    "Error while "
                            + (isImport ? "reading" : "generating")
                            + " the configuration file: cannot read selection of checkboxes.",
                    "80010017");
            throw new ServiceException("Post data is empty or does not contain the necessary values.");
        }
        if (!configMap.containsKey("password") || !(configMap.get("password") instanceof String)) {
            logMessage(
                    "Error while " + (isImport ? "reading" : "generating") + " the configuration file: no password found.",
                    (isImport ? "80010106" : "80010105"));
            throw new ServiceException("Post data is empty or does not contain the necessary values.");
        }
        if (isImport) {
            if (!configMap.containsKey("file"))
                logMessage(
                        "Error while importing the configuration file: no file found.",
                        "80010016");
            if (configMap.containsKey("merge")) {
                String requestedMergeStrategy = (String) configMap.get("merge");
                try {
                    // An unknown name is logged and leaves the merge strategy null instead of
                    // failing the request.
                    this.mergeStrategy = MergeMode.fromName(requestedMergeStrategy);
                } catch (ServiceException e) {
                    logMessage("Unknown merge strategy.", "80010116");
                }
            }
        }
        this.organizationId = organizationId;
        // A null fallback becomes -1, so getFallbackId never returns null.
        this.fallbackId = fallbackId != null ? fallbackId : -1L;
        this.configMap = configMap;
        this.password = (String) configMap.get("password");
        this.readChecks(configMap);
    }

    private final void readChecks(Map<String, Object> configMap) throws ServiceException {
        checkboxes = ConfigSection.parseBitmap((String) configMap.get("checks"));
        // Rejects a selection with no checked section, e.g. "000" or an empty string.
        if (checkboxes.isEmpty() || !checkboxes.containsValue(Boolean.TRUE)) {
            logMessage(
                    "Error while generating the configuration file: cannot read selection of checkboxes.",
                    "80010017");
            throw new ServiceException("Post data does not contain the necessary values.");
        }
    }

    private final void setLanguage(String alias) {
        // An empty or unsupported alias keeps the current language, "en" unless changed.
        if (StringUtil.isNullOrEmpty(alias) || !LocalizedMessages.isSupportedLanguage(alias)) {
            return;
        }
        this.language = alias;
    }

    final Map<String, Object> getConfigMap() {
        return configMap;
    }

    final String getPassword() {
        return password;
    }

    final MergeMode getMergeStrategy() {
        return mergeStrategy;
    }

    final Map<ConfigSection, Boolean> getCheckboxes() {
        return checkboxes;
    }

    final Long getOrganizationId() {
        return organizationId;
    }

    final Long getFallbackId() {
        return fallbackId;
    }

    public String getLog() {
        return log.toString();
    }

    final void logMessage(@NotNull String logLine, @NotNull String logMsgCode) {
        logException(logLine, logMsgCode, null);
    }

    /**
     * The plain English line goes to the application logger, with the exception as cause when one
     * is given; the request log instead gets the localized text of the message code, entries
     * separated by newlines.
     */
    final void logException(@NotNull String logLine, @NotNull String logMsgCode, @Nullable Exception exc) {
        if (exc != null) {
            Logger.logErrorWithCause(exc, logLine);
        } else {
            Logger.logInfo(logLine);
        }
        log.append(log.length() == 0 ? formatMessage(logMsgCode) : '\n' + formatMessage(logMsgCode));
    }

    private final String formatMessage(String logMsgCode) {
        // Codes shorter than two characters are appended as they are; longer ones, including a
        // code with exception text attached, are expanded for the handler's language with no tag
        // values.
        if (logMsgCode.length() < 2) return logMsgCode;
        return LocalizedMessages
                .expandTags(logMsgCode, language, Collections.emptyMap())
                .toString();
    }

}
