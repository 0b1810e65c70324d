package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;

import welroren.bo.OrgSchedule;
import welroren.workflow.bo.WflPfStepSigner;
import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflPortfolio;
import welroren.workflow.bo.WorkflowConf;

/**
 * Data access for running portfolios (WorkflPortfolio rows). Queries take example portfolios: the
 * fields set form the pattern.
 */
public class PortfolioMapper extends BaseDao<WorkflPortfolio>
{
    public PortfolioMapper( RequestContext context, DaoConfig config )
    {
        super( context, config );
    }

    @Override
    protected WorkflPortfolio newEntity()
    {
        return new WorkflPortfolio();
    }

    /** A portfolio has completed once it left the created and running states. */
    public static boolean isCompleted( WorkflPortfolio portfolio )
    {
        return portfolio != null && portfolio.isFinished();
    }

    /** A portfolio can be reviewed while it has not been started. */
    public static boolean isReviewable( WorkflPortfolio portfolio )
    {
        return portfolio != null && Integer.valueOf( WorkflPortfolio.STATUS_CREATED ).equals( portfolio.getStatus() );
    }

    /**
     * A portfolio made from a workflow template takes its steps from the template, so it may have
     * none while the template has none.
     */
    public static boolean isTemplate( WorkflPortfolio portfolio )
    {
        return portfolio != null && portfolio.getWorkflowTemplateId() != null;
    }

    public static boolean isDirectSignature( WorkflPortfolio portfolio )
    {
        return portfolio != null && Boolean.TRUE.equals( portfolio.getDirectSignature() );
    }

    /**
     * A portfolio is open to its participants without step authentication when it is a direct
     * signature: its owner signs the own documents in a single step.
     */
    public static boolean isOpenAccess( WorkflPortfolio portfolio )
    {
        return isDirectSignature( portfolio );
    }

    /**
     * A portfolio holds approvals (of externally signed documents under revision, of a postal
     * delivery) only while it runs: they are deleted once it reaches a final state.
     */
    public static boolean isApprovalWorkflow( WorkflPortfolio portfolio )
    {
        return portfolio != null && portfolio.getId() != null
                && Arrays.asList( WorkflPfStatusDao.activeStatusIds ).contains( portfolio.getStatus() );
    }

    /**
     * The direct signature portfolios the user owns in the org. The filter may add conditions to
     * the example before the query.
     */
    public List<WorkflPortfolio> findDirectSignaturePortfolios( @NotNull Long ownerId, @NotNull Long orgId,
            Consumer<WorkflPortfolio> filter, Connection connection ) throws SQLException
    {
        WorkflPortfolio example = new WorkflPortfolio();
        example.setDirectSignature( Boolean.TRUE );
        example.setOwnerId( Objects.requireNonNull( ownerId, "ownerId" ) );
        example.setOrgId( Objects.requireNonNull( orgId, "orgId" ) );
        example.setTableName( "WorkflPortfolio" );
        if ( filter != null )
        {
            filter.accept( example );
        }
        return findMatching( example, connection );
    }

    /** A copy of the portfolio's attributes and id, to change without touching the original. */
    public WorkflPortfolio copyPortfolio( WorkflPortfolio portfolio )
    {
        WorkflPortfolio copy = BaseDao.copyAttributes( portfolio, new WorkflPortfolio() );
        copy.setId( portfolio.getId() );
        return copy;
    }

    public WorkflPortfolio getPortfolio( Long portfolioId, Connection connection ) throws SQLException
    {
        return portfolioId == null ? null : findById( portfolioId, connection );
    }

    public WorkflPortfolio findPortfolio( Long portfolioId, Connection connection ) throws SQLException
    {
        return getPortfolio( portfolioId, connection );
    }

    public List<WorkflPortfolio> findByPattern( WorkflPortfolio pattern, Connection connection ) throws SQLException
    {
        return findMatching( pattern, connection );
    }

    public long count( WorkflPortfolio pattern, Connection connection ) throws SQLException
    {
        return countMatching( pattern, connection );
    }

    /** The portfolio of the organisation started under the transaction id. */
    public Optional<WorkflPortfolio> findByTransactionId( @NotNull String transactionId, @NotNull Long orgId,
            Connection connection ) throws SQLException
    {
        WorkflPortfolio example = new WorkflPortfolio();
        example.setTransactionId( transactionId );
        example.setOrgId( orgId );
        return Optional.ofNullable( findFirstMatching( example, connection ) );
    }

