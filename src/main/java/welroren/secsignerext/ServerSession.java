package welroren.secsignerext;

import java.net.InetAddress;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.mobile.bo.ExtLdapDir;
import welroren.mobile.bo.GenericUserGroup;
import welroren.mobile.bo.SecSignID;
import welroren.user.bo.UserId;

/**
 * A session of the web server: its id, organisation, client, user, linked authentication session,
 * lifetime and status (0 active, 1 ended, 2 invalidated; the session monitor removes every
 * session whose status is not 0). Subclasses give the type and may prepare their data on login.
 */
public abstract class ServerSession implements SessionContext, ClientInfo, ExtLdapDirProvider, SignFeatureFlags {

  public static final int STATUS_ACTIVE = 0;
  public static final int STATUS_ENDED = 1;
  public static final int STATUS_INVALID = 2;

  private final String sessionId;
  private final String serverId;
  private final String sessionToken;
  private String loginIdentifier;
  private final InetAddress clientAddress;
  private final String clientHost;
  private final Long orgId;
  private UserId userId;

  private SecSignID secSignId;
  private AuthSession authSession;
  private ExtLdapDir extLdapDir;
  private Long userConfirmation;
  private Date loginDate;
  private final long createdTime;
  private volatile long lastActivity;
  private volatile int status = STATUS_ACTIVE;
  private boolean active = true;

  protected boolean loggedIn;
  /** Seconds without activity after which the session expires. */
  protected long timeoutSeconds;
  /** Maximum lifetime in seconds from creation, 0 for none. */
  protected long lifetime;
  protected final Map<HandlerKey, AbstractTO> handlers = new HashMap<>();

  protected ServerSession(final String serverId, final String loginIdentifier, final InetAddress clientAddress, final String clientHost, final Long orgId) {
    this.serverId = serverId;
    this.sessionId = AuthService.randomToken(null, 32);
    this.sessionToken = AuthService.randomToken(null, 32);
    this.loginIdentifier = loginIdentifier;
    this.clientAddress = clientAddress;
    this.clientHost = clientHost;
    this.orgId = orgId;
    this.createdTime = System.currentTimeMillis();
    this.lastActivity = createdTime;
    this.timeoutSeconds = RequestContext.current().getServerConfig().getSessionTimeoutSeconds();
  }

  protected ServerSession(final @NotNull UserId userId, final @NotNull Long orgId) {
    this(null, null, null, null, orgId);
    this.userId = userId;
  }

  // ------------------------------------------------------------------ type

  /** The type code of this session. */
  @Override
  public abstract int getSessionType();

  public String getSessionTypeName() {
    return getClass().getSimpleName();
  }

  public static String getSessionTypeName(final int type) {
    switch (type) {
      case 1: return "ExternalUserSession";
      case 2: return "OidcSession";
      case 8: return "AuthSessionData";
      case 12: return "TempPasswordAppSession";
      case 17: return "TimedSession";
      case 19: return "UserIdSession";
      case 21: return "EidServerSession";
      case 22: return "SoftkeyDownloadSession";
      case 23: return "SamlLoginSession";
      case 25: return "PortalSession";
      default: return "ServerSession(" + type + ")";
    }
  }

  /** Whether sessions of this type keep the case of their login identifier. */
  public static boolean preservesIdentifierCase(final int type) {
    return type == 6 || type == 11 || type == 18 || type == 25;
  }

  public static boolean isAdministrative(final int type) {
    return type == 12;
  }

  /** Whether the session's rights are checked one by one: every session that is not administrative. */
  public boolean hasPermissionRestrictions() {
    return !isAdministrative(getSessionType());
  }

  /**
   * The user group whose members the session user administers as administrator of a registration
   * authority (the first group {@link RegistAuthDao#findAdminUserGroups} finds), or null when the
   * user administers none or it cannot be read; read on the connection of the current thread.
   */
  public @Nullable GenericUserGroup getManagedGroup() {
    final Connection connection = RequestContext.getThreadConnection();
    if (getUserId() == null || getOrgId() == null || connection == null) {
      return null;
    }
    try {
      final List<GenericUserGroup> groups = new RegistAuthDao(RequestContext.current(), null)
          .findAdminUserGroups(this, connection);
      return groups.isEmpty() ? null : groups.get(0);
    } catch (ServiceException | SQLException e) {
      Logger.error(e, "Could not read the user groups the user " + getUserId() + " administers as registration authority administrator");
      return null;
    }
  }

