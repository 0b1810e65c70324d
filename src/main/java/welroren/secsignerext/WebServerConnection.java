package welroren.secsignerext;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.util.Collection;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.Objects;
import java.util.Queue;

import org.jetbrains.annotations.NotNull;

/**
 * The WebServerConnection represents a HTTP connection between an HTTP client and the server.
 */
public class WebServerConnection extends DaoConfig implements HttpRequestSource {

  /**
   * The serial number of the connection.
   */
  protected static long connectionCounter;

  /**
   * Indicates that the socket associated with the server connection has been closed.
   */
  private boolean closed;

  /**
   * The web server of this connection.
   */
  @NotNull
  private final WebServer webServer;
  /**
   * Incrementing connection id
   */
  protected String connectionId;
  /**
   * The current request number in the connection.
   */
  private long requestCount;
  /**
   * Last request endpoint
   */
  private String lastRequestPath;

  /**
   * Time when request was queued
   */
  private long requestQueuedTime;

  /**
   * last time from dequeue of any request
   */
  private long lastDequeueTime;

  /**
   * The requests of this connection that are currently being handled.
   */
  private final Queue<WebServerRequest> requests = new ConcurrentLinkedQueue<>();

  /**
   * Create an HTTP server connection instance.
   *
   * @param socket that is assigned to the connection
   * @throws NullPointerException if webServer is null
   */
  public WebServerConnection(@NotNull final WebServer webServer, @NotNull final Socket socket) {
    super(socket, null);
    this.webServer = Objects.requireNonNull(webServer,
            "Cannot create webserver connection. Webserver instance is null.");

    // Ids stay unique until the counter is reset to 0 just before Long.MAX_VALUE; after that, ids
    // repeat.
    connectionId = "Conn-" + connectionCounter++;
    setName(webServer.getName() + '>' + getConnectionId());

    // Prevent to exceed domain range and log the reset.
    if (connectionCounter + 1 == Long.MAX_VALUE) {
      Logger.logInfo("Reset counter of processed requests due to long domain range exceeding.");
      connectionCounter = 0;
    }
  }

  /**
   * Run the thread and start the connection.
   */
  @Override
  public void run() {
    InputStream inputStream = null;
    try {
      final Socket socket = this.socket;
      final InetAddress address = getRemoteAddress();
      inputStream = getInputStream();

      RequestContext.current();
      // Counting starts at 0, so the first request is logged and named as request 0.
      requestCount = 0L;
      while (true) {
        Logger.logSevere("Expecting " + requestCount + ". HTTP request from '"
            + address + "' from port " + socket.getPort());
        ensureSocketOpen(this.socket);
        final WebServerRequest httpRequest = createRequest();
        if (isClosed() || isInputShutdown()) {
          httpRequest.markClosed();
          break;
        }
        try {
          httpRequest.parseRequest(inputStream);
        } catch(final ServiceException servlete) {
          // Status 423 from parsing means the client closed the socket. The loop then ends quietly
          // instead of reporting an error.
          if (servlete.getStatusCode() == 423) {
            // socket was closed by client
            httpRequest.markClosed();
            break;
          }
          throw new ServiceException("HTTP request header for request " + requestCount
              + " in connection " + this + " could not be read.", servlete);
        } catch (SocketException se) {
          // A "Socket closed" after this connection's own close() counts as a normal shutdown.
          // close() sets the closed flag before closing the socket, which is what makes this check
          // work.
          if ("Socket closed".equals(se.getMessage()) && closed) {
            httpRequest.markClosed();
            break;
          }
          throw se;
        }

        if (httpRequest.getRequest() == null || httpRequest.getRequestPath() == null) {
          httpRequest.markClosed();
          break;
        }
        lastRequestPath = httpRequest.getRequestPath().getPath();
        // A false value makes the loop end after this request.
        final boolean keepAlive = httpRequest.isRequestReady();

        if (isClosed() || isSocketClosed()) {
          // socket was closed after parsing before response is written
          httpRequest.markClosed();
          Logger.logWarning("The webserver socket has been closed or the output " +
              "has been shutdown before the request could be processed.");
          break;
        }

        // The connection is closed after the reply to a rejected request.
        if (!RequestPolicy.isRequestAllowed(httpRequest.getRequestPath(), httpRequest.getRequest(), httpRequest.getOriginHost())) {
          // Send 'Not Found' for Not Allowed requests.
          httpRequest.sendNotFound(httpRequest.getRequest().getRequestLine());
          httpRequest.markClosed();
          break;
        }
        // The worker runs in its own thread. With keep-alive, the loop reads the next request
        // while earlier ones are still being handled. The callbacks maintain the requests queue
        // and the timestamps the monitor reads.
        final RequestWorker requestWorker = new RequestWorker(httpRequest, address, this::markRequestStarted, this::markRequestFinished);
        requestWorker.setName(getName() + ">Req-" + requestCount);
        requestWorker.setDaemon(true);
        requestWorker.start();
        if (!keepAlive) {
          // wait for max 1 minute
          requestWorker.join(60000);
          // The join returns after at most 60 seconds. The loop then ends, and the finally block
          // closes the connection.
          Logger.logSevere("Close connection as no persistent connection is requested.");
          break;
        }
        requestCount++;
      }
    } catch (final Exception e) {
      logSendFailure(e);
    } finally {
      if (inputStream != null) {
        try {
          inputStream.close();
        } catch (final IOException ioe) {
          Logger.logStackTraceWithMessage(ioe, "Error when closing socket stream.");
        }
      }
      // Runs on every exit path, so the monitor always sees the connection as closed afterwards.
      close();
    }
  }

