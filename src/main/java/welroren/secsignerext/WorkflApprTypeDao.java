package welroren.secsignerext;

import welroren.workflow.bo.WorkflApprType;

/**
 * Handles workflow approval types and their string constant in the database.
 *
 */
public class WorkflApprTypeDao extends BaseDao<WorkflApprType> {

    /**
     * Gets a display label for a workflow approval type.
     * @param workflApprType the workflow approval type
     * @return the label
     */
    public static String getApprTypeLabel(final int workflApprType) {
        // Every label ends with the id in parentheses, e.g. 3 gives "Delivery of signed documents
        // via postal service (3)". Ids outside 1 to 4 give an "unknown" label, never null. Being
        // static, this needs no DAO instance or connection.
        switch (workflApprType) {
        case 1:
            return "Externally signed documents (" + workflApprType + ")";
        case 2:
            return "Delegated new signer (" + workflApprType + ")";
        case 3:
            return "Delivery of signed documents via postal service (" + workflApprType + ")";
        case 4:
            return "Invalidation of document(s) (" + workflApprType + ")";
        default:
            return "unknown workflow approval type (" + workflApprType + ")";
        }
    }

    /**
     * Creates a new instance of the approval type DAO.
     *
     * @param requestContext request-specific information
     * @param daoConfig DAO configuration
     */
    public WorkflApprTypeDao(final RequestContext requestContext, final DaoConfig daoConfig) {
        super(requestContext, daoConfig);
    }

    /**
     * Creates a new instance of the entity class.
     *
     * @return a new instance
     */
    @Override
    protected WorkflApprType newEntity() {
        return new WorkflApprType();
    }
}
