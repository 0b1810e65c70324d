package welroren.secsignerext;

/**
 * The session user may not access a portal document in the requested way.
 */
public class DocumentAccessException extends SharedAccessException {

	private static final long serialVersionUID = 20261217001L;

	public DocumentAccessException(String message) {
		super(message);
	}

	public DocumentAccessException(String message, Throwable cause) {
		super(message, cause);
	}
}
