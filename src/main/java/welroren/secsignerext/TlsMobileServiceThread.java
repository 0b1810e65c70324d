/*
 * TLS listener for mobile devices. Each accepted socket goes to a MobileRequestThread named Tls-,
 * which performs the handshake and starts the mobile service's handler.
 */
package welroren.secsignerext;

import java.net.Socket;

public class TlsMobileServiceThread extends TlsServiceThread {
	public TlsMobileServiceThread(RequestContext context, TlsConfig config,
			int port, int backlog, String bindAddress) {
		super(context, config, port, backlog, bindAddress);
	}
	
	@Override
	protected String getServiceName() {
		return "TLS Mobile Service";
	}

	@Override
	public void onShutdown() {
	}

	@Override
	final Thread createSessionThread(Socket socket) {
		// Any other socket type throws, and the base accept loop closes that socket.
		if (socket instanceof TlsSocket) {
			Thread rt = new MobileRequestThread(getContext(), (TlsSocket)socket);
			rt.setName("Tls-" + ThreadNames.idOf(rt) + ">" + ThreadNames.nextId());
			return rt; 
		} else {
			throw new IllegalArgumentException("Session socket in " +
					"TLSMobileServiceThread is not a TLSSocket.");
		}
	}
}
