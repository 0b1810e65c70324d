/*
 * After the inherited TLS handshake, starts the context's TLS request thread for the socket, the
 * client certificate and this thread's alias, and names it Req-.
 */
package welroren.secsignerext;

class TlsRequestThread extends RequestThread {
	private String alias;

	public TlsRequestThread(RequestContext context, TlsSocket socket, String alias) {
		super(context, socket);
		this.alias = alias;
	}

	@Override
	protected Thread createRequestThread(byte[] clientCertificate) throws ServiceException {
		Thread rt = this.context.createTlsRequestThread(this.socket, clientCertificate, this.alias);
		rt.setName("Req-" + ThreadNames.idOf(rt) + ">" + ThreadNames.nextId());
		return rt;
	}
}
