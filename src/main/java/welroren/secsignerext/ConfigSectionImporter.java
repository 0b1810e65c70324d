package welroren.secsignerext;

import java.sql.SQLException;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import welroren.workflow.bo.WorkflAccessType;
import welroren.workflow.bo.WorkflActionType;
import welroren.workflow.bo.WorkflSignerType;

/**
 * Imports the tables of one configuration section through OrgDataImporter, in the order the
 * section lists them. A section's own tables are always imported; the tables it requires
 * (mandatory, e.g. texts, languages or the user groups a preset refers to) are used to resolve its
 * references and are themselves imported only when the changes to them are to be imported.
 */
class ConfigSectionImporter {

    private final ConfigExchangeRequestHandler requestHandler;

    private final OrgDataImporter dataImporter;

    /**
     * Whether the required tables of a section are imported too.
     */
    private final boolean importChanges;

    ConfigSectionImporter(@NotNull ConfigExchangeRequestHandler requestHandler, @NotNull OrgDataImporter dataImporter,
            boolean importChanges) {
        Objects.requireNonNull(requestHandler,
                "Cannot create ConfigSectionImporter. Given ConfigExchangeRequestHandler must not be null.");
        Objects.requireNonNull(dataImporter, "Cannot create ConfigSectionImporter. Given OrgDataImporter must not be null.");
        this.requestHandler = requestHandler;
        this.dataImporter = dataImporter;
        this.importChanges = importChanges;
    }

    /**
     * Imports the tables of the section contained in the file. Tables missing from the file are
     * skipped.
     *
     * @param importData the file's tables by section, as ConfigSection.groupBySection gives them
     * @throws ServiceException if a table cannot be imported; the error is logged for the request
     */
    final void importSection(@NotNull Map<ConfigSection, Map<String, String>> importData, @NotNull ConfigSection section)
            throws ServiceException {
        Objects.requireNonNull(importData, "Cannot import section. Given import data must not be null.");
        Objects.requireNonNull(section, "Cannot import section. Given section must not be null.");
        Map<String, String> tables = importData.get(section);
        if (tables == null) {
            return;
        }
        this.requestHandler.logMessage("Importing " + section.getKey() + "...", section.getCode());
        for (ConfigExchangeTableInfo table : section.getTables()) {
            String json = tables.get(table.getTableName());
            if (json == null || (table.isMandatory() && !this.importChanges)) {
                continue;
            }
            try {
                this.importTable(table.getTableName(), json, tables);
            } catch (ServiceException | SQLException | JsonParseException | DatabaseException | RestException
                    | MaxLengthException e) {
                this.requestHandler.logException("Error while importing " + table.getTableName() + " of section "
                        + section.getKey() + ": " + e, section.getErrorCode(), e);
                throw new ServiceException("Cannot import " + table.getTableName() + " of section " + section.getKey() + ".", e);
            }
        }
    }

