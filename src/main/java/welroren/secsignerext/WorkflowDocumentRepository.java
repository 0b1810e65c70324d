/*
 * Request-scoped repository for WorkflDocument built on AbstractRepository with the DAO, entity
 * and connection hooks. It adds getDocumentsByOrg, which runs a portfolio query through the same
 * mapper DAO on the injected connection.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import welroren.workflow.bo.WorkflDocument;

@ServiceComponent(type = ApplicationType.IDSERVER, scope = ServiceScope.REQUEST, async = false)
public class WorkflowDocumentRepository extends AbstractRepository<WorkflDocument> implements WorkflDocumentRepository {

    @Injected
    private Connection connection;

    @Override
    protected BaseDao<WorkflDocument> getDao() {
        return DaoFactory.getDao(WorkflDocumentMapper.class);
    }

    @Override
    protected WorkflDocument newEntity() {
        return new WorkflDocument();
    }

    @Override
    protected Connection getConnection() {
        return connection;
    }

    /**
     * The argument is passed to findByPortfolio as a portfolio id, together with two fixed false
     * flags. A null id throws NullPointerException before any query, and ServiceException or
     * SQLException from the DAO propagate.
     */
    @Override
    @NotNull
    public List<WorkflDocument> getDocumentsByOrg(@NotNull Long portfolioId) throws ServiceException, SQLException {
        WorkflDocumentMapper dao = DaoFactory.getDao(WorkflDocumentMapper.class);
        return dao.findByPortfolio(Objects.requireNonNull(portfolioId, "portfolioId cannot be null."), false, false, getConnection());
    }
}
