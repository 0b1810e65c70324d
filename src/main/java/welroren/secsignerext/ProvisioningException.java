package welroren.secsignerext;

/**
 * Thrown when a certificate or sign unit cannot be provisioned for a user.
 */
public class ProvisioningException extends Exception {
    private static final long serialVersionUID = 1L;

    public ProvisioningException(String message) {
        super(message);
    }

    public ProvisioningException(String message, Throwable cause) {
        super(message, cause);
    }
}