    private final void importTable(String tableName, String json, Map<String, String> tables) throws ServiceException,
            SQLException, JsonParseException, DatabaseException, RestException, MaxLengthException {
        switch (tableName) {
            case "language":
                this.dataImporter.importLanguages(json);
                break;
            case "alignmenttype":
                this.dataImporter.importAlignmentTypes(json);
                break;
            case "text":
                this.dataImporter.importTexts(json);
                break;
            case "dashbrdposition":
                this.dataImporter.importDashbrdPositions(json);
                break;
            case "orgthemeimage":
                this.dataImporter.importOrgThemeImages(json);
                break;
            case "orgthemefont":
                this.dataImporter.importOrgThemeFonts(json);
                break;
            case "orgthemecolor":
                this.dataImporter.importOrgThemeColors(json);
                break;
            case "orgthemestyle":
                this.dataImporter.importOrgThemeStyles(json);
                break;
            case "orgthemetext":
                this.dataImporter.importOrgThemeTexts(json);
                break;
            case "orgconfig":
                this.dataImporter.importOrgConfig(json);
                break;
            case "dataprocess":
                this.dataImporter.importDataProcesses(json);
                break;
            case "processaccess":
                this.dataImporter.importProcessAccesses(json);
                break;
            case "workflowconf":
                this.dataImporter.importWorkflowConf(json);
                break;
            case "workflowsettings":
                this.dataImporter.importConfigAttributes(json);
                break;
            case "emailgrouptype":
                this.dataImporter.importEMailGroupTypes(json);
                break;
            case "emailgroup":
                this.dataImporter.importEMailGroups(json);
                break;
            case "emailpttrntype":
                this.dataImporter.importEMailPttrnTypes(json);
                break;
            case "emailpattern":
                this.dataImporter.importEMailPatterns(json);
                break;
            case "emailvalpattern":
                this.dataImporter.importEMailValPatterns(json);
                break;
            case "extusergrouptype":
                this.dataImporter.importExtUserGroupTypes(json);
                break;
            case "genusergrouptype":
                this.dataImporter.importGenUserGroupTypes(json);
                break;
            case "genericusergroup":
                this.dataImporter.importGenericUserGroups(json);
                break;
            case "extusergroup":
                // External and plain user groups are mapped to the generic groups of the same file.
                this.dataImporter.importExtUserGroups(json, tables.get("genericusergroup"));
                break;
            case "usergroup":
                this.dataImporter.importUserGroups(json, tables.get("genericusergroup"));
                break;
            case "usergroupattribute":
                this.dataImporter.importUserGroupAttributes(json);
                break;
            case "usrgrpextgrpmap":
                this.dataImporter.importUserGroupBindings(json);
                break;
            case "workflowpreset":
                this.dataImporter.importWorkflowPresets(json, this.missingActionTypes(tables));
                break;
            case "wflpresetgrps":
                // The associations are taken as they are when the user groups are imported with them.
                this.dataImporter.importWorkflowPresetGroups(json,
                        this.requestHandler.getCheckboxes().get(ConfigSection.USER_GROUPS));
                break;
            case "workflowcontext":
                this.dataImporter.importWorkflowContexts(json);
                break;
            case "workfldocpattern":
                this.dataImporter.importWorkflDocPatterns(json);
                break;
            case "workflowaction":
                this.dataImporter.importWorkflowActions(json);
                break;
            case "wflactionoption":
                this.dataImporter.importWflActionOptions(json, this.missingAccessTypes(tables), this.missingActionTypes(tables));
                break;
            case "wrkflsgnrpattern":
                this.dataImporter.importWrkflSgnrPatterns(json, this.missingSignerTypes(tables));
                break;
            case "sigannotcntctinfo":
                this.dataImporter.importSigAnnotCntctInfos(json);
                break;
            case "sigannotation":
                this.dataImporter.importSigAnnotations(json);
                break;
            default:
                // The type tables (workflactiontype, workflaccesstype, workflsignertype, sigannottype)
                // are only read to filter the rows that refer to them; usernotification,
                // workflowactions, workfldownloads and wfremotesigconf have no table in this
                // server's schema.
                break;
        }
    }

    /**
     * The action types of the file that do not exist here; none if the file has no such table.
     */
    private final List<WorkflActionType> missingActionTypes(Map<String, String> tables)
            throws ConfigParseException, SQLException, JsonParseException {
        String json = tables.get("workflactiontype");
        return json == null ? Collections.emptyList() : this.dataImporter.getWorkflActionTypes(json);
    }

    private final List<WorkflAccessType> missingAccessTypes(Map<String, String> tables)
            throws ConfigParseException, SQLException, JsonParseException {
        String json = tables.get("workflaccesstype");
        return json == null ? Collections.emptyList() : this.dataImporter.getWorkflAccessTypes(json);
    }

    private final List<WorkflSignerType> missingSignerTypes(Map<String, String> tables)
            throws ConfigParseException, SQLException, JsonParseException {
        String json = tables.get("workflsignertype");
        return json == null ? Collections.emptyList() : this.dataImporter.getWorkflSignerTypes(json);
    }
}
