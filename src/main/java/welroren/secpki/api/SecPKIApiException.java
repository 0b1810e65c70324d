package welroren.secpki.api;

/**
 * A PKI request that the server answered with an error status.
 */
public class SecPKIApiException extends Exception {

	private static final long serialVersionUID = 1L;

	private final int statusCode;

	public SecPKIApiException(int statusCode, String message) {
		super(message);
		this.statusCode = statusCode;
	}

	public int getStatusCode() {
		return statusCode;
	}
}
