package welroren.secsignerext;

import java.io.BufferedInputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * A <tt>Thread</tt> that processes the lifetime of a particular
 * SMTP server session.
 */
class  SmtpSessionThread extends Thread {
	// socket to the client
	private Socket socket;
	private RequestContext context;
	private int timeout;
	private String hostName;
	private int operation;

	/**
	 * Creates a new session thread.
	 *
	 * @param socket the socket to the client.
	 * @param timeout Socket timeout.
	 * @param hostName own hostname
	 */
	public SmtpSessionThread(Socket socket, int timeout, String hostName, RequestContext context) {
		this.socket = socket;
		this.context = context;
		this.timeout = timeout;
		this.hostName = hostName;
	}

	/** The mail processor operation of the mails of this thread's session, 0 to choose by login. */
	void setOperation(int operation) {
		this.operation = operation;
	}

	/** The operation the session thread running a session gives its mails; 0 outside a session thread. */
	static int operationOf(Thread thread) {
		return thread instanceof SmtpSessionThread ? ((SmtpSessionThread) thread).operation : 0;
	}

	@Override
	public void run() {
		// Starts as NULL_HANDLE so rollback and close stay callable even if getConnectionHandle
		// was never reached.
		ConnectionHandle connHandle = PooledConnectionHandle.NULL_HANDLE;

		try {
			Logger.logDebug("incoming SMTP request from "
					+ this.socket.getInetAddress().getHostAddress() + ":"
					+ this.socket.getPort());
			BufferedInputStream in = new BufferedInputStream(this.socket.getInputStream());
			OutputStream out = this.socket.getOutputStream();

			connHandle = new PooledConnectionHandle(this.context.getDatabaseOperations(), this.context.acquireConnection());
			// The services the mail processor looks up (sign conditions, SMTP settings) work on this connection.
			ServiceLocator.getInstance().register(java.sql.Connection.class, connHandle.getConnection());
			SecureMailProcessor mailProcessor = new SecureMailProcessor(this.context, null); 
			// The SmtpSession constructor runs the whole conversation, and the socket is closed
			// only once it returns.
			new SmtpSession(this.socket, in, out, this.hostName, this.socket.getInetAddress(), 
					this.timeout, mailProcessor, this.context, connHandle.getConnection());

			socket.close();
		} catch (ThreadDeath death) {
			throw death;
		} catch (Throwable t) {
			Logger.logError("Error when processing SMTP connection");
			// Any other failure rolls back this session's database work before the socket is
			// closed. The finally block closes the handle in every case.
			connHandle.rollback("Rollback SMTP processing thread", t);
			try {
				socket.close();
				return;
			} catch (Exception e) {
				Logger.logStackTraceWithMessage(e, "Error when closing SMTP connection");
				return;
			}
		} finally {
			connHandle.close();
		}
	}
}
