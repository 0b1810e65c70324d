/*
 * Delivers an already complete mail to one SMTP relay in a single session, in the order greeting,
 * EHLO, optional STARTTLS and a second EHLO, optional AUTH PLAIN, MAIL FROM, one RCPT TO per
 * recipient, DATA, body and QUIT. The SSL context is built only when the relay uses TLS or
 * STARTTLS, and both TLS paths check the relay's host name. Every command goes through command,
 * which writes one CRLF-terminated line and reads the reply. Relay refusals and I/O or TLS
 * failures both become MailTransportException, and the socket is closed in every case.
 */
package welroren.secsignerext;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Base64;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import welroren.mail.SmtpHostPort;

/**
 * The outgoing SMTP client: hands a complete mail to the relay named by an SmtpHostPort, over plain
 * TCP, TLS or STARTTLS, with AUTH PLAIN when a user name and password are set.
 */
public class ReportFormatter {
	/**
	 * Used both as the connect timeout and as the read timeout for each reply.
	 */
	private static final int TIMEOUT_MS = 60000;

	private ReportFormatter() {
	}

	public static void sendMail(String from, String[] recipients, SmtpHostPort relay, MailHeader mail, KeyStore keyStore,
			String keyStorePassword, KeyStore trustStore) throws MailTransportException {
		// Sends the bytes returned by the header object's getData through the byte-array overload.
		sendMail(from, recipients, relay, mail.getData(), keyStore, keyStorePassword, trustStore);
	}

	/**
	 * from and recipients are written as given, so they carry their angle brackets. A 5xx reply
	 * gives a permanent MailTransportException, any other failure a temporary one.
	 */
	public static void sendMail(String from, String[] recipients, SmtpHostPort relay, byte[] mail, KeyStore keyStore,
			String keyStorePassword, KeyStore trustStore) throws MailTransportException {
		Socket socket = null;
		try {
			SSLContext ssl = null;
			if (relay.isTls() || relay.isStartTlsToBeUsed()) {
				ssl = sslContext(keyStore, keyStorePassword, trustStore);
			}
			// ssl is not null here, because it was built above whenever isTls is true.
			socket = relay.isTls() ? verifyHostName((SSLSocket) ssl.getSocketFactory().createSocket()) : new Socket();
			socket.connect(new InetSocketAddress(relay.getHostName(), relay.getPort()), TIMEOUT_MS);
			socket.setSoTimeout(TIMEOUT_MS);
			InputStream in = socket.getInputStream();
			OutputStream out = socket.getOutputStream();
			// Reads the relay's greeting before the first command is sent.
			new SmtpResponse(in);
			SmtpResponse ehlo = command(in, out, SmtpCommand.EHLO + " " + java.net.InetAddress.getLocalHost().getHostName());
			if (!relay.isTls() && relay.isStartTlsToBeUsed()) {
				command(in, out, SmtpCommand.STARTTLS.toString());
				// Layers TLS over the open connection with autoClose true, so closing tls in the
				// finally block also closes the plain socket beneath it.
				SSLSocket tls = (SSLSocket) ssl.getSocketFactory().createSocket(socket, relay.getHostName(), relay.getPort(), true);
				verifyHostName(tls);
				tls.startHandshake();
				socket = tls;
				in = socket.getInputStream();
				out = socket.getOutputStream();
				// EHLO is sent again because the capabilities announced before STARTTLS no longer
				// apply, so the AUTH check below uses the list announced over TLS.
				ehlo = command(in, out, SmtpCommand.EHLO + " " + java.net.InetAddress.getLocalHost().getHostName());
			}
			if (StringUtil.hasText(relay.getAuthUserName()) && StringUtil.hasText(relay.getAuthPassword())) {
				if (!ehlo.containsText("AUTH")) {
					Logger.logWarning("SMTP relay " + relay + " announces no AUTH; trying AUTH PLAIN anyway");
				}
				// SASL PLAIN form: empty authorization id, NUL, user, NUL, password; for user "a"
				// and password "b" the encoded argument is AGEAYg==.
				String plain = "\0" + relay.getAuthUserName() + "\0" + relay.getAuthPassword();
				command(in, out, SmtpCommand.AUTH + " PLAIN " + Base64.getEncoder().encodeToString(plain.getBytes(StandardCharsets.UTF_8)));
			}
			command(in, out, SmtpCommand.MAIL_FROM + ":" + from);
			for (String recipient : recipients) {
				command(in, out, SmtpCommand.RCPT_TO + ":" + recipient);
			}
			command(in, out, SmtpCommand.DATA.toString());
			writeData(out, mail);
			// Reads the relay's reply to the terminating dot, which is its acceptance of the mail.
			new SmtpResponse(in);
			command(in, out, SmtpCommand.QUIT.toString());
		} catch (SmtpException e) {
			throw new MailTransportException(e.isPermanent(), "Relay " + relay + " refused the mail: " + e.getMessage(), e);
		} catch (IOException | GeneralSecurityException e) {
			throw new MailTransportException(false, "Cannot send mail via " + relay + ": " + e, e);
		} finally {
			if (socket != null) {
				try {
					socket.close();
				} catch (IOException e) {
					Logger.logWarning("Cannot close SMTP connection: " + e);
				}
			}
		}
	}

