package welroren.secsignerext;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The TLS handshake with a client failed. It carries the alert and the client's address for a
 * {@link HandshakeCallback}.
 */
public class TlsHandshakeException extends IOException {

	private static final long serialVersionUID = 20261217301L;

	/** JSSE names a received alert as "Received fatal alert: bad_certificate". */
	private static final Pattern RECEIVED_ALERT = Pattern.compile("Received (fatal|warning) alert: (\\w+)");

	private final String alertLevel;

	private final String alertDescription;

	private final String remoteHost;

	private final int remotePort;

	public TlsHandshakeException(IOException cause, String remoteHost, int remotePort) {
		super("TLS handshake with " + remoteHost + ":" + remotePort + " failed: " + cause.getMessage(), cause);
		String message = null == cause.getMessage() ? cause.getClass().getSimpleName() : cause.getMessage();
		Matcher m = RECEIVED_ALERT.matcher(message);
		if (m.find()) {
			this.alertLevel = m.group(1);
			this.alertDescription = m.group(2);
		} else {
			this.alertLevel = null;
			this.alertDescription = message;
		}
		this.remoteHost = remoteHost;
		this.remotePort = remotePort;
	}

	/** "fatal" or "warning" for an alert the client sent, null for a failure found here. */
	public String getAlertLevel() {
		return this.alertLevel;
	}

	/** The name of the received alert, or the reason of the failure. */
	public String getAlertDescription() {
		return this.alertDescription;
	}

	public String getRemoteHost() {
		return this.remoteHost;
	}

	public int getRemotePort() {
		return this.remotePort;
	}
}