    /** Writes the set fields of values into every portfolio matching where. */
    public long update( WorkflPortfolio values, WorkflPortfolio where, Connection connection )
            throws SQLException, ServiceException, DatabaseException
    {
        return updateMatching( values, where, connection );
    }

    public long updateWhere( WorkflPortfolio values, WorkflPortfolio where, Connection connection )
            throws SQLException, ServiceException, DatabaseException
    {
        return updateMatching( values, where, connection );
    }

    public long setCurrentStep( Long portfolioId, Long stepId, Connection connection ) throws SQLException, ServiceException, DatabaseException
    {
        WorkflPortfolio values = new WorkflPortfolio();
        values.setId( portfolioId );
        values.setCurrentStepId( stepId );
        return update( values, connection );
    }

    /** Deletes the portfolio with the signers of its steps and the steps. */
    public long deletePortfolio( Long portfolioId, Connection connection ) throws SQLException, ServiceException
    {
        WflPfStepSigner signers = new WflPfStepSigner();
        signers.setPortfolioId( portfolioId );
        new BaseDao<WflPfStepSigner>( requestContext, daoConfig )
        {
            @Override
            protected WflPfStepSigner newEntity()
            {
                return new WflPfStepSigner();
            }
        }.deleteMatching( signers, connection );
        WorkflPfStep steps = new WorkflPfStep();
        steps.setWorkflPortfolioId( portfolioId );
        new WorkflPfStepMapper( requestContext, daoConfig ).deleteMatching( steps, connection );
        WorkflPortfolio example = new WorkflPortfolio();
        example.setId( portfolioId );
        return deleteMatching( example, connection );
    }

    /** Whether signers may be reminded: the licence must enable the signature portal. */
    public boolean isReminderEnabled()
    {
        boolean enabled = requestContext.getLicence().isSignaturePortalEnabled();
        if ( !enabled )
        {
            Logger.logInfo( "Signature Portal reminder not started, because it is disabled in the licence." );
        }
        return enabled;
    }

    /** Whether finished and expired portfolios may be deleted: the licence must enable the signature portal. */
    public boolean isExpiredDeletionEnabled()
    {
        boolean enabled = requestContext.getLicence().isSignaturePortalEnabled();
        if ( !enabled )
        {
            Logger.logInfo( "Signature Portal portfolio deletion not started, because it is disabled in the licence." );
        }
        return enabled;
    }

    /**
     * Deletes the org's finished portfolios, and its unfinished ones, not changed within the
     * retention days the workflow configuration sets for them.
     */
    public void deleteExpiredPortfolios( OrgSchedule schedule, Connection connection )
            throws ServiceException, SQLException, DatabaseException
    {
        Long orgId = schedule.getOrgId();
        WorkflowConf example = new WorkflowConf();
        example.setOrgId( orgId );
        WorkflowConf conf = new WorkflowDefaults( requestContext, daoConfig ).findFirstMatching( example, connection );
        if ( conf == null )
        {
            conf = WorkflowDefaults.createDefault( orgId );
        }
        int deleted = deleteUnchanged( orgId, conf.getFinishedPortfolioRetention(), true, connection )
                + deleteUnchanged( orgId, conf.getExpiredPortfolioRetention(), false, connection );
        Logger.logInfo( "Deleted " + deleted + " finished or expired portfolios of org " + orgId + "." );
    }

    private int deleteUnchanged( Long orgId, Integer days, boolean finished, Connection connection )
            throws ServiceException, SQLException, DatabaseException
    {
        if ( days == null || days <= 0 )
        {
            return 0;
        }
        WorkflPortfolio example = new WorkflPortfolio();
        example.setOrgId( orgId );
        example.addCondition( "lastChange", 9, DateUtils.addDays( -days ) );
        int count = 0;
        for ( WorkflPortfolio portfolio : findMatching( example, connection ) )
        {
            if ( portfolio.isFinished() == finished )
            {
                deletePortfolio( portfolio.getId(), connection );
                count++;
            }
        }
        return count;
    }

    /**
     * Deletes all rows of the org.
     *
     * @return the number of rows deleted
     */
    public long deleteByOrgId(Long orgId, Connection connection) throws ServiceException, SQLException {
        WorkflPortfolio filter = new WorkflPortfolio();
        filter.setOrgId(Objects.requireNonNull(orgId, "orgId"));
        return deleteMatching(filter, connection);
    }
}
