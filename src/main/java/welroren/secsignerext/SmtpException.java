package welroren.secsignerext;

/**
 * An SMTP reply outside 1xx to 3xx. Permanent for 5xx replies, temporary (worth retrying) otherwise.
 */
public class SmtpException extends Exception {
	private static final long serialVersionUID = 1L;

	private final boolean permanent;

	public SmtpException(boolean permanent, String message) {
		super(message);
		this.permanent = permanent;
	}

	public boolean isPermanent() {
		return permanent;
	}
}
