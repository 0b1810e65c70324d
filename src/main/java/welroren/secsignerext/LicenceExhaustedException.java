package welroren.secsignerext;

/**
 * The installed licence has no room for the action: no valid licence is installed, it has expired,
 * or it does not include the signature or verification type.
 */
public class LicenceExhaustedException extends ServiceException {

    private static final long serialVersionUID = 20261217101L;

    public LicenceExhaustedException(String message) {
        super(message);
    }
}
