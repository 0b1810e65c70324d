/*
 * The web server that owns the store of all login sessions. Its constructor builds the empty
 * store, parses the allowed client address ranges, prepares a daemon monitor thread and publishes
 * itself as the shared instance; start then starts the server and the monitor together.
 * createSession and createUserIdSession build a session and add it while holding the store's lock,
 * and the lookup methods pass through to the store. The monitor checks for expired sessions every
 * 60 seconds.
 */
package welroren.secsignerext;

import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import welroren.user.bo.UserId;

public class SessionServer extends WebServer {

  /**
   * Holds every session created here; the store object also serves as the lock for adding
   * sessions.
   */
  protected SessionStore sessionRegistry;

  /**
   * Parsed once in the constructor; an empty list lets every non-null address through.
   */
  private LinkedList<IpRange> allowedAddresses;

  /**
   * Created with the server, configured in the constructor and started by start.
   */
  private final SessionMonitorThread sessionMonitor = new SessionMonitorThread();

  /**
   * Volatile, so other threads calling getInstance see the instance assigned in the constructor.
   */
  private static volatile SessionServer instance;

  /** The session server created last, holding the sessions of the logged-in users; null while none runs. */
  public static SessionServer getInstance() {
    return instance;
  }

  /**
   * Binds the server port; the session store starts empty, and the allowed client addresses come
   * from the setting allowedAddresses (addresses or ranges, all when empty).
   */
  public SessionServer(final boolean ssl) throws ServiceException {
    super(ssl);
    sessionRegistry = new SessionStore();
    allowedAddresses = new LinkedList<>();
    // An unparseable entry aborts construction with a ServiceException before the instance is
    // published, so getInstance keeps its previous value.
    for (final String range : getConfig().getAllowedAddresses()) {
      try {
        allowedAddresses.add(new IpRange(range));
      } catch (final java.net.UnknownHostException e) {
        throw new ServiceException("Invalid allowed address '" + range + "': " + e.getMessage(), e);
      }
    }
    sessionMonitor.server = this;
    sessionMonitor.intervalSeconds = 60;
    sessionMonitor.setName("SessionMonitor-" + ThreadNames.nextId());
    sessionMonitor.setDaemon(true);
    instance = this;
    // The connections of the plain port are served like those of this server's own port.
    RequestContext.current().setPlainRequestThreadFactory((socket, clientCertificate, url) -> {
      try {
        // Sockets from the plain port are handed to adoptConnection; a blocked address or a socket
        // error becomes a ServiceException naming the URL.
        return adoptConnection(socket);
      } catch (final BlockedIpException | java.net.SocketException e) {
        throw new ServiceException("Connection on " + url + " refused: " + e.getMessage(), e);
      }
    });
  }

  /** Starts the session monitor together with the server. */
  @Override
  public synchronized void start() {
    // The monitor thread can be started only once, so start must not be called a second time.
    super.start();
    sessionMonitor.start();
  }

  public static String getVersion() {
    return "15.3.0";
  }

  @Override
  protected WebServerConnection createConnection(final Socket clientSocket) {
    // Every connection is an HttpResponseWriter, which getAllConnections relies on when it casts.
    final HttpResponseWriter con = new HttpResponseWriter(this, clientSocket);
    Logger.logSevere("Create new " + con.getConnectionName() + " (open connections: " + getConnectionCount() + ", active sessions: " + sessionRegistry.countActiveSessions() + ")");
    RequestContext.onNewConnection();
    return con;
  }

  final @NotNull String getServerId() {
    // Derived from the current session keys and passed to each new session; createSession reads it
    // while holding the store's lock.
    return sessionRegistry.digestSessionKeys();
  }

  static @NotNull String generateToken() {
    return AuthService.randomToken(null, 32);
  }

  public ServerSession findSession(final String sessionId, final Long orgId) {
    return sessionRegistry.getSession(sessionId, orgId);
  }

  /** The sub session of the given type with the given hash id, or null. */
  public ServerSession findSession(final int hashId, final int sessionType, final Long orgId) {
    return sessionRegistry.findSessionById(hashId, sessionType, orgId);
  }

  /**
   * Resolves through the same store lookup as findSession by hash id, with idx in the hash id
   * position.
   */
  public ServerSession findSessionByIndex(final int sessionType, final int idx, final Long orgId) {
    return sessionRegistry.findSessionById(idx, sessionType, orgId);
  }

  /**
   * @param username user id (username)
   * @param sessionType the type of the session we are looking for
   * @return a list of sessions which belong to the given username.
   */
  public List<ServerSession> findSessions(final String username, final int sessionType, final Long orgId) {
    return sessionRegistry.getUserSessionsOfType(username, sessionType, orgId);
  }

  public @NotNull <T extends ServerSession> List<T> findSessionsOfType(final String username, final int callerOrigin, final Long orgId, final Class<T> sessionClass) {
    return sessionRegistry.getUserSessionsOfClass(username, callerOrigin, orgId, sessionClass);
  }

