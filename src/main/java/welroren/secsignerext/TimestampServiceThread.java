/*
 * Timestamp service on a TLS port. The inherited accept loop hands each TLS socket to a timestamp
 * session thread, together with the set of allowed client addresses.
 */
package welroren.secsignerext;

import java.net.InetAddress;
import java.net.Socket;
import java.util.HashSet;

public class TimestampServiceThread extends TlsServiceThread {
	private RequestContext serviceContext;
	private HashSet<InetAddress> allowedAddresses;

	public TimestampServiceThread(RequestContext context, TlsConfig config,
			int port, int backlog, String bindAddress, HashSet<InetAddress> allowedAddresses) {
		super(context, config, port, backlog, bindAddress);
		this.serviceContext = context;
		this.allowedAddresses = allowedAddresses;
	}
	
	@Override
	protected String getServiceName() {
		return "TLS timestamp service";
	}

	@Override
	public void onShutdown() {
	}

	@Override
	public Thread createSessionThread(Socket socket) {
		// A non-TLS socket throws. The accept loop in TlsServiceThread then logs the error, closes
		// the socket and keeps listening.
		if (socket instanceof TlsSocket) {
			Thread rt = new TimestampSessionThread(socket, this.allowedAddresses, this.serviceContext);
			rt.setName("TSP-" + ThreadNames.idOf(rt) + ">" + ThreadNames.nextId());
			return rt;
		} else {
			throw new IllegalArgumentException("Session socket in " +
					"TLS timestamp service thread is not a TLSSocket.");
		}
	}
}
