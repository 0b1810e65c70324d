package welroren.secsignerext;

import welroren.workflow.bo.WorkflDocAccess;

/**
 * Data access for the document access rules of template steps (WorkflDocAccess rows); the repository wrapper and the step DAO use the queries of BaseDao.
 */
public class WorkflDocAccessDao extends BaseDao<WorkflDocAccess>
{
    public WorkflDocAccessDao( RequestContext context, DaoConfig config )
    {
        super( context, config );
    }

    @Override
    protected WorkflDocAccess newEntity()
    {
        return new WorkflDocAccess();
    }
}