  public ServerSession findSessionByKey(final long sessionKey, final int idx, final Long orgId) throws ServiceException {
    return sessionRegistry.findServerSession(sessionKey, idx, orgId);
  }

  /**
   * The active server session of the type that holds the authentication session, or null.
   *
   * @throws ServiceException if several server sessions hold it
   */
  public ServerSession getSession(final long authSessionId, final int sessionType, final Long orgId) throws ServiceException {
    return findSessionByKey(authSessionId, sessionType, orgId);
  }

  final Iterator<ServerSession> iterateSessions(final Long orgId) throws RestException {
    // A null organisation is rejected because the iterator filters sessions by organisation
    // equality.
    if (orgId == null) {
      throw new RestException("Cannot get session iterator. OrgID is null.");
    }
    return new SessionIterator(sessionRegistry.getSessions(orgId), orgId);
  }

  public List<ServerSession> findSessionsByType(final int sessionType, final @NotNull Long orgId) {
    return sessionRegistry.getSessionsByType(sessionType, orgId);
  }

  final ServerSession createSession(String loginIdentifier, final LoginSource sessionSource, final SoftkeyDownloadInfo downloadInfo, final InetAddress clientAddress, final IncomingHttpRequest request, final int type, final Long orgId) throws RestException {
    // Unless the type keeps the identifier's case, the identifier is lowercased before the session
    // is built and logged; a null identifier is left as is.
    if (isSessionTypeAllowed(type) && loginIdentifier != null) {
      loginIdentifier = loginIdentifier.toLowerCase();
    }
    // request must not be null; only its user agent is used.
    final String clientUserAgent = request.getUserAgent();
    ServerSession session;
    // Holding the store's lock keeps the server id read and the adding of the new session
    // together, and serialises this with createUserIdSession.
    synchronized (sessionRegistry) {
      final String serverId = getServerId();
      // Maps the numeric type to a session class. Types 10, 13 and 22 get no login identifier; 13
      // and 22 take the source and the download info instead. Codes without a case, such as 1, 3
      // or 19, fall to the default and get an ExternalUserSession.
      switch (type) {
        case 2:
          session = new CertificateEnrollmentSession(serverId, loginIdentifier, clientAddress, clientUserAgent, orgId);
          break;
        case 6:
          session = new ExternalSignatureSession(serverId, loginIdentifier, clientAddress, clientUserAgent, orgId);
          break;
        case 7:
          session = new OidcSession(serverId, loginIdentifier, clientAddress, clientUserAgent, orgId);
          break;
        case 8:
          session = new EidServerSession(serverId, loginIdentifier, clientAddress, clientUserAgent, orgId);
          break;
        case 9:
          session = new OidcServerSession(serverId, loginIdentifier, clientAddress, clientUserAgent, orgId);
          break;
        case 10:
          session = new ValidatingSignatureSession(serverId, clientAddress, clientUserAgent, orgId);
          break;
        case 11:
          session = new ExternalUserContext(serverId, loginIdentifier, clientAddress, clientUserAgent, orgId);
          break;
        case 12:
          session = new TempPasswordAppSession(serverId, loginIdentifier, clientAddress, clientUserAgent, orgId);
          break;
        case 13:
          session = new SourceSession(serverId, sessionSource, clientAddress, clientUserAgent, orgId);
          break;
        case 14:
          session = new AuthSessionData(serverId, loginIdentifier, clientAddress, clientUserAgent, orgId);
          break;
        case 15:
          session = new OnboardingHandler(serverId, loginIdentifier, clientAddress, clientUserAgent, orgId);
          break;
        case 16:
          session = new SignUpSession(serverId, loginIdentifier, clientAddress, clientUserAgent, orgId);
          break;
        case 17:
          session = new PasswordResetSession(serverId, loginIdentifier, clientAddress, clientUserAgent, orgId);
          break;
        case 18:
          session = new ExtUserRequest(serverId, loginIdentifier, clientAddress, clientUserAgent, orgId);
          break;
        case 20:
          session = new TimedSession(serverId, loginIdentifier, clientAddress, clientUserAgent, orgId);
          break;
        case 21:
          session = new SamlLoginSession(serverId, loginIdentifier, clientAddress, clientUserAgent, orgId);
          break;
        case 22:
          session = new SoftkeyDownloadSession(serverId, downloadInfo, clientAddress, clientUserAgent, orgId);
          break;
        case 23:
          session = new LoginEnumerationPreventionSession(serverId, loginIdentifier, clientAddress, clientUserAgent, orgId);
          break;
        case 24:
          session = new SignerStep(serverId, loginIdentifier, clientAddress, clientUserAgent, orgId);
          break;
        case 25:
          session = new PortalSession(serverId, loginIdentifier, clientAddress, clientUserAgent, orgId);
          break;
        default:
          session = new ExternalUserSession(serverId, loginIdentifier, clientAddress, clientUserAgent, orgId);
          break;
      }

      sessionRegistry.addSession(session);
    }

    // Logged after the lock is released, so the active count may already include sessions created
    // since.
    Logger.logInfo("Created new " + session.getSessionTypeName() + " with ID '" + session.getSessionIdShort() + "' for '" + loginIdentifier + "'. Overall active sessions: " + sessionRegistry.countActiveSessionsForOrg(orgId) + " in org with ID '" + orgId + "'");
    return session;
  }

