package welroren.secsignerext;

/**
 * A notification could not be built or handed to its readers.
 */
public class NotificationException extends Exception {

	private static final long serialVersionUID = 20261217304L;

	public NotificationException(String message) {
		super(message);
	}

	public NotificationException(String message, Throwable cause) {
		super(message, cause);
	}
}
