package welroren.secsignerext;

import welroren.mobile.portal.bo.SharedAccess;

/**
 * A shared access needs an authentication (e.g. its password) that the session has not given yet.
 * The exception carries the shared access, so the client can be asked for the authentication.
 */
public class AuthenticationRequiredException extends SharedAccessException {

	private static final long serialVersionUID = 20261217001L;

	private final SharedAccess sharedAccess;

	public AuthenticationRequiredException(String message, SharedAccess sharedAccess) {
		super(message);
		this.sharedAccess = sharedAccess;
	}

	/** The shared access that requires the authentication. */
	public SharedAccess getSharedAccess() {
		return sharedAccess;
	}
}
