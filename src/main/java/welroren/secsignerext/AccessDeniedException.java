package welroren.secsignerext;

/**
 * The session user may not access the requested portal item (folder, document, note, message or
 * share). Unchecked, so services can throw it through their callers; PortalPageBase answers it
 * with status 403.
 */
public class AccessDeniedException extends RuntimeException {

	private static final long serialVersionUID = 20261217004L;

	public AccessDeniedException(String message) {
		super(message);
	}

	public AccessDeniedException(String message, Throwable cause) {
		super(message, cause);
	}
}
