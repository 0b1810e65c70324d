package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import welroren.workflow.bo.WflActionOption;
import welroren.workflow.bo.WorkflowAction;

/**
 * Data access for workflow actions (WorkflowAction rows) together with their options: an action
 * bundles the action types, signature approvals and access types a step or signer pattern offers.
 */
public class WorkflowActionDao2 extends BaseDao<WorkflowAction>
{
    public WorkflowActionDao2( RequestContext context, DaoConfig config )
    {
        super( context, config );
    }

    @Override
    protected WorkflowAction newEntity()
    {
        return new WorkflowAction();
    }

    public List<WorkflowAction> getAll( Connection connection ) throws SQLException
    {
        return findAll( connection );
    }

    /**
     * Creates an action offering each pair of action type and signature approval with each access
     * type. The first option created is the one in force.
     *
     * @return the id of the new action
     */
    public Long createAction( List<Long> accessTypeIds, List<Long> actionTypeIds, List<Long> sigApprovalIds,
            Connection connection ) throws SQLException, ServiceException, DatabaseException
    {
        WorkflowAction action = new WorkflowAction();
        action.setActionIndex( 0 );
        insert( action, connection );
        WorkflowActionDao options = new WorkflowActionDao( requestContext, daoConfig );
        for ( int i = 0; i < actionTypeIds.size(); i++ )
        {
            for ( Long accessTypeId : accessTypeIds )
            {
                WflActionOption option = new WflActionOption();
                option.setWorkflowActionId( action.getId() );
                option.setWflActionTypeId( actionTypeIds.get( i ) );
                option.setSigApprovalId( sigApprovalIds.get( i ) );
                option.setAccessTypeId( accessTypeId );
                option.setDfltAlternative( i == 0 && accessTypeId.equals( accessTypeIds.get( 0 ) ) );
                options.insertOption( option, connection );
            }
        }
        return action.getId();
    }

    /** Deletes the action and its options. */
    public long deleteAction( Long workflowActionId, Connection connection ) throws SQLException, ServiceException
    {
        WflActionOption options = new WflActionOption();
        options.setWorkflowActionId( workflowActionId );
        new WorkflowActionDao( requestContext, daoConfig ).deleteMatching( options, connection );
        WorkflowAction action = new WorkflowAction();
        action.setId( workflowActionId );
        return deleteMatching( action, connection );
    }

    /** Deletes the actions of the template step with their options. */
    public long deleteByStepId( Long workflowStepId, Connection connection ) throws SQLException, ServiceException
    {
        WorkflowAction example = new WorkflowAction();
        example.setWorkflowStepId( workflowStepId );
        long count = 0;
        for ( WorkflowAction action : findMatching( example, connection ) )
        {
            count += deleteAction( action.getId(), connection );
        }
        return count;
    }
}
