package welroren.secsignerext;

/**
 * Transfer object class for all services receiving one target id (of
 * an organization, unit or user)
 *
 */
public class TargetIdTO  extends BaseTransferObject {

    /**
     * Serial version UID.
     */
    private static final long serialVersionUID = 20241011001L;

    /**
     * Holds value of {@code targetId}. Holds target id (organization,
     * unit or user)
     */
    private Long targetId;


    /**
     * Get the value of {@code targetId}.
     *
     * @return The value.
     */
    public Long getTargetId() {
        // Null when no target id was transferred.
        return targetId;
    }


    /**
     * Set the value of {@code targetId}.
     *
     * @param targetId The value.
     */
    public void setTargetId(Long targetId) {
        // No check is made here. Null is stored as is.
        this.targetId = targetId;
    }

}
