package welroren.secsignerext;

import welroren.workflow.bo.WorkflPfUpDocDat;

/**
 * DAO of the pages (content and extension) of documents uploaded to portfolio steps
 * (WorkflPfUpDocDat rows).
 */
public class PortfolioUploadDocService extends BaseDao<WorkflPfUpDocDat> {

    public PortfolioUploadDocService(RequestContext requestContext, DaoConfig daoConfig) {
        super(requestContext, daoConfig);
    }

    @Override
    protected WorkflPfUpDocDat newEntity() {
        return new WorkflPfUpDocDat();
    }
}
