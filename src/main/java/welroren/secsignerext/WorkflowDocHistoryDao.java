/*
 * Reads WorkflDocHistory rows through the example queries of BaseDao: findByHistoryIds builds one
 * example entity per requested history ID and joins the matches of all of them into one list.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import welroren.workflow.bo.WorkflDocHistory;

/**
 * Data access for the document entries of workflow history rows (WorkflDocHistory).
 */
public class WorkflowDocHistoryDao extends BaseDao<WorkflDocHistory>
{
    public WorkflowDocHistoryDao( RequestContext context, DaoConfig config )
    {
        super( context, config );
    }

    @Override
    protected WorkflDocHistory newEntity()
    {
        return new WorkflDocHistory();
    }

    /** The document entries of the given history rows. */
    public List<WorkflDocHistory> findByHistoryIds( List<Long> historyIds, Connection connection )
            throws SQLException, ServiceException
    {
        List<WorkflDocHistory> result = new ArrayList<>();
        // A null list returns an empty result, and an empty list runs no query. A duplicate ID is
        // queried again, so its rows appear twice.
        if ( historyIds != null )
        {
            for ( Long historyId : historyIds )
            {
                // A fresh example per ID keeps the pattern to the history ID alone.
                WorkflDocHistory example = new WorkflDocHistory();
                example.setWorkflowHistoryId( historyId );
                result.addAll( findMatching( example, connection ) );
            }
        }
        return result;
    }
}
