package welroren.secsignerext;

/**
 * The status codes of workflow portfolios and the events (tasks) that change them. A task's code
 * is written to the portfolio history; the portfolio itself stores the state the task leads to
 * ({@link #toPortfolioState(int)}): created, pending (running), locked, finished, refused,
 * deleted, or invalidated by a revocation.
 */
public final class WorkflPfStatusDao {

    /** Created, not started yet (state). */
    public static final int CREATED = 1;
    /** Started (task). */
    public static final int STARTED = 2;
    /** Finished: the last step was processed (task and state). */
    public static final int FINISHED = 3;
    /** Starting failed, e.g. a bulk signature could not be started (task). */
    public static final int START_FAILED = 5;
    /** Pending: the steps are being processed (state). */
    public static final int PENDING = 6;
    /** Locked by a user working on it (state). */
    public static final int LOCKED = 7;
    /** Deleted (task and state). */
    public static final int DELETED = 8;
    /** Externally made signatures approved (task). */
    public static final int SIGNATURES_APPROVED = 10;
    /** The current step approved (task). */
    public static final int STEP_APPROVED = 11;
    /** An invalid signature was allowed (task). */
    public static final int INVALID_SIGNATURE_ALLOWED = 15;
    /** Denied: an approval or an invalid signature was refused; the portfolio ends (task). */
    public static final int DENIED = 16;
    /** The step was delegated to another signer (task). */
    public static final int DELEGATED = 17;
    /** A delegation was refused (task). */
    public static final int DELEGATION_DENIED = 18;
    /** A step was signed (task); 21, 23, 30, 31 and 32 are the other kinds of processed steps. */
    public static final int STEP_SIGNED = 20;
    /** Started after the waiting period for the virus scan (task). */
    public static final int STARTED_AFTER_WAIT = 24;
    /** Deleted because the virus scanner removed a document (task). */
    public static final int DELETED_BY_VIRUS_SCAN = 25;
    /** Finished, protocol being written (task). */
    public static final int PROTOCOL = 42;
    /** Refused by a signer; such a portfolio may be resubmitted (task and state). */
    public static final int REFUSED = 45;
    /** A signed document of the finished portfolio was revoked until further notice (task and state). */
    public static final int TEMPORARILY_INVALIDATED = 52;
    /** A signed document of the finished portfolio was revoked for good (task and state). */
    public static final int PERMANENTLY_INVALIDATED = 53;

    /** The states of running portfolios. */
    public static final Integer[] activeStatusIds = {PENDING, LOCKED};

    private WorkflPfStatusDao() {
    }

    /**
     * The state a portfolio is in after a task with this code: started and intermediate tasks
     * leave it pending, finishing tasks finish it, denial ends it as finished, refusal and
     * deletion are states of their own.
     */
    public static int toPortfolioState(int status) {
        switch (status) {
            case CREATED:
                return CREATED;
            case FINISHED:
            case PROTOCOL:
            case DENIED:
                return FINISHED;
            case LOCKED:
                return LOCKED;
            case DELETED:
            case DELETED_BY_VIRUS_SCAN:
                return DELETED;
            case REFUSED:
            case TEMPORARILY_INVALIDATED:
            case PERMANENTLY_INVALIDATED:
                return status;
            default:
                return PENDING;
        }
    }

    /** Whether a portfolio in this state is running. */
    public static boolean isActive(int status) {
        return status == PENDING || status == LOCKED || status == STARTED || status == STARTED_AFTER_WAIT;
    }

    /** Whether the state is one a portfolio does not leave by processing steps. */
    public static boolean isFinalState(int state) {
        return state == FINISHED || state == REFUSED || state == DELETED
                || state == TEMPORARILY_INVALIDATED || state == PERMANENTLY_INVALIDATED;
    }

    /** Whether the portfolio has ended after a task with this code (finished, denied, refused or deleted). */
    public static boolean isTerminated(int status) {
        return isFinalState(toPortfolioState(status));
    }

    /** Whether the status is left by a revocation: a temporary or permanent invalidation. */
    public static boolean isRevoked(int status) {
        return status == TEMPORARILY_INVALIDATED || status == PERMANENTLY_INVALIDATED;
    }

    /** Whether the task code finishes the portfolio. */
    public static boolean isFinished(int status) {
        return status == FINISHED || status == PROTOCOL;
    }

    /** Whether the code tells of a deletion. */
    public static boolean isDeleted(Integer status) {
        return status != null && (status == DELETED || status == DELETED_BY_VIRUS_SCAN);
    }

    /** Whether portfolio lists leave out portfolios with this status: the deleted ones. */
    public static boolean isHiddenStatus(int status) {
        return isDeleted(status);
    }

    /** Whether the task is a step processed by its signer. */
    public static boolean isStepProcessed(int status) {
        return status >= 20 && status <= 21 || status == 23 || status >= 30 && status <= 32;
    }

    /** A readable name of the code for messages and logs. */
    public static String getStatusDescription(int status) {
        switch (status) {
            case CREATED: return "created";
            case STARTED: return "started";
            case FINISHED: return "finished";
            case START_FAILED: return "start failed";
            case PENDING: return "pending";
            case LOCKED: return "locked";
            case DELETED: return "deleted";
            case SIGNATURES_APPROVED: return "signatures approved";
            case STEP_APPROVED: return "step approved";
            case INVALID_SIGNATURE_ALLOWED: return "invalid signature allowed";
            case DENIED: return "denied";
            case DELEGATED: return "delegated";
            case DELEGATION_DENIED: return "delegation denied";
            case STEP_SIGNED: return "step signed";
            case STARTED_AFTER_WAIT: return "started after waiting period";
            case DELETED_BY_VIRUS_SCAN: return "deleted by virus scan";
            case PROTOCOL: return "protocol";
            case REFUSED: return "refused";
            case TEMPORARILY_INVALIDATED: return "temporarily invalidated";
            case PERMANENTLY_INVALIDATED: return "permanently invalidated";
            default: return isStepProcessed(status) ? "step processed (" + status + ")" : "status " + status;
        }
    }
}
