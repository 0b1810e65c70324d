package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import welroren.workflow.bo.WflActionOption;
import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflowStep;

/**
 * Data access for the options of a workflow action (WflActionOption rows): which action types,
 * signature approvals and access types a step allows. The option marked as default alternative is
 * the one in force; without such a mark the first option is.
 */
public class WorkflowActionDao extends BaseDao<WflActionOption>
{
    public WorkflowActionDao( RequestContext context, DaoConfig config )
    {
        super( context, config );
    }

    @Override
    protected WflActionOption newEntity()
    {
        return new WflActionOption();
    }

    /** The options of the action. */
    public List<WflActionOption> getActionOptions( Long workflowActionId, Connection connection ) throws SQLException
    {
        if ( workflowActionId == null )
        {
            return new ArrayList<>();
        }
        WflActionOption example = new WflActionOption();
        example.setWorkflowActionId( workflowActionId );
        return findMatching( example, connection );
    }

    public List<WflActionOption> listOptions( Long workflowActionId, Connection connection ) throws SQLException
    {
        return getActionOptions( workflowActionId, connection );
    }

    public List<WflActionOption> getAll( Connection connection ) throws SQLException
    {
        return findAll( connection );
    }

    /** The options of the action of a template step. */
    public List<WflActionOption> findByStep( Long workflowStepId, Connection connection ) throws SQLException
    {
        WorkflowStep step = workflowStepId == null ? null : new BaseDao<WorkflowStep>( requestContext, daoConfig )
        {
            @Override
            protected WorkflowStep newEntity()
            {
                return new WorkflowStep();
            }
        }.findById( workflowStepId, connection );
        return step == null ? new ArrayList<>() : getActionOptions( step.getWorkflowActionId(), connection );
    }

    /** The option in force: the default alternative, else the first option; null without options. */
    private static WflActionOption selected( List<WflActionOption> options )
    {
        return options.stream().filter( o -> Boolean.TRUE.equals( o.getDfltAlternative() ) ).findFirst()
                .orElse( options.isEmpty() ? null : options.get( 0 ) );
    }

    /** The action type in force for the action. */
    public Long getActionTypeId( Long workflowActionId, Connection connection ) throws SQLException
    {
        WflActionOption option = selected( getActionOptions( workflowActionId, connection ) );
        return option == null ? null : option.getWflActionTypeId();
    }

    /** The signature approval type in force for the action. */
    public Long getSigApprovalTypeId( Long workflowActionId, Connection connection ) throws SQLException
    {
        WflActionOption option = selected( getActionOptions( workflowActionId, connection ) );
        return option == null ? null : option.getSigApprovalId();
    }

    /** Whether the action offers more than one option. */
    public boolean hasMultipleOptions( Long workflowActionId, Connection connection ) throws SQLException
    {
        return getActionOptions( workflowActionId, connection ).size() > 1;
    }

    /** Whether the portfolio step allows more than one action type. */
    public boolean hasAlternativeOptions( Long portfolioStepId, Connection connection ) throws SQLException
    {
        return portfolioStepId != null && getActionTypeIds( portfolioStepId, connection ).size() > 1;
    }

    /** The action type in force at the action of a template step. */
    public Long findActionTypeId( Long workflowStepId, Connection connection ) throws SQLException
    {
        WflActionOption option = selected( findByStep( workflowStepId, connection ) );
        return option == null ? null : option.getWflActionTypeId();
    }

    /** The access type in force at the action of a template step. */
    public Long getStepAccessType( Long workflowStepId, Connection connection ) throws SQLException
    {
        WflActionOption option = selected( findByStep( workflowStepId, connection ) );
        return option == null ? null : option.getAccessTypeId();
    }

    /** The signature approval type in force at the action of a template step. */
    public Long getSigApprovalType( Long workflowStepId, Connection connection ) throws SQLException
    {
        WflActionOption option = selected( findByStep( workflowStepId, connection ) );
        return option == null ? null : option.getSigApprovalId();
    }

    private static List<Long> distinct( List<WflActionOption> options, Function<WflActionOption, Long> value )
    {
        return options.stream().map( value ).filter( Objects::nonNull ).distinct().collect( Collectors.toList() );
    }

    public List<Long> getAccessTypeIds( Long workflowActionId, Connection connection ) throws SQLException
    {
        return distinct( getActionOptions( workflowActionId, connection ), WflActionOption::getAccessTypeId );
    }

    public List<Long> getSignApprovalTypeIds( Long workflowActionId, Connection connection ) throws SQLException
    {
        return distinct( getActionOptions( workflowActionId, connection ), WflActionOption::getSigApprovalId );
    }

    /** The action types a portfolio step allows. */
    public List<Long> getActionTypeIds( @NotNull Long portfolioStepId, Connection connection ) throws SQLException
    {
        WorkflPfStep step = new WorkflPfStepMapper( requestContext, daoConfig ).findById( portfolioStepId, connection );
        return step == null ? new ArrayList<>()
                : distinct( getActionOptions( step.getWorkflowActionId(), connection ), WflActionOption::getWflActionTypeId );
    }

