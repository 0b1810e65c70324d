package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import welroren.workflow.bo.WorkflPfUpldDoc;

/**
 * DAO of the documents that portfolio steps ask their signers to upload (WorkflPfUpldDoc rows).
 */
public class PortfolioUploadService extends BaseDao<WorkflPfUpldDoc> {

    public PortfolioUploadService(RequestContext requestContext, DaoConfig daoConfig) {
        super(requestContext, daoConfig);
    }

    @Override
    protected WorkflPfUpldDoc newEntity() {
        return new WorkflPfUpldDoc();
    }

    /** The documents the step of the portfolio asks its signers to upload. */
    public List<WorkflPfUpldDoc> findByStep(Long portfolioId, Long stepId, Connection connection) throws SQLException {
        WorkflPfUpldDoc filter = new WorkflPfUpldDoc();
        filter.setPortfolioId(portfolioId);
        filter.setStepId(stepId);
        return findMatching(filter, connection);
    }
}
