package welroren.secsignerext;

/**
 * A licensed action is refused because the contingent it is charged to cannot take it. The code is
 * the message code of the refusal, the detail what it concerns (e.g. the action type).
 */
public class LicenceException extends SignerActionException {

    private static final long serialVersionUID = 20261217102L;

    public LicenceException(int code, String message, String detail) {
        super(code, message, detail);
    }

    /** What the refusal concerns, e.g. the action type, or null. */
    public String getDetail() {
        return getErrorDetail();
    }
}
