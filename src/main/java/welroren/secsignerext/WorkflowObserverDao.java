/*
 * Maintains WorkflowObserver rows: saving replaces a matching row, references to a removed user,
 * group or contact directory group can be set to null, and rows can be deleted by template or by
 * pattern. Every method builds WorkflowObserver pattern objects for the inherited countMatching,
 * insert, updateMatching and deleteMatching, using the caller's Connection.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import welroren.workflow.bo.WorkflowObserver;

public class WorkflowObserverDao extends BaseDao<WorkflowObserver>
{
    public WorkflowObserverDao( RequestContext requestContext, DaoConfig daoConfig )
    {
        super( requestContext, daoConfig );
    }

    @Override
    protected WorkflowObserver newEntity()
    {
        return new WorkflowObserver();
    }

    /**
     * Upserts by delete-then-insert: the whole observer is the count pattern, so an "existing" row
     * is one that matches every field set on newObserver.
     */
    public void saveObserver( @NotNull WorkflowObserver newObserver, @NotNull Connection myDatabase )
            throws SQLException, ServiceException
    {
        long recordsInDatabase = countMatching( newObserver, myDatabase );

        // Found something? Delete the existing one
        if ( recordsInDatabase > 1 )
        {
            // More than one matching row throws before anything is deleted or inserted.
            throw new ServiceException
                    ( "Cannot create or update template with ID "
                            + newObserver.getWorkflowTemplateId()
                            + ":  found too many rows in database." );
        }
        else if( recordsInDatabase == 1 )
        {
            // deleteObserver uses the same observer as its pattern, so it removes exactly the row
            // that was counted.
            deleteObserver( newObserver, myDatabase );
        }

        // regardless if no object was found or we deleted an existing one --> create new one
        try
        {
            insert( newObserver, myDatabase );
        }
        catch ( DatabaseException ex )
        {
            // An insert failure is wrapped in a ServiceException that names the template ID; the
            // delete above has already run by this point.
            throw new ServiceException
                    ( "Cannot create WorkflowObserver entry for template with ID "
                            + newObserver.getWorkflowTemplateId() + ":  "
                            + ex.getMessage(), ex );
        }
    }

    /**
     * Same flow as the manager variant: attributeName must be exactly one of the four switch
     * names, compared case-sensitively, or a ServiceException is thrown before any update.
     */
    public void clearObserverReference
    (
        @NotNull Long entryId, @NotNull String attributeName, boolean deleteUnreferenced, Connection myDatabase )
        throws ServiceException, DatabaseException, SQLException
    {
        Objects.requireNonNull
            ( entryId, "Cannot set WorkflowObserver reference to null. Given ID must not be null." );
        Objects.requireNonNull
            ( attributeName, "Cannot set WorkflowObserver reference to null. Given column name must not be null." );

        Logger.logInfo( "Trying to set WorkflowObserver references to "
            + attributeName + " with ID " + entryId + " to null." );

        // wfObserver selects the rows that currently hold entryId, and newValue carries the null
        // that replaces it in the named attribute only.
        WorkflowObserver newValue = new WorkflowObserver();
        WorkflowObserver wfObserver = new WorkflowObserver();

        switch( attributeName )
        {
            case "userIdId":
                wfObserver.setUserIdId( entryId );
                newValue.setUserIdId((Long) null);
                break;

            case "userGroupId":
                wfObserver.setUserGroupId( entryId );
                newValue.setUserGroupId((Long) null);
                break;

            case "genericUserGroupId":
                wfObserver.setGenericUserGroupId( entryId );
                newValue.setGenericUserGroupId((Long) null);
                break;

            case "contactDirGroupId":
                wfObserver.setContactDirGroupId( entryId );
                newValue.setContactDirGroupId((Long) null);
                break;

            default:
                throw new ServiceException
                    ( "Cannot set WorkflowObserver reference to null. Given column name '"
                        + attributeName + "' is not valid." );
        }

        newValue.setSelectedAttributes(attributeName);
        updateMatching(newValue, wfObserver, myDatabase);

        if ( deleteUnreferenced )
        {
            Logger.logSevere("Deleting all entries from WorkflowObserver with no remaining references.");

            // A fresh object keeps the update's null value and attribute selection out of the
            // delete pattern.
            newValue = new WorkflowObserver();
            newValue.setFilterAttributes( new String[] {
                "useridid", "usergroupid", "genericusergroupid", "contactDirGroupId" } );

            deleteMatching( newValue, myDatabase );
        }
    }

    /**
     * Delete all observers for the given WorkflowTemplate
     */
    public long deleteObserversByTemplate(
            @NotNull Long workflowTemplateId, @NotNull Connection myDatabase )
            throws ServiceException, SQLException
    {
        // Only the template ID is set, so every observer row of that template matches, whatever
        // its user or group; the count from deleteMatching is returned.
        WorkflowObserver observer = new WorkflowObserver();
        observer.setWorkflowTemplateId( workflowTemplateId );
        long recordsInserted = deleteMatching( observer, myDatabase );

        Logger.logSevere("Deleted " + recordsInserted + " entries from WorkflowObserver for "
                + "workflowTemplateID " + workflowTemplateId + ".");

        return recordsInserted;
    }

    /**
     * Deletes every row that matches the observer's set fields, which can be more than one; the
     * log line names only the template, user and group fields.
     */
    public void deleteObserver( @NotNull WorkflowObserver observer, @NotNull Connection myDatabase )
            throws ServiceException, SQLException
    {
        deleteMatching( observer, myDatabase );

        Logger.logSevere("Deleted WorkflowObserver with workflowTemplateID "
                + observer.getWorkflowTemplateId() + " from table WorkflowObserver for userIDID "
                + observer.getUserIdId() + " and userGroupID " + observer.getUserGroupId());
    }
}
