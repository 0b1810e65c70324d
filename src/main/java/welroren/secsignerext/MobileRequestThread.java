/*
 * Handles a TLS connection from a mobile device. After the inherited handshake, it passes the
 * socket and the client certificate to a request thread from the mobile service, named MobileReq-.
 */
package welroren.secsignerext;

class MobileRequestThread extends RequestThread {
	public MobileRequestThread(RequestContext context, TlsSocket socket) {
		super(context, socket);
		Logger.logDebug("Incoming mobile device request from "
				+ socket.getInetAddress().getHostAddress() + ":"
				+ socket.getPort());
	}

	@Override
	protected Thread createRequestThread(byte[] clientCertificate) throws ServiceException {
		Thread rt = this.context.getMobileService()
				.createRequestThread(this.socket, clientCertificate);
		rt.setName("MobileReq-" + ThreadNames.idOf(rt) + ">" + ThreadNames.nextId());
		return rt;
	}
}
