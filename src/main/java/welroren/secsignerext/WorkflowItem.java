package welroren.secsignerext;

/**
 * The source a portfolio step signer is taken from (PortfolioStepSignerDao.applySignerSource): an
 * external signer, enabled, with the contact data of the person, or a user of the system given by
 * the user ID.
 */
public class WorkflowItem {

    private final boolean enabled;
    private final ContactDirPerson step;
    private final Long stepId;

    /**
     * @param external whether the signer is an external signer
     * @param contact  the contact data of an external signer, may be null
     * @param userId   the user ID of an internal signer
     */
    public WorkflowItem(boolean external, ContactDirPerson contact, Long userId) {
        this.enabled = external;
        this.step = contact;
        this.stepId = userId;
    }

    /** Whether the source is an external signer. */
    public boolean isEnabled() {
        return enabled;
    }

    /** The contact data of the external signer, or null. */
    public ContactDirPerson getStep() {
        return step;
    }

    /** The user ID of an internal signer. */
    public Long getStepId() {
        return stepId;
    }
}
