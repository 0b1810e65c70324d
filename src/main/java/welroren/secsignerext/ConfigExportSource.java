/*
 * Turns one organization's stored configuration into plain attribute maps, one table name at a
 * time, for an export. load picks a reader for the name: either a DAO built from this export's
 * session with a null second argument, reading through the stored connection, or a service or DAO
 * fetched from ServiceLocator that receives only the organization ID. Some readers take no
 * organization ID at all, while others filter by it. rows and settings then convert the returned
 * business objects with BaseDao. Read errors from SQL or REST calls leave load as a
 * ServiceException that names the table and the organization.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Reads the stored rows of one organization for the tables of a configuration export. Each table is
 * read through the same DAO or service that OrgDataImporter compares the imported rows with, so
 * an exported file can be imported again.
 */
class ConfigExportSource {

    /**
     * Organization whose configuration is exported.
     */
    private final Long orgId;

    /**
     * User session of this export.
     */
    private final RequestContext session;

    /**
     * Database connection of this export.
     */
    private final Connection connection;

    /**
     * Only the organization ID is checked. Session and connection are stored as given, and the
     * cases that go through ServiceLocator never use them.
     */
    ConfigExportSource(@NotNull Long orgId, RequestContext session, Connection connection) {
        Objects.requireNonNull(orgId, "Cannot create ConfigExportSource. Given organization ID must not be null.");
        this.orgId = orgId;
        this.session = session;
        this.connection = connection;
    }

