/*
 * Listens on an unencrypted port and starts one request thread per accepted connection. run binds
 * the server socket once and then accepts forever. Each socket gets the configured read timeout
 * and goes to the context's plain request thread, together with the base URL computed at bind
 * time.
 */
package welroren.secsignerext;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;

public class PlainServerThread extends Thread {
	private int port;
	private String bindAddress;
	private int backlog;
	private RequestContext context;
	
	public PlainServerThread(int port, int backlog, String bindAddress, RequestContext context) {
		this.port = port;
		this.bindAddress = bindAddress;
		this.backlog = backlog;
		this.context = context;
	}

	@Override
	public void run() {
		ServerSocket ss;
		String url;
		
		try {
			// A null bind address listens on all interfaces and builds the URL from the local host
			// name. If that name cannot be resolved, it falls back to localhost.
			if (null == this.bindAddress) {
				Logger.logInfo("Start plain, UNENCRYPTED " + this.context.getProductName() + " port " + this.port + ", binding to all addresses");
				try {
					url = "http://" + InetAddress.getLocalHost().getHostName()
						+ ":" + this.port + "/";
				} catch (UnknownHostException e) {
					Logger.logStackTraceWithMessage(e, "Local host is unknown");
					url = "http://localhost:" + this.port + "/";
				}
				ss = new ServerSocket(this.port, this.backlog);
			} else {
				Logger.logInfo("Start plain, UNENCRYPTED " + this.context.getProductName() + " port " + this.port + ", binding to " + this.bindAddress);
				url = "http://" + this.bindAddress + ":" + this.port + "/";
				ss = new ServerSocket(this.port, this.backlog, InetAddress.getByName(this.bindAddress));
			}

			SocketBinder.bind(ss);
		} catch (Exception e) {
			Logger.logStackTraceWithMessage(e, "Error when binding the unencrypted server port");
			return;
		}

		int soTimeout = this.context.getServerConfig().getSocketTimeout();
		// The loop has no exit. After any failure the accepted socket is closed and the thread
		// pauses 10 ms, so a lasting error does not make the loop spin.
		while (true) {
			Socket socket = null;
			try {
				socket = ss.accept();
				socket.setSoTimeout(soTimeout);
				createSessionThread(socket, url).start();
			} catch (Exception e) {
				Logger.logStackTraceWithMessage(e, "Error when accepting an unencrypted request");
				if (null != socket) {
					try {
						socket.close();
					} catch (IOException ee) {
						Logger.logWarning("The unencrypted server port could not close the socket that has thrown exception in accept(): " + ee.getMessage());
						Logger.logStackTrace(e);
					}
				}
				try {
					sleep(10);
				} catch (InterruptedException ee) {
					Logger.logWarning("Interrupted while waiting before the next unencrypted server socket accept: " + ee.getMessage());
				}
			}
		}
	}

	public Thread createSessionThread(Socket socket, String url) throws ServiceException {
		Thread rt = this.context.createPlainRequestThread(socket, null, url);
		rt.setName("ReqPlain-" + ThreadNames.idOf(rt) + ">" + ThreadNames.nextId());
		return rt;
	}		
}
