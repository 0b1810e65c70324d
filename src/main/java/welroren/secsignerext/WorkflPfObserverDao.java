package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import welroren.workflow.bo.WflPfStepSigner;
import welroren.workflow.bo.WorkflPfObserver;

/**
 * Data access for the observers of running portfolios (WorkflPfObserver rows).
 */
public class WorkflPfObserverDao extends BaseDao<WorkflPfObserver>
{
    public WorkflPfObserverDao( RequestContext context, DaoConfig config )
    {
        super( context, config );
    }

    @Override
    protected WorkflPfObserver newEntity()
    {
        return new WorkflPfObserver();
    }

    public List<WorkflPfObserver> findByPortfolioId( Long portfolioId, Connection connection ) throws SQLException
    {
        WorkflPfObserver example = new WorkflPfObserver();
        example.setWorkflPortfolioId( portfolioId );
        return findMatching( example, connection );
    }

    public List<WorkflPfObserver> findByPattern( WorkflPfObserver pattern, Connection connection ) throws SQLException
    {
        return findMatching( pattern, connection );
    }

    /** The portfolios the user observes. */
    public Set<Long> findPortfolioIdsByUserId( @NotNull Long userIdId, Connection connection ) throws SQLException
    {
        WorkflPfObserver example = new WorkflPfObserver();
        example.setUserIdId( userIdId );
        Set<Long> ids = new LinkedHashSet<>();
        for ( WorkflPfObserver observer : findMatching( example, connection ) )
        {
            ids.add( observer.getWorkflPortfolioId() );
        }
        return ids;
    }

    /** The portfolios the group observes: a generic user group or, with generic false, a local user group. */
    public Set<Long> findPortfolioIdsByGroupId( @NotNull Long groupId, boolean generic, Connection connection ) throws SQLException
    {
        WorkflPfObserver example = new WorkflPfObserver();
        BaseDao.setAttribute( example, generic ? "genericUserGroupId" : "userGroupId", groupId );
        Set<Long> ids = new LinkedHashSet<>();
        for ( WorkflPfObserver observer : findMatching( example, connection ) )
        {
            ids.add( observer.getWorkflPortfolioId() );
        }
        return ids;
    }

    /**
     * Removes the references to the id in the attribute: the observer rows go when delete is set,
     * else the attribute is emptied.
     */
    public long clearReferences( @NotNull Long id, String attributeName, boolean delete, Connection connection )
            throws SQLException, ServiceException, DatabaseException
    {
        WorkflPfObserver where = new WorkflPfObserver();
        BaseDao.setAttribute( where, attributeName, id );
        if ( delete )
        {
            return deleteMatching( where, connection );
        }
        long count = 0;
        for ( WorkflPfObserver match : findMatching( where, connection ) )
        {
            WorkflPfObserver values = new WorkflPfObserver();
            values.setId( match.getId() );
            values.setSelectedAttributes( attributeName );
            count += update( values, connection );
        }
        return count;
    }

    /** Makes the signer an observer of the portfolio. */
    public void setSignerAsObserver( WflPfStepSigner signer, Long portfolioId, Connection connection )
            throws SQLException, ServiceException, DatabaseException
    {
        WorkflPfObserver observer = new WorkflPfObserver();
        observer.setWorkflPortfolioId( portfolioId );
        observer.setPortfolioId( portfolioId );
        observer.setUserIdId( signer.getUserIdId() );
        observer.setUserId( signer.getUserId() );
        save( observer, connection );
    }

    /** The portfolios a contact directory group observes. */
    public Set<Long> findPortfolioIdsByContactDirGroup( @NotNull Long contactDirGroupId, Connection connection ) throws SQLException
    {
        WorkflPfObserver example = new WorkflPfObserver();
        example.setContactDirGroupId( contactDirGroupId );
        return findMatching( example, connection ).stream().map( WorkflPfObserver::getWorkflPortfolioId ).collect( Collectors.toSet() );
    }
}