  private final void markRequestStarted(WebServerRequest request) {
    // A lastDequeueTime of -1 marks a request in progress, and the monitor never expires such a
    // connection.
    requestQueuedTime = System.currentTimeMillis();
    lastDequeueTime = -1;
    requests.add(request);
  }

  private final void markRequestFinished(WebServerRequest request) {
    // Removes the finished request. The new lastDequeueTime starts the monitor's 60-second
    // idle clock.
    requests.remove(request);
    lastDequeueTime = System.currentTimeMillis();
  }

  protected WebServerRequest createRequest() {
    return new WebServerRequest(this);
  }

  /**
   * The request that answers a parsed request of this connection. Requests of this class answer
   * themselves; the connection of the {@link SessionServer} hands them to the handler of their path.
   */
  protected WebServerRequest route(final WebServerRequest request) throws Exception {
    return request;
  }

  /**
   * Answers the request that {@link #route(WebServerRequest)} chose: a REST request runs its whole
   * exchange; the others dispatch. A request left without an answer gets a 404.
   */
  protected void handle(final WebServerRequest handler) throws Exception {
    if (handler instanceof RestRequest) {
      ((RestRequest) handler).handleRequest();
    } else {
      handler.dispatch();
    }
    // a handler that returned without an answer gets the one of a path that has no resource
    if (!handler.isAnswered() && !handler.isClosed()) {
      handler.sendNotFound(handler.getRequestPath().getPath());
    }
  }

  @Override
  @NotNull
  public Long getOriginHost() {
    // While requests are pending, the oldest one's origin host is reported.
    final WebServerRequest oldest = requests.peek();
    return oldest != null ? oldest.getOriginHost() : super.getOriginHost();
  }

  /**
   * Close the thread and release all stream and the connection.
   * Note that the connection will be closed only once.
   */
  public synchronized final void close() {
    // Idempotent: both the monitor and run call close, and only the first call closes the socket.
    if (closed) {
      return;
    }

    closed = true;
    if (!isSocketClosed()) {
      try {
        socket.close();
        Logger.logSevere("Closed the HTTP server connection socket of connection " + getConnectionId() + '.');
      } catch (final Exception e) {
        Logger.logWarning("Could not close the HTTP server connection socket: " + e.getMessage());
        Logger.logStackTrace(e);
      }
    }
  }

  /**
   * Write the byte sequence to the underlying output stream.
   *
   * @param data the data to write.
   * @throws IOException in case of any error.
   */
  final void write(final byte[] data) throws IOException {
    write(data, true);
  }

  /**
   * Write the byte sequence to the underlying output stream.
   *
   * @param data  the data to write.
   * @param flush true to flush the output stream after the write
   * @throws IOException in case of any error.
   */
  final void write(final byte[] data, final boolean flush) throws IOException {
    final OutputStream outputStream = getOutputStream();
    // Null data only flushes.
    if (data != null) {
      outputStream.write(data);
    }
    if (flush) {
      outputStream.flush();
    }
  }

  /**
   * Return true if the connection has been closed.
   */
  public boolean isClosed() {
    return closed;
  }

  /**
   * Return the web server running this connection.
   */
  protected WebServer getWebServer() {
    return webServer;
  }

  public Collection<? extends WebServerRequest> getRequests() {
    return requests;
  }

  public String getConnectionId() {
    return connectionId;
  }

  public long getRequestCount() {
    return requestCount;
  }

  public String getLastRequestPath() {
    return lastRequestPath;
  }

  public long getRequestQueuedTime() {
    return requestQueuedTime;
  }

  public long getLastDequeueTime() {
    return lastDequeueTime;
  }

  /**
   * Logs the sending error.
   *
   * @param e is thrown exception
   */
  @SuppressWarnings("squid:S5826")
  static void logSendFailure(@NotNull Exception e) {
    final String message = e.getMessage();
    // Known client disconnect messages are logged as a warning without a stack trace. Matching is
    // by message prefix, except the TLS text, which may appear anywhere. A null message always
    // gets the full trace.
    if (message != null && (message.startsWith("Broken pipe")
        || message.startsWith("Socket closed")
        || message.startsWith("Connection reset")
        || message.startsWith("output already shut down")
        || message.startsWith("Client closed the TCP connection")
        || message.startsWith("The client has closed the socket")
        || message.startsWith("Software caused connection abort")
        || message.contains("TLS record layer version")
    )) {
      Logger.logWarning("Web server send content failed: " + e.getMessage());
    } else {
      Logger.logStackTraceWithMessage(e, "Web server send content failed: " + e.getMessage());
    }
  }

  /**
   * OutputStream is required in other classes.
   *
   * @return outputStream from socket.
   */
  @Override
  protected OutputStream getOutputStream() throws IOException {
    return super.getOutputStream();
  }

  /**
   * Resolves the relative path of the request against the file path used as filesystem directory
   *
   * @param requestLine that could contain GET parameters
   *
   * @return result of combined file path
   */
  @Override
  public File resolveFile(@NotNull final String requestLine) {
    return super.resolveFile(requestLine);
  }
}
