/*
 * Runtime config-service exception that can only be built from a message together with a cause.
 */
package welroren.secsignerext;

public class ConfigServiceCauseException extends ConfigServiceException {
	private static final long serialVersionUID = 4952327288429037422L;

	public ConfigServiceCauseException(String message, Throwable cause) {
		super(message, cause);
	}
}
