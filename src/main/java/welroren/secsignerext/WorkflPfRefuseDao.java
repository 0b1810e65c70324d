package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Objects;

import welroren.workflow.bo.WflPfRefuse;

/**
 * Data access for the refusals recorded on portfolio documents (WflPfRefuse rows).
 */
public class WorkflPfRefuseDao extends BaseDao<WflPfRefuse> {

    public WorkflPfRefuseDao(RequestContext requestContext, DaoConfig daoConfig) {
        super(requestContext, daoConfig);
    }

    @Override
    protected WflPfRefuse newEntity() {
        return new WflPfRefuse();
    }

    public long deleteByDocumentId(Long workflDocumentId, Connection connection)
            throws ContactDirectoryEntryException, SQLException, ServiceException {
        Objects.requireNonNull(workflDocumentId, "Cannot delete refusals. Workflow document ID is null.");
        final WflPfRefuse filter = new WflPfRefuse();
        filter.setWorkflDocumentId(workflDocumentId);
        return deleteMatching(filter, connection);
    }
}
