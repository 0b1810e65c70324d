package welroren.secsignerext;

/**
 * The session user may not see a shared access object.
 */
public class SharedAccessDeniedException extends SharedAccessException {

	private static final long serialVersionUID = 20261217001L;

	public SharedAccessDeniedException(String message) {
		super(message);
	}

	public SharedAccessDeniedException(String message, Throwable cause) {
		super(message, cause);
	}
}
