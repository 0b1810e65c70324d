package welroren.secsignerext;

/**
 * The session user may not access a portal message or chat.
 */
public class MessageAccessException extends SharedAccessException {

	private static final long serialVersionUID = 20261217001L;

	public MessageAccessException(String message) {
		super(message);
	}

	public MessageAccessException(String message, Throwable cause) {
		super(message, cause);
	}
}
