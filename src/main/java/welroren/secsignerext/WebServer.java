package welroren.secsignerext;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.ConcurrentModificationException;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

/**
 * The WebServer is a HTTP server.
 */
public class WebServer extends Thread {

  /**
   * The socket accepting the HTTP client connections.
   */
  private ServerSocket serverSocket;
  /**
   * The IP address to which the server is bound, or null for all.
   */
  private String bindAddress;

  /**
   * The server port.
   */
  private int port;

  /**
   * The set of the currently active connections.
   */
  protected HashSet<WebServerConnection> connections;

  /**
   * This thread is checking if the connections are still open.
   */
  private ConnectionMonitor connectionMonitor;

  /**
   * The maximum number of allowed connections.
   */
  protected int maxConnections;

  /**
   * The time in milliseconds the connection monitor will wait before
   * to check again the status of the currently open connections
   * and to remove closed connections.
   */
  protected int connectionMonitorWait;

  /**
   * Last log of too many connections. Required as debounce.
   */
  private Date lastOverloadLog;

  /**
   * Limit of maximum number of active connections at which the connections are logged.
   */
  private int softConnectionLimit;

  /**
   * Create a new HTTP server instance, open the server socket, and bind the port.
   *
   * @param ssl true to open a HTTPS socket.
   * @throws ServiceException in case of an error.
   */
  public WebServer(final boolean ssl) throws ServiceException {
    // Runs the server thread as a daemon, so it does not keep the JVM alive on its own.
    this(ssl, true);
  }

  /**
   * Create a new server instance and bind the TCP address to listen.
   *
   * @param ssl           true to open a HTTPS socket.
   * @param startedAsBean true if the server thread runs as a daemon thread.
   * @throws ServiceException in case of an error.
   */
  protected WebServer(final boolean ssl, final boolean startedAsBean) throws ServiceException {
    // Daemon state has to be set before the thread starts, because Thread.setDaemon throws on a
    // running thread.
    setDaemon(startedAsBean);
    setPriority(Thread.MIN_PRIORITY);
    setName("HTTPd-" + ThreadNames.idOf(this) + '>' + ThreadNames.nextId());

    final ServerConfig config = getConfig();
    connections = new HashSet<>();
    maxConnections = getMaxConnections(config);
    softConnectionLimit = config.getSoftConnectionLimit();
    // The monitor sweeps the connections every 5 seconds (5 * 1000 ms).
    connectionMonitorWait = 5 * 1000;
    Logger.logInfo(getServerName() + ": maximalAllowedConnections=" + maxConnections);
    Logger.logInfo(getServerName() + ": connectionMonitorWait=" + connectionMonitorWait);
    port = getPort(config);
    Logger.logInfo(getServerName() + ": port=" + port);
    // Binding happens in the constructor, so a port in use or a bad bind address makes
    // construction fail with a ServiceException instead of failing later in run.
    bind(port, ssl);
  }

  /**
   * Start the connection monitor and the server thread.
   */
  @Override
  public synchronized void start() {
    // Delegates, so the monitor is always started together with the accept loop.
    startMonitor();
  }

  /**
   * Start the monitor thread to detect closed connections, then start the server thread.
   */
  public synchronized void startMonitor() {
    Logger.logInfo(getName() + ": Starting the " + getServerName()
        + " connection monitor.");
    connectionMonitor = new ConnectionMonitor();
    connectionMonitor.setName("ConnectionMonitor-" + ThreadNames.idOf(connectionMonitor)
        + '>' + ThreadNames.nextId());
    connectionMonitor.setDaemon(true);
    // The monitor is started before the accept loop and is already sweeping when the first
    // connection arrives. As a daemon it never blocks JVM exit.
    connectionMonitor.start();
    super.start();
    // The server is already running at this point. A failure to resolve the local host only loses
    // this banner, and the failure is logged.
    try {
      final String runningHost = InetAddress.getLocalHost().getHostAddress();
      Logger.logInfo("\n"
          + "===============================================================================\n"
          + "\n"
          + "    " + getServerName() + " started successfully at "
          + (isHttps() ? "https" : "http") + "://" + runningHost + ":" + port + "\n"
          + "    bound to " + (bindAddress == null ? "ALL" : bindAddress)
          + " server interfaces on port " + port + "\n"
          + "\n"
          + "===============================================================================\n");
    } catch (Exception e) {
      Logger.logStackTrace(e);
    }
  }

