package welroren.secsignerext;

/**
 * Is told about the TLS handshakes of the server ports, e.g. to log or count failed handshakes
 * per client address.
 */
public interface HandshakeCallback {

	/**
	 * A client's handshake failed.
	 *
	 * @param alertLevel the level of the TLS alert ("fatal" or "warning"), or null when the failure
	 *          was found here and no alert was received.
	 * @param alertDescription the name of the alert, or the reason of the failure.
	 * @param remoteHost the client's address.
	 * @param remotePort the client's port.
	 */
	void onHandshakeError(String alertLevel, String alertDescription, String remoteHost, int remotePort);
}
