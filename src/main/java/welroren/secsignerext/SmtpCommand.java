package welroren.secsignerext;

/**
 * The SMTP verbs, as written on the wire by the client and parsed by SmtpSession.
 */
public enum SmtpCommand {
	HELO("HELO"), EHLO("EHLO"), AUTH("AUTH"), STARTTLS("STARTTLS"), MAIL_FROM("MAIL FROM"), RCPT_TO("RCPT TO"),
	DATA("DATA"), RSET("RSET"), NOOP("NOOP"), QUIT("QUIT");

	private final String text;

	SmtpCommand(String text) {
		this.text = text;
	}

	/** The command whose verb starts the line (case-insensitive), or null. */
	public static SmtpCommand parse(String line) {
		String upper = line.toUpperCase(java.util.Locale.ROOT);
		for (SmtpCommand c : values()) {
			if (upper.startsWith(c.text) && (upper.length() == c.text.length() || !Character.isLetter(upper.charAt(c.text.length())))) {
				return c;
			}
		}
		return null;
	}

	@Override
	public String toString() {
		return text;
	}
}
