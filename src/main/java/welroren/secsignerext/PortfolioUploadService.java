package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import welroren.workflow.bo.WorkflPfUpDocDat;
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

    /**
     * The documents the step of the portfolio asks its signers to upload, each with the pages
     * uploaded for it so far (in page order).
     */
    public List<WorkflPfUpldDoc> fetchPortfolioUploads(Long portfolioId, Long stepId, Connection connection) throws SQLException {
        List<WorkflPfUpldDoc> documents = findByStep(portfolioId, stepId, connection);
        PortfolioUploadDocService pageDao = new PortfolioUploadDocService(getRequestContext(), getDaoConfig());
        for (WorkflPfUpldDoc document : documents) {
            WorkflPfUpDocDat pattern = new WorkflPfUpDocDat();
            pattern.setWorkflPfUpldDocId(document.getId());
            pattern.setOrderBy("pageIndex ASC");
            for (WorkflPfUpDocDat page : pageDao.findMatching(pattern, connection)) {
                document.addPage(page);
            }
        }
        return documents;
    }
}
