package welroren.secsignerext;

/**
 * A request to a service (a SAML service provider, the signing of SAML URL parameters) was
 * refused: the request is malformed or the caller may not use the service.
 */
public class ServiceAccessException extends Exception {

    private static final long serialVersionUID = 1L;

    public ServiceAccessException(String message) {
        super(message);
    }

    public ServiceAccessException(String message, Throwable cause) {
        super(message, cause);
    }
}
