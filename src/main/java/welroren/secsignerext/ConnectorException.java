package welroren.secsignerext;

/**
 * A remote signature provider could not be reached, or answered with an error. A provider's own
 * error id (e.g. sign-me's detailedErrorId) is kept as the error code.
 */
public class ConnectorException extends Exception {

	private static final long serialVersionUID = 20261217201L;

	/** The provider's error id, or null when the failure happened on this side. */
	private final String errorCode;

	/**
	 * A failure on this side: encoding, transport or parsing.
	 */
	public ConnectorException(String message, Exception cause) {
		super(message, cause);
		this.errorCode = null;
	}

	/**
	 * An error the provider answered with.
	 *
	 * @param errorCode the provider's error id.
	 */
	public ConnectorException(String message, String errorCode) {
		super(message);
		this.errorCode = errorCode;
	}

	/** The provider's error id, or null when the failure happened on this side. */
	public String getErrorCode() {
		return errorCode;
	}
}
