package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import welroren.workflow.bo.WorkflDocPattern;

/**
 * DAO of the document patterns (document contexts) of the organisations.
 */
public class DocumentPatternRepository extends BaseDao<WorkflDocPattern> {

    public DocumentPatternRepository(RequestContext requestContext, DaoConfig daoConfig) {
        super(requestContext, daoConfig);
    }

    @Override
    protected WorkflDocPattern newEntity() {
        return new WorkflDocPattern();
    }

    /** The pattern a document refers to by its context id, or null. */
    public WorkflDocPattern findByDocumentId(Long contextId, Connection connection) throws SQLException {
        return contextId == null ? null : findById(contextId, connection);
    }

    public List<WorkflDocPattern> findByOrgId(Long orgId, Connection connection) throws SQLException {
        WorkflDocPattern example = new WorkflDocPattern();
        example.setOrgId(orgId);
        return findMatching(example, connection);
    }
}