  /**
   * Indicates if the web server is configured as HTTPs server running on an encrypted connection.
   * This status is used only for logging.
   *
   * @return true if the server is running encrypted as HTTPs. False indicates
   * that this is a standard HTTP server.
   */
  protected boolean isHttps() {
    return false;
  }

  /**
   * Watch for incoming connections from clients and serve the requests.
   */
  @Override
  public final void run() {
    Logger.logInfo("The web server is listening.");
    // No exception ends this loop. Each failure is logged and the next accept follows.
    while (true) {
      Socket socket = null;
      try {

        socket = acceptSocket(isHttps());

        final InetAddress inetAddress = socket.getInetAddress();
        Logger.logDebug("Incoming HTTP request from host address '"
            + inetAddress.getHostAddress() + "' from port " + socket.getPort() + '.');

        // Both checks run before a connection object exists. A rejected client therefore never
        // enters the connection set, and its socket is closed in the catch blocks below.
        IpBlocker.check(inetAddress);
        checkConnectionLimits();

        final WebServerConnection connection = createConnection(socket);
        // The connection is registered before its thread starts, so the monitor sees it from the
        // beginning.
        synchronized (connections) {
          connections.add(connection);
        }
        connection.start();

      } catch (final BlockedIpException bipe) {
        Logger.logStackTraceWithMessage(bipe, "The web server could not accept a connection " +
            "because the IP is blocked");
        try {
          socket.close();
        } catch (final IOException ioe) {
          Logger.logWarning("The web server could not close the socket " +
              "which has caused an exception in accept(): " + ioe.getMessage());
          Logger.logStackTrace(ioe);
        }
      } catch (final Exception e) {

        Logger.logStackTraceWithMessage(e, "The web server could not accept a connection");
        // socket is still null when accept itself failed, and then there is nothing to close.
        if (null != socket) {
          try {
            socket.close();
          } catch (final IOException ioe) {
            Logger.logWarning("The web server could not close the socket " +
                "which has caused an exception in accept(): " + ioe.getMessage());
            Logger.logStackTrace(ioe);
          }
        }

        // give the monitor the chance to cleanup tied up sockets
        connectionMonitor.checkConnections();

        try {
          // The short pause keeps an accept that fails every time, e.g. on a closed server socket,
          // from spinning the CPU.
          sleep(10);
        } catch (final InterruptedException ie) {
          Logger.logWarning("Interrupted while waiting before the next web server socket accept: "
          + ie.getMessage());
        }
      }
    }
  }

  /**
   * Bind the port of the server.
   *
   * @param port of the server
   * @param ssl  indicates if the HTTP server requires encryption (https) or not (http)
   * @throws ServiceException in case of an error.
   */
  protected void bind(final int port, final boolean ssl) throws ServiceException {
    try {
      bindAddress = getBindAddress(getConfig());

      if (bindAddress == null) {
        // Without a configured address the socket listens on all local interfaces.
        serverSocket = new ServerSocket(port);
      } else {
        // A backlog of 0 makes ServerSocket use its default queue length. getByName accepts a
        // literal IP or a host name, and a host name may need a DNS lookup.
        serverSocket = new ServerSocket(port, 0, InetAddress.getByName(bindAddress));
      }

      SocketBinder.bind(serverSocket, getServerName());
    } catch (final Exception e) {
      // Every failure, including an unresolvable bind address, is reported as a ServiceException
      // with the cause kept.
      throw new ServiceException("Could not start the web server : " + e.getMessage(), e);
    }
  }

  /**
   * Accept a socket in server mode.
   */
  protected Socket acceptSocket(final boolean ssl) throws IOException {
    return serverSocket.accept();
  }

  /**
   * Create a new connection object.
   */
  protected WebServerConnection createConnection(final Socket socket) {
    Logger.logNotice("Create new WebServer-connection-object "
        + "(current active connections: " + getConnectionCount() + ")");
    // Subclasses override this to supply their own connection type.
    return new WebServerConnection(this, socket);
  }

