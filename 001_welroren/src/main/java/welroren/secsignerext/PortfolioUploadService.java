package welroren.secsignerext;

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
}
