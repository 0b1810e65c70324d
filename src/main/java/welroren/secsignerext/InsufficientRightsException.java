package welroren.secsignerext;

/**
 * The accessor lacks the rights on a shared access object.
 */
public class InsufficientRightsException extends SharedAccessException {

	private static final long serialVersionUID = 20261217001L;

	public InsufficientRightsException(String message) {
		super(message);
	}

	public InsufficientRightsException(String message, Throwable cause) {
		super(message, cause);
	}
}