  /**
   * Takes over a connection that another listener (the plain port) accepted, with the same checks
   * and bookkeeping as a connection of this server's own port. The connection is returned
   * unstarted.
   */
  public WebServerConnection adoptConnection(final Socket socket) throws BlockedIpException, SocketException {
    IpBlocker.check(socket.getInetAddress());
    checkConnectionLimits();
    final WebServerConnection connection = createConnection(socket);
    synchronized (connections) {
      connections.add(connection);
    }
    return connection;
  }

  /**
   * Get the number of open HTTP connections.
   */
  protected int getConnectionCount() {
    return connections.size();
  }

  /**
   * Get the connection set iterator.
   */
  protected Iterator<WebServerConnection> getConnectionIterator() {
    synchronized (connections) {
      return new LinkedList<>(connections).iterator();
    }
  }

  /**
   * Check if the total number of open HTTP connections is exceeded.
   * If this check fails, a SocketException is thrown.
   *
   * @throws SocketException if the number of open socket connections is exceeded.
   */
  protected void checkConnectionLimits()
      throws SocketException {
    final int count = getConnectionCount();
    // The soft limit only logs and never rejects a connection.
    if (count > softConnectionLimit) {
      logOpenConnections();
    }
    // A maxConnections of 0 or less disables the hard limit. The count is taken before the new
    // connection is added. The thrown SocketException is handled in run like any accept failure:
    // the socket is closed and the monitor sweeps once.
    if ((maxConnections > 0) && (count >= maxConnections)) {
      logOpenConnections();
      throw new SocketException(
          "Webserver is busy. Number of current open connections (" + count
              + ") exceeds the allowed maximum of " + maxConnections
              + " connections." + " Will terminate the new connection.");
    }
  }

  /**
   * Log all open connections.
   */
  protected void logOpenConnections() {
    // Debounce: while the last dump is newer than the 15-second cutoff nothing is logged, so a
    // flood of overloads yields at most one dump per window.
    if (lastOverloadLog != null && lastOverloadLog.after(DateUtils.addSeconds(-15))) {
      return;
    }
    lastOverloadLog = new Date();
    // Sorting a copy leaves the shared set untouched. The dump lists the oldest connection first.
    final List<WebServerConnection> connectionList;
    synchronized (connections) {
      connectionList = new LinkedList<>(connections);
    }
    connectionList.sort(Comparator.comparingLong(DaoConfig::getCreationTime));
    Logger.logInfo("Currently open WebServer connections (Size:" + connectionList.size()
        + " Limit:" + maxConnections + "):");

    // SimpleDateFormat is not thread-safe, so fresh instances are created on each call.
    final SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
    final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss.SSS");
    for (final WebServerConnection webServerConnection : connectionList) {
      StringBuilder info = new StringBuilder();
      info.append("Connection:").append(webServerConnection.getConnectionId());
      info.append(" Created:").append(
          dateFormat.format(new Date(webServerConnection.getCreationTime())));
      info.append(" SocketClosed:").append(webServerConnection.isSocketClosed());
      info.append(" ReqNumber:").append(String.format("%4d", webServerConnection.getRequestCount()));
      // A time of 0 or less means no value is set (markRequestStarted sets the dequeue time to
      // -1), and the field is then left out.
      if (webServerConnection.getRequestQueuedTime() > 0) {
        info.append(" ReqInQueue:").append(
            timeFormat.format(new Date(webServerConnection.getRequestQueuedTime())));
      }
      if (webServerConnection.getLastDequeueTime() > 0) {
        info.append(" ReqOutQueue:").append(
            timeFormat.format(new Date(webServerConnection.getLastDequeueTime())));
      }
      info.append(" Req:[").append(webServerConnection.getRequests()
          .stream()
          .map(e -> e.describe(dateFormat))
          .collect(Collectors.joining(","))).append("]");
      info.append(" Client:").append(webServerConnection.getRemoteAddress());
      info.append(" Path:").append(webServerConnection.getLastRequestPath());
      Logger.logInfo(info.toString());
    }
  }

  /**
   * Return the configuration instance.
   */
  protected static ServerConfig getConfig() {
    // Fetched anew on every call and not cached in the instance.
    return RequestContext.current().getServerConfig();
  }

  /**
   * Applies changed settings to the running server: its connection limits. The port and the bind
   * address stay as they were bound.
   */
  public void reconfigure(final ServerConfig config) {
    maxConnections = getMaxConnections(config);
    softConnectionLimit = config.getSoftConnectionLimit();
    Logger.logInfo(getServerName() + ": maximalAllowedConnections=" + maxConnections);
  }

