package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import welroren.workflow.bo.WflContextGrps;

/**
 * Data access for the links between workflow contexts and the generic user groups that may use
 * them (WflContextGrps rows).
 */
public class WflContextGrpsDao extends BaseDao<WflContextGrps>
{
    public WflContextGrpsDao( RequestContext requestContext, DaoConfig daoConfig )
    {
        super( requestContext, daoConfig );
    }

    @Override
    protected WflContextGrps newEntity()
    {
        return new WflContextGrps();
    }

    /** The group links of the context. */
    public List<WflContextGrps> getGroupsForContext( Long contextId, Connection connection ) throws SQLException
    {
        WflContextGrps filter = new WflContextGrps();
        filter.setWorkflowContextId( contextId );
        return findMatching( filter, connection );
    }

    /** Links the generic user group to the context. */
    public void addGroupToContext( Long contextId, Long genericUserGroupId, Connection connection )
            throws SQLException, ServiceException, DatabaseException
    {
        WflContextGrps link = new WflContextGrps();
        link.setWorkflowContextId( contextId );
        link.setGenericUserGroupId( genericUserGroupId );
        save( link, connection );
    }

    /** Removes all group links of the context. */
    public long deleteGroupsForContext( Long contextId, Connection connection ) throws SQLException, ServiceException
    {
        if ( contextId == null )
        {
            throw new ServiceException( "Cannot delete the group links of a workflow context: context id is null." );
        }
        WflContextGrps filter = new WflContextGrps();
        filter.setWorkflowContextId( contextId );
        return deleteMatching( filter, connection );
    }

    /** Removes the links of the generic user group to all contexts. */
    public long deleteByGenericGroupId( Long genericUserGroupId, Connection connection ) throws SQLException, ServiceException
    {
        if ( genericUserGroupId == null )
        {
            throw new ServiceException( "Cannot delete the workflow context links of a group: generic user group id is null." );
        }
        WflContextGrps filter = new WflContextGrps();
        filter.setGenericUserGroupId( genericUserGroupId );
        long count = deleteMatching( filter, connection );
        Logger.logInfo( "Deleted " + count + " workflow context links of generic user group " + genericUserGroupId + "." );
        return count;
    }
}
