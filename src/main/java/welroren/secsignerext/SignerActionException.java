package welroren.secsignerext;

/**
 * A signer's or inviter's action is refused because a contingent or licence limit is reached. The
 * error code and detail (e.g. the action type) let the caller build a translated message.
 */
public class SignerActionException extends ServiceException {

    private static final long serialVersionUID = 20261217001L;

    private final String errorDetail;

    public SignerActionException(String message) {
        super(message);
        this.errorDetail = null;
    }

    public SignerActionException(int errorCode, String message, String errorDetail) {
        super(errorCode, message);
        this.errorDetail = errorDetail;
    }

    /** What the limit concerns, e.g. the action type, or null. */
    public String getErrorDetail() {
        return errorDetail;
    }
}
