package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collections;
import java.util.List;

import welroren.workflow.bo.WflActionOption;
import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflowAction;

/**
 * Data access for workflow actions (WorkflowAction rows) together with their options: an action
 * bundles the action types, signature approvals and access types a step or signer pattern offers.
 */
public class WorkflowActionMapper extends BaseDao<WorkflowAction>
{
    public WorkflowActionMapper( RequestContext context, DaoConfig config )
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

    /**
     * Creates an action with the one option of the action type and signature approval, without
     * access protection (access type 1).
     *
     * @return the id of the new action
     */
    public Long getOrCreateAction( Long actionTypeId, Long sigApprovalId, Connection connection )
            throws SQLException, ServiceException, DatabaseException
    {
        return createAction( Collections.singletonList( Long.valueOf( 1L ) ), Collections.singletonList( actionTypeId ),
                Collections.singletonList( sigApprovalId ), connection );
    }

    /**
     * Creates an action with the one option of the old action in force, where each given value
     * (not null) replaces the old one.
     *
     * @return the id of the new action
     */
    public Long resolveActionId( Long oldActionId, Long actionTypeId, Long sigApprovalId, Long accessTypeId,
            Connection connection ) throws SQLException, ServiceException, DatabaseException
    {
        List<WflActionOption> oldOptions = new WorkflowActionDao( requestContext, daoConfig ).getActionOptions( oldActionId, connection );
        WflActionOption inForce = oldOptions.stream().filter( o -> Boolean.TRUE.equals( o.getDfltAlternative() ) ).findFirst()
                .orElse( oldOptions.isEmpty() ? new WflActionOption() : oldOptions.get( 0 ) );
        Long access = accessTypeId != null ? accessTypeId : inForce.getAccessTypeId();
        Long actionType = actionTypeId != null ? actionTypeId : inForce.getWflActionTypeId();
        Long sigApproval = sigApprovalId != null ? sigApprovalId : inForce.getSigApprovalId();
        return createAction( Collections.singletonList( access ), Collections.singletonList( actionType ),
                Collections.singletonList( sigApproval ), connection );
    }

    /**
     * Deletes the action with its options when no portfolio step refers to it any more.
     *
     * @return the number of actions deleted
     */
    public long deleteIfUnused( Long workflowActionId, Connection connection ) throws SQLException, ServiceException
    {
        if ( workflowActionId == null )
        {
            return 0;
        }
        WorkflPfStep example = new WorkflPfStep();
        example.setWorkflowActionId( workflowActionId );
        if ( new WorkflPfStepMapper( requestContext, daoConfig ).countMatching( example, connection ) > 0 )
        {
            return 0;
        }
        return deleteAction( workflowActionId, connection );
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
