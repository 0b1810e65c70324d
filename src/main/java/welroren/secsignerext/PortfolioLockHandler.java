/*
 * Serves a portfolio's lock state. Reads return it, updates lock the portfolio or update its step,
 * and deletes unlock it for a step. Every response is the map from buildPortfolioParams, which
 * combines portfolio fields, the organisation's lock timing and a caller hash.
 * checkinUserPortfolios unlocks every portfolio in status 7 that belongs to one user and returns
 * each map under the portfolio id.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflPortfolio;
import welroren.workflow.bo.WorkflowConf;

/**
 * Returns, locks, updates and unlocks the lock state of a portfolio.
 */
public class PortfolioLockHandler
    extends WorkflowPortfolioProcessor
{

    private static final Set<Integer> allowedLockMethods = ALL_METHODS;

    @Override
    protected Set<Integer> getAllowedMethods()
    {
        return allowedLockMethods;
    }

    @Override
    protected void handleRequest( RequestContext context, Connection conn )
        throws SQLException, ServiceException, RestException
    {
        // Document access is checked before the parameter count.
        checkDocumentAccess( context, conn);

        // Only two or four URL parameters are accepted.
        if((getParamCount() != 2) && (getParamCount() != 4)) {
            throw wrongParameterCount();
        }
        final WorkflPortfolio pf = getPortfolio( getLongParamByName("Portfolio"));
        result = buildPortfolioParams( pf, context, conn);
    }

    @Override
    protected void handleUpdate( RequestContext context, Connection conn )
        throws SQLException, ServiceException, RestException
    {

    	if((getParamCount() != 2) && (getParamCount() != 4)) {
            throw wrongParameterCount();
        }
        final Long pfId = getLongParamByName("Portfolio");
        final Long pfStepId = getLongParamByName("WorkflowStep");

        final WorkflPortfolio pf = loadPortfolio(pfId, false);
        WorkflPfStep pfStep = null;
        if(pfStepId != null) {
            pfStep = getPfStep( pfStepId);
        }

        // A portfolio with an external secret is left unchanged, and the response carries no
        // result map.
        if(pf.getExternSecret() != null) {
            return;
        }

        // With the UpdateLock request parameter the portfolio is locked for the step. Without it
        // the portfolio's step is updated instead.
        if(hasRequestParam( "UpdateLock")) {
            lockPortfolio(pf, pfStepId, context, conn);
        } else {
            updatePortfolioStep(pf, pfStep, context, conn);
        }

        result = buildPortfolioParams( pf, context, conn);
    }

    @Override
    protected void handleDelete( RequestContext context, Connection conn)
        throws SQLException, ServiceException, RestException
    {
        if((getParamCount() != 2) && (getParamCount() != 4)) {
            throw wrongParameterCount();
        }

        final Long pfId = getLongParamByName("Portfolio");
        final Long pfStepId = getLongParamByName("WorkflowStep");

        final WorkflPortfolio pf = getPortfolio(pfId);

        // The portfolio is unlocked for the given step, and the response then reports the new
        // state.
        unlockPortfolioForStep( pf, pfStepId, true, context, conn);
        result = buildPortfolioParams(pf, context, conn);
    }


    /**
     * The id and the status each appear under two keys. Check interval and lock duration come from
     * the organisation's workflow configuration. exthash is the external session's hash id, or the
     * session user id for other sessions.
     */
    private final Map<String,Object> buildPortfolioParams( WorkflPortfolio pf,
                                               RequestContext context, Connection conn)
        throws SQLException, ServiceException, RestException
    {
        Map<String,Object> map = new HashMap<>();
        map.put("id", pf.getId());
        map.put("portfolioid", pf.getId());
        map.put("templateid", pf.getWorkflowTemplateId());
        map.put("workflpfstatusid", pf.getStatus());
        map.put("portfoliostate", pf.getStatus());
        map.put("lockedbyuserid", pf.getLockedBy());

        final WorkflowConf conf = loadWorkflowConf( getOrgId(), context, conn);
        map.put("portfoliocheckinterval", conf.getCheckInterval());
        map.put("portfoliolockduration", conf.getLockDuration());

        final Long extHash;
        if(serverSession instanceof ExternalSignatureSession) {
            extHash = ((ExternalSignatureSession)serverSession).getHashId();
        } else {
            extHash = getSessionUserId();
        }
        map.put("exthash", extHash);

        return map;
    }

    /**
     * Checks in (unlocks) all workflows locked by this user.
     *
     * @param secSignIdId
     *            ID of the user in SecSignId.
     * @return Parameters of the checked-in workflows by portfolio ID.
     */
    public Map<String,Object> checkinUserPortfolios( Long secSignIdId, RequestContext context, Connection conn)
        throws RestException, SQLException, ServiceException
    {
        // A null user id fails with 400 before any lookup.
        if(secSignIdId == null) {
            throw new RestException("Cannot checkin (unlock) portfolios of user. UserIdId is null.", 400);
        }
        Logger.logInfo("Checking in (unlocking) all user portfolios of user with ID '" + secSignIdId + "'.");
        Map<String,Object> map = new HashMap<>();
        final PortfolioMapper dao = new PortfolioMapper( context, getRequestContext());
        final WorkflPortfolio filter = new WorkflPortfolio();
        // The filter selects portfolios in status 7 whose user id is the given one.
        filter.setStatus( Integer.valueOf( 7));
        filter.setUserId( secSignIdId);
        final List<WorkflPortfolio> pfList = dao.findByPattern(filter, conn);

        // Each portfolio is unlocked, and its parameters are stored under its id as a string. With
        // no matches the map stays empty.
        for(WorkflPortfolio pf : pfList) {
            unlockPortfolio(pf, false, context, conn);
            map.put( String.valueOf( pf.getId()), buildPortfolioParams( pf, context, conn));
        }

        return map;
    }
}
