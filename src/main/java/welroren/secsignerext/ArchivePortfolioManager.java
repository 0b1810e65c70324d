/*
 * Reads, saves and deletes archive portfolio rows through the generic DAO base. Each query is
 * built from an example entity that carries the org, workflow portfolio, user or fetch-count
 * filter together with the V1 API version. Saving stamps the change dates and treats an update
 * that touches no row as a concurrency conflict. Expiry deletion reads the org's workflow
 * configuration for a maximum age and removes every older portfolio, deleting its archived
 * documents first on the same connection. It then mails a summary through the private notice
 * helper when the configuration names a recipient.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import welroren.archive.bo.ArchDocument;
import welroren.archive.bo.ArchPortfolio;
import welroren.bo.OrgSchedule;
import welroren.workflow.bo.WorkflowConf;

public class ArchivePortfolioManager extends BaseDao<ArchPortfolio> {
    public ArchivePortfolioManager(final RequestContext requestContext, final DaoConfig daoConfig) {
        super(requestContext, daoConfig);
    }

    /**
     * Factory the base DAO calls for fresh instances; it returns a portfolio with no fields set.
     */
    @Override
    protected ArchPortfolio newEntity() {
        return new ArchPortfolio();
    }

    /**
     * Inserts a new portfolio, stamped as created now, or updates an existing one; an update that
     * finds no row throws ConcurrencyException.
     */
    public void savePortfolio(final ArchPortfolio portfolio, final Connection conn, final boolean isNew)
            throws ServiceException, SQLException, ConcurrencyException {
        // One timestamp feeds both dates, so a new portfolio gets identical created and changed
        // values.
        final Date now = new Date();
        portfolio.setDateChanged(now);
        try {
            if (isNew) {
                portfolio.setDateCreated(now);
                // A caller-supplied fetch count is kept and only a null is defaulted to zero,
                // which is the value listOrgRootPortfolios filters on.
                if (portfolio.getFetchCount() == null) {
                    portfolio.setFetchCount(0L);
                }
                insert(portfolio, conn, true);
            } else if (update(portfolio, conn) == 0) {
                throw new ConcurrencyException("ArchPortfolio with ID " + portfolio.getId() + " no longer exists.");
            }
        } catch (final DatabaseException e) {
            // DatabaseException from insert or update is rethrown as ServiceException with the
            // same message and cause; ConcurrencyException and SQLException pass through
            // unchanged.
            throw new ServiceException(e.getMessage(), e);
        }
    }

    /**
     * Shorthand that always takes the update path, so a portfolio that is not yet stored fails
     * with ConcurrencyException.
     */
    public void savePortfolio(final ArchPortfolio portfolio, final Connection conn)
            throws ServiceException, SQLException, ConcurrencyException {
        savePortfolio(portfolio, conn, false);
    }

    /**
     * Returns the org's V1 portfolios whose fetch count is zero; unlike listOrgPortfolios, a null
     * orgId is not checked here.
     */
    public List<ArchPortfolio> listOrgRootPortfolios(final Long orgId, final Connection conn) throws SQLException {
        final ArchPortfolio portfolioExample = new ArchPortfolio();
        portfolioExample.setApiVersion(ApiVersion.V1.name());
        portfolioExample.setOrgId(orgId);
        portfolioExample.setFetchCount(0L);
        return findMatching(portfolioExample, conn);
    }

    /**
     * Returns all V1 portfolios of the org whatever their fetch count; a null orgId is rejected
     * before any query runs.
     */
    public List<ArchPortfolio> listOrgPortfolios(final Long orgId, final Connection conn) throws SQLException, ServiceException {
        if (orgId == null) {
            throw new ServiceException("Cannot get archive portfolio list for orgId. Orgid is null.");
        }
        final ArchPortfolio portfolioExample = new ArchPortfolio();
        portfolioExample.setApiVersion(ApiVersion.V1.name());
        portfolioExample.setOrgId(orgId);
        return findMatching(portfolioExample, conn);
    }

    /**
     * Filters on setUserId3 together with the V1 API version; a null userId is rejected up front.
     */
    public List<ArchPortfolio> listUserPortfolios(final Long userId, final Connection conn) throws SQLException, ServiceException {
        if (userId == null) {
            throw new ServiceException("Cannot get archive portfolio list for UserId. UseridId is null.");
        }
        final ArchPortfolio portfolioExample = new ArchPortfolio();
        portfolioExample.setUserId3(userId);
        portfolioExample.setApiVersion(ApiVersion.V1.name());
        return findMatching(portfolioExample, conn);
    }

    /**
     * Throws ServiceException for a null ID instead of querying; otherwise it returns whatever
     * findById gives.
     */
    public ArchPortfolio findPortfolio(final Long archPortfolioId, final Connection conn) throws SQLException, ServiceException {
        if (archPortfolioId == null) {
            throw new ServiceException("Cannot get archive portfolio. ID is null.");
        }
        return findById(archPortfolioId, conn);
    }

    /**
     * Any SQLException from findById is caught and turned into null, so a null result covers both
     * a failed query and whatever findById returns for a missing row.
     */
    public ArchPortfolio findPortfolioOrNull(final Long archPortfolioId, final Connection conn) {
        try {
            return findById(archPortfolioId, conn);
        } catch (SQLException e) {
            return null;
        }
    }

    /**
     * Both IDs are required, and the query combines workflow portfolio ID, org and V1 version.
     */
    public List<ArchPortfolio> listWorkflowPortfolios(final Long workflowPortfolioId, final Long orgId, final Connection conn)
            throws SQLException, ServiceException {
        if (orgId == null) {
            throw new ServiceException("Cannot get archived portfolios. Orgid is null.");
        }
        if (workflowPortfolioId == null) {
            throw new ServiceException("Cannot get archived portfolios. Workflow portfolio ID is null.");
        }
        final ArchPortfolio portfolioExample = new ArchPortfolio();
        portfolioExample.setApiVersion(ApiVersion.V1.name());
        portfolioExample.setWorkflPortfolioId(workflowPortfolioId);
        portfolioExample.setOrgId(orgId);
        return findMatching(portfolioExample, conn);
    }

    public ArchPortfolio findWorkflowPortfolio(final Long workflowPortfolioId, final Long orgId, final Connection conn)
            throws SQLException, ServiceException {
        // Reuses the list query, including its null checks, and keeps only the first match; an
        // empty list yields null and further matches are ignored.
        final List<ArchPortfolio> result = listWorkflowPortfolios(workflowPortfolioId, orgId, conn);
        return CollectionUtils.isEmpty(result) ? null : result.get(0);
    }

    /**
     * Deletion is allowed only when the licence enables both the signature portal and archive
     * deletion; when either flag is off, an info line is logged on every call.
     */
    public boolean isDeletionEnabled() {
        final boolean result = requestContext.getLicence().isSignaturePortalEnabled()
                && requestContext.getLicence().isArchiveDeletionEnabled();
        if (!result) {
                Logger.logInfo("Signature Portal archived portfolio deletion thread not started, because it is disabled in the licence.");
        }
        return result;
    }

    /**
     * Deletes one org's archive portfolios that are older than the org's configured maximum age;
     * the schedule supplies only the org ID.
     */
    public void deleteExpiredPortfolios(final OrgSchedule schedule, final Connection conn)
            throws ServiceException, SQLException, DatabaseException {
        final Long orgId = schedule.getOrgId();
        final WorkflowConf conf;
        try {
            conf = ServiceLocator.getInstance().getService(WorkflowConfService.class).getConfig(orgId);
        } catch (final RestException e) {
            throw new ServiceException(e.getMessage(), e);
        }
        // No workflow configuration for the org means nothing is deleted and no notice is sent.
        if (conf == null) {
            return;
        }
        final Integer maxAgeInDays = conf.getArchiveMaxAgeDays();
        // A missing or non-positive maximum age turns expiry off for this org.
        if (maxAgeInDays == null || maxAgeInDays <= 0) {
            return;
        }
        // The negative offset moves the cutoff into the past: with a maximum age of 90, the cutoff
        // is 90 days before now, and DateCreated is compared against it using condition code 9.
        final Date date = DateUtils.addDays(-maxAgeInDays);

        Logger.logDebug("Checking signature portal archive portfolios of org '" + orgId + "' if archived portfolios are older than " + date);
        final ArchPortfolio portfolioExample = new ArchPortfolio();
        portfolioExample.setApiVersion(ApiVersion.V1.name());
        portfolioExample.setOrgId(orgId);
        portfolioExample.addCondition("DateCreated", 9, date);
        final List<ArchPortfolio> archPortfolios = findMatching(portfolioExample, conn);
        // An empty result returns early, so no notice email goes out when nothing was deleted.
        if (archPortfolios.isEmpty()) {
            Logger.logSevere("No archive portfolios in Org ID " + orgId + " deleted.");
            return;
        }
        // Used only to look up the workflow portfolio name for the notice list.
        final PortfolioMapper portfolioDao = new PortfolioMapper(requestContext, daoConfig);

        // A list, so that portfolios sharing a name are each counted and listed
        final List<String> deletedArchPortfolioNames = new ArrayList<>();
        final ArchDocumentDao archDocumentDao = new ArchDocumentDao(requestContext, daoConfig);
        // Delete the archived documents of each portfolio, then the portfolio itself.
        for (final ArchPortfolio archPortfolio: archPortfolios) {
            final ArchDocument archivedDocumentExample = new ArchDocument();
            archivedDocumentExample.setArchPortfolioId(archPortfolio.getId());
            // Documents are removed before their portfolio row, so no archived document is left
            // pointing at a deleted portfolio ID.
            archDocumentDao.deleteMatching(archivedDocumentExample, conn);

            delete(archPortfolio, conn);
            final Long workflowPortfolioId = archPortfolio.getWorkflPortfolioId();
            if (workflowPortfolioId != null) {
                try {
                    // A failed name lookup does not stop the loop; the deletions already made stay
                    // on the connection.
                    deletedArchPortfolioNames.add(portfolioDao.getPortfolio(workflowPortfolioId, conn).getName());
                } catch (final Exception e) {
                    // Fall back to the archive portfolio's string form if the workflow portfolio cannot be read
                    deletedArchPortfolioNames.add(archPortfolio.toString());
                }
            } else {
                deletedArchPortfolioNames.add(archPortfolio.toString());
            }
        }
        // The count comes from the name list, which gets exactly one entry per deleted portfolio.
        Logger.logSevere("Deleted " + deletedArchPortfolioNames.size() + " archive portfolios in Org ID " + orgId + " which were too old.");
        // The recipient comes from the org's workflow configuration; an empty or missing value
        // skips the notice, but the deletions still stand.
        final String recipientAddr = conf.getValue("delete_archived_portfolios_inform_emailaddr");
        if (StringUtil.isNotEmpty(recipientAddr)) {
            final String operationName = conf.getValue("delete_archived_portfolios_name");
            // The notice carries the time of sending, not the cutoff, and 46 selects the email
            // pattern.
            sendDeletionNotice(conf, recipientAddr, operationName, new Date(), deletedArchPortfolioNames, 46, conn);
        }
    }

    /**
     * Chooses the mail language, fills the pattern placeholders and sends through the given
     * connection; any failure while sending becomes ServiceException.
     */
    private final void sendDeletionNotice(final WorkflowConf conf, final String recipientAddr, final String operationName,
                                final Date date, final List<String> deletedPortfolioNames, final int patternId,
                                final Connection conn) throws ServiceException {
        // The request locale's language is the fallback; a language index in the workflow
        // configuration takes precedence over it.
        int langIndex = LanguageDao.indexOfCode(requestContext.getLocale().getLanguage());
        if (conf.getLanguageIndex() != null) {
            langIndex = conf.getLanguageIndex();
        }
        final String langCode = LanguageDao.codeOf(langIndex);
        // Date and time are formatted in the medium style of the chosen language, so the date
        // matches the language of the email text.
        final String formattedDate = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM,
                Locale.forLanguageTag(langCode)).format(date);

        final Map<String, String> params = new HashMap<>();
        params.put("%DELETION_OPERATION_NAME%", operationName);
        params.put("%NUMBER_DELETED_PORTFOLIOS%", String.valueOf(deletedPortfolioNames.size()));
        // All names are joined into one comma-separated string; duplicates remain because the list
        // is never de-duplicated.
        params.put("%DELETED_PORTFOLIOS%", CollectionUtils.join(deletedPortfolioNames, ", "));
        params.put("%DELETION_DATE%", formattedDate);
        // The status is fixed at OK because the only caller reaches this helper after the deletion
        // loop has finished.
        params.put("%DELETION_STATUS%", "OK");
        try {
            // The org for the email pattern is taken from the configuration, not from the request.
            EmailPatternUtils.createBuilderWithAddress(patternId, recipientAddr, conf.getOrgId()) //
                    .setLanguage(langCode) //
                    .addPatterns(params) //
                    .send(conn);
        } catch (final Exception e) {
            throw new ServiceException(e.getMessage(), e);
        }
    }

    /**
     * Deletes the archived documents and the archive portfolio linked to one workflow portfolio
     * within an org.
     */
    public void deleteArchivePortfolio(@NotNull final Long portfolioId, @NotNull final Long orgId, final Connection conn)
            throws ServiceException, SQLException, DatabaseException, ConfigParseException, ContactDirectoryEntryException,
            MaxLengthException {
        // Despite the NotNull annotations, null IDs are caught here and fail with
        // NullPointerException carrying these messages.
        Objects.requireNonNull(portfolioId, "Cannot delete archive portfolios for portfolio and orgId. PortfolioId is null.");
        Objects.requireNonNull(orgId, "Cannot delete archive portfolios for portfolio and orgId. Org id is null.");

        // Deletes the linked archived documents of the archive portfolio
        final ArchPortfolio subQueryPortfolio = new ArchPortfolio();
        // The subquery uses the same three filters as the later portfolio delete, so the documents
        // removed belong to the portfolios removed next.
        subQueryPortfolio.setWorkflPortfolioId(portfolioId);
        subQueryPortfolio.setApiVersion(ApiVersion.V1.name());
        subQueryPortfolio.setOrgId(orgId);

        final ArchPortfolio selectedAttribute = new ArchPortfolio();
        selectedAttribute.setId(1L);
        subQueryPortfolio.addSubquery(selectedAttribute);
        subQueryPortfolio.addSelectAttribute("ArchPortfolio");

        final ArchDocument documentToDelete = new ArchDocument();
        // Documents whose archPortfolioId matches the subquery result under condition code 12 are
        // deleted through the document DAO.
        documentToDelete.addCondition("archPortfolioId", 12, subQueryPortfolio);
        final ArchDocumentDao archDocumentDao = new ArchDocumentDao(requestContext, daoConfig);
        archDocumentDao.delete(documentToDelete, conn);

        // Delete Portfolio
        final ArchPortfolio archPortfolioExample = new ArchPortfolio();
        archPortfolioExample.setWorkflPortfolioId(portfolioId);
        archPortfolioExample.setApiVersion(ApiVersion.V1.name());
        archPortfolioExample.setOrgId(orgId);
        // Portfolios are deleted with the same filters, and the count check runs only afterwards.
        final long deletedCount = deleteMatching(archPortfolioExample, conn);
        // More than one match is reported as ServiceException only after those rows were already
        // deleted on this connection; zero matches pass silently.
        if (deletedCount > 1) {
            throw new ServiceException("More than one ArchPortfolio was tried to delete for portfolio id " + portfolioId);
        }
    }
}
