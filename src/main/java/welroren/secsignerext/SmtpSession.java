/*
 * Runs the server side of one SMTP conversation over streams that are already open: the
 * constructor sets the socket timeout and then blocks in the command loop until QUIT or end of
 * input, so creating a session is the whole conversation. AUTH stores the user found for the login
 * and PIN, MAIL FROM and RCPT TO fill the envelope, and DATA reads the message and hands it, with
 * the envelope, to the mail processor on the shared connection. Each delivery is committed or
 * rolled back on its own, and the envelope is cleared after it.
 */
package welroren.secsignerext;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import welroren.secpki.bo.EmailInbox;
import welroren.workflow.bo.WorkflowTemplate;

/**
 * The server side of one SMTP conversation; the constructor runs it until QUIT or end of input.
 * A client logged in with "user@org" and its PIN (AUTH PLAIN or LOGIN) sends mail to be signed or
 * encrypted (operation 1) for that org; mail without login goes to the signature check (operation 2)
 * of the first org, as does a login without org. A session given an operation passes that one
 * instead (3: into the recipients' inboxes, for the org whose workflow template has the inbox).
 */
public class SmtpSession {
	private final InputStream in;
	private final OutputStream out;
	private final String hostName;
	private final MailProcessor mailProcessor;
	private final RequestContext context;
	private final Connection connection;
	/**
	 * Fixed operation for every mail of the session; 0 or less lets deliver choose 1 for a
	 * logged-in client and 2 otherwise.
	 */
	private final int operation;

	/**
	 * Set by AUTH: userId is the result of the login check (null after rejected credentials), and
	 * userOrg is the text after '@' in the login, e.g. "alice@acme" gives "acme".
	 */
	private Long userId;
	private String userOrg;
	private String sender;
	/**
	 * Envelope of the current transaction: MAIL FROM replaces the sender and empties this list,
	 * and RSET and every DATA outcome clear both.
	 */
	private final List<String> recipients = new ArrayList<>();

	/** A session run by a listener's session thread, with the operation that listener gives its mails. */
	public SmtpSession(Socket socket, InputStream in, OutputStream out, String hostName, InetAddress clientAddress,
			int timeout, MailProcessor mailProcessor, RequestContext context, Connection connection) throws IOException {
		// The operation is taken from the thread that calls this constructor.
		this(socket, in, out, hostName, clientAddress, timeout, mailProcessor, context, connection,
				SmtpSessionThread.operationOf(Thread.currentThread()));
	}

	public SmtpSession(Socket socket, InputStream in, OutputStream out, String hostName, InetAddress clientAddress,
			int timeout, MailProcessor mailProcessor, RequestContext context, Connection connection, int operation) throws IOException {
		this.in = in;
		this.out = out;
		this.hostName = hostName;
		this.mailProcessor = mailProcessor;
		this.context = context;
		this.connection = connection;
		this.operation = operation;
		// A timeout of 0 or less leaves the socket's read timeout as it is.
		if (timeout > 0) {
			socket.setSoTimeout(timeout);
		}
		Logger.logDebug("SMTP session with " + clientAddress);
		// Blocks for the whole conversation and returns only after QUIT or end of input, or throws
		// on an I/O error.
		run();
	}

	private void run() throws IOException {
		reply("220 " + hostName + " ESMTP ready");
		String line;
		while ((line = HttpMessage.readLine(in)) != null) {
			// AUTH arguments carry credentials, so only the verb is logged for them.
			Logger.logTrace("->" + (line.regionMatches(true, 0, "AUTH", 0, 4) ? "AUTH ..." : line));
			SmtpCommand command = SmtpCommand.parse(line);
			if (command == null) {
				reply("500 Command not recognized");
				continue;
			}
			// The argument is the rest of the line after the verb, trimmed: "MAIL FROM:<a@b>"
			// gives ":<a@b>", which address() then reads.
			String arg = line.length() > command.toString().length() ? line.substring(command.toString().length()).trim() : "";
			switch (command) {
			case HELO:
				reply("250 " + hostName);
				break;
			case EHLO:
				// Multi-line reply: "250-" continuation lines and a final "250 " line advertise
				// 8BITMIME and the two mechanisms auth() handles.
				reply("250-" + hostName + "\r\n250-8BITMIME\r\n250 AUTH PLAIN LOGIN");
				break;
			case AUTH:
				auth(arg);
				break;
			case MAIL_FROM:
				sender = address(arg);
				recipients.clear();
				reply(sender == null ? "501 Syntax: MAIL FROM:<address>" : "250 OK");
				break;
			case RCPT_TO:
				String rcpt = address(arg);
				// A recipient is taken only after an accepted MAIL FROM, so a non-empty list
				// always has a sender.
				if (sender == null || rcpt == null) {
					reply("503 Need MAIL FROM and RCPT TO:<address>");
				} else {
					recipients.add(rcpt);
					reply("250 OK");
				}
				break;
			case DATA:
				if (recipients.isEmpty()) {
					reply("503 Need RCPT TO");
				} else {
					reply("354 End data with <CR><LF>.<CR><LF>");
					// deliver always answers and clears the envelope, so a failed store does not
					// end the session.
					deliver(readData());
				}
				break;
			case RSET:
				sender = null;
				recipients.clear();
				reply("250 OK");
				break;
			case NOOP:
				reply("250 OK");
				break;
			case QUIT:
				reply("221 " + hostName + " closing connection");
				return;
			default:
				// Reached by STARTTLS, which parses but has no case here.
				reply("502 Command not implemented");
			}
		}
	}

