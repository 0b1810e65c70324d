package welroren.secsignerext;

/**
 * A failure of a cryptographic operation or of the key material it needs.
 */
public class CryptoException extends Exception {

	private static final long serialVersionUID = 1L;

	public CryptoException(String message) {
		super(message);
	}

	public CryptoException(String message, Throwable cause) {
		super(message, cause);
	}
}
