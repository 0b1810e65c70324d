/*
 * Performs the TLS handshake for one accepted socket on its own thread, then hands the socket and
 * the client's certificate to a thread from the subclass and ends. Handshake errors are reported
 * to the context's handshake callback, if there is one. Any failure closes the socket; on success
 * the started thread takes the socket over.
 */
package welroren.secsignerext;

import java.io.EOFException;

abstract class RequestThread extends Thread {
	protected RequestContext context;
	protected TlsSocket socket;

	protected RequestThread(RequestContext context, TlsSocket socket) {
		this.socket = socket;
		this.context = context;
	}

	@Override
	public void run() {
		try {
			Logger.logDebug("incoming TLS request from "
					+ this.socket.getInetAddress().getHostAddress() + ":"
					+ this.socket.getPort());
			// The callback is installed as the session handler before the handshake, and it also
			// receives the alert details if the handshake fails.
			HandshakeCallback hc = this.context.getHandshakeCallback();
			if (null != hc) {
				this.socket.setSessionHandler(hc);
			}
			try {
				this.socket.handshake();
			} catch (TlsHandshakeException ex) {
				if (null != hc) {
					hc.onHandshakeError(
						ex.getAlertLevel(),
						ex.getAlertDescription(),
						ex.getRemoteHost(),
						ex.getRemotePort()
					);
				}
				try {
					this.socket.close();
				} catch (Exception hce) {
					Logger.logStackTraceWithMessage(hce, "Error when closing TLS connection");
				}
				return;
			}
			byte[] clientCertificate = null;
			X509Cert[] certChain = this.socket.getPeerCertificates();
			// Only the first certificate of the chain, the peer's own, is passed on. It is null
			// when the peer sent no chain.
			if (null != certChain) {
				clientCertificate = certChain[0].getEncoded();
			}
			Thread rt = createRequestThread(clientCertificate);
			rt.start();
		} catch (EOFException eofe) {
			Logger.logDebug("Incomplete request: " + eofe.getMessage());
			try {
				this.socket.close();
			} catch (Exception cce) {
				Logger.logStackTraceWithMessage(cce, "Could not close TLS connection");
			}
		} catch (Exception e) {
			Logger.logStackTraceWithMessage(e, "Error when processing TLS connection");
			try {
				this.socket.close();
			} catch (Exception ce) {
				Logger.logStackTraceWithMessage(ce, "Error when closing TLS connection");
			}
		}		
	}

	protected abstract Thread createRequestThread(byte[] clientCertificate) throws ServiceException;
}
