package welroren.secsignerext;

/**
 * Exception class for shared access on a document or folder.
 *
 */
public class SharedAccessException extends RuntimeException {

	/**
	 * Unchecked, so callers need not declare it. The UID fixes the serialized form.
	 */
	private static final long serialVersionUID = 2030838914091231221L;

	public SharedAccessException(String message) {
		super(message);
	}

	public SharedAccessException(String message, Throwable cause) {
		super(message, cause);
	}

}
