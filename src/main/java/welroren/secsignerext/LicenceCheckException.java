package welroren.secsignerext;

/**
 * A licence check refused an action; the message key (the message code) and its arguments give the
 * text shown to the user.
 */
public class LicenceCheckException extends LicenceException {

    private static final long serialVersionUID = 20261217103L;

    private final String[] resourceArgs;

    public LicenceCheckException(int code, String message, String... resourceArgs) {
        super(code, message, resourceArgs.length > 0 ? resourceArgs[0] : null);
        this.resourceArgs = resourceArgs.clone();
    }

    /** The key of the message text: the message code. */
    public String getResourceKey() {
        return String.valueOf(getCode());
    }

    /** The arguments of the message text. */
    public String[] getResourceArgs() {
        return resourceArgs.clone();
    }
}
