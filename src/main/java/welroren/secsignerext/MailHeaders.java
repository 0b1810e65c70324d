/*
 * Holds, unchanged after construction, the header values that the archive keeps for a received
 * mail. The constructor stores exactly what it receives, and each getter hands that value back;
 * there is no parsing, checking or defaulting, so null fields stay null.
 */
package welroren.secsignerext;

import java.util.Date;
import java.util.List;

/**
 * The header fields of a received mail that the archive keeps; property names match ArchivedMail.
 */
public class MailHeaders {
	private final String from;
	private final String messageId;
	private final String inReplyTo;
	private final Date mailDate;
	private final Recipients recipients;
	private final String subject;
	/**
	 * The references list is kept as the same object the caller passed, not a copy.
	 */
	private final List<String> references;

	public MailHeaders(String from, String messageId, String inReplyTo, Date mailDate, Recipients recipients,
			String subject, List<String> references) {
		this.from = from;
		this.messageId = messageId;
		this.inReplyTo = inReplyTo;
		this.mailDate = mailDate;
		this.recipients = recipients;
		this.subject = subject;
		this.references = references;
	}

	public String getFrom() {
		return from;
	}

	public String getMessageId() {
		return messageId;
	}

	public String getInReplyTo() {
		return inReplyTo;
	}

	public Date getMailDate() {
		return mailDate;
	}

	public Recipients getRecipients() {
		return recipients;
	}

	public String getSubject() {
		return subject;
	}

	public List<String> getReferences() {
		return references;
	}
}
