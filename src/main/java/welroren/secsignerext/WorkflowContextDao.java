package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import welroren.mobile.bo.GenericUserGroup;
import welroren.user.bo.UserRole;
import welroren.workflow.bo.WflContextGrps;
import welroren.workflow.bo.WorkflowContext;

/**
 * Data access for the workflow contexts of an organisation. A context is found only within its
 * organisation; contexts are listed in their order (index), then by id.
 */
public class WorkflowContextDao extends BaseDao<WorkflowContext>
{
    public WorkflowContextDao( RequestContext requestContext, DaoConfig daoConfig )
    {
        super( requestContext, daoConfig );
    }

    @Override
    protected WorkflowContext newEntity()
    {
        return new WorkflowContext();
    }

    /** The context with the id in the organisation, or null. */
    public WorkflowContext findById( Long id, @NotNull Long orgId, Connection connection ) throws SQLException
    {
        if ( id == null )
        {
            return null;
        }
        WorkflowContext filter = new WorkflowContext();
        filter.setId( id );
        filter.setOrgId( orgId );
        return findFirstMatching( filter, connection );
    }

    /** The context with the short name (the name requests give) in the organisation, or null. */
    public WorkflowContext findByName( String name, @NotNull Long orgId, Connection connection ) throws SQLException
    {
        if ( name == null )
        {
            return null;
        }
        WorkflowContext filter = new WorkflowContext();
        filter.setShortName( name );
        filter.setOrgId( orgId );
        return findFirstMatching( filter, connection );
    }

    /** The contexts of the organisation in their order. */
    @NotNull
    public List<WorkflowContext> findByOrgId( @NotNull Long orgId, Connection connection ) throws SQLException
    {
        WorkflowContext filter = new WorkflowContext();
        filter.setOrgId( orgId );
        filter.setOrderBy( "index ASC, workflowContextId ASC" );
        return findMatching( filter, connection );
    }

    /**
     * The contexts of the organisation the user may use: those linked to no group, and those
     * linked to a local group the user belongs to. Without a user id, the current user's is taken.
     */
    @NotNull
    public List<WorkflowContext> getContextsForUser( Long userIdId, @NotNull Long orgId, SessionContext currentUser,
            Connection connection ) throws SQLException, ServiceException, DatabaseException
    {
        if ( userIdId == null && currentUser != null )
        {
            userIdId = currentUser.getUserId();
        }
        if ( userIdId == null )
        {
            throw new ServiceException( "Cannot list the workflow contexts of a user: no user id given." );
        }
        List<WorkflowContext> contexts = findByOrgId( orgId, connection );
        if ( contexts.isEmpty() )
        {
            return contexts;
        }
        WflContextGrpsDao linkDao = new WflContextGrpsDao( requestContext, daoConfig );

        WflContextGrps allLinks = new WflContextGrps();
        allLinks.addCondition( "workflowContextId", 12, collectIds( contexts ) );
        Set<Long> restricted = new HashSet<>();
        for ( WflContextGrps link : linkDao.findMatching( allLinks, connection ) )
        {
            restricted.add( link.getWorkflowContextId() );
        }

        // the local generic groups whose user group the user has a role in
        UserRole roles = new UserRole();
        roles.setUserIdId( userIdId );
        roles.setSelectAttributes( new String[] { "userGroupId" } );
        GenericUserGroup groups = new GenericUserGroup();
        groups.setTypeId( GenericUserGroup.TYPE_LOCAL );
        groups.setSelectAttributes( new String[] { "genericUserGroupId" } );
        groups.addCondition( "referenceId", 12, roles );
        WflContextGrps userLinks = new WflContextGrps();
        userLinks.addCondition( "genericUserGroupId", 12, groups );
        Set<Long> allowed = new HashSet<>();
        for ( WflContextGrps link : linkDao.findMatching( userLinks, connection ) )
        {
            allowed.add( link.getWorkflowContextId() );
        }

        List<WorkflowContext> result = new ArrayList<>();
        for ( WorkflowContext context : contexts )
        {
            if ( !restricted.contains( context.getId() ) || allowed.contains( context.getId() ) )
            {
                result.add( context );
            }
        }
        return result;
    }

    /** Deletes the context of the organisation with its group links. */
    public long delete( @NotNull Long id, @NotNull Long orgId, Connection connection ) throws SQLException, ServiceException
    {
        if ( findById( id, orgId, connection ) == null )
        {
            Logger.logWarning( "Workflow context " + id + " of org " + orgId + " not found; nothing deleted." );
            return 0;
        }
        new WflContextGrpsDao( requestContext, daoConfig ).deleteGroupsForContext( id, connection );
        WorkflowContext filter = new WorkflowContext();
        filter.setId( id );
        filter.setOrgId( orgId );
        return deleteMatching( filter, connection );
    }
}
