package welroren.secsignerext;

/**
 * A TLS connection could not be opened or its handshake failed.
 */
public class TlsException extends Exception {

	private static final long serialVersionUID = 20261217202L;

	public TlsException(String message) {
		super(message);
	}

	public TlsException(String message, Throwable cause) {
		super(message, cause);
	}
}
