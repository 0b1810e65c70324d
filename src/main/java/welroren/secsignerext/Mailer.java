/*
 * Builds raw MIME mails as text and hands them to ReportFormatter.sendMail over a relay. The
 * relay's settings can be overridden per call by relayFor. sendMail writes a single base64 text or
 * HTML body. sendHtmlMail nests a multipart/related part, holding the HTML and its inline images,
 * inside a multipart/mixed part that also carries file attachments. Transport failures come back
 * as ServiceException.
 */
package welroren.secsignerext;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import welroren.mail.SmtpHostPort;

/**
 * Sends plain operator mails (alerts, errors) over the admin relay.
 */
public class Mailer {

	/** security: "ssl" (TLS from the start), "starttls", "none", or null for the relay's own setting. */
	public void sendMail(String text, String subject, String to, String cc, String from, String replyTo,
			String senderName, SmtpHostPort relay, String user, String password, String security, boolean html)
			throws ServiceException {
		// Without a relay, a recipient or a sender nothing can be sent, so the call fails before
		// any mail is built.
		if (relay == null || !StringUtil.hasText(to) || !StringUtil.hasText(from)) {
			throw new ServiceException("Cannot send mail \"" + subject + "\": relay, recipient or sender missing.");
		}
		SmtpHostPort hostPort = relayFor(relay, user, password, security);
		List<String> recipients = new ArrayList<>();
		for (String list : new String[] { to, cc }) {
			if (list != null) {
				for (String address : list.split("[,;]")) {
					if (StringUtil.hasText(address)) {
						recipients.add("<" + address.trim() + ">");
					}
				}
			}
		}
		StringBuilder mail = new StringBuilder();
		// Locale.US keeps day and month names in English, as the mail Date header requires.
		mail.append("Date: ").append(new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US).format(new Date())).append("\r\n");
		mail.append("From: ").append(senderName != null ? encode(senderName) + " <" + from + ">" : from).append("\r\n");
		mail.append("To: ").append(to).append("\r\n");
		if (StringUtil.hasText(cc)) {
			mail.append("Cc: ").append(cc).append("\r\n");
		}
		if (StringUtil.hasText(replyTo)) {
			mail.append("Reply-To: ").append(replyTo).append("\r\n");
		}
		mail.append("Subject: ").append(encode(subject == null ? "" : subject)).append("\r\n");
		mail.append("MIME-Version: 1.0\r\n");
		mail.append("Content-Type: text/").append(html ? "html" : "plain").append("; charset=UTF-8\r\n");
		mail.append("Content-Transfer-Encoding: base64\r\n\r\n");
		// The MIME encoder breaks the base64 body into lines of at most 76 characters separated by
		// CRLF.
		mail.append(Base64.getMimeEncoder().encodeToString((text == null ? "" : text).getBytes(StandardCharsets.UTF_8)));
		mail.append("\r\n");
		try {
			ReportFormatter.sendMail("<" + from + ">", recipients.toArray(new String[0]), hostPort,
					mail.toString().getBytes(StandardCharsets.UTF_8), null, null, null);
		} catch (MailTransportException e) {
			// The cause is kept, so a caller can still see whether the failure was permanent.
			throw new ServiceException("Mail \"" + subject + "\" to " + to + " could not be sent: " + e.getMessage(), e);
		}
	}

	/**
	 * Sends an HTML mail with attachments over the relay. Attachments marked compact go inline under their
	 * content id (kid, referenced as "cid:" from the HTML); the others are attached as files.
	 */
	public void sendHtmlMail(String html, String subject, String to, String from, String senderName, SmtpHostPort relay,
			String user, String password, String security, SigningInput[] attachments) throws ServiceException {
		if (relay == null || !StringUtil.hasText(to) || !StringUtil.hasText(from)) {
			throw new ServiceException("Cannot send mail \"" + subject + "\": relay, recipient or sender missing.");
		}
		SmtpHostPort hostPort = relayFor(relay, user, password, security);
		List<String> recipients = new ArrayList<>();
		for (String address : to.split("[,;]")) {
			if (StringUtil.hasText(address)) {
				recipients.add("<" + address.trim() + ">");
			}
		}
		// The different prefixes keep the outer and inner boundaries apart.
		String boundary = "=_mixed_" + Long.toHexString(System.nanoTime());
		String related = "=_related_" + Long.toHexString(System.nanoTime() + 1);
		StringBuilder mail = new StringBuilder();
		mail.append("Date: ").append(new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US).format(new Date())).append("\r\n");
		mail.append("From: ").append(senderName != null ? encode(senderName) + " <" + from + ">" : from).append("\r\n");
		mail.append("To: ").append(to).append("\r\n");
		mail.append("Subject: ").append(encode(subject == null ? "" : subject)).append("\r\n");
		mail.append("MIME-Version: 1.0\r\n");
		mail.append("Content-Type: multipart/mixed; boundary=\"").append(boundary).append("\"\r\n\r\n");
		mail.append("--").append(boundary).append("\r\n");
		mail.append("Content-Type: multipart/related; boundary=\"").append(related).append("\"\r\n\r\n");
		mail.append("--").append(related).append("\r\n");
		mail.append("Content-Type: text/html; charset=UTF-8\r\n");
		mail.append("Content-Transfer-Encoding: base64\r\n\r\n");
		mail.append(Base64.getMimeEncoder().encodeToString((html == null ? "" : html).getBytes(StandardCharsets.UTF_8))).append("\r\n");
		List<SigningInput> files = new ArrayList<>();
		for (SigningInput part : attachments == null ? new SigningInput[0] : attachments) {
			if (part == null || part.getData() == null) {
				continue;
			}
			// Parts that are not compact, or have no kid, cannot be referenced inline, so they go
			// after the related part as files.
			if (!part.isCompact() || part.getKid() == null) {
				files.add(part);
				continue;
			}
			// "logo" becomes "<logo>", while "<logo>" stays as it is.
			String cid = part.getKid().startsWith("<") ? part.getKid() : "<" + part.getKid() + ">";
			mail.append("--").append(related).append("\r\n");
			appendPart(mail, part, "inline", cid);
			mail.append(Base64.getMimeEncoder().encodeToString(part.getData())).append("\r\n");
		}
		// The related part must be closed here, because the file attachments belong to the outer
		// mixed part.
		mail.append("--").append(related).append("--\r\n");
		for (SigningInput part : files) {
			mail.append("--").append(boundary).append("\r\n");
			appendPart(mail, part, "attachment", null);
			mail.append(Base64.getMimeEncoder().encodeToString(part.getData())).append("\r\n");
		}
		mail.append("--").append(boundary).append("--\r\n");
		try {
			ReportFormatter.sendMail("<" + from + ">", recipients.toArray(new String[0]), hostPort,
					mail.toString().getBytes(StandardCharsets.UTF_8), null, null, null);
		} catch (MailTransportException e) {
			throw new ServiceException("Mail \"" + subject + "\" to " + to + " could not be sent: " + e.getMessage(), e);
		}
	}

	/** The headers of one attachment part, ending with the blank line. */
	private static void appendPart(StringBuilder mail, SigningInput part, String disposition, String contentId) {
		String name = part.getName() == null ? "attachment" : part.getName();
		// Names of printable ASCII without a quote or backslash stay as they are; any other name
		// becomes a UTF-8 encoded word.
		if (!name.matches("[\\x20-\\x7e&&[^\"\\\\]]*")) {
			name = encode(name);
		}
		// The alg value is used as the content type only when it contains a slash.
		mail.append("Content-Type: ").append(part.getAlg() != null && part.getAlg().contains("/") ? part.getAlg() : "application/octet-stream")
				.append("; name=\"").append(name).append("\"\r\n");
		mail.append("Content-Disposition: ").append(disposition).append("; filename=\"").append(name).append("\"\r\n");
		if (contentId != null) {
			mail.append("Content-ID: ").append(contentId).append("\r\n");
		}
		mail.append("Content-Transfer-Encoding: base64\r\n\r\n");
	}

	private static String encode(String header) {
		// The whole value becomes a single RFC 2047 B-encoded word, without folding.
		return "=?UTF-8?B?" + Base64.getEncoder().encodeToString(header.getBytes(StandardCharsets.UTF_8)) + "?=";
	}

	/** The relay with the given credentials and security in place of its own, where given. */
	private static SmtpHostPort relayFor(SmtpHostPort relay, String user, String password, String security) {
		// A null security keeps the relay's own flags. "ssl" sets only TLS and "starttls" sets
		// only STARTTLS; "none" or any other value turns both off.
		boolean tls = security == null ? relay.isTls() : "ssl".equalsIgnoreCase(security);
		boolean startTls = security == null ? relay.isStartTlsToBeUsed() : "starttls".equalsIgnoreCase(security);
		// User and password are overridden one by one. Host, port, OAuth id and the
		// plain-text-only flag are copied from the relay.
		return new SmtpHostPort(relay.getHostName(), relay.getPort(),
				user != null ? user : relay.getAuthUserName(), password != null ? password : relay.getAuthPassword(),
				relay.getOAuthId(), tls, startTls, relay.isSendPlainTextOnly());
	}
}
