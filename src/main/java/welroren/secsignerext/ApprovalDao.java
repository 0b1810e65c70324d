package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.workflow.bo.WorkflPfApproval;

/**
 * Data access for the approvals asked for in portfolio steps (WorkflPfApproval rows): postal
 * requests, delegation requests and the verification of externally signed documents.
 */
public class ApprovalDao extends BaseDao<WorkflPfApproval>
{
    public ApprovalDao( RequestContext context, DaoConfig config )
    {
        super( context, config );
    }

    @Override
    protected WorkflPfApproval newEntity()
    {
        return new WorkflPfApproval();
    }

    public long deleteByPortfolioId( Long portfolioId, Connection connection ) throws ServiceException, SQLException
    {
        WorkflPfApproval filter = new WorkflPfApproval();
        filter.setWorkflPortfolioId( portfolioId );
        return deleteMatching( filter, connection );
    }
}
