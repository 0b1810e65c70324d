/*
 * Imports and exports an organization's configuration through an interchange file, with all inputs
 * and the running log held by the request handler. Import reads the file into a column-to-value
 * map, groups it by section, then imports the checked sections in priority order through one
 * section importer. The checking path first asks a problem checker and imports only when it finds
 * nothing. Export writes a header plus one block per checked section and hands the text to the
 * codec.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.util.Collections;
import java.util.Map;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@ServiceComponent(type = ApplicationType.SIGNATURE_PORTAL, scope = ServiceScope.REQUEST, async = false)
public class ConfigExchangeProcessor implements ConfigExchangeHandler {

    /**
     * Filled by injection rather than set here; both are passed to the data importer and the
     * export source built on each call.
     */
    @Injected
    private RequestContext store;
    @Injected
    private Connection connection;

    @Override
    public boolean importConfig(@NotNull ConfigExchangeRequestHandler configHandler, boolean failOnNoProblems) {
        Objects.requireNonNull(configHandler,
                "Cannot import configuration file. Given ConfigExchangeRequestHandler must not be null.");
        Map<String, String> interchangeMap = ConfigFileCodec.readInterchangeMap(configHandler);
        // An unreadable file is logged as a failed import and reported as false without touching
        // the database; otherwise failOnNoProblems is passed on as the section importer's change
        // flag.
        if (interchangeMap == null) {
            logFailedImport(configHandler);
            return false;
        }
        return performImport(configHandler, interchangeMap, failOnNoProblems);
    }

    private final boolean performImport(ConfigExchangeRequestHandler configHandler,
            Map<String, String> interchangeMap, boolean importChanges) {
        configHandler.logMessage("Importing configuration interchange file...", "80010008");
        // Removed from the given map itself, so the caller's map loses it too; the other entries
        // are split into one column map per section, and columns that no section knows are
        // dropped.
        interchangeMap.remove("DB-Version");
        /*
         * Extract data for each section from file.
         */
        Map<ConfigSection, Map<String, String>> importData = ConfigSection.groupBySection(interchangeMap);
        boolean result = runImport(configHandler, importData, importChanges);
        if (result) {
            configHandler.logMessage("Import process successful.", "80010041");
        } else {
            configHandler.logMessage("Import terminated due to an error.", "80010039");
            configHandler.logMessage("Planned steps aborted.", "80010042");
        }
        return result;
    }

    private final boolean runImport(ConfigExchangeRequestHandler configHandler,
            Map<ConfigSection, Map<String, String>> importData, boolean importChanges) {
        /*
         * Import data for each section to database.
         */
        try {
            OrgDataImporter dataImporter = new OrgDataImporter(configHandler, store, connection);
            ConfigSectionImporter sectionImporter = new ConfigSectionImporter(configHandler, dataImporter,
                    importChanges);
            // USER_GROUPS and WF_CONTEXT (priority 2) come first, then WF_PRESETS (1), then the
            // rest in declaration order. Only sections with data in the file are visited, whatever
            // else is checked.
            for (ConfigSection section : ConfigSection.sortByPriority(importData.keySet())) {
                // A section missing from the checkbox map, or mapped to false or null, is skipped.
                if (!configHandler.getCheckboxes().containsKey(section)
                        || !Boolean.TRUE.equals(configHandler.getCheckboxes().get(section))) {
                    continue;
                }
                sectionImporter.importSection(importData, section);
            }
            return true;
        } catch (ServiceException e) {
            return false;
        }
    }

    @Override
    @Nullable
    public Map<String, Object> processConfig(@NotNull ConfigExchangeRequestHandler configHandler) {
        Objects.requireNonNull(configHandler,
                "Cannot process configuration file. Given ConfigExchangeRequestHandler must not be null.");
        Map<String, String> rawMap = ConfigFileCodec.readInterchangeMap(configHandler);
        if (rawMap == null) {
            logFailedImport(configHandler);
            return null;
        }
        ConfigProblemChecker checker = new ConfigProblemChecker(configHandler);
        Map<String, Object> problems = checker.findProblems(rawMap);
        // An empty or null result is handled like an unreadable file: the failure is logged and
        // null returned.
        if (MapUtils.isEmpty(problems)) {
            logFailedImport(configHandler);
            return null;
        }
        // With no problems the import runs at once with the change flag set, giving an empty map
        // on success and null on failure; otherwise the problem map is returned and nothing is
        // imported.
        if (!checker.hasProblems(problems)) {
            configHandler.logMessage("No problems found. Initiating import process...",
                    "80010139");
            return performImport(configHandler, rawMap, true) ? Collections.emptyMap() : null;
        }
        return problems;
    }

    @Override
    public byte[] exportConfig(@NotNull ConfigExchangeRequestHandler configHandler) {
        Objects.requireNonNull(configHandler,
                "Cannot export configuration file. Given ConfigExchangeRequestHandler must not be null.");
        configHandler.logMessage("Generating configuration interchange file...", "80010043");
        String buffer = buildExportString(configHandler);
        // An empty buffer means the build failed; this is logged, but the empty text is still
        // passed to the encoder.
        if (StringUtil.isNullOrEmpty(buffer)) {
            configHandler.logMessage("Export terminated due to an error.", "80010039");
            configHandler.logMessage("No export file created.", "80010040");
        } else {
            configHandler.logMessage("Export process successful.", "80010041");
        }
        return ConfigFileCodec.encode(buffer, configHandler);
    }

    @NotNull
    private final String buildExportString(ConfigExchangeRequestHandler configHandler) {
        StringBuilder buffer = new StringBuilder();
        try {
            buffer.append(ConfigFileCodec.header());
            ConfigExportSource orgConfig = new ConfigExportSource(configHandler.getOrganizationId(), store, connection);
            ConfigSectionExporter sectionExporter = new ConfigSectionExporter(configHandler, orgConfig);
            // The checkbox map comes from an EnumMap, so sections are written in declaration
            // order, each after a newline that follows the header.
            for (Map.Entry<ConfigSection, Boolean> entry : configHandler.getCheckboxes().entrySet()) {
                if (!Boolean.TRUE.equals(entry.getValue())) continue;
                buffer.append('\n');
                buffer.append(sectionExporter.exportSection(entry.getKey()));
            }
        }
        catch (ServiceException e) {
            // The partial text is discarded; both the log line and the message code carry the
            // exception text, and the empty result tells exportConfig the build failed.
            configHandler
                    .logException("Error while generating the configuration file: " + e, "80010026 " + e, e);
            return "";
        }
        return buffer.toString();
    }

    /**
     * Used by both read-failure paths; its two messages say that no planned step was started.
     */
    private static void logFailedImport(@NotNull ConfigExchangeRequestHandler configHandler) {
        Objects.requireNonNull(configHandler,
                "Cannot log unsuccessful import. Given ConfigExchangeRequestHandler must not be null.");
        configHandler.logMessage("Import terminated due to an error.", "80010039");
        configHandler.logMessage("Planned steps not executed.", "80010042");
    }

}
