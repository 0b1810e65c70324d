/*
 * Base of the TLS listeners. run binds a TLS server socket, accepts connections and starts a
 * session thread from the subclass for each one, until the stopped flag is set. Subclasses supply
 * the service name used for binding, build the session threads and react in onShutdown, which runs
 * after the server socket is closed.
 */
package welroren.secsignerext;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

public abstract class TlsServiceThread extends Thread {
	private RequestContext context;
	private TlsConfig config;
	private int port;
	private String bindAddress;
	private int backlog;
	private boolean stopped;
	private TlsServerSocket ss;
	/**
	 * Read from the server config once, at construction, and used on every accept to decide
	 * whether the client's certificate is requested.
	 */
	private boolean clientAuth;
	
	TlsServiceThread(RequestContext context, TlsConfig config, int port,
			int backlog, String bindAddress) {
		this.context = context;
		this.config = config;
		this.port = port;
		this.backlog = backlog;
		this.bindAddress = bindAddress;
		this.clientAuth = context.getServerConfig().isRequestClientCert();
	}

	@Override
	public void run() {
		try {
			if (this.bindAddress == null) {
				this.ss = new TlsServerSocket(this.config, this.port, this.backlog);
			} else {
				this.ss = new TlsServerSocket(this.config, this.port,
						this.backlog, InetAddress.getByName(this.bindAddress));
			} 

			this.ss.setTlsAuthenticator(this.context.getTlsAuthenticator());
			SocketBinder.bind(this.ss.getServerSocket(), getServiceName());
		} catch (Exception e) {
			// A bind failure stops the whole JVM with status 16, unlike the plain and SMTP
			// listeners, which only end their own thread.
			Logger.logStackTraceWithMessage(e, "SecPKI cannot proceed without its server port. SecPKI exits. Error when binding TLS server port " + this.port);
			System.exit(16);
			return;
		}

		while (!this.stopped) {
			Socket socket = null;
			try {
				// The context's key store and key password are fetched again for every accept.
				socket = this.ss.accept(this.context.getKeyStore(),
						this.context.getKeyPassword(), this.clientAuth);

				Logger.logSevere("Incoming TLS socket for port " + this.port + " accepted. " +
						"Will " + (this.clientAuth ? "" : "not ") + "request the client's " +
						"certificate during the handshake."); 

				createSessionThread(socket).start();
			} catch (Exception e) {
				Logger.logStackTraceWithMessage(e, "Error when accepting TLS connection");
				if (null != socket) {
					try {
						socket.close();
					} catch (IOException ee) {
						Logger.logWarning("The TLS server port could not close the socket that has thrown exception in accept(): " + ee.getMessage());
						Logger.logStackTrace(e);
					}
				}
				try {
					sleep(10);
				} catch (InterruptedException ee) {
					Logger.logWarning("Interrupted while waiting before the next TLS server port accept: " + ee.getMessage());
				}
			}
		}
		// Reached only once stopped is true. onShutdown runs after the close attempt even if
		// closing failed.
		Logger.logWarning("Closing the TLS server socket.");
		try {
			this.ss.close();
		} catch (IOException e) {
			Logger.logWarning("Could not close the TLS server socket: "	 + e.getMessage());
		}
		onShutdown();
	}

	public abstract void onShutdown();

	protected abstract String getServiceName();

	abstract Thread createSessionThread(Socket socket);

	protected RequestContext getContext() { return this.context; }	
}