  /** Types whose sessions have no user behind them. */
  public static boolean isAnonymousType(final int type) {
    return type == 10 || type == 13 || type == 22 || type == 23 || type == 25;
  }

  public static boolean isExternalSignatureSession(final SessionContext session) {
    return session instanceof ExternalSignatureSession;
  }

  public static boolean isExternalSession(final SessionContext session) {
    return session instanceof ExternalSignatureSession || session instanceof PortalSession;
  }

  /** Whether the user logged in through an OIDC identity provider. */
  public static boolean isOidcLogin(final SessionContext session) {
    return session instanceof ExternalUserContext;
  }

  /** Whether the session is missing, ended or expired. */
  public static boolean isInvalid(final ServerSession session) {
    return session == null || !session.isActive();
  }

  public static String shortenSessionId(final String sessionId) {
    if (sessionId == null || sessionId.length() <= 8) {
      return sessionId;
    }
    return sessionId.substring(0, 8) + "...";
  }

  protected static Long hashToLong(final String value) {
    long h = 1125899906842597L;
    for (int i = 0; i < value.length(); i++) {
      h = 31 * h + value.charAt(i);
    }
    return Long.valueOf(h & Long.MAX_VALUE);
  }

  // ------------------------------------------------------------------ hooks

  /** Name of the cookie that carries the session id. */
  protected String getSessionCookieName() {
    return "secsign-server-session-id";
  }

  /** Prepares the session's data when it is logged in. */
  protected void initSession(final Connection con) throws RestException {
  }

  /** Extra values of this session for pages. */
  public Map<String, Object> getExtraAttributes(final RequestContext requestContext, final Connection connection) {
    return new HashMap<>();
  }

  protected String getTemplateName() {
    return null;
  }

  public int getSecretLength() {
    return 0;
  }

  public boolean isSecretSignAllowed() {
    return false;
  }

  public boolean usesSessionErrorPage() {
    return false;
  }

  // ------------------------------------------------------------------ identity

  @Override
  public @NotNull String getSessionId() {
    return sessionId;
  }

  public String getSessionIdShort() {
    return shortenSessionId(sessionId);
  }

  public String getServerId() {
    return serverId;
  }

  /** The CSRF token of this session. */
  public String getSessionToken() {
    return sessionToken;
  }

  public @NotNull Long getHashId() {
    return hashToLong(sessionId);
  }

  @Override
  public int getSessionHash() {
    return getHashId().hashCode();
  }

  @Override
  public Long getOrgId() {
    return orgId;
  }

  @Override
  public @Nullable String getLoginIdentifier() {
    return loginIdentifier;
  }

  public void setLoginName(final String loginName) {
    this.loginIdentifier = loginName;
  }

  /** The key the session store files this session under. */
  public @NotNull String getLogPrefix() {
    return loginIdentifier != null ? loginIdentifier : getSessionTypeName();
  }

  @Override
  public String getUserName() {
    return loginIdentifier;
  }

  public String getDisplayName() {
    return getUserName();
  }

  public String getSessionData() {
    return getUserName();
  }

  /**
   * Whether a user is attached to the session or its SecSign ID has logged in; a login that is
   * still pending (an ID named, not confirmed) has neither.
   */
  public boolean hasUserOrSecSignId() {
    return userId != null || (loggedIn && loginIdentifier != null);
  }

  @Override
  public Long getUserId() {
    return userId == null ? null : userId.getId();
  }

  public UserId getUserIdObject() {
    return userId;
  }

  /**
   * The SecSign ID the session logged in with: the one a completed login hands on to the dashboard
   * session (login sessions override this); null for sessions without a login of an ID.
   */
  public @Nullable SecSignID getSecSignId() {
    return secSignId;
  }

  public void setSecSignId(final SecSignID secSignId) {
    this.secSignId = secSignId;
  }

  public void setUserId(final UserId userId) {
    this.userId = userId;
  }

  @Override
  public InetAddress getClientAddress() {
    return clientAddress;
  }

  /** The user agent of the client. */
  public String getClientHost() {
    return clientHost;
  }

  @Override
  public ExtLdapDir getExtLdapDir() {
    return extLdapDir;
  }

  public void setExtLdapDir(final ExtLdapDir extLdapDir) {
    this.extLdapDir = extLdapDir;
  }

  public Long getLdapDirOrgId() {
    return extLdapDir == null ? null : extLdapDir.getId();
  }

  /** Whether the user logged in with the credentials of an LDAP directory. */
  public boolean isLdapLogin() {
    return extLdapDir != null;
  }