    /** The action type in force at the template step. */
    public List<Long> getActionTypes( Long workflowStepId, Connection connection ) throws SQLException
    {
        WflActionOption option = selected( findByStep( workflowStepId, connection ) );
        List<Long> types = new ArrayList<>();
        if ( option != null )
        {
            types.add( option.getWflActionTypeId() );
        }
        return types;
    }

    /** The action types the template step offers besides the one in force. */
    public List<Long> getAlternateActionTypes( Long workflowStepId, Connection connection ) throws SQLException
    {
        List<Long> types = distinct( findByStep( workflowStepId, connection ), WflActionOption::getWflActionTypeId );
        types.removeAll( getActionTypes( workflowStepId, connection ) );
        return types;
    }

    public void insertOption( WflActionOption option, Connection connection ) throws SQLException, ServiceException, DatabaseException
    {
        insert( option, connection );
    }

    public long updateOption( WflActionOption option, Connection connection ) throws SQLException, ServiceException, DatabaseException
    {
        WflActionOption where = new WflActionOption();
        where.setWorkflowActionId( option.getWorkflowActionId() );
        where.setWflActionTypeId( option.getWflActionTypeId() );
        where.setSigApprovalId( option.getSigApprovalId() );
        where.setAccessTypeId( option.getAccessTypeId() );
        return updateMatching( option, where, connection );
    }

    public long deleteOption( Long workflowActionId, Long actionTypeId, Long sigApprovalId, Long accessTypeId,
            Connection connection ) throws SQLException, ServiceException
    {
        WflActionOption where = new WflActionOption();
        where.setWorkflowActionId( workflowActionId );
        where.setWflActionTypeId( actionTypeId );
        where.setSigApprovalId( sigApprovalId );
        where.setAccessTypeId( accessTypeId );
        return deleteMatching( where, connection );
    }

    /** Keeps, of the action's options, those with the access type the signer chose. */
    public void selectAccessType( Long workflowActionId, Long accessTypeId, Connection connection ) throws SQLException, ServiceException
    {
        for ( WflActionOption option : getActionOptions( workflowActionId, connection ) )
        {
            if ( !Objects.equals( option.getAccessTypeId(), accessTypeId ) )
            {
                deleteOption( workflowActionId, option.getWflActionTypeId(), option.getSigApprovalId(), option.getAccessTypeId(), connection );
            }
        }
    }

    /** Keeps, of the action's options, those with the action type and signature approval the signer chose. */
    public void selectActionOption( Long workflowActionId, Long actionTypeId, Long sigApprovalId, Connection connection )
            throws SQLException, ServiceException
    {
        for ( WflActionOption option : getActionOptions( workflowActionId, connection ) )
        {
            if ( !Objects.equals( option.getWflActionTypeId(), actionTypeId ) || !Objects.equals( option.getSigApprovalId(), sigApprovalId ) )
            {
                deleteOption( workflowActionId, option.getWflActionTypeId(), option.getSigApprovalId(), option.getAccessTypeId(), connection );
            }
        }
    }

    /** The OTP access type of the action (2 by mail, 3 by SMS), or null if access needs no OTP. */
    public Long getOtpTypeForAccess( Long workflowActionId, Connection connection ) throws SQLException
    {
        return getAccessTypeIds( workflowActionId, connection ).stream().filter( t -> t == 2 || t == 3 ).findFirst().orElse( null );
    }

    /** The options of each template step's action. The option in force stands for the step. */
    public Map<WorkflowStep, WflActionOption> mapByStep( List<WorkflowStep> steps, Connection connection ) throws SQLException
    {
        Map<WorkflowStep, WflActionOption> result = new LinkedHashMap<>();
        for ( WorkflowStep step : steps )
        {
            result.put( step, selected( getActionOptions( step.getWorkflowActionId(), connection ) ) );
        }
        return result;
    }

    /** The options with equal action type, approval and access only once. */
    public static List<WflActionOption> filterDistinct( @NotNull List<WflActionOption> options )
    {
        return uniqueBy( options, o -> o.getWflActionTypeId() + "/" + o.getSigApprovalId() + "/" + o.getAccessTypeId() );
    }

    /** One option per action type and approval, whatever the access. */
    public static List<WflActionOption> filterUniqueOptions( List<WflActionOption> options )
    {
        return uniqueBy( options, o -> o.getWflActionTypeId() + "/" + o.getSigApprovalId() );
    }

    /** One option per action type. */
    public static List<WflActionOption> uniqueActionTypes( List<WflActionOption> options )
    {
        return uniqueBy( options, o -> String.valueOf( o.getWflActionTypeId() ) );
    }

    private static List<WflActionOption> uniqueBy( List<WflActionOption> options, Function<WflActionOption, String> key )
    {
        Map<String, WflActionOption> unique = new LinkedHashMap<>();
        for ( WflActionOption option : options )
        {
            unique.putIfAbsent( key.apply( option ), option );
        }
        return new ArrayList<>( unique.values() );
    }
}
