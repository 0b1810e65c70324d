package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import welroren.workflow.bo.WorkflAdmin;

/**
 * Handles a local workflow administrative user in the corresponding database table.
 *
 */
public class WorkflAdminDao extends BaseDao<WorkflAdmin> {

    /**
     * Creates a new instance of the local database persistency class.
     *
     * @param requestContext request-specific information
     * @param daoConfig DAO configuration
     */
    public WorkflAdminDao(final RequestContext requestContext, final DaoConfig daoConfig) {
        super(requestContext, daoConfig);
    }

    /**
     * Creates a new instance of the entity class.
     *
     * @return a new instance
     */
    @Override
    protected WorkflAdmin newEntity() {
        return new WorkflAdmin();
    }

    /**
     * Sets references in WorkflAdmin to the given ID in the given column to null and
     * optionally deletes all entries without remaining references.
     */
    public void clearReferences(@NotNull final Long referenceId, @NotNull final String columnName, final boolean deleteUnreferenced,
            final Connection connection)
                    throws ServiceException, DatabaseException, SQLException {

        // These checks throw NullPointerException, because the @NotNull annotations alone do not
        // reject null at runtime.
        Objects.requireNonNull(referenceId, "Cannot set WorkflAdmin reference to null. Given ID must not be null.");
        Objects.requireNonNull(columnName, "Cannot set WorkflAdmin reference to null. Given column name must not be null.");

        Logger.logInfo("Trying to set WorkflAdmin references to " + columnName + " with ID " + referenceId + " to null.");

        final WorkflAdmin updEntity = new WorkflAdmin();
        final WorkflAdmin whereEntity = new WorkflAdmin();

        // Only these four names are accepted, and an unknown name throws before any write. The
        // where entity selects rows holding referenceId in the chosen column.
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
            throw new ServiceException("Cannot set WorkflAdmin reference to null. Given column name '" + columnName + "' is not valid.");
        }

        // Marked with the same name the switch accepted, so only that column is set to null.
        updEntity.setNullAttributes(columnName);

        // Must run before the delete below, so rows whose last reference was just cleared are also
        // removed.
        updateMatching(updEntity, whereEntity, connection);

        if (deleteUnreferenced) {
            Logger.logSevere("Deleting all entries from WorkflAdmin with no remaining references.");
            final WorkflAdmin criteria = new WorkflAdmin();
            // Only these null columns are in the criteria, so the delete spans the whole table,
            // not just updated rows. Unlike WorkflAccess, this list has no extusergroup column.
            criteria.setNullAttributes(new String[] { "useridid", "usergroupid", "genericusergroupid", "contactDirGroupId" });
            deleteMatching(criteria, connection);
        }
    }

    /**
     * Deletes all entries in WflAdmin for given workflow template ID.
     *
     * @param wflTemplId workflow template id
     * @param con database connection
     * @throws ServiceException if a service exception occurs
     * @throws SQLException if a database error occurs
     */
    public void deleteByTemplateId(final Long wflTemplId, final Connection con) throws ServiceException, SQLException {

        if (wflTemplId == null) {
            throw new ServiceException("Cannot delete entries from WorkflAdmin. Workflow template ID is null.");
        }

        // Every admin entry of the template is removed, and a count of 0 is not an error.
        final WorkflAdmin criteria = new WorkflAdmin();
        criteria.setWflTemplId(wflTemplId);
        final long deleteCount = deleteMatching(criteria, con);
        Logger.logSevere("Deleted " + deleteCount + " entries from WorkflAdmin");
    }

}
