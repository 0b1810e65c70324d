/*
 * Reads, groups, deletes and creates workflow history rows by building WorkflowHistory pattern
 * objects whose set fields and added conditions choose rows for the inherited findMatching,
 * deleteMatching and insert. Most finders check the portfolio ID, fill in a pattern and hand it to
 * queryHistory, which adds optional set conditions for workflow status and action type before
 * querying. The document-history, distinct-ID and status-list lookups are built on those finders.
 * Deletion first removes each matched entry's dependent data through HistoryEntryRemover and only
 * then deletes the history rows. Every method works on the Connection the caller passes in.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import welroren.workflow.bo.WorkflDocHistory;
import welroren.workflow.bo.WorkflPortfolio;
import welroren.workflow.bo.WorkflowHistory;
import welroren.workflow.bo.WorkflowStep;

public class WorkflowHistoryMapper extends BaseDao<WorkflowHistory>
{
    public WorkflowHistoryMapper( RequestContext context, DaoConfig config )
    {
        super( context, config );
    }

    @Override
    protected WorkflowHistory newEntity()
    {
        return new WorkflowHistory();
    }

    /**
     * Deletes every history row matching the pattern and returns the count that deleteMatching
     * reports; a null pattern fails with NullPointerException before any query runs.
     */
    public long deleteHistory( @NotNull WorkflowHistory historyArguments, Connection myDatabase )
            throws SQLException, ServiceException
    {
        Objects.requireNonNull( historyArguments, "Given WorkflowHistory delete pattern must not be null." );

        // The matches are loaded first because each one's ID is needed to remove its dependent
        // entries while the rows still exist; the same pattern is then reused for the final
        // delete.
        final List<WorkflowHistory> matching = findMatching( historyArguments, myDatabase );

        HistoryEntryRemover historyEntryRemover = new HistoryEntryRemover( requestContext, daoConfig );

        for ( WorkflowHistory match : matching )
        {
            historyEntryRemover.removeHistoryEntry( match.getId(), myDatabase );
        }

        return deleteMatching( historyArguments, myDatabase );
    }

    /**
     * Returns null both when no row has the ID and when the lookup throws SQLException, which is
     * only logged, so callers cannot tell the two cases apart.
     */
    public WorkflowHistory getHistoryById( Long id, Connection myDatabase )
    {
        WorkflowHistory workflowHistory = null;

        try
        {
            workflowHistory = findById( id, myDatabase );
        }
        catch( SQLException ex )
        {
            Logger.logStackTrace( ex );
        }
        return workflowHistory;
    }

    /**
     * Returns the org's history entries keyed by portfolio ID, each list in the order findMatching
     * returned the rows; entries without a portfolio ID are left out.
     */
    public Map<Long, List<WorkflowHistory>> groupHistoryByPortfolio
            ( @NotNull Long orgId, int[] statusIds, Connection db )
            throws ServiceException, SQLException
    {
        Objects.requireNonNull( orgId, "Cannot get workflow history entries for portfolios in org. OrgId is null." );

        WorkflowHistory histories = new WorkflowHistory();

        // A null or empty statusIds array adds no status filter at all.
        if( statusIds != null && statusIds.length > 0 )
        {
            // Exactly one ID goes straight onto the pattern, while two or more are turned into a
            // set condition.
            if( statusIds.length == 1 )
            {
                histories.setActionTypeId( ( long ) statusIds[0] );
            }
            else
            {
                try
                {
                    histories.addCondition
                            ( "workflPfStatusId", 12, ArrayUtils.toSet( statusIds ) );
                }
                catch( DatabaseException ex )
                {
                    throw new ServiceException
                            ( "Cannot set QBE pattern for workflPfStatusId in WorkflowHistory: "
                                    + ex.getMessage(), ex );
                }
            }
        }

        // The org restriction is a nested WorkflPortfolio query filtered by orgId, which is then
        // used as the value of the portfolioId condition instead of a fixed list of IDs.
        WorkflPortfolio subQueryEntity = new WorkflPortfolio();
        subQueryEntity.setId( 1L );
        WorkflPortfolio mainQueryEntity = new WorkflPortfolio();
        mainQueryEntity.setOrgId( orgId );
        mainQueryEntity.addSubquery( subQueryEntity );
        mainQueryEntity.addSelectAttribute( "WorkflPortfolio" );

        try
        {
            histories.addCondition( "portfolioId", 12, mainQueryEntity );
        }
        catch( DatabaseException ex )
        {
            throw new ServiceException( "Cannot set QBE pattern IN for "
                    + "portfolioId in WorkflowHistory.", ex );
        }

        List<WorkflowHistory> entriesForOrg = findMatching( histories, db );

        Map<Long, List<WorkflowHistory>> portfolioStepWorkflowHistoryMap = new HashMap<>();

        // Example: entries e1, e2, e3 for portfolios 7, 9, 7 produce {7: [e1, e3], 9: [e2]},
        // because computeIfAbsent creates a list only the first time a portfolio ID is seen.
        for( WorkflowHistory entry : entriesForOrg )
        {
            Long portfolioId = entry.getPortfolioId();

            if( portfolioId == null )
            {
                continue;
            }
            List<WorkflowHistory> litOfPortfolioStepWorkflowHistory
                    = portfolioStepWorkflowHistoryMap
                    .computeIfAbsent( portfolioId, k -> new ArrayList<>() );

            litOfPortfolioStepWorkflowHistory.add( entry );
        }

        return portfolioStepWorkflowHistoryMap;
    }

    /**
     * Returns the status IDs of the matching entries as ints, or null rather than an empty list
     * when nothing matches; a null portfolio ID is rejected before any query runs.
     */
    public List<Integer> getOldStatuses
            ( Long portfolioId, Connection myDatabase )
            throws ServiceException, SQLException
    {
        if( portfolioId == null )
        {
            throw new ServiceException
                    ( "Cannot get old status of portfolio. Portfolio ID is null." );
        }
        List oldStatuses = null;
        WorkflowHistory subQuery = new WorkflowHistory();
        subQuery.setActionTypeId( 1L );

        WorkflowHistory historyTool = new WorkflowHistory();
        historyTool.setPortfolioId( portfolioId );
        historyTool.setCode( "dateCreated DESC" );

        historyTool.addSubquery( subQuery );

        List subResult = findMatching( historyTool, myDatabase );

        if( CollectionUtils.isNotEmpty( subResult ) )
        {
            // The raw List is cast back after mapping; an entry whose status ID is null makes
            // intValue throw NullPointerException.
            oldStatuses = ( List ) ( subResult
                    .stream()
                    .map( entry -> ( ( WorkflowHistory ) entry ).getStatusId().intValue() )
                    .collect( Collectors.toList() ) );
        }
        return oldStatuses;
    }

    /**
     * Works in two steps: it finds the history rows for the portfolio (and for the step when one
     * is given), then loads the document histories that belong to those rows' IDs.
     */
    public @NotNull List<WorkflDocHistory> getDocHistories( WorkflPortfolio portfolio, WorkflowStep step, int[] actionIds, Connection myDatabase )
            throws ServiceException, SQLException
    {
        List<WorkflowHistory> histories = findPortfolioStepHistories( portfolio, step, actionIds, myDatabase );
        // Returning early skips the document-history lookup when there are no history IDs to look
        // up.
        if (histories.isEmpty())
        {
            return Collections.emptyList();
        }
        List<Long> ids = collectIds( histories );

        WorkflowDocHistoryDao docDao = DaoFactory.getDao( WorkflowDocHistoryDao.class );
        return docDao.findByHistoryIds( ids, myDatabase );
    }

    /**
     * Finds the portfolio's history rows across all steps and returns their step history IDs.
     */
    public List<Long> getDistinctHistoryIds( WorkflPortfolio portfolio, int[] actionIds, Connection myDatabase )
            throws ServiceException, SQLException
    {
        List<WorkflowHistory> histories = findPortfolioHistories( portfolio, actionIds, myDatabase );
        if (histories.isEmpty())
        {
            return Collections.emptyList();
        }

        // distinct keeps the first occurrence and its position, so step history IDs 4, 4, 6 become
        // [4, 6].
        List<Long> ids = histories.stream().map( WorkflowHistory::getStepHistoryId ).distinct().collect( Collectors.toList());
        return ids;
    }

    /**
     * Same search as findPortfolioStepHistories, but with no step filter.
     */
    public List<WorkflowHistory> findPortfolioHistories( WorkflPortfolio portfolio, int[] actionIds, Connection myDatabase ) throws ServiceException, SQLException
    {
        return findPortfolioStepHistories( portfolio, null, actionIds, myDatabase );
    }

    public List<WorkflowHistory> findPortfolioStepHistories( WorkflPortfolio portfolio, WorkflowStep step, int[] actionIds, Connection myDatabase ) throws ServiceException, SQLException
    {
        if( portfolio == null )
        {
            throw new ServiceException( "Cannot get workflow history entry. Workflow portfolio is null." );
        }
        WorkflowHistory historyPattern = new WorkflowHistory();
        historyPattern.setPortfolioId( portfolio.getId() );
        // When no step is given, rows from every step of the portfolio match.
        if ( step != null )
            historyPattern.setStepId( step.getId() );
        return queryHistory( historyPattern, null, actionIds, myDatabase );
    }

    public List<WorkflowHistory> findByPortfolioId( Long portfolioId, Connection myDatabase ) throws ServiceException, SQLException
    {
        if( portfolioId == null )
        {
            throw new ServiceException( "Cannot get workflow history entry. Workflow portfolio ID is null." );
        }
        WorkflowHistory historyPattern = new WorkflowHistory();
        historyPattern.setPortfolioId( portfolioId );
        // Both filter arrays are null, so every history row of the portfolio is returned.
        return queryHistory( historyPattern, (int[]) null, (int[]) null, myDatabase );
    }

    public @NotNull List<WorkflowHistory> findByPortfolioAndUser( Long portfolioId, Long userId, int[] actionIds, int[] statusIds, Connection myDatabase ) throws ServiceException, SQLException
    {

        if( portfolioId == null )
        {
            throw new ServiceException( "Cannot get workflow history entry for userIdId. Workflow portfolio ID is null." );
        }
        WorkflowHistory historyPattern = new WorkflowHistory();
        historyPattern.setPortfolioId( portfolioId );
        historyPattern.setUserId( userId );
        return queryHistory( historyPattern, actionIds, statusIds, myDatabase );
    }

    /**
     * Both IDs and the username must be non-null; a null value throws ServiceException before any
     * query runs.
     */
    public @NotNull List<WorkflowHistory> findByPortfolioAndUsername( Long portfolioId, String username, int[] actionIds, int[] statusIds, Connection myDatabase ) throws ServiceException, SQLException
    {

        if( portfolioId == null )
        {
            throw new ServiceException( "Cannot get workflow history entry for username. Workflow portfolio ID is null." );
        }
        if( username == null )
        {
            throw new ServiceException( "Cannot get workflow history entry. Username is null." );
        }
        WorkflowHistory historyPattern = new WorkflowHistory();
        historyPattern.setPortfolioId( portfolioId );
        historyPattern.setUsername( username.toLowerCase() );
        return queryHistory( historyPattern, actionIds, statusIds, myDatabase );
    }

    /**
     * Shared query path: the pattern must carry a portfolio ID, so no finder that goes through
     * here can return rows from all portfolios.
     */
    private final List<WorkflowHistory> queryHistory( WorkflowHistory historyPattern, int[] actionIds, int[] wfStatusIds, Connection myDatabase ) throws ServiceException, SQLException
    {
        if( historyPattern == null )
        {
            throw new ServiceException( "Cannot get workflow history entry for username. Workflow history pattern is null." );
        }
        if( historyPattern.getPortfolioId() == null )
        {
            throw new ServiceException( "Cannot get workflow history entry for username. Workflow portfolio ID in workflow history pattern is null." );
        }
        // An empty status set adds no condition, and the same holds for the action set below, so
        // each filter applies only when the caller gives it values.
        Set wfStatus = ArrayUtils.toSet( wfStatusIds );
        if( ! wfStatus.isEmpty() )
        {
            try
            {
                historyPattern.addCondition( "workflPfStatusId", 12, wfStatus );
            }
            catch( DatabaseException ex )
            {
                throw new ServiceException( "Cannot set QBE pattern for workflPfStatusId in WorkflowHistory: " + ex.getMessage(), ex );
            }
        }
        Set actions = ArrayUtils.toSet( actionIds );
        if( ! actions.isEmpty() )
        {
            try
            {
                historyPattern.addCondition( "wflActionTypeId", 12, actions );
            }
            catch( DatabaseException ex )
            {
                throw new ServiceException( "Cannot set QBE pattern for wflActionTypeId in WorkflowHistory: " + ex.getMessage(), ex );
            }
        }

        // Any set conditions are added on top of the fields already set on the pattern.
        return findMatching( historyPattern, myDatabase );
    }

    /**
     * Returns the history ID of the first matching row, or null when none matches; both IDs must
     * be non-null.
     */
    public Long getHistoryIdByStep( Long portfolioId, Long stepId, Connection myDatabase ) throws SQLException, ServiceException
    {
        if( portfolioId == null )
        {
            throw new ServiceException( "Cannot get workflow history entry. Workflow portfolio ID is null." );
        }
        if( stepId == null )
        {
            throw new ServiceException( "Cannot get workflow history entry. Workflow step ID is null." );
        }
        final Long userGroupId = 1L;

        WorkflowHistory subQueryEntry = new WorkflowHistory();
        subQueryEntry.setUserId( userGroupId );

        WorkflowHistory historyPattern = new WorkflowHistory();
        historyPattern.setPortfolioId( portfolioId );
        historyPattern.setStepId( stepId );

        historyPattern.addSubquery( subQueryEntry );

        historyPattern.resetAttributes();
        List list = findMatching( historyPattern, myDatabase );

        if( list.isEmpty() )
        {
            return null;
        }
        else
        {
            // When several rows match, only the first is used, in the order that findMatching
            // returns them.
            return ( ( WorkflowHistory ) list.get( 0 ) ).getHistoryId();
        }
    }

    /**
     * The status IDs of the portfolio's history entries, newest entry first; entries without a
     * status are left out.
     */
    public @NotNull List<Integer> findStatusIds( Long portfolioId, Connection myDatabase ) throws ServiceException, SQLException
    {
        // The result is copied into a new ArrayList so the sort does not act on the list that
        // findByPortfolioId returned.
        List<WorkflowHistory> histories = new ArrayList<>( findByPortfolioId( portfolioId, myDatabase ) );
        // Sorts by ID in descending order, with a null ID counted as 0, so IDs 5, null, 9 come out
        // as 9, 5, null.
        histories.sort( ( a, b ) -> Long.compare( b.getId() == null ? 0L : b.getId(), a.getId() == null ? 0L : a.getId() ) );
        return histories.stream().map( WorkflowHistory::getStatusId ).filter( Objects::nonNull )
                .map( Long::intValue ).collect( Collectors.toList() );
    }

    /**
     * Records the portfolio's current user, name, step, ID and status name together with the
     * action type and the current time as a new history row.
     */
    public void createHistoryEntry( WorkflPortfolio portfolio, int actionType, Connection myDatabase ) throws SQLException, ServiceException
    {
        if( portfolio == null )
        {
            throw new ServiceException( "Cannot create a workflow history entry. WorkflowPortfolio is null." );
        }
        WorkflowHistory history = new WorkflowHistory();
        history.setUsername( portfolio.getUsername() );
        history.setCreatedDate( new Date() );
        history.setPortfolioName( portfolio.getName() );
        history.setStepId( portfolio.getStepId() );
        history.setPortfolioId( portfolio.getId() );
        history.setStatusName( portfolio.getStatusName() );
        history.setActionTypeId( ( long ) actionType );

        try
        {
            insert( history, myDatabase );
        }
        catch( DatabaseException ex )
        {
            // The insert's DatabaseException is wrapped in a ServiceException, and its message is
            // kept.
            throw new ServiceException( "Cannot insert entry in WorkflowHistory: " + ex.getMessage(), ex );
        }
    }
}
