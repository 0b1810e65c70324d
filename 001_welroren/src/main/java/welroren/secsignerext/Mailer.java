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
		if (relay == null || !StringUtil.hasText(to) || !StringUtil.hasText(from)) {
			throw new ServiceException("Cannot send mail \"" + subject + "\": relay, recipient or sender missing.");
		}
		boolean tls = security == null ? relay.isTls() : "ssl".equalsIgnoreCase(security);
		boolean startTls = security == null ? relay.isStartTlsToBeUsed() : "starttls".equalsIgnoreCase(security);
		SmtpHostPort hostPort = new SmtpHostPort(relay.getHostName(), relay.getPort(),
				user != null ? user : relay.getAuthUserName(), password != null ? password : relay.getAuthPassword(),
				relay.getOAuthId(), tls, startTls, relay.isSendPlainTextOnly());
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
		mail.append(Base64.getMimeEncoder().encodeToString((text == null ? "" : text).getBytes(StandardCharsets.UTF_8)));
		mail.append("\r\n");
		try {
			ReportFormatter.sendMail("<" + from + ">", recipients.toArray(new String[0]), hostPort,
					mail.toString().getBytes(StandardCharsets.UTF_8), null, null, null);
		} catch (MailTransportException e) {
			throw new ServiceException("Mail \"" + subject + "\" to " + to + " could not be sent: " + e.getMessage(), e);
		}
	}

	private static String encode(String header) {
		return "=?UTF-8?B?" + Base64.getEncoder().encodeToString(header.getBytes(StandardCharsets.UTF_8)) + "?=";
	}
}
