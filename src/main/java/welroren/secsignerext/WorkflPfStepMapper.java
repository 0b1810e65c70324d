package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflPortfolio;

/**
 * Data access for the steps of running portfolios (WorkflPfStep rows). Steps of a portfolio are
 * read in the order of their index.
 */
public class WorkflPfStepMapper extends BaseDao<WorkflPfStep>
{
    public WorkflPfStepMapper( RequestContext context, DaoConfig config )
    {
        super( context, config );
    }

    @Override
    protected WorkflPfStep newEntity()
    {
        return new WorkflPfStep();
    }

    /** The step with the given id, or null. */
    public WorkflPfStep loadById( Long stepId, Connection connection ) throws SQLException
    {
        return stepId == null ? null : findById( stepId, connection );
    }

    public WorkflPfStep getStep( Long stepId, Connection connection ) throws SQLException
    {
        return loadById( stepId, connection );
    }

    public WorkflPfStep findStep( Long stepId, Connection connection ) throws SQLException
    {
        return loadById( stepId, connection );
    }

    public WorkflPfStep findStepById( Long stepId, Connection connection ) throws SQLException
    {
        return loadById( stepId, connection );
    }

    public WorkflPfStep findByStepId( Long stepId, Connection connection ) throws SQLException
    {
        return loadById( stepId, connection );
    }

    /** The steps of a portfolio, ordered by their index. */
    public List<WorkflPfStep> findByPortfolioOrdered( Long portfolioId, Connection connection ) throws SQLException
    {
        WorkflPfStep example = new WorkflPfStep();
        example.setWorkflPortfolioId( portfolioId );
        example.addOrderBy( "index" );
        return findMatching( example, connection );
    }

    public List<WorkflPfStep> findByPortfolio( Long portfolioId, Connection connection ) throws SQLException
    {
        return findByPortfolioOrdered( portfolioId, connection );
    }

    public List<WorkflPfStep> findByPortfolioId( Long portfolioId, Connection connection ) throws SQLException
    {
        return findByPortfolioOrdered( portfolioId, connection );
    }

    public List<WorkflPfStep> getSteps( Long portfolioId, Connection connection ) throws SQLException
    {
        return findByPortfolioOrdered( portfolioId, connection );
    }

    public List<WorkflPfStep> getStepsByPortfolio( Long portfolioId, Connection connection ) throws SQLException
    {
        return findByPortfolioOrdered( portfolioId, connection );
    }

    public List<WorkflPfStep> findByExample( WorkflPfStep example, Connection connection ) throws SQLException
    {
        return findMatching( example, connection );
    }

    /**
     * Whether the step is the only open step of its portfolio: no other step is still unprocessed,
     * unskipped and undeleted.
     */
    public boolean isOnlyOpenStep( WorkflPfStep step, Connection connection ) throws SQLException
    {
        for ( WorkflPfStep other : findByPortfolioOrdered( step.getWorkflPortfolioId(), connection ) )
        {
            if ( !other.getId().equals( step.getId() ) && !Boolean.TRUE.equals( other.getProcessed() )
                    && !Boolean.TRUE.equals( other.getSkipped() ) && !Boolean.TRUE.equals( other.getDeleted() ) )
            {
                return false;
            }
        }
        return true;
    }

    /** The step with the highest index of the portfolio, or null when it has none. */
    public WorkflPfStep findLastStep( Long portfolioId, Connection connection ) throws SQLException
    {
        List<WorkflPfStep> steps = findByPortfolioOrdered( portfolioId, connection );
        return steps.isEmpty() ? null : steps.get( steps.size() - 1 );
    }

    /** The highest step index of the portfolio; 0 when it has no steps. */
    public Long getMaxIndex( Long portfolioId, Connection connection ) throws SQLException
    {
        WorkflPfStep example = new WorkflPfStep();
        example.setWorkflPortfolioId( portfolioId );
        Long max = selectMax( example, "index", connection );
        return max == null ? Long.valueOf( 0L ) : max;
    }

    /** Moves every step of the portfolio at or after the index one place back. */
    public void shiftStepsFrom( Long portfolioId, Long index, Connection connection ) throws SQLException, ServiceException, DatabaseException
    {
        for ( WorkflPfStep step : findByPortfolioOrdered( portfolioId, connection ) )
        {
            if ( step.getIndex() != null && step.getIndex() >= index )
            {
                WorkflPfStep values = new WorkflPfStep();
                values.setId( step.getId() );
                values.setIndex( step.getIndex() + 1L );
                update( values, connection );
            }
        }
    }

    /** The processed steps of a portfolio, ordered by their index. */
    public List<WorkflPfStep> findProcessedSteps( Long portfolioId, Connection connection ) throws SQLException
    {
        WorkflPfStep example = new WorkflPfStep();
        example.setWorkflPortfolioId( portfolioId );
        example.setProcessed( Boolean.TRUE );
        example.addOrderBy( "index" );
        return findMatching( example, connection );
    }

    /** Stores the action type the signer chose for the step, e.g. another one the step's action offers. */
    public void setChosenActionType( WorkflPfStep step, Long actionTypeId, Connection connection )
            throws SQLException, ServiceException, DatabaseException
    {
        WorkflPfStep values = new WorkflPfStep();
        values.setId( step.getId() );
        values.setActionTypeId( actionTypeId );
        update( values, connection );
        step.setActionTypeId( actionTypeId );
    }

    /** Marks the step processed and finished, by the given signer when one is named. */
    public void finishStep( Long stepId, Long signerId, Connection connection ) throws SQLException, ServiceException, DatabaseException
    {
        WorkflPfStep values = new WorkflPfStep();
        values.setId( stepId );
        values.setProcessed( Boolean.TRUE );
        values.setFinished( Boolean.TRUE );
        values.setProcessedDate( new Date() );
        if ( signerId != null )
        {
            values.setProcessedBy( signerId );
        }
        update( values, connection );
    }

    /** Deletes the step with the given id. */
    public long deleteByStepId( Long stepId, Connection connection ) throws SQLException, ServiceException
    {
        WorkflPfStep example = new WorkflPfStep();
        example.setId( stepId );
        return deleteMatching( example, connection );
    }

    /** The steps of the given portfolios, by portfolio id. */
    public Map<Long, List<Object>> getStepsByPortfolioIds( Set<Long> portfolioIds, Connection connection )
            throws SQLException, ServiceException
    {
        Map<Long, List<Object>> result = new HashMap<>();
        if ( portfolioIds == null || portfolioIds.isEmpty() )
        {
            return result;
        }
        WorkflPfStep example = new WorkflPfStep();
        try
        {
            example.addCondition( "workflPortfolioId", 12, portfolioIds );
        }
        catch ( DatabaseException e )
        {
            throw new ServiceException( "Cannot set the portfolio ID condition for workflow portfolio steps", e );
        }
        example.addOrderBy( "index" );
        for ( WorkflPfStep step : findMatching( example, connection ) )
        {
            result.computeIfAbsent( step.getWorkflPortfolioId(), k -> new ArrayList<>() ).add( step );
        }
        return result;
    }

    /** The steps of all portfolios of an organisation, by portfolio id. */
    public Map<Long, List<Object>> findStepsByOrg( Long orgId, Connection connection )
            throws SQLException, ServiceException
    {
        WorkflPortfolio example = new WorkflPortfolio();
        example.setOrgId( orgId );
        List<WorkflPortfolio> portfolios = new PortfolioMapper( requestContext, daoConfig ).findMatching( example, connection );
        return getStepsByPortfolioIds( BaseDao.toSet( portfolios, WorkflPortfolio::getId ), connection );
    }
}