  /**
   * Takes no type code and does no case handling; the UserId session is added under the same lock
   * as in createSession.
   */
  final ServerSession createUserIdSession(final @NotNull UserId userId, final @NotNull Long orgId) {
    final ServerSession session = new UserIdSession(userId, orgId);
    synchronized (sessionRegistry) {
      sessionRegistry.addSession(session);
    }

    Logger.logInfo("Created new " + session.getSessionTypeName() + " with ID '" + session.getSessionIdShort() + "' for '" + userId + "'. Overall active sessions: " + sessionRegistry.countActiveSessionsForOrg(orgId) + " in org with ID '" + orgId + "'");
    return session;
  }

  // Session types whose login identifier is not kept case-sensitive get it lowercased.
  private final boolean isSessionTypeAllowed(final int type) {
    return !ServerSession.preservesIdentifierCase(type);
  }

  protected int getMaxSessions(final ServerConfig svcConfig) {
    return svcConfig.getMaxSessions();
  }

  protected String getHostName(final ServerConfig svcConfig) {
    return svcConfig.getHostName();
  }

  @Override
  protected int getMaxConnections(final ServerConfig svcConfig) {
    return svcConfig.getMaxConnections();
  }

  public List<SecSignIdWebServerRequest> getAllConnections() {
    final List<SecSignIdWebServerRequest> con = new ArrayList<>();
    // Collects the requests of all open connections into one new list.
    final Iterator<WebServerConnection> it = super.getConnectionIterator();
    while (it.hasNext()) {
      final HttpResponseWriter httpcon = (HttpResponseWriter)it.next();
      con.addAll(httpcon.getRequests());
    }
    return con;
  }

  @Override
  public String getServerName() {
    return "SecSignIDServer";
  }

  /**
   * Example: with one configured range, an address inside it returns true on the first match and
   * an address outside returns false; a null address is always refused.
   */
  public boolean isAddressAllowed(final InetAddress address) {
    if (null == address) {
      return false;
    }
    if (allowedAddresses.isEmpty()) { // NOTE default allow all
      return true;
    }
    for (final IpRange allowedAddress : allowedAddresses) {
      if (allowedAddress.contains(address)) {
        return true;
      }
    }
    return false;
  }

  /**
   * A snapshot of the store's sessions for one organisation, taken at construction, so later
   * changes to the store do not affect it. remove is not overridden, so the Iterator default
   * throws UnsupportedOperationException.
   */
  private class SessionIterator implements Iterator<ServerSession> {
    private final List<ServerSession> sessions;
    private final Iterator<ServerSession> iterator;

    SessionIterator(final Collection<ServerSession> sessions, final Long orgId) {
      // Sessions whose organisation is null or different are dropped.
      this.sessions = sessions.stream().filter(session -> orgId.equals(session.getOrgId())).collect(Collectors.toList());
      this.iterator = this.sessions.iterator();
    }

    @Override
    public boolean hasNext() {
      return this.iterator.hasNext();
    }

    @Override
    public ServerSession next() {
      return this.iterator.next();
    }
  }

  /**
   * Wakes every intervalSeconds, which the constructor sets to 60, and checks the store; server
   * must be set before the thread starts.
   */
  private class SessionMonitorThread extends Thread {
    SessionServer server;
    private long intervalSeconds;

    @Override
    public void run() {
      boolean running = true;
      while (running) {
        try {
          // Sleeps before the first check, so the first expiry pass comes one interval after
          // start.
          Thread.sleep(intervalSeconds * 1000L);
        }
        catch (final InterruptedException e) {
          // An interrupt is the only way the loop ends.
          Logger.logSevere("Session Monitor Thread has been interrupted.");
          running = false;
        }

        if (running) {
          // Check the Sessions for expiry
          try {
            // Expires sessions, prunes aliases and then passes the store's isSessionActive check
            // to the cache manager; a failure is logged and the loop goes on to the next interval.
            server.sessionRegistry.expireSessions();
            server.sessionRegistry.pruneAliases();
            CacheManager.getInstance().clearSessionsMatching(server.sessionRegistry::isSessionActive);
          }
          catch (final Exception e) {
            Logger.logStackTraceWithMessage(e, "Sessions could not be checked for expiration and removal in session monitor: " + e.getMessage());
          }
        }
      }
    }
  }
}
