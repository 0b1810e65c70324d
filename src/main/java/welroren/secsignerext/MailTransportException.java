package welroren.secsignerext;

/**
 * Sending a mail to the relay failed. Permanent when the relay refused it with a 5xx reply.
 */
public class MailTransportException extends Exception {
	private static final long serialVersionUID = 1L;

	private final boolean permanent;

	public MailTransportException(boolean permanent, String message, Throwable cause) {
		super(message, cause);
		this.permanent = permanent;
	}

	public boolean isPermanent() {
		return permanent;
	}
}
