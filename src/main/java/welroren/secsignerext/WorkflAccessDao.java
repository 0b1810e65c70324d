package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import welroren.workflow.bo.WorkflAccess;

/**
 * Handles workflow access entries in the corresponding database table.
 *
 */
public class WorkflAccessDao extends BaseDao<WorkflAccess> {

    /**
     * Creates a new instance of the local database persistency class.
     *
     * @param requestContext request-specific information
     * @param daoConfig DAO configuration
     */
    public WorkflAccessDao(final RequestContext requestContext, final DaoConfig daoConfig) {
        super(requestContext, daoConfig);
    }

    /**
     * Creates a new instance of the entity class.
     *
     * @return a new instance
     */
    @Override
    protected WorkflAccess newEntity() {
        return new WorkflAccess();
    }

    /**
     * Sets references in WorkflAccess to the given ID in the given column to null and
     * optionally deletes all entries without remaining references.
     */
    public void clearReferences(@NotNull final Long referenceId, @NotNull final String columnName, final boolean deleteUnreferenced,
            final Connection connection)
                    throws ServiceException, DatabaseException, SQLException {

        // These checks throw NullPointerException, because the @NotNull annotations alone do not
        // stop a null at runtime.
        Objects.requireNonNull(referenceId, "Cannot set WorkflAccess reference to null. Given ID must not be null.");
        Objects.requireNonNull(columnName, "Cannot set WorkflAccess reference to null. Given column name must not be null.");

        Logger.logInfo("Trying to set WorkflAccess references to " + columnName + " with ID " + referenceId + " to null.");

        final WorkflAccess updEntity = new WorkflAccess();
        final WorkflAccess whereEntity = new WorkflAccess();

        // Only these four column names are accepted, and any other name throws before anything is
        // written. The where entity selects rows holding referenceId in that column, and the
        // update entity clears the same column.
        switch (columnName) {
        case "userIdId":
            whereEntity.setUserIdId(referenceId);
            updEntity.setUserIdId(null);
            break;
        case "userGroupId":
            whereEntity.setUserGroupId(referenceId);
            updEntity.setUserGroupId(null);
            break;
        case "genericUserGroupId":
            whereEntity.setGenericUserGroupId(referenceId);
            updEntity.setGenericUserGroupId(null);
            break;
        case "contactDirGroupId":
            whereEntity.setContactDirGroupId(referenceId);
            updEntity.setContactDirGroupId(null);
            break;
        default:
            throw new ServiceException("Cannot set WorkflAccess reference to null. Given column name '" + columnName + "' is not valid.");
        }

        // The column is marked with the exact name the switch accepted, so the update sets only
        // that column to null.
        updEntity.setNullAttributes(columnName);

        // The update must run before the delete below, so rows whose last reference was just
        // cleared are removed too.
        updateMatching(updEntity, whereEntity, connection);

        if (deleteUnreferenced) {
            Logger.logSevere("Deleting all entries from WorkflAccess with no remaining references.");
            final WorkflAccess criteria = new WorkflAccess();
            // The criteria holds nothing but these null columns, so matching is table-wide and not
            // limited to rows touched by the update. The list includes extusergroup, which this
            // method cannot clear.
            criteria.setNullAttributes(new String[] { "useridid", "usergroupid", "genericusergroupid", "extusergroup", "contactDirGroupId" });
            deleteMatching(criteria, connection);
        }
    }

    /**
     * Deletes entries in WflAccess to the given template ID.
     *
     * @param wflTemplId workflow template id
     * @param con database connection
     * @throws ServiceException if a service exception occurs
     * @throws SQLException if a database error occurs
     */
    public void deleteByTemplateId(final Long wflTemplId, final Connection con) throws ServiceException, SQLException {

        if (wflTemplId == null) {
            throw new ServiceException("Cannot delete entries from WorkflAccess. Workflow template ID is null.");
        }

        // Every access entry of the template is removed, and a count of 0 is not an error.
        final WorkflAccess criteria = new WorkflAccess();
        criteria.setWflTemplId(wflTemplId);
        final long deleteCount = deleteMatching(criteria, con);
        Logger.logSevere("Deleted " + deleteCount + " entries from WorkflAccess");
    }

}
