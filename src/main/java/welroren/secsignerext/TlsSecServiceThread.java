/*
 * TLS listener that gives each accepted socket to a TlsRequestThread carrying this listener's
 * alias. On shutdown it clears the class-wide instance reference.
 */
package welroren.secsignerext;

import java.net.Socket;

public class TlsSecServiceThread extends TlsServiceThread {
	private static TlsSecServiceThread instance;
	/**
	 * Passed unchanged to each TlsRequestThread this listener creates.
	 */
	private String alias;

	public TlsSecServiceThread(RequestContext context, TlsConfig config,
			int port, int backlog, String bindAddress) {
		super(context, config, port, backlog, bindAddress);
	}

	@Override
	protected String getServiceName() {
		return "TLS SecService";
	}

	@Override
	public void onShutdown() {
		instance = null;
	}

	@Override
	final Thread createSessionThread(Socket socket) {
		// Non-TLS sockets throw and are closed by the base accept loop.
		if (socket instanceof TlsSocket) {
			Thread rt = new TlsRequestThread(getContext(), (TlsSocket)socket, this.alias);
			rt.setName("Tls-" + ThreadNames.idOf(rt) + ">" + ThreadNames.nextId());
			return rt; 
		} else {
			throw new IllegalArgumentException("Session socket in " +
					"TLSSecServiceThread is not a TLSSocket.");
		}
	}
}
