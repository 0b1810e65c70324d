/*
 * Removes WorkflowManager references to a user, group or contact directory group, and deletes
 * manager rows by workflow template. clearManagerReference maps the given attribute name to one
 * field, updates the matching rows so that this field becomes null, and can then delete rows by
 * the four reference columns.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import welroren.workflow.bo.WorkflowManager;

public class WorkflowManagerDao extends BaseDao<WorkflowManager>
{
    public WorkflowManagerDao( RequestContext context, DaoConfig config )
    {
        super( context, config );
    }

    @Override
    protected WorkflowManager newEntity()
    {
        return new WorkflowManager();
    }

    /**
     * attributeName must be exactly one of the four names in the switch, compared
     * case-sensitively; any other value throws ServiceException before any update runs.
     */
    public void clearManagerReference
    (
        @NotNull Long entryId, @NotNull String attributeName, boolean deleteUnreferenced,Connection myDatabase )
        throws ServiceException, DatabaseException, SQLException
    {
        Objects.requireNonNull
            ( entryId, "Cannot set WorkflowManager reference to null. Given ID must not be null." );
        Objects.requireNonNull
            ( attributeName, "Cannot set WorkflowManager reference to null. Given column name must not be null." );

        Logger.logInfo( "Trying to set WorkflowManager references to " + attributeName + " with ID " + entryId + " to null." );

        // wfManager selects the rows that currently hold entryId, and newValue carries the null
        // that replaces it.
        WorkflowManager newValue = new WorkflowManager();
        WorkflowManager wfManager = new WorkflowManager();

        switch( attributeName )
        {
            case "userIdId":
                wfManager.setUserIdId( entryId );
                newValue.setUserIdId((Long) null);
                break;

            case "userGroupId":
                wfManager.setUserGroupId( entryId );
                newValue.setUserGroupId((Long) null);
                break;

            case "genericUserGroupId":
                wfManager.setGenericUserGroupId( entryId );
                newValue.setGenericUserGroupId((Long) null);
                break;

            case "contactDirGroupId":
                wfManager.setContactDirGroupId( entryId );
                newValue.setContactDirGroupId((Long) null);
                break;

            default:
                throw new ServiceException
                    ( "Cannot set WorkflowManager reference to null. Given column name '"
                        + attributeName + "' is not valid." );
        }

        // Only the named attribute is marked as selected on the new-value object, whose other
        // fields stay unset.
        newValue.setSelectedAttributes(attributeName);
        updateMatching(newValue, wfManager, myDatabase);

        if ( deleteUnreferenced )
        {
            Logger.logSevere("Deleting all entries from WorkflowManager with no remaining references.");
            // A fresh object is used so that neither the null value nor the selection from the
            // update carries over into the delete.
            newValue = new WorkflowManager();

            newValue.setFilterAttributes( new String[] {
                "useridid", "usergroupid", "genericusergroupid", "contactDirGroupId" } );

            deleteMatching( newValue, myDatabase );
        }
    }

    /**
     * Returns the number of deleted rows; a null template ID is rejected before anything is
     * deleted.
     */
    public long deleteByTemplateId( Long templateId, Connection myDatabase ) throws ServiceException, SQLException
    {
        if( templateId == null )
        {
            throw new ServiceException
                    ( "Cannot delete entries from WorkflowManager. Workflow template ID is null." );
        }

        WorkflowManager deletePattern = new WorkflowManager();
        deletePattern.setWorkflowTemplateId( templateId );
        long recordsDeleted = deleteMatching( deletePattern, myDatabase );
        Logger.logSevere( "Deleted "+recordsDeleted+" entries from WorkflowManager" );

        return recordsDeleted;
    }
}
