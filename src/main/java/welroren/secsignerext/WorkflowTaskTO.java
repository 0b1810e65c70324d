package welroren.secsignerext;

/**
 * Signer transfer object with a workflow type.
 *
 * @see SignerTO
 */
public class WorkflowTaskTO extends SignerTO {


    /**
     * Workflow flag to determinate type of task
     */
    public enum WorkflowType {

        /**
         * Start type
         */
        WORKFLOW_START(1),

        /**
         * End type
         */
        WORKFLOW_END(2),

        /**
         * Workflow type
         */
        WORKFLOW(3),

        /**
         * User related type
         */
        USER_RELATED(4);


        /**
         * The code is fixed per constant and independent of ordinal(). For example, WORKFLOW_START
         * has code 1 but ordinal 0.
         */
        private final int code;


        /**
         * Only the constants above call this constructor.
         */
        WorkflowType(int code)
        {
            this.code = code;
        }

    }


    /**
     * Serial version UID
     */
    private static final long serialVersionUID = -1351536045708105082L;

    /**
     * Holds value of {@code workflowType}.
     */
    private WorkflowType workflowType;


    /**
     * Get the value of {@code workflowType}.
     *
     * @return The value.
     */
    public WorkflowType getWorkflowType()
    {
        // Null until a workflow type is set.
        return workflowType;
    }


    /**
     * Set the value of {@code workflowType}.
     *
     * @param workflowType The value.
     */
    public void setRole(WorkflowType workflowType)
    {
        // Sets workflowType. Null is stored as is.
        this.workflowType = workflowType;
    }
}
