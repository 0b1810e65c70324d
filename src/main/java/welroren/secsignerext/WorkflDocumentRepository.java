package welroren.secsignerext;

import java.sql.SQLException;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import welroren.workflow.bo.WorkflDocument;

/**
 * The lookup here has no default body. It declares ServiceException and SQLException, unlike the
 * DaoException used elsewhere.
 */
public interface WorkflDocumentRepository extends EntityDao<WorkflDocument> {

    /**
     * Retrieves the workflow documents for the given organization ID.
     *
     * @param orgId the organization ID.
     * @return a list of {@link WorkflDocument} objects.
     * @throws ServiceException if the operation fails.
     * @throws SQLException if a database error occurs.
     */
    @NotNull
    List<WorkflDocument> getDocumentsByOrg(@NotNull Long orgId) throws ServiceException, SQLException;
}