	private void auth(String arg) throws IOException {
		// Without an argument parts[0] is empty, and the mechanism is refused with 504.
		String[] parts = arg.split(" ");
		String login;
		String pin;
		if ("PLAIN".equalsIgnoreCase(parts[0])) {
			String token = parts.length > 1 ? parts[1] : challenge("");
			// PLAIN carries authzid, login and PIN separated by NUL; the limit -1 keeps trailing
			// empty fields, so "\0alice\0" still gives three fields with an empty PIN. Invalid
			// Base64 decodes to "" and gives one field, hence 501.
			String[] fields = decode(token).split("\0", -1);
			if (fields.length != 3) {
				reply("501 Malformed AUTH PLAIN");
				return;
			}
			login = fields[1];
			pin = fields[2];
		} else if ("LOGIN".equalsIgnoreCase(parts[0])) {
			// LOGIN asks for each value that is missing with a 334 challenge: first the login,
			// unless it came with the command, then the PIN.
			login = decode(parts.length > 1 ? parts[1] : challenge("VXNlcm5hbWU6"));
			pin = decode(challenge("UGFzc3dvcmQ6"));
		} else {
			reply("504 Unrecognized authentication type");
			return;
		}
		try {
			userId = mailProcessor.checkSmtpLogin(login, pin, connection);
		} catch (ServiceException e) {
			Logger.logStackTrace(e);
			reply("454 Temporary authentication failure");
			return;
		}
		if (userId == null) {
			reply("535 Authentication credentials invalid");
		} else {
			int at = login.indexOf('@');
			// A login without '@' leaves userOrg null, so deliver uses the first org.
			userOrg = at < 0 ? null : login.substring(at + 1);
			reply("235 Authentication successful");
		}
	}

	private void deliver(byte[] eml) throws IOException {
		try {
			// Only operation 3 takes the org from the recipients' inboxes; when no inbox matches,
			// and for every other operation, the org comes from the login's org or is the first
			// org.
			Long orgId = operation == 3 ? findInboxOrgId() : null;
			if (orgId == null) {
				orgId = userOrg == null ? context.getFirstOrgId(connection) : context.getOrgIdByShortName(userOrg, connection);
			}
			// Example: a session with operation 0 stores with 1 after a successful login and with
			// 2 without one.
			mailProcessor.storeMail(orgId, operation > 0 ? operation : userId != null ? 1 : 2, sender, recipients.toArray(new String[0]), eml, connection);
			// Commit and rollback happen here only when the connection is not in auto-commit mode.
			if (!connection.getAutoCommit()) {
				connection.commit();
			}
			reply("250 OK: queued");
		} catch (Exception e) {
			Logger.logStackTraceWithMessage(e, "Could not store the mail received over SMTP from " + sender);
			try {
				if (!connection.getAutoCommit()) {
					connection.rollback();
				}
			} catch (SQLException rollbackFailure) {
				Logger.logStackTrace(rollbackFailure);
			}
			// A 4xx reply marks the failure as temporary; the exception message goes to the client
			// as reply text.
			reply("451 Requested action aborted: " + e.getMessage());
		}
		sender = null;
		recipients.clear();
	}

	/** The org of the workflow template of the first recipient's inbox that has one, else null. */
	private Long findInboxOrgId() throws SQLException {
		// Recipients are tried in envelope order; a recipient without an inbox, or whose inbox has
		// no template, is skipped.
		for (String recipient : recipients) {
			EmailInbox inbox = new EmailInboxDao(context, null).findByEmailAddress(recipient, connection);
			if (inbox != null) {
				WorkflowTemplate filter = new WorkflowTemplate();
				filter.setEmailInboxId(inbox.getId());
				List<WorkflowTemplate> templates = new WorkflowTemplateMapper(context, null).findMatching(filter, connection);
				if (!templates.isEmpty()) {
					// When one inbox has several templates, the first one returned decides the
					// org.
					return templates.get(0).getOrgId();
				}
			}
		}
		return null;
	}

	/** The message bytes up to the line ".", dot-stuffing removed, lines ending in CRLF. */
	private byte[] readData() throws IOException {
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		String line;
		// Stops at the lone "." line, or at end of input with what was read so far.
		while ((line = HttpMessage.readLine(in, false, false)) != null && !".".equals(line)) {
			// Undoes dot-stuffing: a line "..x" is stored as ".x".
			if (line.startsWith(".")) {
				line = line.substring(1);
			}
			// ISO-8859-1 writes each char from 0 to 255 as one byte, and each line gets its CRLF
			// back.
			data.write(line.getBytes(StandardCharsets.ISO_8859_1));
			data.write('\r');
			data.write('\n');
		}
		return data.toByteArray();
	}

	private String challenge(String prompt) throws IOException {
		reply("334 " + prompt);
		String line = HttpMessage.readLine(in);
		// End of input during a challenge gives "", which decodes to "".
		return line == null ? "" : line.trim();
	}

	private static String decode(String base64) {
		try {
			return new String(Base64.getDecoder().decode(base64), StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			return "";
		}
	}

	/** The address between angle brackets after the colon, or null. */
	private static String address(String arg) {
		int open = arg.indexOf('<');
		int close = arg.indexOf('>', open + 1);
		// The argument must start with the colon and hold '<' with a '>' after it: ":<a@b>" yields
		// "a@b", while "<a@b>" without the colon yields null.
		if (!arg.startsWith(":") || open < 0 || close < 0) {
			return null;
		}
		return arg.substring(open + 1, close).trim();
	}

	private void reply(String text) throws IOException {
		Logger.logTrace("<-" + text);
		out.write((text + "\r\n").getBytes(StandardCharsets.UTF_8));
		out.flush();
	}
}