  /**
   * Return the value of 'MaxNumberConnections' from configuration.
   */
  protected int getMaxConnections(final ServerConfig config) {
    return config.getMaxConnections();
  }

  /**
   * Return the port from the configuration.
   */
  protected int getPort(final ServerConfig config) {
    return config.getPort();
  }

  /**
   * Return the address to bind to from the configuration.
   */
  protected String getBindAddress(final ServerConfig config) {
    return config.getBindAddress();
  }

  /**
   * Return the name of the server.
   */
  public String getServerName() {
    return "WebServer";
  }

  /**
   * Load a file from the custom layout, the file system or the server's web JAR.
   *
   * @param fileName of the file to load as relative to the root of the file system or the
   *                 directory /www/secsignid/  in the JAR.
   * @param orgId    is the organization identifier with the custom layout
   * @param required true to throw an IOException if the file is not found
   * @return the file, or null if it was not found and is not required.
   */
  public static HttpContent loadHttpFile(final String fileName, final Long orgId,
                                      boolean required) throws IOException {
    // Public loads always look below www/secsignid/ in the JAR.
    return resolveHttpFile(fileName, orgId, required, true);
  }

  /**
   * Resolve a file from the filesystem, the customLayout, or the server's web JAR.
   *
   * @param fileName of the file to get as relative to the web-directory of the file system or the
   *         server's JAR
   * @param orgId organizationId to resolve the organizations-theme
   * @param required true to throw an IOException if the file is not found
   * @param onServerJar true to look up the file below www/secsignid/ in the server's JAR
   * @return the file, or null if it was not found and is not required.
   * @throws IOException in case of any error.
   * @throws NullPointerException when the file name is null.
   */
  private static HttpContent resolveHttpFile(@NotNull final String fileName,
                                          final Long orgId,
                                          boolean required,
                                          boolean onServerJar) throws IOException {

    // The lookup order is custom layout, then server root on disk, then the JAR. The first hit
    // wins, so a custom layout file shadows both of the others.
    Objects.requireNonNull(fileName, "Requested HTTP file name is null");

    // The leading slash is removed so the name is relative to each lookup root.
    final String cleanFileName = StringUtil.removePrefix(fileName, "/");

    //first lookup if file exists in custom layout
    final HttpContent customFile = loadFromCustomLayout(cleanFileName, orgId);
    if (customFile != null) {
      return customFile;
    }

    //second lookup if file exists in filesystem/server root
    final HttpContent filesystemFile = loadFromFileSystem(cleanFileName);
    if (filesystemFile != null) {
      return filesystemFile;
    }

    // Third try to get the file from the server's JAR.
    final String jarName = onServerJar ? "www/secsignid/" + cleanFileName : cleanFileName;
    Logger.logSevere("Load file '" + jarName + "' from 'Server JAR'.");
    final ResourceFactory resourceFactory = RequestContext.current().getResources();
    final HttpContent result = resourceFactory.loadResource(jarName);

    // A miss in all three places yields null unless the caller asked for a required file.
    if (result == null && required) {
      throw new IOException("Requested file '" + cleanFileName + "' does not exist in the server's JAR.");
    }
    return result;
  }

  /**
   * Lookup if file is existing in SecSignID web-layer, custom layout, or filesystem
   *
   * @param fileName of the file as relative path in one of these folders
   * @param orgId organizationId
   * @return true if file is found
   */
  public static boolean fileExists(@NotNull final String fileName,
                                   final Long orgId) {

    Objects.requireNonNull(fileName, "Requested HTTP file name is null");

    final String cleanFileName = StringUtil.removePrefix(fileName, "/");

    CustomLayout customLayout = OrgThemeService.getCustomLayout(orgId);

    // Checked in the same order as resolveHttpFile. A directory under the server root also counts
    // as existing here, while loadFromFileSystem only returns regular files.
    if (customLayout.hasResource(cleanFileName)) {
      return true;
    }

    //second lookup if file exists in filesystem/server root
    if (isServerRootConfigured() && isFileInRoot(cleanFileName)) {
      return true;
    }

    // Third try to get the file from the server's JAR.
    final String jarName = "www/secsignid/" + cleanFileName;
    Logger.logSevere("Check if file '" + jarName + "' exists in 'Server JAR'.");
    final ResourceFactory resourceFactory = RequestContext.current().getResources();
    return resourceFactory.hasResource(jarName);
  }

