/*
 * Config-service error for an invalid state; it extends IllegalStateException, not
 * ConfigServiceException, so catching the latter misses it.
 */
package welroren.secsignerext;

public class ConfigServiceStateException extends IllegalStateException {
	private static final long serialVersionUID = 2066594287840357349L;

	public ConfigServiceStateException(String s) {
		super(s);
	}

	public ConfigServiceStateException(String message, Throwable cause) {
		super(message, cause);
	}
}
