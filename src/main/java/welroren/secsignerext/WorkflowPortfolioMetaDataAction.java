/*
 * Answers read requests for portfolio metadata. With no parameters it lists all metadata of the
 * caller's organisation, with two it lists one portfolio's metadata, and with three it returns one
 * entry found by portfolio and name. Updates and deletes answer 501. Each loader checks a right
 * first, queries PfMetaDataService within getOrgId3(), and returns a map that is stored in result
 * and rendered by getEmptyHtml.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import welroren.workflow.bo.WorkflPfMetaData;

/**
 * Workflow portfolio meta data action.
 */
public class WorkflowPortfolioMetaDataAction extends WorkflowSignatureBase {
    /**
     * All methods pass the dispatch check, so update and delete requests reach handlers that
     * refuse them with 501.
     */
    private static final Set<Integer> allowedMethods = ALL_METHODS;

    @Override
    protected Set<Integer> getAllowedMethods() {
        return (allowedMethods);
    }

    @Override
    protected void handleRequest(final RequestContext context, final Connection con)
            throws SQLException, ServiceException, RestException {
        // The parameter count picks the query. With two or three parameters the portfolio id is
        // read by the name Portfolio, and with three parameters the metadata name is taken from
        // position 0.
        if (getParamCount() == 0) {
            // list all metadata
            result = loadAllMetaData(context, con);
        }
        else if (getParamCount() == 2) {
            // get metadata by portfolio
            result = loadMetaDataByPortfolio(getLongParamByName("Portfolio"),
                    context, con);
        }
        else if (getParamCount() == 3) {
            // get metadata by portfolio id and name
            final String name = getParamAt(0);

            result = loadPortfolioMetaData(getLongParamByName("Portfolio"),
                    name, context, con);
        }
        else {
            throw wrongParameterCount();
        }
    }

    @Override
    protected void handleUpdate(final RequestContext context, final Connection con) throws RestException {
        throw new RestException("Not implemented yet.", 501);
    }

    @Override
    protected void handleDelete(final RequestContext context, Connection con) throws RestException {
        throw new RestException("Not implemented yet.", 501);
    }

    /**
     * Load portfolio metadata.
     * 
     * @param portFolioId
     *            The portfolio ID.
     * @param metaKey
     *            The metakey.
     * @param context
     *            The request context.
     * @param con
     *            The database connection.
     * 
     * @return The metadata.
     */
    private final Map<String, Object> loadPortfolioMetaData(final Long portFolioId, final String metaKey,
            final RequestContext context, final Connection con)
            throws RestException, SQLException, ServiceException {
        // The right is checked for the portfolio itself, with no step.
        requireRightForPair(portFolioId, null,
                "welroren.secsignid.rest.signatureportal.v1.SPMetaData" + "." + "getSignaturePortalPortfolioMetaDataList");

        // Here the service comes from DaoFactory, whereas loadAllMetaData constructs one directly
        // from the request contexts.
        final PfMetaDataService portfolioMetaDataService = DaoFactory.getDao(PfMetaDataService.class);

        final WorkflPfMetaData pfMetaData = portfolioMetaDataService.findMetaData(portFolioId, metaKey,
                getOrgId3(), con);

        // With no matching entry, the result field is returned as it stands rather than a fresh
        // map.
        if (pfMetaData == null) {
            // empty result...
            return (result);
        }

        return (PfMetaDataService.toMap(pfMetaData));

    }

    /**
     * Load metadata by organization.
     * 
     * @param context
     *            The request context.
     * @param con
     *            The database connection.
     * 
     * @return The metadata map.
     */
    private final Map<String, Object> loadAllMetaData(final RequestContext context, final Connection con)
            throws RestException, ServiceException, SQLException {
        // The organisation-wide list needs only the data right, not a right on any particular
        // portfolio.
        assertDataRight("welroren.secsignid.rest.signatureportal.v1.SPMetaData" + "." + "getSignaturePortalPortfolioMetaDataList");

        final PfMetaDataService portfolioMetaDataService = new PfMetaDataService(context, getRequestContext());

        final List<WorkflPfMetaData> list = portfolioMetaDataService.getMetaDataByOrg(getOrgId3(), con);

        final Map<String, Object> result = new HashMap<String, Object>();

        for (WorkflPfMetaData pfMetaData : list) {
            // Keys join the name and the type name with a hyphen, so name dept and type text give
            // dept-text. Entries with the same pair overwrite earlier ones.
            result.put(pfMetaData.getName() + "-" + pfMetaData.getTypeName(), PfMetaDataService.toMap(pfMetaData));
        }

        return (result);
    }

    /**
     * Load portfolio metadata by portfolio id.
     * 
     * @param portFolioId
     *            The portfolio ID.
     * @param context
     *            The request context.
     * @param con
     *            The database connection.
     * 
     * @return The metadata.
     */
    private final Map<String, Object> loadMetaDataByPortfolio(final Long portFolioId,
            final RequestContext context, final Connection con)
            throws RestException, ServiceException, SQLException {
        requireRightForPair(portFolioId, null,
                "welroren.secsignid.rest.signatureportal.v1.SPMetaData" + "." + "getSignaturePortalPortfolioMetaDataList");

        final PfMetaDataService portfolioMetaDataService = DaoFactory.getDao(PfMetaDataService.class);

        final List<WorkflPfMetaData> list = portfolioMetaDataService.getMetaDataByPortfolioOrg(portFolioId,
                getOrgId3(), con);

        final Map<String, Object> result = new HashMap<String, Object>();

        for (WorkflPfMetaData pfMetaData : list) {
            // Entries are keyed by name only, so when two entries in one portfolio share a name,
            // only the last one is kept.
            result.put(pfMetaData.getName(), PfMetaDataService.toMap(pfMetaData));
        }

        return (result);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public StringBuilder getEmptyHtml() {
        StringBuilder html = new StringBuilder();

        // Exactly one parameter selects the details pattern, which is filled from result; any
        // other count renders result as a generic map.
        if (getParamCount() == 1) {
            // metadata details
            html.append(getPattern("pattern/pattern_workflow_portfolio_metadata_details.html"));

            StringUtil.replacePatternsFlagged(html, toStringMap(result), false);
        }
        else {
            html.append(renderMap(result, "workflow_portfolio_metadata", true));
        }

        return html;
    }
}
