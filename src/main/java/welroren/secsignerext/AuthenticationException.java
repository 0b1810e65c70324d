package welroren.secsignerext;

/**
 * A user could not be authenticated or is not allowed to log in (for instance not a member of the
 * group an identity provider requires). Pages answer it with 401 and the error code.
 */
public class AuthenticationException extends RuntimeException {

	private static final long serialVersionUID = 20261217002L;

	private final int errorCode;

	public AuthenticationException(String message, int errorCode, Exception cause) {
		super(message, cause);
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}
}