  /**
   * Loads a file from the organization's custom layout.
   *
   * @param cleanFileName to load
   * @param orgId         to get the custom layout
   * @return the resource of the custom layout if a layout is available,
   * null if there is no organization or no layout
   */
  private static HttpContent loadFromCustomLayout(final String cleanFileName, final Long orgId) {

    //first try if the customLayout-ZIP has custom layout files
    if (orgId != null) {
      final CustomLayout customLayout = OrgThemeService.getCustomLayout(orgId);
      // An organization without a layout, or a null orgId, falls through to the next source. A
      // layout that lacks the file also returns null, and that falls through as well.
      if (!customLayout.hasNoLayout()) {
        Logger.logSevere("Load file '" + cleanFileName + "' from 'Custom Layout ZIP'.");
        return customLayout.getResource(cleanFileName);
      }
    }
    return null;
  }

  /**
   * Loads a file from the server root directory on the filesystem.
   *
   * @param cleanFileName to load
   * @return  HttpContent if file exists and is a regular file,
   *          null otherwise
   *
   * @throws IOException if file can't be read
   */
  protected static HttpContent loadFromFileSystem(String cleanFileName) throws IOException {
    final Path filePath = findServerRootFile(cleanFileName);
    if (filePath != null) {
      final File file = filePath.toFile();
      // Directories and missing files give null. A hit is read into memory as a whole.
      if (file.exists() && file.isFile()) {
        return new HttpContent(FileUtil.readBytes(file), file.lastModified(), null, cleanFileName, null, null);
      }
    }
    return null;
  }

  /**
   * Detects if root path configuration is existing.
   *
   * @return true if rootPath configured
   */
  protected static boolean isServerRootConfigured() {
    final ServerConfig serverConfig = RequestContext.current().getServerConfig();
    // Both the enable flag and a root value are required. Either one alone leaves the filesystem
    // lookup off.
    return serverConfig.isServerRootEnabled() && serverConfig.getServerRoot() != null;
  }

  /**
   * Combines configured serverRoot and given relative path to get the target file
   * @param cleanFileName is relative path
   * @return File and absolutePath
   */
  private static ResolvedPath resolveRootFile(String cleanFileName) {
    String serverRootConfigValue = RequestContext.current().getServerConfig().getServerRoot();
    // Plain string concatenation with no separator added: the root "/srv/www/" and "css/a.css"
    // give "/srv/www/css/a.css".
    final File file = new File(serverRootConfigValue + cleanFileName);

    // The root is made absolute and normalized the same way as the file path, so the startsWith
    // check compares like with like.
    return ResolvedPath.of(file, Paths.get(new File(serverRootConfigValue).getAbsoluteFile().toURI()).normalize());
  }

  /**
   * Resolves if relative file-path is part of configured serverRoot and exists.
   *
   * @param cleanFileName relative file-path to check if it is a child of serverRoot
   *
   * @return true if file is a child of serverRoot and exists
   */
  protected static boolean isFileInRoot(String cleanFileName) {
    final ResolvedPath resolvedPath = resolveRootFile(cleanFileName);

    // normalize() has already resolved "..", and Path.startsWith compares whole name elements. So
    // with root "/srv/www/", "../x" becomes "/srv/x" and fails the check. A sibling such as
    // "/srv/www2" also does not count as lying under "/srv/www".
    final boolean isNativeFileInRoot = resolvedPath.getAbsolutePath().startsWith(resolvedPath.getRootPath());
    if (!isNativeFileInRoot) {
      return false;
    }

    return resolvedPath.getFile().exists();
  }