  public Long getUserConfirmation() {
    return userConfirmation;
  }

  public void setUserConfirmation(final Long userConfirmation) {
    this.userConfirmation = userConfirmation;
  }

  public OrgDashboardSettings getSessionTimeoutConfig() {
    return OrgThemeService.getThemeConfig(orgId, null);
  }

  // ------------------------------------------------------------------ auth session

  public AuthSession getAuthSession() {
    return authSession;
  }

  public void setAuthSession(final AuthSession authSession) {
    this.authSession = authSession;
  }

  public void bindAuthSession(final AuthSession authSession) {
    setAuthSession(authSession);
  }

  public void unbindAuthSession() {
    this.authSession = null;
  }

  /** The id of the linked authentication session, -1 without one. */
  public long getAuthSessionId() {
    final AuthSession as = getAuthSession();
    return as == null || as.getId() == null ? -1L : as.getId().longValue();
  }

  // ------------------------------------------------------------------ lifecycle

  public long getCreatedTime() {
    return createdTime;
  }

  public long getLastActivity() {
    return lastActivity;
  }

  /** The time the session expires unless it is used again. */
  public long getExpiryTime() {
    final long idle = lastActivity + timeoutSeconds * 1000L;
    return lifetime > 0 ? Math.min(idle, createdTime + lifetime * 1000L) : idle;
  }

  public boolean isExpired() {
    return System.currentTimeMillis() > getExpiryTime();
  }

  public void touchSession() {
    lastActivity = System.currentTimeMillis();
  }

  public int getStatus() {
    return status;
  }

  public String getStatusName() {
    switch (status) {
      case STATUS_ACTIVE: return "active";
      case STATUS_ENDED: return "ended";
      default: return "invalid";
    }
  }

  @Override
  public boolean isActive() {
    return active && status == STATUS_ACTIVE && !isExpired();
  }

  protected void setActive(final boolean active) {
    this.active = active;
  }

  public boolean isLoggedIn() {
    return loggedIn;
  }

  /** A session that is not logged in yet is still being set up (login, onboarding). */
  public boolean isDeleteAllowed() {
    return !loggedIn;
  }

  /** Logs the session in: prepares its data and starts its lifetime anew. */
  public void login(final Connection con) throws RestException {
    initSession(con);
    loggedIn = true;
    loginDate = new Date();
    touchSession();
  }

  /** Logs the session in unless it is already, and returns the login date. */
  public Date attach(final Connection con) throws RestException {
    if (!loggedIn) {
      login(con);
    }
    return loginDate;
  }

  public void endSession() {
    status = STATUS_ENDED;
    loggedIn = false;
  }

  public void endSessionIfActive() {
    if (status == STATUS_ACTIVE) {
      endSession();
    }
  }

  /** Marks the session for removal by the session monitor. */
  public void invalidate() {
    endSession();
    status = STATUS_INVALID;
  }

  /** Ends the linked authentication session's hold on this session. */
  /** Cancels the linked authentication session while it still waits for the user, and unlinks it. */
  public void releaseAuth(final RequestContext ctx, final Connection con) {
    final AuthSession as = getAuthSession();
    if (as != null && as.getId() != null && (as.getState() == AuthSessionStatus.PENDING || as.getState() == AuthSessionStatus.FETCHED)) {
      try {
        ctx.getAuthService().cancelAuthSession(as.getId(), null, "SecSign ID REST", orgId, con);
      } catch (final EmailPatternException e) {
        Logger.logWarning("Cannot cancel the authentication session " + as.getId() + ": " + e.getMessage());
      }
    }
    unbindAuthSession();
  }

  public void logoutSession(final RequestContext ctx, final Connection con) {
    releaseAuth(ctx, con);
    endSession();
  }

  // ------------------------------------------------------------------ cookies

  public SessionCookie createSessionCookie() {
    return new SessionCookie(getSessionCookieName(), sessionId, null, true, false, true);
  }

  /** The cookie of this session: a deleting one once the session has ended. */
  public SessionCookie getCookie() {
    return new SessionCookie(getSessionCookieName(), sessionId, null, true, status != STATUS_ACTIVE, true);
  }

  /** A cookie that deletes the default session id cookie at the client. */
  public static SessionCookie createSessionIdCookie() {
    return new SessionCookie("secsign-server-session-id", "", null, true, true, true);
  }

  @Override
  public String toString() {
    return getSessionTypeName() + "[" + getSessionIdShort() + ", org " + orgId + ", " + loginIdentifier + "]";
  }
}
