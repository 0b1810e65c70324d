/*
 * Runs an SMTP listener. run binds a server socket and starts one session thread per accepted
 * connection until stopServer is called. stopServer clears the running flag and closes the
 * sockets, which makes the blocked accept throw a SocketException and ends the loop. Each session
 * thread gets the operation set by withOperation, the session timeout and the local host name.
 */
package welroren.secsignerext;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SmtpServerThread extends Thread {
	private int port;
	private String bindAddress;
	private int backlog;
	private RequestContext context;
	/**
	 * Passed to each session thread. The accepted socket's read timeout comes from the server
	 * config instead.
	 */
	private int timeout;
	private ServerSocket serverSocket;
	/**
	 * Holds only the most recently accepted socket, which stopServer closes along with the server
	 * socket. Sockets of earlier sessions are not tracked here.
	 */
	private Socket currentSocket;
	/**
	 * Checked before each accept and cleared only by stopServer.
	 */
	private boolean running = true;
	private int operation;

	/**
	 * A null port or backlog fails here with a named message. A null or empty bind address means
	 * all interfaces.
	 */
	public SmtpServerThread(@NotNull Integer port, @NotNull Integer backlog, @Nullable String bindAddress, int timeout,
			RequestContext context) {
		this.port = Objects.requireNonNull(port, "Port must not be null").intValue();
		this.bindAddress = bindAddress;
		this.backlog = Objects.requireNonNull(backlog, "Listenbacklog must not be null").intValue();
		this.context = context;
		this.timeout = timeout;
	}

	/**
	 * The mail processor operation of every mail received (3: into the recipients' inboxes); 0, the
	 * default, chooses by the session's login.
	 */
	public SmtpServerThread withOperation(int operation) {
		this.operation = operation;
		return this;
	}

	@Override
	public void run() {
		try {
			if (StringUtil.isNullOrEmpty(bindAddress)) {
				serverSocket = new ServerSocket(port, this.backlog);
			} else {
				serverSocket = new ServerSocket(port, this.backlog, InetAddress.getByName(bindAddress));
			}
			SocketBinder.bind(serverSocket);
		} catch (Exception ex) {
			Logger.logStackTraceWithMessage(ex, "Error when binding SMTP server port");
			return;
		}

		int soTimeout = context.getServerConfig().getSocketTimeout();
		while (this.running) {
			Socket socket = null;
			try {
				try {
					socket = this.serverSocket.accept();
					currentSocket = socket;
				} catch (SocketException se) {
					Logger.logInfo("SMTP session is being closed");
					return;
				}

				this.currentSocket.setSoTimeout(soTimeout);
				createSessionThread(this.currentSocket).start();
			} catch (Exception ex) {
				Logger.logStackTraceWithMessage(ex, "Error when accepting SMTP connection");
				if (null != socket) {
					try {
						socket.close();
					} catch (IOException ee) {
						Logger.logWarning("The SMTP server could not close the socket that has thrown exception in accept(): " + ee.getMessage());
						Logger.logStackTrace(ee);
					}
				}
				try {
					sleep(10);
				} catch (InterruptedException ee) {
					Logger.logWarning("Interrupted while waiting before the next SMTP server socket accept: " + ee.getMessage());
				}
			}
		}
	}
	
	public void stopServer() {
		this.running = false;
		
		try {
			if (this.currentSocket != null)
				this.currentSocket.close();
			if (this.serverSocket != null)
				this.serverSocket.close();
		} catch (IOException ee) {
			Logger.logWarning("The SMTP server could not close the socket that has thrown exception in close(): " + ee.getMessage());
			Logger.logStackTrace(ee);
		}
	}

	/**
	 * The host name is looked up for every session. If it cannot be resolved, the session gets an
	 * empty string.
	 */
	public Thread createSessionThread(Socket socket) {
		
		String hostname;
		try {
			hostname = InetAddress.getLocalHost().getHostName();
		} catch (UnknownHostException e) {
			hostname = "";
			Logger.logStackTraceWithMessage(e, "Could not get hostname for use in SMTP messages to answer incoming SMTP requests. " + 
					"Will use empty string as hostname instead.");
		}
		
		Thread smtpThread = new SmtpSessionThread(socket, this.timeout, hostname, this.context);
		((SmtpSessionThread) smtpThread).setOperation(this.operation);
		smtpThread.setName("Smtp-" + ThreadNames.idOf(smtpThread) + ">" + ThreadNames.nextId());
		
		return smtpThread;
	}

}
