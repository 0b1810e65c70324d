/*
 * Stand-in for the error type of the Utimaco CryptoServer API (CryptoServerAPI), which no
 * package registry serves: a failure with the HSM's error code.
 */
package CryptoServerAPI;

public class CryptoServerException extends Exception {

	private static final long serialVersionUID = 1L;

	public final int ErrorCode;

	public CryptoServerException(int errorCode, String message) {
		super(message);
		this.ErrorCode = errorCode;
	}
}
