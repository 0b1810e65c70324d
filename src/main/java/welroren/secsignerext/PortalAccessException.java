package welroren.secsignerext;

/**
 * Access to the portal through an external link was refused, e.g. because the link's shared
 * access cannot be loaded: answered with status 403.
 */
public class PortalAccessException extends RestException {

    private static final long serialVersionUID = 20261217001L;

    public PortalAccessException(String message, Throwable cause) {
        super(message, 403, cause);
    }
}
