package welroren.secsignerext;

/**
 * A login through an external identity provider (OpenID Connect or SAML identity broker) failed:
 * the provider's answer is unusable, or the local user cannot be found, created or updated.
 */
public class IdentityBrokerException extends Exception {

  private static final long serialVersionUID = 1L;

  /** The error code, as those of the other services (6 = internal error). */
  private final int errorCode;

  public IdentityBrokerException(String message, int errorCode) {
    super(message);
    this.errorCode = errorCode;
  }

  public IdentityBrokerException(String message, int errorCode, Throwable cause) {
    super(message, cause);
    this.errorCode = errorCode;
  }

  public int getErrorCode() {
    return errorCode;
  }
}