  /**
   * Check if target file is part of configured serverRoot and exists.
   *
   * @param cleanFileName relative file-path to check
   *
   * @return native-file path if exists
   */
  protected static Path findServerRootFile(String cleanFileName) {
    if (!isServerRootConfigured()) {
      return null;
    }

    final ResolvedPath resolvedPath = resolveRootFile(cleanFileName);

    //check new Path
    final boolean isNativeFileInRoot = resolvedPath.getAbsolutePath().startsWith(resolvedPath.getRootPath());
    // Same containment check as isFileInRoot. A path outside the root is logged as an error and
    // treated as absent.
    if (!isNativeFileInRoot) {
      final String message = "Requested file '" + resolvedPath.getAbsolutePath() + "' is not a child of server root path '"
          + resolvedPath.getRootPath() + "'.";
      Logger.logError(message);
      return null;
    }

    //check that the file exists
    if (resolvedPath.getFile().exists()) {
      // Returns the normalized absolute path, not the raw concatenated one.
      return resolvedPath.getAbsolutePath();
    } else {
      final String message = "Requested file '" + cleanFileName + "' does not exist in server priority root: '"
          + resolvedPath.getAbsolutePath() + "'.";
      Logger.logWarning(message);
      return null;
    }
  }

  /**
   * The ConnectionMonitor checks every {@link WebServer#connectionMonitorWait} milliseconds
   * the open connections. Closed and expired connections are removed from the list
   * of open server connections.
   */
  class ConnectionMonitor extends Thread {

    /**
     * Watch if the clients are still connected.
     */
    @Override
    public void run() {
      // Sweeps until interrupted. An interrupt is the only way to end the monitor.
      boolean success = true;
      while (success) {
        try {
          sleep(connectionMonitorWait);
        } catch (final InterruptedException ie) {
          Logger.logSevere("Webserver connection monitor thread has been interrupted.");
          success = false;
        }

        if (success) {
          checkConnections();
        }
      }
    }

    /**
     * Checks if the connection is stuck, i.e. its request waits too long
     * or no request arrived since the connection was created.
     * @return true if the connection is expired and should be closed
     */
    private final boolean isExpired(WebServerConnection webServerConnection) {
      // handling of request started and waiting for queue
      if (webServerConnection.getLastDequeueTime() > 0) {
        // After a request has finished, the connection expires 60 seconds later unless a new
        // request starts, because markRequestStarted resets lastDequeueTime to -1. A connection
        // that never started a request expires 10 seconds after creation. One with a request
        // running has requestQueuedTime set and lastDequeueTime -1, so it never expires here.
        if ((System.currentTimeMillis() - webServerConnection.getLastDequeueTime()) > 60000) {
          //stuck in queue
          return true;
        }
      } else if(webServerConnection.getRequestQueuedTime() < 1 // last request not queued
              && webServerConnection.getLastDequeueTime() < 1 // last request not handled
              && (System.currentTimeMillis() - webServerConnection.getCreationTime()) > 10000) {
        // time since connection creation > 10 seconds
        return true;
      }
      return false;
    }

    /**
     * Socket was explicit closed.
     * @return true if socket or connection is closed.
     */
    private final boolean isClosed(WebServerConnection webServerConnection) {
      // Either flag is enough: the connection's own close() or a socket closed elsewhere.
      return webServerConnection.isClosed() || webServerConnection.isSocketClosed();
    }

    /**
     * Remove closed connections, and close and remove expired connections.
     */
    protected void checkConnections() {
      try {
        // Locking the set serializes sweeps, since the accept thread also calls checkConnections
        // after failures.
        synchronized (connections) {
          final Iterator<WebServerConnection> connectionIterator = connections.iterator();
          while (connectionIterator.hasNext()) {
            final WebServerConnection webServerConnection = connectionIterator.next();
            if (webServerConnection == null) {
              continue;
            }
            boolean closeConnection = false;
            // first check - remove already closed
            if (isClosed(webServerConnection)) {
              Logger.logFine("Remove closed connection " + webServerConnection.getConnectionId());
              closeConnection = true;
            } else if (isExpired(webServerConnection)) {
              Logger.logFine("Close and remove expired connection " + webServerConnection.getConnectionId());
              closeConnection = true;
            }

            if (closeConnection) {
              // close() is idempotent, so for an already closed connection this only drops it from
              // the set.
              webServerConnection.close();
              // Removing through the iterator keeps this iteration valid.
              connectionIterator.remove();
            }
          }
        }
      } catch (final ConcurrentModificationException cme) {
        // Either failure ends only this sweep. The monitor loop continues with the next one.
        Logger.logSevere("Webserver connection monitor run interrupted by a concurrent modification of the connection set: " + cme.getMessage());
      } catch (final Exception e) {
        Logger.logStackTraceWithMessage(e, "Webserver connection monitor exception");
      }
    }
  }
}