    /**
     * The rows of the given table as attribute maps (dates as milliseconds), or for the single
     * configuration tables "orgconfig", "workflowconf" and "workflowsettings" one map (the first
     * two without their row ID).
     *
     * @param tableName lower-case table name as listed by ConfigSection
     * @return null if this server keeps no such table
     * @throws ServiceException if the rows cannot be read
     */
    @Nullable
    final Object load(@NotNull String tableName) throws ServiceException {
        // A null name fails here with a clear message, before the switch on a string would throw
        // its own NullPointerException.
        Objects.requireNonNull(tableName, "Cannot load export data. Given name of table must not be null.");
        try {
            // Labels match exactly and in lower case, so "Language" or "language " reaches the
            // default branch and returns null rather than failing.
            switch (tableName) {
                case "language":
                    // findAll, listAll and getAll here and below are given no organization ID,
                    // unlike the findByOrgId and ByOrg readers of the other cases.
                    return rows(new LanguageDao(session, null).findAll(connection));
                case "alignmenttype":
                    return rows(new AlignmentTypeDao(session, null).findAll(connection));
                case "text":
                    return rows(new TextDao(session, null).findAll(connection));
                case "dashbrdposition":
                    return rows(new DashbrdPositionDao(session, null).findAll(connection));
                case "orgthemeimage":
                    // The service is handed only the organization ID, not this export's
                    // connection.
                    return rows(ServiceLocator.getInstance().getService(OrgThemeImageService.class).forceGetImages(orgId));
                case "orgthemefont":
                    return rows(ServiceLocator.getInstance().getService(OrgThemeFontService.class).forceGetFonts(orgId));
                case "orgthemecolor":
                    return rows(ServiceLocator.getInstance().getService(OrgThemeColorService.class).forceLoadThemeColors(orgId));
                case "orgthemestyle":
                    // This DAO is fetched from ServiceLocator as a service, not constructed with
                    // the session like the DAOs above.
                    return rows(ServiceLocator.getInstance().getService(OrgThemeStyleDao.class).loadStyles(orgId));
                case "orgthemetext":
                    return rows(ServiceLocator.getInstance().getService(OrgThemeTextService.class).forceLoadTextsByOrg(orgId));
                case "orgconfig":
                    // settings gives one map rather than a list, so the file holds a single object
                    // for this table.
                    return settings(new AppUrls(session, null).getOrgConfig(orgId, connection));
                case "dataprocess":
                    return rows(new DataProcessBl(session, null).findAll(connection));
                case "processaccess":
                    return rows(new ProcessAccessDao(session, null).findByOrgId(orgId, connection));
                case "workflowconf":
                    // Both this case and the next call getConfig; here the object's columns are
                    // converted, without its row ID.
                    return settings(ServiceLocator.getInstance().getService(WorkflowConfService.class).getConfig(orgId));
                case "workflowsettings":
                    // The configuration's property map is returned as it comes, not converted
                    // through BaseDao.
                    return ServiceLocator.getInstance().getService(WorkflowConfService.class).getConfig(orgId).getPropertyMap();
                case "emailgrouptype":
                    return rows(new EMailGroupTypeDao(session, null).findAll(connection));
                case "emailgroup":
                    return rows(ServiceLocator.getInstance().getService(EMailGroupService.class).getEMailGroupsByOrg(orgId));
                case "emailpttrntype":
                    return rows(new EMailPttrnTypeDao(session, null).findAll(connection));
                case "emailpattern":
                    return rows(ServiceLocator.getInstance().getService(EMailGroupService.class).getEMailPatternsByOrg(orgId));
                case "emailvalpattern":
                    return rows(new EMailValPatternDao(session, null).findAllByOrg(orgId, connection));
                case "extusergrouptype":
                    return rows(new ExternalUserGroupTypeDao(session, null).listAll(connection));
                case "genusergrouptype":
                    return rows(new GenUserGroupTypeDao(session, null).listAll(connection));
                case "genericusergroup":
                    return rows(new GenericUserGroupDao(session, null).findByOrgId(orgId, connection));
                case "extusergroup":
                    return rows(new ExtUserGroupMapper(session, null).findByOrgId(orgId, connection));
                case "usergroup":
                    // This DAO takes the connection first and the organization ID second, the
                    // reverse of the other findByOrgId calls.
                    return rows(new UserGroupDao(session, null).findByOrgId(connection, orgId));
                case "usergroupattribute":
                    return rows(new UserGroupAttributeDao(session, null).findByOrgId(orgId, connection));
                case "usrgrpextgrpmap":
                    return rows(new UserGroupBindingDao(session, null).findByOrgId(orgId, connection));
                case "workflowpreset":
                    return rows(ServiceLocator.getInstance().getService(DefaultProvider.class).getPresets(orgId));
                case "wflpresetgrps":
                    return rows(ServiceLocator.getInstance().getService(DefaultProvider.class).getPresetGroups(orgId));
                case "workflowcontext":
                    return rows(new WorkflowContextDao(session, null).findByOrgId(orgId, connection));
                case "workfldocpattern":
                    return rows(new DocumentPatternRepository(session, null).findByOrgId(orgId, connection));
                case "workflsignertype":
                    return rows(new WorkflSignerTypeDao(session, null).findAll(connection));
                case "workflaccesstype":
                    return rows(new WorkflAccessTypeDao(session, null).getAll(connection));
                case "workflactiontype":
                    return rows(new WorkflActionTypeDao(session, null).getAll(connection));
                case "workflowaction":
                    return rows(new WorkflowActionMapper(session, null).getAll(connection));
                case "wflactionoption":
                    return rows(new WorkflowActionDao(session, null).getAll(connection));
                case "wrkflsgnrpattern":
                    return rows(new WrkflSgnrPatternDao(session, null).findByOrgId(orgId, connection));
                case "sigannottype":
                    return rows(new SigAnnotTypeDao(session, null).findAll(connection));
                case "sigannotcntctinfo":
                    return rows(new SigAnnotCntctInfoDao(session, null).findAll(connection));
                case "sigannotation":
                    return rows(ServiceLocator.getInstance().getService(SigAnnotationManager.class).listAnnotationsByOrg(orgId));
                // Any name not listed above also lands here, so an unknown table is skipped rather
                // than reported.
                default:
                    // usernotification, workflowactions, workfldownloads and wfremotesigconf have no
                    // table in this server's schema.
                    return null;
            }
        } catch (SQLException | RestException e) {
            // For example, a failing read of usergroup for organization 7 gives "Cannot read
            // usergroup of organization 7."; the original exception is kept as the cause.
            throw new ServiceException("Cannot read " + tableName + " of organization " + orgId + ".", e);
        }
    }

    /**
     * The attributes of an org's single configuration row without its row ID: the importing org
     * keeps its own row, which the importer finds by organization.
     */
    private static Map<String, Object> settings(BusinessObject bo) {
        // columnsOf picks the columns to convert. The flags are the same false and true that rows
        // passes, so single maps and list rows come out in the same form.
        return BaseDao.toMap(bo, BaseDao.columnsOf(bo), false, true);
    }

    private static List<Map<String, Object>> rows(List<? extends BusinessObject> bos) {
        // Unlike settings, no explicit column list is passed; toMaps is left to convert each
        // business object in the list.
        return BaseDao.toMaps(bos, false, true);
    }
}
