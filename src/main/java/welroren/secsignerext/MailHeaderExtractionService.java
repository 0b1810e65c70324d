/*
 * Turns a ParsedMail into a MailHeaders value from the From, Message-Id, In-Reply-To, Date, To,
 * CC, BCC and References headers plus the subject. Each optional header goes through one of three
 * parser fields. It falls back to null when absent, empty or unparsable, and any parse error is
 * logged. Only the recipient headers raise a ServiceException, so a bad To, CC or BCC value fails
 * the whole extraction.
 */
package welroren.secsignerext;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@ServiceComponent(
		type = ApplicationType.IDSERVER,
		scope = ServiceScope.REQUEST,
		async = true
)
public class MailHeaderExtractionService {
	private HeaderParser<Date> dateParser = new RfcDateParser();
	private HeaderParser<List<String>> addressListParser = new RecipientHeaderParser();
	/**
	 * Shared by Message-Id, In-Reply-To and References, each of which yields a list of ids.
	 */
	private HeaderParser<List<String>> stringListParser = new MessageIdHeaderParser();

	public MailHeaderExtractionService() {
	}

	public MailHeaders extractHeaders(@NotNull ParsedMail parsedMail) throws ServiceException {
		Objects.requireNonNull(parsedMail, "MailHeaderExtractionService.extractHeaders: parsedMailTO must not be null");
		// From and the subject are passed on as read, without going through any parser.
		return new MailHeaders(parsedMail.getHeaderValue("From"), this.parseMessageId(parsedMail), this.parseInReplyTo(parsedMail), this.parseDate(parsedMail), this.parseRecipients(parsedMail), parsedMail.getSubject(), this.parseReferences(parsedMail));
	}

	@Nullable
	private final String parseMessageId(@NotNull ParsedMail parsedMail) {
		Objects.requireNonNull(parsedMail, "MailHeaderExtractionService.parseMessageId: parsedMailTO must not be null");
		String messageIdValue = parsedMail.getHeaderValue("Message-Id");
		if (StringUtil.isNullOrEmpty(messageIdValue)) {
			return null;
		} else {
			try {
				List<String> list = this.stringListParser.parse(messageIdValue);
				// Two or more ids give null after an error is logged, so such a mail is treated as
				// having no Message-Id.
				if (list.size() > 1) {
					Logger.logError("Mail " + parsedMail.getSubject() + " contained multiple Message-Ids. This is invalid syntax. Skipping this value.");
					return null;
				} else {
					return list.isEmpty() ? null : list.get(0);
				}
			} catch (HeaderParseException e) {
				Logger.logStackTrace(e);
				return null;
			}
		}
	}

	@Nullable
	private final String parseInReplyTo(@NotNull ParsedMail parsedMail) {
		Objects.requireNonNull(parsedMail, "MailHeaderExtractionService.parseInReplyTo: parsedMailTO must not be null");
		String inReplyToValue = parsedMail.getHeaderValue("In-Reply-To");
		if (StringUtil.isNullOrEmpty(inReplyToValue)) {
			return null;
		} else {
			try {
				List<String> list = this.stringListParser.parse(inReplyToValue);
				// Unlike Message-Id, several values are tolerated here: the first is kept and the
				// rest only cause a log entry.
				if (list.size() > 1) {
					Logger.logError("Mail " + parsedMail.getSubject() + " contained multiple InReplyTo values, which is unsupported. Will only use the first");
				}

				return list.isEmpty() ? null : list.get(0);
			} catch (HeaderParseException e) {
				Logger.logStackTrace(e);
				return null;
			}
		}
	}

	@Nullable
	private final List<String> parseReferences(@NotNull ParsedMail parsedMail) {
		Objects.requireNonNull(parsedMail, "MailHeaderExtractionService.parseReferences: parsedMailTO must not be null");
		if (StringUtil.isNullOrEmpty(parsedMail.getHeaderValue("References"))) {
			return null;
		} else {
			try {
				// Returns the parsed list as it is. A missing or empty header gives null rather
				// than an empty list.
				return this.stringListParser.parse(parsedMail.getHeaderValue("References"));
			} catch (HeaderParseException e) {
				Logger.logStackTrace(e);
				return null;
			}
		}
	}

	@Nullable
	private final Date parseDate(@NotNull ParsedMail parsedMail) {
		Objects.requireNonNull(parsedMail, "MailHeaderExtractionService.parseDate: parsedMailTO must not be null");
		if (StringUtil.isNullOrEmpty(parsedMail.getHeaderValue("Date"))) {
			return null;
		} else {
			try {
				return this.dateParser.parse(parsedMail.getHeaderValue("Date"));
			} catch (HeaderParseException e) {
				Logger.logStackTrace(e);
				return null;
			}
		}
	}

	private final Recipients parseRecipients(@NotNull ParsedMail parsedMail) throws ServiceException {
		Objects.requireNonNull(parsedMail, "MailHeaderExtractionService.parseRecipients: parsedMailTO must not be null");
		String toStr = parsedMail.getHeaderValue("To");
		String ccStr = parsedMail.getHeaderValue("CC");
		String bccStr = parsedMail.getHeaderValue("BCC");

		try {
			// To is handed to the parser even when it is missing or empty. CC and BCC are parsed
			// only when they have text, and otherwise become empty lists.
			List<String> to = this.addressListParser.parse(toStr);
			List cc = StringUtil.hasText(ccStr) ? this.addressListParser.parse(ccStr) : Collections.emptyList();
			List bcc = StringUtil.hasText(bccStr) ? this.addressListParser.parse(bccStr) : Collections.emptyList();
			return new Recipients(to, cc, bcc);
		} catch (HeaderParseException e) {
			throw new ServiceException("Error while trying to parse mail recipients", e);
		}
	}
}
