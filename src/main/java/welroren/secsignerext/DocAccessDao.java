package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import welroren.workflow.bo.WorkflPfDocAccess;

/**
 * Data access for the document access of portfolio steps (WorkflPfDocAccess rows): which
 * documents a step shows and which it signs.
 */
public class DocAccessDao extends BaseDao<WorkflPfDocAccess>
{
    public DocAccessDao( RequestContext context, DaoConfig config )
    {
        super( context, config );
    }

    @Override
    protected WorkflPfDocAccess newEntity()
    {
        return new WorkflPfDocAccess();
    }

    public List<WorkflPfDocAccess> find( WorkflPfDocAccess pattern, Connection connection ) throws SQLException
    {
        return findMatching( pattern, connection );
    }

    public List<WorkflPfDocAccess> findByExample( WorkflPfDocAccess pattern, Connection connection ) throws SQLException
    {
        return findMatching( pattern, connection );
    }

    public void saveDocAccess( WorkflPfDocAccess access, Connection connection )
            throws SQLException, ServiceException, DatabaseException
    {
        save( access, connection );
    }

    /** Deletes the access entries matching the pattern, e.g. all of one step. */
    public long deleteByStep( WorkflPfDocAccess pattern, Connection connection ) throws SQLException, ServiceException
    {
        return deleteMatching( pattern, connection );
    }
}