	/** Line ends made CRLF, as SMTP requires. */
	public static String formatText(String text) {
		// CRLF is reduced to LF first so that it is not doubled; "a\rb\r\nc" becomes "a\nb\nc" and
		// then "a\r\nb\r\nc".
		return text.replace("\r\n", "\n").replace('\r', '\n').replace("\n", "\r\n");
	}

	private static SmtpResponse command(InputStream in, OutputStream out, String line) throws IOException, SmtpException {
		// AUTH lines carry the Base64 credentials, so only the verb reaches the trace log.
		Logger.logTrace("->" + (line.startsWith("AUTH") ? "AUTH ..." : line));
		out.write((line + "\r\n").getBytes(StandardCharsets.UTF_8));
		out.flush();
		return new SmtpResponse(in);
	}

	/** Writes the mail with CRLF line ends and dot-stuffing, then the terminating ".". */
	private static void writeData(OutputStream out, byte[] mail) throws IOException {
		java.io.ByteArrayOutputStream buf = new java.io.ByteArrayOutputStream(mail.length + 64);
		boolean lineStart = true;
		for (int i = 0; i < mail.length; i++) {
			byte b = mail[i];
			// Dot-stuffing doubles a leading dot, so a body line "." is not read as the end of the
			// data; "a\n.b" is sent as "a\r\n..b\r\n.\r\n".
			if (lineStart && b == '.') {
				buf.write('.');
			}
			if (b == '\n' && (i == 0 || mail[i - 1] != '\r')) {
				buf.write('\r');
			}
			// A bare CR is turned into CRLF, so lineStart is set below just as it is for LF.
			if (b == '\r' && (i + 1 >= mail.length || mail[i + 1] != '\n')) {
				b = '\n';
				buf.write('\r');
			}
			buf.write(b);
			lineStart = b == '\n';
		}
		// The terminating dot must start a line of its own, so a body without a final line end
		// gets CRLF first.
		if (!lineStart) {
			buf.write('\r');
			buf.write('\n');
		}
		buf.write(".\r\n".getBytes(StandardCharsets.US_ASCII));
		out.write(buf.toByteArray());
		out.flush();
	}

	/** Makes the handshake check the relay's certificate against the host name connected to. */
	private static SSLSocket verifyHostName(SSLSocket socket) {
		SSLParameters params = socket.getSSLParameters();
		// Without an endpoint identification algorithm, JSSE checks the certificate chain but not
		// the host name.
		params.setEndpointIdentificationAlgorithm("HTTPS");
		socket.setSSLParameters(params);
		return socket;
	}

	private static SSLContext sslContext(KeyStore keyStore, String keyStorePassword, KeyStore trustStore) throws GeneralSecurityException {
		KeyManagerFactory kmf = null;
		if (keyStore != null) {
			kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(keyStore, keyStorePassword == null ? new char[0] : keyStorePassword.toCharArray());
		}
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		// A null trust store makes the factory use the JDK's default trusted CAs.
		tmf.init(trustStore);
		SSLContext ctx = SSLContext.getInstance("TLS");
		// With no key store there are no key managers, so no client certificate is offered.
		ctx.init(kmf == null ? null : kmf.getKeyManagers(), tmf.getTrustManagers(), null);
		return ctx;
	}
}
