package welroren.secsignerext;

/**
 * Serves the connections of the mobile app that the TLS mobile port accepts. After the handshake
 * the app sends the same requests as the plain port, so the web server that serves the plain port
 * serves them too.
 */
public class MobileService {
	private final RequestContext context;

	public MobileService(RequestContext context) {
		this.context = context;
	}

	/**
	 * Whether the mobile app service is switched on in the server configuration.
	 */
	public boolean isMobileEnabled() {
		return this.context.getServerConfig().isMobileEnabled();
	}

	/**
	 * The thread that serves one mobile app connection, returned unstarted.
	 *
	 * @throws ServiceException when no web server serves the connections
	 */
	public Thread createRequestThread(TlsSocket socket, byte[] clientCertificate) throws ServiceException {
		return this.context.createPlainRequestThread(socket, clientCertificate, "TLS mobile port");
	}
}
