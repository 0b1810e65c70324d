package welroren.secsignerext;

/**
 * A failure with a certificate, a signing key or a signing device. The flag tells whether the
 * user can mend it, e.g. by inserting a card or entering another PIN.
 */
public class CertificateException2 extends Exception {

	private static final long serialVersionUID = 1L;

	private final int errorCode;
	private final boolean userRecoverable;

	public CertificateException2(boolean userRecoverable, String message) {
		this(0, userRecoverable, message, null);
	}

	public CertificateException2(boolean userRecoverable, String message, Throwable cause) {
		this(0, userRecoverable, message, cause);
	}

	public CertificateException2(int errorCode, boolean userRecoverable, String message, Throwable cause) {
		super(message, cause);
		this.errorCode = errorCode;
		this.userRecoverable = userRecoverable;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public boolean isUserRecoverable() {
		return userRecoverable;
	}
}
