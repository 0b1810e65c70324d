package welroren.secsignerext;

import welroren.workflow.bo.WorkflNotesHistory;

/**
 * Data access for the notes signers leave at portfolio steps (WorkflNotesHistory rows); the repository wrapper uses the queries of BaseDao.
 */
public class WorkflNotesHistoryMapper extends BaseDao<WorkflNotesHistory>
{
    public WorkflNotesHistoryMapper( RequestContext context, DaoConfig config )
    {
        super( context, config );
    }

    @Override
    protected WorkflNotesHistory newEntity()
    {
        return new WorkflNotesHistory();
    }
}
