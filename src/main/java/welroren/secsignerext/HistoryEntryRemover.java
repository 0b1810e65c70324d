package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.workflow.bo.WRejHistEntries;
import welroren.workflow.bo.WorkflDocHistory;

/**
 * Removes what hangs on a workflow history row: its rejection entries (WRejHistEntries) and its
 * document entries, so that the row itself can be deleted.
 */
public class HistoryEntryRemover extends BaseDao<WRejHistEntries>
{
    public HistoryEntryRemover( RequestContext context, DaoConfig config )
    {
        super( context, config );
    }

    @Override
    protected WRejHistEntries newEntity()
    {
        return new WRejHistEntries();
    }

    /** Deletes the entries of the history row and returns how many rows went. */
    public long removeHistoryEntry( Long historyId, Connection connection ) throws SQLException, ServiceException
    {
        WRejHistEntries entries = new WRejHistEntries();
        entries.setWorkflowHistoryId( historyId );
        WorkflDocHistory docEntries = new WorkflDocHistory();
        docEntries.setWorkflowHistoryId( historyId );
        return deleteMatching( entries, connection )
                + new WorkflowDocHistoryDao( requestContext, daoConfig ).deleteMatching( docEntries, connection );
    }
}
