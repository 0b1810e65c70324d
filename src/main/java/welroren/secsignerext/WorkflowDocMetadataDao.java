package welroren.secsignerext;

import welroren.workflow.bo.WorkflDocMetadata;

/**
 * Data access for the metadata of workflow documents (WorkflDocMetadata rows).
 */
public class WorkflowDocMetadataDao extends BaseDao<WorkflDocMetadata> {

    public WorkflowDocMetadataDao(RequestContext requestContext, DaoConfig daoConfig) {
        super(requestContext, daoConfig);
    }

    @Override
    protected WorkflDocMetadata newEntity() {
        return new WorkflDocMetadata();
    }
}
