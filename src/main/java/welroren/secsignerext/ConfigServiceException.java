/*
 * Unchecked base for config-service errors, built with a message and optionally a cause, so
 * callers need not declare it.
 */
package welroren.secsignerext;

public class ConfigServiceException extends RuntimeException {
	private static final long serialVersionUID = 6440029166761802979L;

	public ConfigServiceException(String message) {
		super(message);
	}

	public ConfigServiceException(String message, Throwable cause) {
		super(message, cause);
	}
}
