/*
 * Config-service failure as a ConfigServiceException subtype, so handlers of the base type also
 * catch it; the cause is optional.
 */
package welroren.secsignerext;

public class ConfigServiceFailureException extends ConfigServiceException {
	private static final long serialVersionUID = 2652002254350213754L;

	public ConfigServiceFailureException(String message) {
		super(message);
	}

	public ConfigServiceFailureException(String message, Throwable cause) {
		super(message, cause);
	}
}
