package welroren.secsignerext;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.mobile.bo.ExtLdapDir;
import welroren.mobile.bo.GlobLoginSetting;
import welroren.mobile.bo.OidcClient;
import welroren.mobile.bo.OidcIdentityProv;
import welroren.mobile.bo.SamlIdentityProv;
import welroren.mobile.bo.SecSignID;
import welroren.mobile.bo.UserOriginType;
import welroren.pintan.bo.Pin;
import welroren.pintan.bo.ResPINAuthentication;
import welroren.user.bo.AllSecSignIDUse;
import welroren.user.bo.Person;
import welroren.user.bo.UserCertificate;
import welroren.user.bo.UserGroupAttribute;
import welroren.user.bo.UserId;

/**
 * Base class for requests to the SecSign ID web server.
 */
public class SecSignIdWebServerRequest extends WebServerRequest implements HttpRequestSource {

    /**
     * Filled once in the static initializer and only read afterwards. It maps legacy request names
     * to the codes handled in handleRequestCode and processRequest.
     */
    protected static final Map<String, Integer> requestCodes = new HashMap<>();

    private static final SessionMap<String, Long> statisticsCache;
    private static Map<String, ConcurrentLinkedQueue<String>> messageQueues;

    static {
        requestCodes.put("reqIndex", 1000);
        requestCodes.put("reqLogin", 3000);
        requestCodes.put("reqLogout", 4000);
        requestCodes.put("ReqRequestAuthSession", 10001);
        requestCodes.put("ReqGetAuthSessionState", 10002);
        requestCodes.put("ReqCancelAuthSession", 10003);

        statisticsCache = new SessionMap<>();
        messageQueues = new ConcurrentHashMap<>();
    }

    /**
     * Every name here is checked by getSessionCookies, so each active session found is echoed back
     * as a cookie.
     */
    private static final String[] sessionCookieNames = new String[] {
            "secsign-server-session-id",
            "secsign-server-login-onboarding",
            "secsign-server-signup",
            "secsign-server-enrollment",
            "secsign-saml-session-id",
            "secsign-server-spext-session-id",
            "secsign-server-portal-session-id"
    };

    protected ServerSession serverSession;

    protected SecSignIdWebServerRequest(@NotNull WebServerConnection conn) {
        super(conn);
    }

    protected SecSignIdWebServerRequest(@NotNull WebServerConnection conn,
                                        IncomingHttpRequest request,
                                        RequestPath requestPath,
                                        Long webServerHostOrgId,
                                        ServerSession sess) {
        super(conn);
        this.request = request;
        this.requestPath = requestPath;
        // A supplied session must belong to the org of the virtual host. requestId holds that org
        // ID and is the fallback in getOrgId3 when no session is set.
        if (sess != null && !ObjectUtils.areEqual(sess.getOrgId(), webServerHostOrgId)) {
            throw new IllegalArgumentException("Cannot create SecSign ID web server request. The session " +
                                               "belongs to a different org than the org from virtual webserver name from header.");
        }
        this.serverSession = sess;
        this.requestId = webServerHostOrgId;
    }

    @Override
    protected void detectResponseType() {
        super.detectResponseType();
        // The checks run in order, so apimethod outranks xml and xml outranks json. When none of
        // them is present, the type set by the superclass stays.
        if (hasRequestParam("apimethod")) {
            responseType = 5;
        } else if (hasRequestParam("xml")) {
            responseType = 2;
        } else if (hasRequestParam("json")) {
            responseType = 1;
        }
    }

    public ServerSession resolveServerSession() {
        RequestContext rq = RequestContext.current();
        // Without a database connection, null is returned even when a session is already cached on
        // this request.
        if (!rq.hasConnection()) {
            return null;
        }

        if (serverSession != null) {
            return serverSession;
        }

        // A request with an Authorization header or client certificate is resolved through
        // resolveUserSession, except on OpenID paths, where the session stays null. Cookies are
        // used only when neither credential is present.
        if (this.request.hasAuthorizationHeader() || this.getConnection().getClientCertificate() != null) { // HTTP basic auth or client certificate
            if (!requestPath.isOpenIdPath()) {
                try {
                    this.serverSession = this.resolveUserSession(rq);
                } catch (Exception ex) {
                    Logger.logStackTraceWithMessage(ex, "Cannot read serversession from HTTP Auth header or from cookie or query parameter map");
                }
            }
        } else {
            try {
                this.serverSession = this.getCookieSession();
            } catch (RestException ex) {
                Logger.logStackTraceWithMessage(ex, "Cannot read serversession from cookie or query parameter map");
            }
        }
        return this.serverSession;
    }

    /**
     * Creates a handler which either shows the regular dashboard page or the login page.
     * @param connection The database connection.
     * @return The handler.
     */
    protected HtmlPage createHandler(Connection connection) {
        // Display and process a login form. Show dashboard page if logged in.
        if (serverSession != null &&
            serverSession.isActive() &&
            serverSession.hasUserOrSecSignId() &&
            !serverSession.isDeleteAllowed() &&
            !(this instanceof OtpCapable)) {
            return new DashboardPage(this, connection);
        } else {
            return LoginRequestFactory.createLoginHandler(this, connection);
        }
    }

    protected static AuthService getAuthService() {
        return RequestContext.current().getAuthService();
    }

    protected static DataPermissionChecker getBackendService() {
        // Converts the checked RestException into an unchecked IllegalStateException, so callers
        // need no throws clause.
        try {
            return ServiceLocator.getInstance().getService(DataPermissionChecker.class);
        } catch (RestException ex) {
            throw new IllegalStateException(ex.getMessage(), ex);
        }
    }

    protected SessionServer getSessionServer() {
        // Returns null both when no server is available and when it is not a SessionServer.
        WebServer webServer = super.getWebServer();
        if (webServer == null) {
            Logger.logWarning("Returning null as SecSign ID web server since the web " +
                                "service could not be returned by webconnection class.");
            return null;
        } else if (!(webServer instanceof SessionServer)) {
        	Logger.logWarning("Returning null as SecSign ID web server since the web " +
                                "service is of class " +
                                 webServer.getClass().getName());
            return null;
        }
        return (SessionServer)webServer;
    }

    /**
     * Returns a StringBuilder object which contains the files content.
     * @param filename The filename.
     * @param isTemplate True to fill the placeholders of the org theme into the content.
     * @return The pattern or content of the file.
     */
    public StringBuilder loadPattern(String filename, boolean isTemplate) {
        // Any failure is logged and yields an empty builder, so callers always get a non-null
        // result. The file is decoded as UTF-8.
        try {
            final Long orgId = getOrgId3();
            HttpContent contentData = WebServer.loadHttpFile(filename, orgId, true);
            String content = new String(contentData.getBytes(), StandardCharsets.UTF_8);
            StringBuilder builder = new StringBuilder(content);

            if (isTemplate) {
                return OrgThemeService.getOrgTheme(orgId).translateText(builder, getLanguageCode());
            } else {
                return builder;
            }
        } catch (Exception e) {
            Logger.logStackTraceWithMessage(e, "Cannot get pattern '" + filename + "'");
            return new StringBuilder();
        }
    }

    public StringBuilder loadPattern(String filename) {
        return loadPattern(filename, true);
    }

    /**
     * Returns a StringBuilder object which contains the filled template.
     * @param filename The template name
     * @return The template
     */
    public StringBuilder getPattern(String filename) {
        return loadPattern(filename, true);
    }

    /**
     * Build pattern using appended other patterns
     */
    protected StringBuilder buildPattern(String... templateNameList) {
        StringBuilder pattern = new StringBuilder();
        for (String name: templateNameList) {
            pattern.append(getPattern(name));
        }
        return pattern;
    }

    public Map<String, String> getAdditionalParameters() {
        return Collections.emptyMap();
    }

    protected String getCsrfToken() {
        // The CSRF header takes precedence over the "X-CSRF-token" parameter.
        String csrfToken = getRequest().getCsrfHeader();
        if (StringUtil.isEmpty(csrfToken)) {
            csrfToken = getRequestParam("X-CSRF-token");
        }

        return csrfToken;
    }

    protected String getSessionToken(String tokenName) {
        IncomingHttpRequest req = getRequest();
        if (req == null) {
            return null;
        }

        // Lookup order is the named cookie, then the "secsign-sessionid" parameter, then the
        // bearer token. Because of the last two fallbacks, every cookie name resolves to the same
        // token when the request carries no cookie of that name.
        String sessionToken = req.getCookieValue(tokenName);
        if (sessionToken == null) {
            sessionToken = this.getRequestParam("secsign-sessionid");
        }

        if (sessionToken == null) {
        	sessionToken = req.getBearerToken();
            if (null != sessionToken ) {
                Logger.logSevere("Received Bearer token.");
            }
        }

        return sessionToken;
    }

    /**
     * gets the name of the cookie containing the secsign-server-session-id
     * @return the name of the cookie containing the secsign-server-session-id
     */
    protected String getSessionCookieName() {
        return "secsign-server-session-id";
    }

    /**
     * Sessions are looked up without a timeout check. Names without an active session are dropped,
     * so the list can be empty.
     */
    protected List<SessionCookie> getSessionCookies() {
        return Stream.of(sessionCookieNames)
                .map(this::getSessionToken)
                .map(sessionId -> {
                    ServerSession serverSession = loadActiveSession(sessionId, false);
                    if (serverSession != null) {
                        return serverSession.getCookie();
                    }
                    return null;
                })
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
    }

    /**
     * Opens a new server session for a SecSign ID which will expire after a certain timeout
     * or which will end with calling {@link ServerSession#endSession()}.
     *
     * @param existingSess The optional existing session to be used with the new SecSign ID
     * @param newLoginId The SecSign ID to open a server session for.
     * @param sessType The initial type of the new session.
     * @param showMessage True to add the session cookie to the response and to make the session
     *                    the current session of this request.
     *
     * @return The new ServerSession object.
     * @throws RestException If the new session could not be opened successfully.
     * @see ServerSession#endSession()
     */
    public ServerSession openSession(ServerSession existingSess, String newLoginId, int sessType, boolean showMessage)
            throws RestException {
        return this.getOrCreateSession(existingSess, newLoginId, sessType, null, null, showMessage);
    }

    /**
     * creates a new login session
     * @param lenc the login source
     * @return the new session
     */
    protected ServerSession openSessionForLogin(LoginSource lenc) throws RestException {
        return getOrCreateSession(null, null, 13, lenc, null, true);
    }

    protected ServerSession openSessionForRequest(SoftkeyDownloadInfo downloadInfo) throws RestException {
        return getOrCreateSession(null, null, 22, null, downloadInfo, true);
    }

    private ServerSession getOrCreateSession(ServerSession existingSess, String newLoginId, int sessType, LoginSource lenc, SoftkeyDownloadInfo downloadInfo, boolean showMessage) throws RestException {
        ServerSession sess;

        if (existingSess != null) {
            // Log in
            String existingId = existingSess.getLoginIdentifier();
            // An existing session keeps its login identifier, and a new ID that differs from it,
            // ignoring case, is rejected. An onboarding session without an identifier takes the
            // new ID instead.
            if (null != existingId && !newLoginId.equalsIgnoreCase(existingId)) {
                throw new RestException("SecSign ID '" + newLoginId + "' of the new login session differs "
                        + "from the SecSign ID '" + existingId + "' in the existing web server session.");
            }

            if (existingSess instanceof OnboardingHandler) {
                if (StringUtil.isEmpty(existingId)) {
                    ((OnboardingHandler) existingSess).setLoginName(newLoginId);
                }
            }

            sess = existingSess;
        } else {
            // Only newly created sessions are bound in the ServiceLocator here. Reused sessions
            // are bound only if the caller does it.
            long tm1 = System.currentTimeMillis();
            sess = getSessionServer().createSession(newLoginId, lenc, downloadInfo, this.getClientAddress(), this.getRequest(), sessType, getOriginHost());
            long tm2 = System.currentTimeMillis();
            Logger.logSevere("Session with ID '" + sess.getSessionIdShort() + "' created in " + (tm2 - tm1) + " milliseconds.");
            ServiceLocator.getInstance().register(ServerSession.class, sess);
        }

        // showMessage controls both the Set-Cookie and whether the session becomes this request's
        // current session.
        if (showMessage) {
            this.addCookie(sess.getCookie());
            this.setServerSession(sess);
        }
        return sess;
    }

    protected Iterator<ServerSession> getSessionIterator(Long orgId) throws RestException {
        if (orgId == null) {
            throw new RestException("Cannot get session iterator. OrgID is null.");
        }
        return getSessionServer().iterateSessions(orgId);
    }

    /**
     * @param sessionId The ID of the session to be retrieved.
     * @param orgId The org ID to use with the session to be retrieved.
     * @return The SecSign ID Server session with the given session ID.
     */
    protected ServerSession findSession(String sessionId, Long orgId) {
        return getSessionServer().findSession(sessionId, orgId);
    }

    /**
     * Binds the current session, if any, under all four service types. A null session is returned
     * unchanged.
     */
    protected ServerSession registerCurrentSession() {
        return registerSession(this.getServerSession());
    }

    protected ServerSession registerSession(ServerSession session) {
        if (session != null) {
            ServiceLocator.getInstance().register(ServerSession.class, session);
            ServiceLocator.getInstance().register(SessionContext.class, session);
            ServiceLocator.getInstance().register(ClientInfo.class, session);
            ServiceLocator.getInstance().register(ExtLdapDirProvider.class, session);
            ServiceLocator.getInstance().register(SignFeatureFlags.class, session);
        }
        return session;
    }

    public ServerSession getServerSession() {
        return serverSession;
    }

    protected void setServerSession(ServerSession session) {
        this.serverSession = session;
    }

    /**
     * resolves active user session by bearer token, http auth, client certificate or by cookies.
     *
     * @return ServerSession
     * @throws RestException
     */
    private ServerSession resolveUserSession(RequestContext rq) throws RestException {
        // Resolution order is basic auth, then bearer token, then TLS client certificate, then
        // cookies. The first source that yields a user wins.
        UserId userId;
        try {
            userId = this.getBasicAuthUser(true);
        } catch (Exception ex) {
            // A failing basic-auth check becomes a 401. In resolveServerSession it is only logged,
            // so the request continues without a session.
            throw new RestException(ex.getMessage(), HttpURLConnection.HTTP_UNAUTHORIZED, ex);
        }
        if (null == userId) {
            try {
                userId = this.getUserIdFromBearer();
            } catch (Exception ex) {
                throw new RestException("Could not get the UserID for the received bearer token.",
                                        HttpURLConnection.HTTP_UNAUTHORIZED, ex);
            }
        }

        // Every user resolved from basic auth or a bearer token must belong to the org of the
        // request host. Otherwise the request fails with 401 and no session is created.
        if (userId != null) {
            if (!userId.getOrgId().equals(this.getOriginHost())) {
                Logger.logError("The OrgId (" + userId.getOrgId() + ") of the pin account does not " +
                                  "match the OrgId of the hostname (" + this.getOriginHost() + ").");
                throw new RestException("The Org of the pin account does not match the Org of the hostname.",
                                        HttpURLConnection.HTTP_UNAUTHORIZED);
            }
            return this.getSessionServer().createUserIdSession(userId, this.getOriginHost());
        }

        // If the connection has been established using an X509 client certificate for TLS client authentication,
        // then create a user session for that client certificate.
        DaoConfig con = this.getConnection();

        if (con.getClientCertificate() != null) {
            Connection conn = null;
            try {
                conn = rq.acquireConnection();
                if (con.hasValidClientCert(null, false, conn)) {

                    Long pid = con.getClientCertUser().getId();

                    if (pid != null) {
                        Person client = DaoFactory.getDao(PersonMapper.class).findPersonByUserId(pid, conn);
                        String clientT = "";
                        if (client != null && (client.getLastName() != null)) {
                            clientT = "\"" + client.getLastName() + "\" ";
                        }
                        Logger.logSevere("Certificate user " + clientT + "(UserId " +
                                pid + ") was successfully authenticated with a TLS client certificate");

                        UserId user = DaoFactory.getDao(UserIdManager.class).getUserIdWithDetails(pid, conn);

                        if (!user.getOrgId().equals(this.getOriginHost())) {
                            Logger.logError("The OrgId (" + user.getOrgId() + ") of the certificate user does not " +
                                    "match the OrgId of the hostname (" + this.getOriginHost() + ").");
                            throw new RestException("The Org of the certificate user does not match the Org of the hostname.",
                                    HttpURLConnection.HTTP_UNAUTHORIZED);
                        }
                        // The transaction is committed before the session is created, so the
                        // lookups above are closed before createUserIdSession runs.
                        rq.commit(conn);
                        return this.getSessionServer().createUserIdSession(user, this.getOriginHost());
                    }
                }

            } catch (Exception ex) {
                rq.rollbackWithError(conn, "Could not process the user certificate given during TLS client auth or could not look up the matching userid", ex);
            } finally {
                rq.release(conn);
            }
        }
        return getCookieSession();
    }

    private ServerSession getCookieSession() throws RestException  {
        ServerSession session = findActiveSessionFromCookies();
        // Only sessions that carry a user are org-checked. A session without a user is returned as
        // is.
        if ((session != null) && (session.getUserId() != null)) {
            UserId sessionUser = session.getUserIdObject();
            if (!sessionUser.getOrgId().equals(this.getOriginHost())) {
                Logger.logError("The OrgId (" + sessionUser.getOrgId() + ") of the user in the " +
                        "active session user does not match the OrgId of the hostname (" + this.getOriginHost() + ").");
                throw new RestException("The Org of the user in the active session user does not match the Org of the hostname.",
                        HttpURLConnection.HTTP_UNAUTHORIZED);
            }
        }
        return session;
    }

    private ServerSession findActiveSessionFromCookies() {
        List<String> cookieNames = CollectionUtils.asList(new String[]{getSessionCookieName()});

        // Extra cookie names are added only for the matching paths. The default session cookie is
        // always tried first, and the first name that yields an active session wins, so the order
        // of these additions matters.
        if (requestPath.isAcmeAuthz() || requestPath.isRestPathContaining("LongTermArchiveAccess")) {
            cookieNames.add("secsign-server-spext-session-id");
            if (RequestContext.current().getLicence().isSpextValAllowed()) {
                cookieNames.add("secsign-server-spextval-session-id");
            }
        }
        if (requestPath.isPortal()) {
            cookieNames.add("secsign-server-portal-session-id");
        }
        if (requestPath.isSamlPath()) {
            cookieNames.add("secsign-saml-session-id");
        }
        if (requestPath.isSamlIdentityBrokerAuthorization()) {
            cookieNames.add("secsign-server-login-onboarding");
        }
        if (requestPath.isLoginOrOnboardingApi()) {
            cookieNames.add("secsign-server-login-onboarding");
            cookieNames.add("secsign-server-enrollment");
            cookieNames.add("secsign-server-signup");
        }

        for (String cookieName : cookieNames) {
            String sessionToken = this.getSessionToken(cookieName);
            if (sessionToken != null) {
                ServerSession session = this.loadActiveSession(sessionToken, true);
                if (session != null) {
                    Long orgId = session.getOrgId();
                    Logger.logSevere("Found an active session for session ID '" + session.getSessionIdShort() +
                            "' from the cookie " + cookieName + " or a Bearer token. " +
                            "The session belongs to '" + session.getUserName() +
                            "' (userIdId: " + session.getUserId() + ", OrgId: " + orgId + ").");
                    return session;
                } else {
                    Logger.logNotice("Did not find an active session for session ID '" + ServerSession.shortenSessionId(sessionToken) +
                                 "' from the cookie " + cookieName + ".");
                }
            }
        }

        // check from URL
        if (requestPath.isRestPath()) {
            String sessionId = requestPath.getSegment("SessionID");
            if (sessionId != null) {
                ServerSession session = this.loadActiveSession(sessionId, true);
                if (session != null) {
                    Long orgId = session.getOrgId();
                    Logger.logSevere("Found an active session for session ID '" + ServerSession.shortenSessionId(sessionId) +
                                       "' from the URL " + StringUtil.truncate(requestPath.toString(), 2048) +
                                       ". The session belongs to '" + session.getUserName() +
                                       "' (userIdId: " + session.getUserId() + ", OrgId: " + orgId + ").");
                    return session;
                } else {
                    Logger.logNotice("Did not find an active session for session ID '" + ServerSession.shortenSessionId(sessionId) +
                                       "' from the URL " + StringUtil.truncate(requestPath.toString(), 2048) + ".");
                }
            }
        }

        if (this.hasRequestParam("requestid")) {
            // The request ID is in the request data. Check if it is an existing session ID.
            return this.loadActiveSession(this.getRequestParam("requestid"), true);
        } else {
            return null;
        }
    }

    /**
     * Only the default session cookie, or the token fallbacks, is used here, with the full timeout
     * check.
     */
    public ServerSession getCurrentSession() {
        String sessionToken = this.getSessionToken("secsign-server-session-id");
        return this.loadActiveSession(sessionToken, true);
    }

    /**
     * Returns a server session from the session cache list if a session with the given session token
     * was found that is still running.
     * If no active session could be found that matches the given session token, null will be returned.
     * If the session was found and checkTimeout is set to true, the client address and user agent are checked
     * and the session's time will be refreshed, so it will expire after the specific session timeout.
     *
     * @param sessionToken The token of the session to be found on the connection.
     * @param checkTimeout Defines if the session should be checked again after it's token has been found.
     * @return The server session object that belongs to the given token.
     */
    protected ServerSession loadActiveSession(String sessionToken, boolean checkTimeout) {
        // Empty tokens and a missing SessionServer both yield null. A session that is found but no
        // longer active is treated as absent.
        if (StringUtil.isEmpty(sessionToken)) {
            return null;
        }

        SessionServer server = getSessionServer();
        if (server == null) {
            return null;
        }

        ServerSession session = server.findSession(sessionToken, getOriginHost());
        if (session != null && session.isActive()) {
            if (checkTimeout) {
                OrgDashboardSettings timeoutCfg = session.getSessionTimeoutConfig();

                // The following address check is done to make sure that a different user does not
                // take the session of a previous logged in user.
                InetAddress reqAddress = this.getClientAddress();
                // With checkTimeout set, a session whose stored client address differs from this
                // request's address is logged, and is ended only when the org's IP-based hijacking
                // prevention setting is on. The IllegalStateException thrown then is unchecked, so
                // callers that catch only RestException, such as the cookie branch of
                // resolveServerSession, let it propagate.
                if (!reqAddress.equals(session.getClientAddress())) {
                    Logger.logWarning("Found active session for ID '" + session.getLoginIdentifier() +
                            "' but the session connection address (" +  session.getClientAddress().getHostAddress() +
                            ") is different from current connection address (" + reqAddress.getHostAddress() + ")");

                    // Make sure to invalidate that session if the predefined server settings have been configured.
                    if (ObjectUtils.isTrue(timeoutCfg.getSessionHijackingPreventionIpAddress())) {
                        session.endSessionIfActive();
                        throw new IllegalStateException("Found active session but the session connection " +
                                "address is different from current connection address.");
                    }
                }

                String reqUserAgent = this.getRequest().getUserAgent();
                // A request without a User-Agent header skips this check. Otherwise the agent is
                // compared with the session's getClientHost value, and the session is ended only
                // when the user-agent prevention setting is on.
                if (reqUserAgent != null && !reqUserAgent.equals(session.getClientHost())) {
                    Logger.logWarning("Found active session for ID '" + session.getLoginIdentifier() +
                            "' but the session user agent (" + session.getClientHost() +
                            ") is different from current connection user agent (" + reqUserAgent + ")");

                    // Make sure to invalidate that session if the predefined server settings have been configured.
                    if (ObjectUtils.isTrue(timeoutCfg.getSessionHijackingPreventionUserAgent())) {
                        session.endSessionIfActive();
                        throw new IllegalStateException("Found active session but the session connection " +
                                "user agent is different from current connection user agent.");
                    }
                }

                // The session is refreshed only when checkTimeout is set. Lookups with false, such
                // as getSessionCookies and findUserCookie, neither touch the session nor run the
                // address and agent checks.
                session.touchSession();
                if (session.hasUserOrSecSignId()) {
                    this.getConnection().setUser(session.getUserIdObject());
                }
            }
            return session;
        } else {
            return null;
        }
    }

    /**
     * Checks if the given SecSign ID exists.
     * @return true if the SecSign ID exists; false if not or if the check failed
     */
    protected boolean checkSecSignIdExists(String secSignId, Connection connection) {
        // Any failure is logged and reported as "does not exist".
        try {
            return DaoFactory.getDao(PasswordService.class).checkSecSignIdExists(secSignId, getOrgId3(), connection);
        } catch (Exception e) {
            Logger.logStackTraceWithMessage(e, "Cannot check if SecSignID '" + secSignId + "' exists in SecPKI.");
            return false;
        }
    }

    /**
     * Auto-commit is turned off only when a transaction is used. The scope is reset in every case,
     * and null is returned when there is no database connection.
     */
    protected Connection openConnection(RequestContext rq) throws SQLException {
        Connection conn = null;

        if (rq.hasConnection() && this.usesDatabaseTransaction()) {
            conn = rq.acquireConnection();
            conn.setAutoCommit(false);
        }

        ServiceLocator.getInstance().reset();
        if (conn != null) {
            ServiceLocator.getInstance().register(Connection.class, conn);
        } else {
            Logger.logInfo("Processing the request '" + StringUtil.truncate(this.requestPath.toString(), 2048) + "' without a database connection.");
        }

        return conn;
    }

    /**
     * Indicates whether the web request should use a database transaction for each request.
     * @return true if a database transaction should be used, false otherwise.
     */
    protected boolean usesDatabaseTransaction() {
        return true;
    }

    @Override
    protected void readBody(IncomingHttpRequest req, InputStream in) throws IOException, ServiceException {
        // POST, PUT (both isPost) and PATCH bodies are read. A body whose media type is not listed
        // below is left unread.
        if (!req.isPost() && !req.isPatch()) {
            return;
        }

        // Read posted data
        String cType = req.getContentType();
        // Spaces are removed before matching, so "application/gzip; secsignmobile=v1" matches the
        // exact string checked below.
        String contentType = (cType == null ? "" : StringUtil.replace(cType, " ", ""));
        String mimeType = HttpMessage.getMimeType(contentType);
        if (mimeType == null) {
            req.readPostBody(in);
        } else {
            if (mimeType.equals("application/x-www-form-urlencoded") ||
                    mimeType.equals("application/json") ||
                    mimeType.equals("application/jose+json") ||
                    contentType.equals("application/gzip;secsignmobile=v1") ||
                    contentType.equals("application/java-serialized-object")) {
                req.readPostBody(in);
            } else if (mimeType.equals("application/xml") || mimeType.equals("text/xml") || mimeType.equals("application/soap+xml")) {
                // The result is discarded. The call is made for the authentication lookup it
                // performs before the XML body is read.
                this.getBasicAuthUser(false);
                req.readPostBody(in);
            } else if (mimeType.equals("multipart/form-data")) {
                // Multi part upload. Authentication is necessary.
                ServerSession session;
                try {
                    session = this.getCookieSession();
                } catch (RestException e) {
                    throw new ServiceException("Multi part upload not availble: " + e.getMessage(), e);
                }
                // A multipart upload needs a session from cookies or from resolveServerSession.
                // Otherwise the body is rejected before it is read.
                if ((session == null) && this.resolveServerSession() == null) {
                    throw new ServiceException("Multi part upload must be authenticated.");
                }
                req.readPostBody(in);
            }
        }
    }

    protected static int getRequestCode(String reqName) {
        // A missing or unregistered request name maps to the logout code 4000.
        if (reqName == null) {
            return 4000; // Logout is used as default
        }

        Integer code = requestCodes.get(reqName);
        if (code == null) {
            return 4000; // Logout is used as default
        } else {
            return code;
        }
    }

    /**
     * HTML clients get a rendered error page, with 404 logged only as a warning. All other clients
     * get a serialized error, with the status also used as the error code.
     */
    public void sendError(int code, String message, boolean requestAuth, Throwable e, Connection connection) {
        if (this.isHtml()) {
            final String logMessage = message + " (sending status '" + code + "' to client " + this.getClientAddress() + ")";
            if (code == 404) {
                Logger.logWarning(logMessage);
            } else {
                Logger.logError(logMessage);
            }

            LoginPage page = LoginRequestFactory.createErrorHandler(code, this, e, connection);
            try {
                // requestAuth adds a Basic challenge header to the error response.
                String auth = (requestAuth ? "Basic realm=SecPKI" : null);
                this.sendErrorMessage(code, page.render().toString(), auth);
            } catch (Exception exc) {
                Logger.logStackTraceWithMessage(exc, "SecSign ID web server connection request process error failed");
            }
        } else {
            String auth = (requestAuth ? "Basic realm=SecPKI" : null);
            this.sendErrorMessage(code, buildDetailedErrorResponse(code, message, code, e), auth);
        }
    }

    /**
     * Performs the necessary processing of the request.
     */
    @Override
    protected void dispatch() {
        // A request carrying state, code and refId together is treated as a signature portal
        // redirect and answered with 303. The state value becomes a path segment of the target
        // URL.
        if ((this.hasRequestParam("state") &&
             this.hasRequestParam("code") &&
             this.hasRequestParam("refId"))) {

            // This call is a signature portal redirect.
            String state = this.getRequestParam("state");

            String targetUrl = UrlBuilder.forOrg(this.getOrgId3())
                    .appendPath("/rest/signatureportal/v1/ui/SignatureProcess/")
                    .appendPath(state)
                    .addParams(new String[]{"RefId", this.getRequestParam("refId"),
                               "Code", this.getRequestParam("code")})
                    .build();
            this.redirect(targetUrl, HttpURLConnection.HTTP_SEE_OTHER, null);
        } else if (this.isGet() || this.isPost()) {
            if (this.getRequestPath().isEmptyPath()) {
                this.handleRequest();
            } else {
                // Scripts, stylesheets and info pages bypass session handling. Any other non-empty
                // path is served as a file.
                if (isInfoPage()) {
                    // Send info pages immediately without session handling
                    serveStaticFile();
                } else if (this.isGet() && this.isHtml() && LoginRequestFactory.isDashboardPath("/" + this.requestPath.getPath())) {
                    this.serveDashboardPath();
                } else {
                    this.serveFile(this.requestPath.getPath());
                }
            }
        } else {
            // Methods other than GET and POST always go to the legacy request handler, whatever
            // the path.
            this.handleRequest();
        }
    }

    /**
     * The dashboard login path shows the login page (the dashboard for a logged in session), the
     * logout path ends the session and shows the logout page (see LoginRequestFactory).
     */
    private void serveDashboardPath() {
        final boolean logout = this.requestPath.getPath().endsWith("Logout");
        RequestContext rq = RequestContext.current();
        Connection conn = null;
        try {
            conn = rq.acquireConnection();
            if (logout) {
                this.logoutSession(getServerSession(), conn);
            }
            this.writeResponse(logout ? LoginRequestFactory.createLogoutHandler(this, conn) : this.createHandler(conn));
            rq.commit(conn);
        } catch (Exception ex) {
            rq.rollback(conn, ex);
            this.sendInternalError(null, ex, conn);
        } finally {
            rq.release(conn);
        }
    }

    @Deprecated
    protected void handleRequest() {
        String secSignId = this.getRequestParam("secsignid");
        String requestId = this.getRequestParam("requestid");
        String reqName = this.getRequestParam("request");
        int reqCode = SecSignIdWebServerRequest.getRequestCode(reqName);
        ServerSession sess = getServerSession();

        // A missing request name becomes reqIndex for HTML clients and reqLogout for all others.
        if (reqName == null) {
            if (this.isHtml()) {
                // The returned HTML will be shown in the browser
                reqName = "reqIndex";
                reqCode = SecSignIdWebServerRequest.getRequestCode(reqName);
            } else if (reqCode != 4000) {
                Logger.logError("Request name is null. Cannot process request '" + reqName + "' for " +
                        "secsignid" + " '" + secSignId + "'");
                this.sendHtml(this.buildErrorResponse(HttpURLConnection.HTTP_FORBIDDEN, "request is null"));
                return;
            } else {
                // Send logout response
                reqName = "reqLogout";
                reqCode = SecSignIdWebServerRequest.getRequestCode(reqName);
            }
        }

        // PUT and PATCH requests without parameters are answered with 500 before any connection is
        // acquired.
        if (this.isPutOrPatch() && this.getParameters().isEmpty()) {
            this.sendHtml(this.buildErrorResponse(HttpURLConnection.HTTP_INTERNAL_ERROR,
                    "An empty POST request is not allowed."));
            return;
        }

        RequestContext rq = RequestContext.current();
        Connection conn = null;
        try {
            conn = rq.acquireConnection();
            // The scope is reset before binding, so services bound by an earlier request on this
            // thread are not reused.
            ServiceLocator.getInstance().reset();
            ServiceLocator.getInstance().register(Connection.class, conn);

            if (!redirectIfNotLoggedIn(sess, reqCode, conn)) {
                if (this.isHtml()) {
                    this.writeResponse(handleRequestCode(sess, reqCode, conn));
                } else {
                    // Non-HTML requests must name a SecSign ID, and with a session it must match
                    // the session's ID, ignoring case, and exist on the ID server.
                    if (secSignId == null) {
                        // Reject the request
                        Logger.logError("secsignid name is null. Cannot process request '" + reqName + "'");
                        // Rejections in this block return before rq.commit. The connection is
                        // still released in the finally block.
                        this.sendHtml(this.buildErrorResponse(HttpURLConnection.HTTP_FORBIDDEN, "secsignid is null"));
                        return;
                    } else {
                        Logger.logInfo("Processing request '" + reqName + "' " +
                                "(request code " + reqCode + ") for SecSign ID '" + secSignId + "' in session '" + sess + "'.");
                        if (sess != null) {
                            // Make sure that the SecSign ID of the request matches the sessions SecSign ID
                            String sessSecSignId = sess.getLoginIdentifier();
                            if (sessSecSignId == null) {
                                Logger.logError("Session does not contain any value for SecSign ID");
                                this.sendHtml(this.buildErrorResponse(HttpURLConnection.HTTP_FORBIDDEN,
                                        ErrorCatalog.format(getLanguageCode(), 50006007)));
                                return;
                            } else if (!sessSecSignId.equalsIgnoreCase(secSignId)) {
                                Logger.logError("SecSign ID from header '" + secSignId +
                                        "' does not match sessions SecSign ID '" + sessSecSignId + "'.");
                                this.sendHtml(this.buildErrorResponse(HttpURLConnection.HTTP_FORBIDDEN,
                                        ErrorCatalog.formatPair(getLanguageCode(), 50006008, secSignId, sessSecSignId)));
                                return;
                            } else if (!checkSecSignIdExists(sess.getLoginIdentifier(), conn)) {
                                Logger.logError("SecSign ID '" + sess.getLoginIdentifier() + "' could not be found on ID server.");
                                this.sendHtml(this.buildDetailedErrorResponse(HttpURLConnection.HTTP_INTERNAL_ERROR,
                                                                              "There is no SecSign ID '" + sess.getLoginIdentifier() + "'",
                                                                              -1, sess.getLoginIdentifier()));
                                return;
                            }
                        }

                        if (requestId != null && sess != null) {
                            // Make sure that the authentication session id from the session
                            // is the same provided in the request

                            long authSessId = sess.getAuthSessionId();
                            if (authSessId == 0) {
                                Logger.logError("Session does not contain an authentication session id");
                                this.sendHtml(this.buildErrorResponse(HttpURLConnection.HTTP_FORBIDDEN,
                                        "session has no authentication session id"));
                                return;
                            }

                            // When the parameter is missing or not a number the value stays 0.
                            // Since the session's ID is nonzero here, such requests are rejected
                            // as a mismatch.
                            long authSessIdWC = 0;
                            try {
                                authSessIdWC = Long.parseLong(this.getRequestParam("authsessionid"));
                            } catch (Exception ex) {
                                Logger.logStackTraceWithMessage(ex, "Couldnt parse authentication session id from http request header: " + ex.getMessage());
                            }
                            if (authSessId != authSessIdWC) {
                                Logger.logError("Authentication session id from header does not match sessions authentication session id.");
                                this.sendHtml(this.buildErrorResponse(HttpURLConnection.HTTP_FORBIDDEN,
                                        "mismatch of authentication session id in header and session"));
                                return;
                            }
                        }

                        Map<String, Object> response = this.processRequest(sess, reqCode, conn);
                        if (response != null && response.get("error") != null) {
                            this.sendHtml(this.buildErrorResponse(HttpURLConnection.HTTP_INTERNAL_ERROR, (String) response.get("error")));
                        } else {
                            this.sendHtml(this.serializeResponse(response));
                        }
                    }
                }
            }
            rq.commit(conn);
        } catch(Exception ex) {
            rq.rollback(conn, ex);
            if (this.isHtml()) {
                if (ex instanceof RestException) {
                    this.addMessage(((RestException)ex).formatMessage(true, getLanguageCode()));
                } else {
                    this.addMessage(ErrorCatalog.formatArgs(getLanguageCode(), 50006001, new String[]{ex.getMessage()}));
                }

                // Show the regular page if the session is still open, otherwise log out
                if (sess != null && sess.hasUserOrSecSignId() && sess.isActive()) {
                    this.writeResponse(this.createHandler(conn));
                } else {
                    this.writeResponse(this.logoutSession(sess, conn));
                }
            } else {
                if (ex instanceof RestException) {
                    final RestException ssiwe = (RestException)ex;
                    this.sendHtml(this.buildDetailedErrorResponse(HttpURLConnection.HTTP_INTERNAL_ERROR,
                                                                  ssiwe.formatMessage(true, getLanguageCode()),
                                                                  ssiwe.getCode(), ssiwe));
                } else {
                    this.sendHtml(this.buildErrorResponse(HttpURLConnection.HTTP_INTERNAL_ERROR, "Error during processing request: " + ex.getMessage()));
                }
            }
        } finally {
            rq.release(conn);
        }
    }

    /**
     * Redirect user to global login path if the request is no login request and global login is enabled.
     */
    @Deprecated
    protected boolean redirectIfNotLoggedIn(ServerSession serverSess, int reqCode, Connection conn) {
        // The global IdP is tried only when there is no session. A successful redirect ends the
        // request.
        if (serverSess == null) {
            boolean result = tryGlobalIdpLogin(this.requestPath.getPath(), this.requestPath.getQuery(), this.getOrgId3(), conn);
            if (result) {
                return result;
            }
        }

        // An index request without an active, logged-in session is sent to the login page with
        // 303.
        if (reqCode == 1000 && (serverSess == null || !serverSess.isActive() || !serverSess.hasUserOrSecSignId())) {
            // Go to login page
            this.redirect(LoginRequestFactory.getLoginPath(), HttpURLConnection.HTTP_SEE_OTHER, null);
            return true;
        }

        // Show regular page
        return false;
    }

    private String getGlobalIdpRedirect(Long orgId, Connection conn) {
        Logger.logSevere("Initialize global Identity Provider redirect");

        // SAML
        SamlIdentityProv idp = null;
        try {
            idp = DaoFactory.getDao(SamlIdentityProvDao.class).findByOrgId(orgId, conn);
        } catch (ServiceException e) {
            Logger.logSevere("Could Not Find the Saml Identity Provider configured as global IDP.");
        }
        // When a SAML IdP is configured, this method always returns from this branch, either with
        // the SAML URL or the login path, so OIDC is never tried.
        if (idp != null) {
            if (RequestContext.current().getLicence().isSamlAllowed()) { // Allow SAML
                Logger.logSevere("Global redirect with SAML Identity Provider '" + idp.getName() + "'");

                String redirectTarget = getRedirectUrl();
                // A redirect target that mentions DashboardLogout is dropped, so the user does not
                // land on the logout page right after signing in.
                String lastRedirect = (redirectTarget == null || redirectTarget.isEmpty()
                        || redirectTarget.contains("DashboardLogout")) ? null : redirectTarget;

                try {
                    return SamlRequestBuilder.buildRedirectUrl(SamlRequestBuilder.buildSamlRequest(idp, orgId), lastRedirect, orgId,
                            idp.getSsoUrl(), idp.getName(), false, null);
                } catch (IOException | ServiceAccessException e) {
                    Logger.logSevere("An Error excepted during generating the encoded SAML Request: " + e);
                    return LoginRequestFactory.getLoginPath();
                }
            } else {
                Logger.logSevere("SAML IdP is configured for global login, but using SAML IdP is not enabled in the licence.");
                return LoginRequestFactory.getLoginPath();
            }
        }
        Logger.logSevere("No global SAML Identity Provider found");

        // OIDC
        OidcIdentityProv oidcIdp = null;
        // Only the first global login setting is used. An empty list raises an exception here,
        // which is logged as no OIDC IdP.
        try {
            GlobLoginSettingDao globLoginSettingDao = DaoFactory.getDao(GlobLoginSettingDao.class);
            List<GlobLoginSetting> glsList = globLoginSettingDao.findByOrgId(orgId, conn);
            GlobLoginSetting gls = glsList.get(0);
            Long id = gls.getIdentityProviderId();
            oidcIdp = ServiceLocator.getInstance().getService(OidcSpConfigService.class)
                    .getSpProvider(orgId, id);
        } catch (Exception e) {
            Logger.logSevere("Could Not Find the OIDC Identity Provider configured as global IDP.");
        }
        if (oidcIdp != null) {
            if (RequestContext.current().getLicence().isOidcAllowed()) { // Allow OIDC
                OidcRequest oidcRequest = new OidcRequest(oidcIdp.getName(), orgId);
                try {
                    Logger.logSevere("Global redirect with OIDC Identity Provider '" + oidcIdp.getName() + "'");
                    return oidcRequest.buildAuthorizationUrl(null, conn);
                } catch (OidcAuthUrlException e) {
                    Logger.logStackTraceWithMessage(e, "Could not resolive the Authorization URL of the identity Provider '"
                            + oidcIdp.getName()
                            + "'.");
                }
            } else {
                Logger.logSevere("OIDC IdP is configured for global login, but using OIDC IdP is not enabled in the licence.");
                return LoginRequestFactory.getLoginPath();
            }
        }
        Logger.logSevere("No global OIDC Identity Provider found");

        return null;
    }

    protected boolean tryGlobalIdpLogin(@NotNull final String path,
                                        final String query,
                                        final @NotNull Long orgId,
                                        Connection conn) {

        Logger.logSevere("Check if IDP global Login is enabled for org " + orgId);

        String redirectUrl = getGlobalIdpRedirect(orgId, conn);

        // An empty or null redirect URL means global login is off for this org.
        if (StringUtil.isEmpty(redirectUrl)) {
            return false;
        }

        final String username = MapUtils.getFirstString(HttpUrl.parseQuery(query), "username");

        if (StringUtil.isNotEmpty(username)) {
            try {
                SecSignID secSignId = ServiceLocator.getInstance().getService(SecSignIdProvider.class).getSecSignIdForUsername(username, orgId, false);
                // A known user opts out of the global redirect when the user has no origin type
                // and no recorded uses, or when the origin type is not restricted. Lookup errors
                // are only logged, and the redirect still happens.
                if (secSignId != null) {
                    if (secSignId.getUserOriginTypeId() == null) {
                        if (DaoFactory.getDao(SecSignIdUseDao.class).count(secSignId.getId(), conn) < 1) {
                            return false;
                        }
                    } else {
                        if (!UserOriginType.isRestrictedOrigin(secSignId.getUserOriginTypeId())) {
                            return false;
                        }
                    }
                }
            } catch (RestException | SQLException e) {
                Logger.logStackTrace(e);
            }

        }

        // The original path and query are kept in a cookie so they can be restored after the
        // external login.
        redirect(redirectUrl, HttpURLConnection.HTTP_SEE_OTHER, Collections.singletonList(new SessionCookie(
                "secsign-target-path", UrlBuilder.joinPathAndQuery(path, query))));

        return true;
    }

    /**
     * Handles the request with the given request code and returns the handler for the server page
     * @param serverSess The server session
     * @param reqCode The request code
     * @return the handler or null if a redirect was sent
     * @throws RestException If an error occured during request processing.
     */
    @Deprecated
    protected HtmlPage handleRequestCode(ServerSession serverSess, int reqCode, Connection conn) throws RestException {
        switch (reqCode) {
            // For a confirmed user, a redirect is sent and null is returned, which tells the
            // caller that no page needs rendering.
            case 1000: {
                // Display and process login page
                if (serverSess != null &&
                        serverSess.isActive() &&
                        serverSess.hasUserOrSecSignId() &&
                        serverSess.getUserConfirmation() != null &&
                        UserConfirmationCheck.isUserConfirmed(serverSess.getUserConfirmation(), conn)) {
                    this.redirect("/rest/v1/UserConfirmation", HttpURLConnection.HTTP_SEE_OTHER, null);
                } else {
                    return this.createHandler(conn);
                }
                break;
            }
            // Every code other than the index code ends the session.
            default: {
                return logoutSession(serverSess, conn);
            }
        }
        return null;
    }

    /**
     * Unknown codes return null instead of a response map.
     */
    @Deprecated
    protected Map<String, Object> processRequest(ServerSession serverSess, int reqCode, Connection conn) throws RestException {
        // Response will be processed according to reqCode and session state
        switch (reqCode) {
            case 4000:  {
                return this.handleLogoutRequest(serverSess, conn);
            }
            case 10001:  {
                return this.buildMobileAuthResponse(conn);
            }
            case 10002: {
                return this.getAuthSessionState(serverSess, conn);
            }
            case 10003: {
                return this.cancelAuthSession(serverSess, conn);
            }
            default: {
                break;
            }
        }

        return null;
    }

    @Deprecated
    private final Map<String, Object> handleLogoutRequest(ServerSession serverSess, Connection connection) {
        this.logoutSession(serverSess, connection);
        return Collections.emptyMap();
    }

    /**
     * Sends the error page for an internal server error.
     * @param errorMsg The error message to be added to the messages; may be null.
     * @param t The cause of the error.
     * @param conn The database connection.
     */
    protected void sendInternalError(String errorMsg, Throwable t, Connection conn) {
        if (StringUtil.isNotEmpty(errorMsg)) {
            this.addMessage(errorMsg);
        }
        this.sendTextStatus(HttpURLConnection.HTTP_INTERNAL_ERROR, LoginRequestFactory.createErrorHandler(HttpURLConnection.HTTP_INTERNAL_ERROR, this, t, conn).render());
    }

    /**
     * builds the redirection url to the redirect url attached to the oidc call and adds the authorization token.
     * @param oidcSession session containing the OIDC params
     * @return redirection url containing the oauth authorization code
     * @throws OAuthException if the login of this secsid at this client is not allowed.
     */
    protected String buildOidcAuthorizationRedirect(OidcSession oidcSession, Connection conn) throws OAuthException {
        // The value later sent as the state parameter is taken from getRedirectUri. When it is
        // null, no state is appended.
        String stateTransf = oidcSession.getRedirectUri(); // this field can also be null
        OidcClient clientTransf = oidcSession.getOidcClient();
        String issuerTransf = oidcSession.getIssuer();
        String sessionstateTransf = oidcSession.getState();
        String nonceTransf = oidcSession.getNonce();
        String loginName = oidcSession.getLoginIdentifier();

        // Check if for the SecSignID an authorization code is permitted to be generated for a log-in at the OIDC client.
        Logger.logSevere("Check permissions of SecSignID '" + loginName + "' to generate an OAuth authorization code.");
        final OidcClientAuthorizer authorizer = new OidcClientAuthorizer(RequestContext.current(), getRequestContext());
        try {
            // The SecSign ID must be permitted for this OIDC client. A database failure is
            // reported as an OAuthException as well.
            if (!authorizer.isAuthorizationAllowed(clientTransf.getId().longValue(),
                                                   loginName,
                                                   oidcSession.getOrgId(),
                                                   conn)) {
                throw new OAuthException("The SecSign ID '" + loginName + "' is not allowed to have an " +
                                               "OAuth authorization code generated for a log-in at the OIDC " +
                                               "client with ID " + clientTransf.getId() + ".",
                                               3) ;
            }
        } catch (ServiceException e) {
            throw new OAuthException("Could not check in the database if the SecSign ID '" + loginName + "' " +
                                           "is allowed to have an OAuth authorization code generated for a log-in " +
                                           "at the OIDC client with ID " + clientTransf.getId() + ".",
                                           3, e);
        }

        final AuthSession authSession = oidcSession.getAuthSession();
        // Stays null when the OIDC session has no authentication session.
        final Boolean persistent = authSession == null ? null : Boolean.valueOf(authSession.isPersistent());

        // redirect_uri?code=<AuthCode>&state=<State>
        final OAuthSession authSessionToken = RandomBytes.getInstance().createAuthCode(loginName,
                                                                                       issuerTransf,
                                                                                       sessionstateTransf,
                                                                                       nonceTransf,
                                                                                       clientTransf,
                                                                                       persistent,
                                                                                       oidcSession.getLdapDirOrgId());
        String redirectUrl = clientTransf.getRedirectUri();
        // The code is appended with '&' when the client URL already has a query, and with '?'
        // otherwise. For example, "/cb" becomes "/cb?code=C" and "/cb?x=1" becomes
        // "/cb?x=1&code=C".
        if (redirectUrl.indexOf('?') > 0) {
            redirectUrl = redirectUrl + '&';
        } else {
            redirectUrl = redirectUrl + ('?');
        }
        redirectUrl  = redirectUrl  + "code=" + authSessionToken.getAuthCode().getValue();

        if (null != stateTransf) {
            redirectUrl = redirectUrl + "&state=" + stateTransf; // state = optional String. recommended. Can be anything.
        }

        Logger.logInfo("SecSign ID with the external GUID " + issuerTransf + " has authenticated. " +
                "Redirecting the browser to '" + clientTransf.getRedirectUri() + "' as specified in the OpenID Connect Authorize request.");

        return redirectUrl;
    }


    /**
     * Creates a new authentication session for the given SecSign ID.
     *
     * @param secSignId The SecSign ID to create the authentication session for.
     * @param service The name of the service using the SecSign ID.
     * @param serviceid The host of the service without protocol information.
     * @param apiMethod The name of the API method.
     * @param plugin The name of the plugin.
     * @param showAccessPass
     * @param showCancel
     * @param isVamAuthentication
     * @param authRequest
     * @param deviceType
     * @param serviceCategories The list of service categories of the service using the SecSign ID.
     * @param registrationCareerTypes The registration career types to be used for registration the user.
     *
     * @return The authentication session
     *
     * @throws RestException If the auth. session could not be successfully created.
     */
    protected AuthSession createAuthSession(String secSignId, String service, String serviceid,
            String apiMethod, String plugin, boolean showAccessPass, boolean showCancel, boolean isVamAuthentication,
            AuthSessionRequest authRequest, int deviceType, List<String> serviceCategories, List<TwoFactorAuthAction> registrationCareerTypes, Connection conn) throws RestException {
        IncomingHttpRequest request = this.getRequest();
        AuthSessionResult authSessionResult;

        // The ID is trimmed and lower-cased before the service call, so " Abc " is sent as "abc".
        if (secSignId != null) {
            secSignId = secSignId.trim().toLowerCase();
        }

        InetAddress clientAddr = this.getClientAddress();
        InetAddress remoteAddr = this.getRemoteAddress();

        try {
            authSessionResult = getAuthService().createAuthSession(secSignId,
                                                                   this.getOriginHost(),
                                                                   request.getUserAgent(),
                                                                   clientAddr,
                                                                   service,
                                                                   serviceid,
                                                                   remoteAddr,
                                                                   apiMethod,
                                                                   plugin,
                                                                   showAccessPass,
                                                                   showCancel,
                                                                   isVamAuthentication,
                                                                   authRequest,
                                                                   deviceType,
                                                                   serviceCategories,
                                                                   registrationCareerTypes,
                                                                   conn);
        } catch (EmailPatternException e) {
            int errorCode;
            String params[] = null;
            // Service error codes are translated to RestException codes. Unlisted codes get the
            // generic default, and two of the cases also pass message arguments.
            switch (e.getErrorCode()) {
            case 2:
                errorCode = 2000000;
                params = new String[] { secSignId };
                break;

            case 9:
                errorCode = 2000009;
                break;

            case 11:
                errorCode = 2000007;
                break;

            case 18:
                errorCode = 2000008;
                break;

            case 22:
                errorCode = 2000006;
                break;

            case 37:
                errorCode = 2000010;
                params = new String[] {secSignId, service};
                break;

            default:
                errorCode = 9000000;
                break;
            }
            throw new RestException("Could not create authentication session for " + secSignId + ": " + e.getMessage(), errorCode, params, e);
        } catch (Exception ex) {
            throw new RestException("Could not create authentication session for " + secSignId + ": " + ex.getMessage(), HttpURLConnection.HTTP_INTERNAL_ERROR, ex);
        }

        // An error in the result is thrown with code 2000006. buildMobileAuthResponse turns that
        // code into an "error" entry instead of rethrowing it.
        if (authSessionResult.hasError()) {
            String msg = authSessionResult.getErrorMessage();
            throw new RestException(msg, 2000006);
        }

        return authSessionResult.getAuthSession();
    }

    /**
     * Opens a session for a new authentication session of the given SecSign ID
     * or uses the given existing session.
     *
     * @param sess The current session. If null a new session will be created.
     * @param secSignId The SecSign ID whose authentication session should be handled now.
     * @param service The name of the service using the SecSign ID.
     * @param serviceid The host of the service without protocol information.
     * @param apiMethod The name of the API method.
     * @param plugin The name of the plugin.
     * @param isAutoCreate
     * @param isVamAuthentication
     *
     * @return The server session owning the new authentication session
     *
     * @throws RestException If the auth. session could not be successfully created.
     */
    protected ServerSession createLoginSession(ServerSession sess, String secSignId, String service, String serviceid,
                                               String apiMethod, String plugin, boolean isAutoCreate, boolean isVamAuthentication, Connection conn) throws RestException {
        AuthSession as = createAuthSession(secSignId, service, serviceid, apiMethod, plugin, isAutoCreate, isVamAuthentication, false, null, 0, null, null, conn);
        Logger.logInfo("Got authentication session '" + as.getId() + " which will expire at " + as.getExpirationDate() + ".");

        // A new session gets type 1, while an existing session keeps its own type.
        int sessType = 1;
        if (sess != null) {
            sessType = sess.getSessionType();
        }
        ServerSession serverSess = openSession(sess, secSignId, sessType, true);
        serverSess.setAuthSession(as);
        // Without icon data the authentication session is suspended, but the server session is
        // still returned to the caller.
        if (as.getIconData() == null) {
            // The icon could not be loaded. Hence, the authentication session is suspended.
            Logger.logError("No icon data could be found. the authentication session "
                    + "with ID " + as.getId() + " is invalid and will be suspended. "
                    + "the user cannot authenticate the auth session.");
            if (serverSess.getAuthSession() != null) {
                try {
                    getAuthService().suspendAuthSession(serverSess.getAuthSessionId(),
                                                        this.getClientAddress(),
                                                        apiMethod,
                                                        this.getOriginHost(),
                                                        conn);
                } catch (EmailPatternException e) {
                    Logger.logError("Cannot cancel authentication of existing " +
                            "session for '" + serverSess.getLoginIdentifier() + "'. Cancel authentication session anyway.");
                    throw new RestException(e.getMessage(), 2000002, e);
                }
            } else {
                Logger.logError("Session '" + serverSess.getSessionIdShort() + "' does not own an authentication session");
            }
        }
        return serverSess;
    }

    /**
     * Performs a ReqRequestAuthSession (10001) request for the SecSign ID of the request.
     *
     * @return A map containing the data of the new authentication session or
     *         an error entry if an authentication session already exists.
     * @throws RestException If the auth. session could not be successfully issued
     *         by the SecPKI.
     */
    @Deprecated
    protected Map<String, Object> buildMobileAuthResponse(Connection connection) throws RestException {
        // Create a new authentication session
        IncomingHttpRequest request = this.getRequest();
        String secSignId = request.getStringParam("secsignid");
        if (secSignId != null) {
            secSignId = secSignId.trim().toLowerCase();
        }
        Map<String, Object> response = new HashMap<>();
        try {
            // Missing service name and address fall back to defaults, so the response always
            // contains both keys.
            String nonNullServerName = request.getStringParam("servicename");
            if (nonNullServerName == null) {
                nonNullServerName = "SecSign ID Server";
            }
            String nonNullServiceId = request.getStringParam("serviceaddress");
            if (nonNullServiceId == null) {
                nonNullServiceId = "";
            }

            String apiMethod = request.getStringParam("apimethod");
            String plugin = request.getStringParam("pluginname");

            boolean showAccessPass = true;
            // Access passes are shown unless the parameter is given. Any value other than "true",
            // ignoring case, turns them off.
            String value = request.getStringParam("showaccesspass");
            if (value != null) {
                showAccessPass = Boolean.parseBoolean(value);
            }

            ServerSession serverSess = this.createLoginSession(null, secSignId, nonNullServerName, nonNullServiceId, apiMethod, plugin, showAccessPass, true, connection);

            AuthSession authSess =  serverSess.getAuthSession();
            byte[] iconData = authSess.getIconData();
            String base64IconData = new String(Base64Util.encode(iconData, false), StandardCharsets.UTF_8);

            response.put("secsignid", secSignId);
            response.put("servicename", nonNullServerName);
            response.put("serviceaddress", nonNullServiceId);
            response.put("authsessionid", authSess.getId());
            response.put("authsessionstate", authSess.getState());
            response.put("authsessionicondata", base64IconData);
            response.put("requestid", serverSess.getSessionId());
            final UrlFactory urlCreator = RequestContext.current().getUrlBuilder();
            final String srvIdUrl = urlCreator.buildUrl(authSess.getServerId()).toString();
            response.put("idserverurl", srvIdUrl);
        } catch (RestException ex) {
            // Only errors with code 2000006 are returned as an "error" entry. All other
            // RestExceptions propagate.
            if (ex.getCode() == 2000006) {
                response.put("error", ex.formatMessage(true, this.getLanguageCode()));
            } else {
                throw ex;
            }
        } catch (Exception e) {
            throw new RestException("SecSignID connection mobil auth error during processing request for " + secSignId + ": " + e.getMessage(), e);
        }

        return response;
    }

    /**
     * Returns the state of the authentication session of the given server session.
     * @param sess the server session to get the authentication session state of.
     * @return A map containing the authentication session ID and state, and a message
     *         if the authentication session has ended; an error entry if the session is null.
     * @throws RestException If an error occured while getting the current state
     */
    @Deprecated
    protected Map<String, Object> getAuthSessionState(ServerSession sess, Connection connection) throws RestException {
        Map<String, Object> response = new HashMap<>();

        if (sess == null) {
            response.put("error", "session is null. Therefore the request " +
                    "'ReqGetAuthSessionState' cannot be processed.");
            return response;
        }

        String secSignId = sess.getLoginIdentifier();
        long authSessionId = sess.getAuthSessionId();
        try {
            Logger.logInfo("Retrieving the state of the authentication session '" + authSessionId +
                    "' of SecSign ID '" + secSignId + "'.");
            String errMessage = null;
            AuthSessionStatus stat = getAuthService().getSessionState(authSessionId, sess.getOrgId());
            int stateCode = stat.getState();

            Logger.logInfo("Authentication session '" + authSessionId + " has state "
                    + AuthSessionStatus.getName(stateCode) + " (" + stateCode + ").");

            boolean endSess = false;
            // The ended states named by the messages below end the server session only when it has
            // no logged-in user. The expired states end it only if it is active and has no user.
            switch (stateCode) {
            case 3:
                String actLogin = stat.getActualUserName();
                if (null != actLogin) {
                    Logger.logInfo("The actual user name of the SecSign ID alias '" + secSignId + "' "
                            + "is '" + actLogin + "'.");
                    // Update the user name of the authentication session
                    sess.getAuthSession().setUserName(actLogin);
                }
                response.put("secsignid", actLogin);
                break;

            case 4:
                endSess = true;
                errMessage = "You have denied the access pass.";
                break;

            case 5:
                endSess = true;
                errMessage = "The SecSign ID Server has retracted the access pass for security reasons.";
                break;

            case 6:
                endSess = true;
                errMessage = "Session was canceled.";
                break;

            case 2:
            case 8:
                if (!sess.hasUserOrSecSignId()) {
                    sess.endSessionIfActive();
                }
                errMessage = "Auth session is expired";
                break;

            default:
                break;
            }

            if (endSess && !sess.hasUserOrSecSignId()) {
                sess.endSession();
            }

            response.put("authsessionid", authSessionId);
            response.put("authsessionstate", stateCode);
            if (errMessage != null) {
                response.put("message", errMessage);
            }

            Logger.logInfo("The state of the authentication session '" + authSessionId +
                    "' of '" + secSignId + "' is " +
                    AuthSessionStatus.getName(stateCode) +
                    " (authSessionState=" + stateCode + ")");
        } catch (Exception e) {
            throw new RestException("Could not get the authentication session state for " +
                    secSignId + ": " + e.getMessage(), 2000004, e);
        }
        return response;
    }

    /**
     * Performs a ReqCancelAuthSession (10003) request for the given server session.
     * @param sess the server session containing the SecSign ID to cancel the
     *        authentication session of.
     *
     * @return A map containing the authentication session ID and the new state
     *         or an error entry if the session is null.
     *
     * @throws RestException If an error occured while canceling the pending
     *         authentication session
     */
    @Deprecated
    protected Map<String, Object> cancelAuthSession(ServerSession sess, Connection connection) throws RestException {
        Map<String, Object> response = new HashMap<>();
        if (sess == null) {
            response.put("error", "session is null. Therefore the request " +
                    "'ReqCancelAuthSession' cannot be processed.");
            return response;
        }
        long authSessionId = sess.getAuthSessionId();
        String secSignId = sess.getLoginIdentifier();
        String apiMethod = this.getRequest().getStringParam("apimethod");
        try {
            Logger.logInfo("Canceling the authentication session '" + authSessionId
                    + "' of SecSignID '" + secSignId + "'.");
            int state = 0;
            // To prevent cancel of a session in undefined state
            try {
                state = getAuthService().getSessionState(authSessionId, sess.getOrgId()).getState();
                Logger.logInfo("Got session state " + state + " before " + "canceling");
            } catch (Exception ex) {
                Logger.logInfo("Error checking state of auth session " + "before canceling: " + ex.getMessage());
            }

            // Do not throw exception here, but go ahead and end servers session
            if (state == 1 || state == 7) {
                getAuthService()
                        .cancelAuthSession(authSessionId, this.getClientAddress(), apiMethod, sess.getOrgId(), connection);
            }

            sess.endSession();

            response.put("authsessionid", authSessionId);
            response.put("authsessionstate", 6);
        } catch (Exception e) {
            throw new RestException("Cannot cancel the authentication " +
                    "session for " + secSignId + ": " + e.getMessage(), 2000002, e);
        }

        return response;
    }


    /**
     * Writes the given response to the client.
     *
     * @param response The response.
     */
    protected void writeResponse(HtmlPage response) {
    	// A raw pattern is sent as is. Otherwise the rendered text is sent, and a null handler
    	// produces an empty HTML body.
    	if (response != null) {
    		final HttpContent patternData = response.getPattern();
    		if (null != patternData) {
    			this.sendContent(HttpURLConnection.HTTP_OK, patternData, false, true);
    		} else {
    			this.sendText(response.render());
    		}
    	} else {
    		sendHtml("");
    	}
    }

    private final void serveStaticFile() {
        RequestContext rq = RequestContext.current();
        // Static files are refused with 503 when no database connection is available, because the
        // page handlers need one.
        if (!rq.hasConnection()) {
            this.sendErrorMessage(503, "no database connection", null);
            return;
        }

        String pathname = requestPath.getPath();
        Connection connection = null;
        try {
            connection = openConnection(rq);
            HtmlPage handler;

            if (pathname.endsWith(".js")) {
                handler = new CachedPage(this, pathname, connection);
            } else if (pathname.endsWith(".css")) {
                handler = new OrgThemeCssPage(this, pathname, connection);
            } else {
                handler = new LoginPage(this, pathname, connection);
            }

            // Stale handlers are sent as no-store, and cached is always false here.
            final boolean noStore = handler.isStale();
            final boolean cached = false;
            final HttpContent content;
            if (handler.getPattern() != null) {
                content = handler.getPattern();
            } else {
                final byte[] bytes = handler.render().toString().getBytes(getCharset());
                content = new HttpContent(bytes, null, pathname);
            }

            sendContent(HttpURLConnection.HTTP_OK, content, noStore, cached);

            rq.commit(connection);
        } catch (Exception e) {
            // Any failure is rolled back and answered as a missing file, not as a server error.
            rq.rollback(connection, e);
            sendNotFound(pathname);
        } finally {
            rq.release(connection);
        }
    }

	protected HtmlPage logoutSession(ServerSession serverSess, Connection connection) {
		if (serverSess != null) {
            // Name and ID are read before endSession so they can still be logged afterwards.
            String loginName = serverSess.getLoginIdentifier();
            String sessionId = serverSess.getSessionIdShort();
			serverSess.endSession();
			Logger.logInfo("Logged out SecSign ID '" + loginName + "'. Ended session '" + sessionId + "'."
                    + (this.hasMessages() ? " message=" + this.peekMessage() : ""));
		}

		return createHandler(connection);
    }

    /**
     * Creates an error response with the given status code and message.
     */
    protected String buildErrorResponse(int sc, String message) {
        return buildDetailedErrorResponse(sc, message, -1, null);
    }

    /**
     * Creates an error response with the given status code and message.
     * Additionally, the entity that caused the error is added.
     *
     * @param sc The status code of the error.
     * @param message The message to show for the error.
     * @param errCode The code identifying the error.
     * @param errEntity The api entity the error is linked to.
     *
     * @return The serialized error response.
     */
    protected String buildDetailedErrorResponse(int sc, String message, int errCode, Object errEntity) {
        // "error" holds the HTTP status and "errorcode" holds the application code, which is -1
        // when there is none. Fields of an attached exception object are merged into the same map
        // and can replace these keys.
        Map<String, Object> response = new HashMap<String, Object>(3);
        response.put("error", sc);
        response.put("errormsg", message);
        response.put("errorcode", errCode);
        response.put("errorentity", errEntity);
        if (errEntity instanceof RestException) {
            final Object errObj = ((RestException)errEntity).getObject();
            if (errObj != null) {
                if (errObj instanceof BusinessObject) {
                    response.putAll(BaseDao.toMap((BusinessObject)errObj, true, true));
                } else if (errObj instanceof BaseTransferObject) {
                    response.putAll(BaseTransferObject.toMap((BaseTransferObject)errObj, true));
                } else {
                    response.put("errorobject", errObj);
                }
            }
        }
        return this.serializeResponse(response);
    }

    /**
    * Serializes the given response map as JSON, XML or plain text depending on the response type.
    *
    * @param response The Map object to be sent to the client.
    * @return the serialized response; an empty string if there was not enough memory
    */
   protected String serializeResponse(Map<String, Object> response) {
       try {
           return formatResponse(response, 0);
       } catch (OutOfMemoryError err) {
           Logger.logStackTraceWithMessage(err, "Cannot build response");
           return "";
       }
   }

    private final String formatResponse(Map<String, Object> response, int recursionLevel) {
        StringBuilder buffer = new StringBuilder();

        boolean asXML = isXml();
        boolean asJSON = isJson();
        boolean asCSV = isPlainText();
        // XML is used when no other format was requested.
        if (!asCSV && !asJSON && !asXML) {
            asXML = true;
        }

        // JSON
        if (asJSON) {
            // Special case: array response
            if (response != null && response.size() == 1) {
                Map.Entry<String, Object> entry = response.entrySet().iterator().next();
                if (entry.getKey().equals("_list") && entry.getValue() instanceof List) {
                    return JsonUtil.toJsonArray((Collection<?>)entry.getValue());
                }
            }

            return JsonUtil.toJson(response);
        }

        // serialize to CSV/XML
        StringBuilder indent = new StringBuilder();
        for (int i = 0; i < recursionLevel; i++) {
            indent.append("    ");
        }
        // The XML declaration and the response root are written only at the outermost level.
        // Nested maps reuse this method without them.
        if (asXML && recursionLevel == 0) {
            buffer.append("<?xml version=\"1.0\" encoding=\"").append(this.getCharset()).append("\"?>\r\n");
            buffer.append("<").append("response").append(">\r\n");
        }

        if (response != null) {
            for (Iterator<String> it = response.keySet().iterator(); it.hasNext(); ) {
                final String key = it.next();
                Object object = response.get(key);

                // Numbers and booleans become their string form, a Date becomes epoch milliseconds
                // (new Date(1000) gives "1000"), and a byte array becomes Base64.
                if (object instanceof Number || object instanceof Boolean) {
                    object = String.valueOf(object);
                }

                if (object instanceof Date) {
                    object = String.valueOf(((Date)object).getTime()); // System.currentTimeMillis() compatible format
                }

                if (object instanceof byte[]) {
                    object = new String(Base64Util.encode((byte[])object, false), StandardCharsets.UTF_8);
                }

                if (object instanceof Map) {
                    String mapXML = formatResponse((Map)object, (recursionLevel + 1));
                    if (asXML) {
                        buffer.append(indent).append("<").append(key).append(">\r\n").append(indent);
                        buffer.append(mapXML);
                        buffer.append("\r\n").append(indent).append("</").append(key).append(">").append("\r\n");
                    } else {
                        buffer.append(mapXML);
                    }
                } else if (object instanceof List) {
                    // Only HashMap and String list items are written, and other items are skipped.
                    // In CSV, a String item is written as key=value and items are joined with '&'.
                    for (Iterator<?> li = ((List<?>)object).iterator(); li.hasNext(); ) {
                        Object item = li.next();
                        if (item instanceof HashMap) {
                            String mapXML = formatResponse((Map)item, (recursionLevel + 1));

                            if (asXML) {
                                buffer.append("\r\n").append(indent).append(mapXML).append("\r\n");
                            } else {
                                buffer.append(mapXML);
                            }
                        } else if (item instanceof String) {
                            if (asXML) {
                                buffer.append(indent).append('<').append(key).append('>').append(StringUtil.escapeXml((String)item)).append('<').append('/').append(key).append('>').append("\r\n");
                            } else if (asCSV) {
                                buffer.append(key).append('=').append((String)item);
                            }
                        }
                        if (li.hasNext() && asCSV) {
                            buffer.append("&");
                        }
                    }

                } else if (object == null || object instanceof String) {
                    String val = (object != null ? (String)object : "");
                    if (asXML) {
                        buffer.append(indent).append('<').append(key).append('>').append(StringUtil.escapeXml(val)).append('<').append('/').append(key).append('>').append('\r').append('\n');
                    } else if (asCSV) {
                        buffer.append(key).append('=').append(val);
                    }
                }

                // In CSV, entries are joined as in a query string, so {a:"1", b:"2"} gives
                // "a=1&b=2". The order follows the map's iteration order.
                if (it.hasNext() && asCSV) {
                    buffer.append("&");
                }
            }
        }
        if (asXML && recursionLevel == 0) {
            buffer.append('<').append('/').append("response").append('>');
        }

        return buffer.toString();
    }

    /**
     * Checks if a request parameter is in the body or the query parameter map.
     * @param key The key to check
     * @return true if the body or the query parameter map contains a value for the given key, false otherwise
     */
    public boolean hasRequestParam(String key) {
        final IncomingHttpRequest request = this.getRequest();
        final JsonObject postData = request.getJsonBody();
        // When a form body exists, only the body is searched and query parameters are ignored
        // entirely. The same split applies to hasAllRequestParams, hasAnyRequestParam and
        // getRequestParam.
        if (postData != null) {
            return postData.hasKey(key);
        } else {
            return request.hasParam(key);
        }
    }

    /**
     * Check if all of the parameters in <code>paramKeySet</code> are in the body or the query parameter map.
     * @param paramKeySet The parameter keys which are to be checked if the request data contains them.
     * @return true if all of the parameters in <code>paramKeySet</code> are contained in the body or the query parameter map,
     *         false otherwise.
     */
    public boolean hasAllRequestParams(String... paramKeySet) {
        final IncomingHttpRequest request = this.getRequest();
        final JsonObject postData = request.getJsonBody();
        if (postData != null) {
            for (String key: paramKeySet) {
                if (!postData.hasKey(key)) {
                    return false;
                }
            }
            return true;
        } else {
            for (String key: paramKeySet) {
                if (!request.hasParam(key)) {
                    return false;
                }
            }
            return true;
        }
    }

    /**
     * Checks if all of the parameters in <code>paramKeySet</code> are in the body or the
     * query parameter map.
     *
     * @param paramKeySet The parameter keys which are to be checked if the request data contains them.
     * @throws RestException if one of the required parameters is missing.
     */
    public void requireParams(String... paramKeySet) throws RestException {
        // A null or empty key list checks nothing.
        if ((paramKeySet == null) || (paramKeySet.length < 1)) {
            return;
        }

        String[] missing = Arrays.stream(paramKeySet)
                .filter((key) -> !hasRequestParam(key))
                .toArray(String[]::new);

        if ((missing != null) && (missing.length >= 1)) {
            String keys = Arrays.toString(missing);
            // The brackets of Arrays.toString are cut off, so missing keys [a, b] are reported as
            // "a, b".
            keys = keys.substring(1, keys.length() - 1);
            throw new RestException(" The following request values are required but were not " +
                    "provided: " + keys);
        }
    }

    /**
     * Check if any of the parameters in <code>paramKeySet</code> are in the body or the query parameter map.
     * @param paramKeySet The parameter keys which are to be checked if the request data contains them.
     * @return true if any of the parameters in <code>paramKeySet</code> are contained in the body or the query parameter map,
     *         false otherwise.
     */
    public boolean hasAnyRequestParam(String... paramKeySet) {
        final IncomingHttpRequest request = this.getRequest();
        final JsonObject postData = request.getJsonBody();
        if (postData != null) {
            for (String key: paramKeySet) {
                if (postData.hasKey(key)) {
                    return true;
                }
            }
        } else {
            for (String key: paramKeySet) {
                if (request.hasParam(key)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns the string representation of the current request
     * parameter value. The body is searched if present, otherwise the query parameter map.
     *
     * @param keys
     *          The parameter key alias to be used to fetch the value.
     *          The values are tracked one by one. The first non-null value will be returned.
     *
     * @return The string representation of the request parameter value or <code>null</code>
     *         if no value could be found.
     */
    @Nullable
    public String getRequestParam(String... keys) {
        String retValue = null;
        final IncomingHttpRequest request = this.getRequest();
        final JsonObject postData = request.getJsonBody();

        // Each value is trimmed and a blank value counts as missing. For example, with keys ("a",
        // "b"), a = "  " and b = "x", the result is "x".
        for (String key: keys) {
            if (postData != null) {
                retValue = StringUtil.trimToNull(postData.getString(key));
            } else {
                retValue = StringUtil.trimToNull(request.getStringParam(key));
            }

            if (retValue != null) {
                // Found parameter. Return it immediately.
                break;
            }
        }

        return retValue;
    }

    /**
     * Returns the string representation of the current request
     * parameter value. The parameter value is validated.
     *
     * @param keys The parameter key alias to be used to fetch the value.
     * The values are tracked one by one. The first non-null value will be returned.
     * @return The string representation of the request parameter value or <code>null</code>
     * if no value could be found.
     */
    @Nullable
    public String getRequestParamDecoded(final String... keys) throws ValidationException {
        return InputValidator.validateSafeString(getRequestParam(keys));
    }

    /**
     * Get required request param value decoded.
     * @param requestParamKeys request param keys to use
     * @return the value
     * @throws ValidationException if the value is not valid
     */
    @Nullable
    public String getRequiredParamDecoded(String... requestParamKeys) throws ValidationException {
        return InputValidator.validateSafeString(getRequiredParam(requestParamKeys));
    }

    /**
     * Get required param
     * @param requestParamKeys the keys to search for
     * @return the first param value
     */
    @NotNull
    public String getRequiredParam(String... requestParamKeys) {
        // The exception is a NullPointerException whose message lists the keys that were tried.
        return Objects.requireNonNull(this.getRequestParam(requestParamKeys), () -> "Value from request data is null for keys " + Arrays.toString(requestParamKeys) + ".");
    }

    protected String[] getParamValues(final String paramName) {
        final IncomingHttpRequest request = this.getRequest();
        final JsonObject postData = request.getJsonBody();

        // A JSON body array is returned element by element, and each element is cast to String. If
        // the body value is not an array, its string value is returned instead.
        if (postData != null) {
            try {
                JsonArray jsonArray = postData.getArray(paramName);
                if (jsonArray != null) {
                    List<?> jsonList = jsonArray.toList();
                    String[] result = new String[jsonList.size()];
                    for (int i = 0; i < jsonList.size(); i++) {
                        result[i] = (String) jsonList.get(i);
                    }
                    return result;
                }
            } catch (JsonException ex) {
                String result = postData.getString(paramName);
                if (result != null) {
                    return new String[]{result};
                }
            }
        }

        // Without a body match, the query parameter is parsed as JSON: an object with an "array"
        // key yields that array, and any other object yields its single value. A value that cannot
        // be parsed throws IllegalArgumentException.
        if (!request.hasParam(paramName)) {
            return null;
        }

        Object postParam = request.getParam(paramName);
        if (postParam instanceof String) {
            try {
                final JsonObject json = JsonParser.parse((String) postParam);
                if (json.hasKey("array")) {
                    return json.getArray("array").toList().toArray(new String[0]);
                } else {
                    return Collections.singletonList(json.getValue()).toArray(new String[0]);
                }
            } catch (Exception ex) {
                throw new IllegalArgumentException("The string is not parsable as JSON data.", ex);
            }
        }

        return null;
    }

    /**
     * Sanitize and return redirect url
     * @return redirect url
     */
    public String getRedirectUrl() {
        String redirectUrl = getRequestParam("redirect");
        if (redirectUrl == null || redirectUrl.isEmpty()) {
            return null;
        }

        try {
            // The parameter is decoded once, and then every "../" and every one of the characters
            // " ' < > { } is removed. For example, "%2E%2E%2Fa%3Cb" decodes to "../a<b" and is
            // returned as "ab".
            redirectUrl = StringUtil.urlDecode(redirectUrl);
            if (redirectUrl != null && !redirectUrl.isEmpty()) {
                redirectUrl = redirectUrl.replaceAll("\\.\\.\\/", "");
                redirectUrl = redirectUrl.replaceAll("[\"'<>{}]","");
                return redirectUrl;
            }
            return null;
        } catch (Exception ex) {
            Logger.logStackTraceWithMessage(ex, "Could not decode redirect parameter");
            return null;
        }
    }

    /**
     * Get redirection target url
     * @param secId SecSignID object
     * @param isOidc is oidc
     * @param rc request context
     * @param connection db connection
     * @return url
     * @throws SQLException on failed db query
     * @throws ServiceException on failed query
     */
    protected String buildLoginRedirect(SecSignID secId, boolean isOidc, RequestContext rc, Connection connection) throws SQLException, ServiceException {
        return buildLoginRedirectForSession(secId, isOidc, this.serverSession, rc, connection);
    }

    /**
     * Builds redirection after login. Generates redirect target from sec sign id or session
     * @param secId target user
     * @param isOidc weather the login was an oidc login
     * @param serverSess server session for generating a redirect url
     * @param rc request context
     * @param con db connection
     * @return the redirection target path
     */
    protected String buildLoginRedirectForSession(SecSignID secId, boolean isOidc, ServerSession serverSess, RequestContext rc, Connection con) throws SQLException, ServiceException {
        final String url = resolveRedirectTarget(secId != null ? secId.getUserIdId() : null, serverSess, rc, con);

        String resultUrl = url;

        // The OIDC authorization redirect replaces the target only for OIDC logins with an
        // OidcSession, and the SecSign ID is copied into that session first.
        if (isOidc && serverSess instanceof OidcSession) {
            OidcSession oidcSession = (OidcSession) serverSess;

            if (secId != null) {
                Logger.logSevere("Setting the SecSign ID of the prepared OIDC session for local password login to " + secId.getUserName());
                oidcSession.setLoginName(secId.getUserName());
            }

            try {
                resultUrl = buildOidcAuthorizationRedirect(oidcSession, con);
            } catch (OAuthException ex) {
                throw new ServiceException("Could not return the OAuth token to the browser: " + ex.getMessage(), ex);
            }
        }

        final String redirectVal = getRedirectUrl();
        // A non-empty "redirect" parameter overrides every other target, including the OIDC
        // authorization URL built above. It is appended to the org base URL with a leading slash
        // added, so "home" becomes base + "/home".
        if (redirectVal != null) {
            final String baseUrl = AppUrls.getBaseUrlByOrgId(secId != null ? secId.getOrgId() : this.getOrgId3());
            return baseUrl + (redirectVal.startsWith("/") ? redirectVal : ("/" + redirectVal));
        } else {
            return resultUrl;
        }
    }

    /**
     * Creates a redirection target url from an ldap - or oidc directory attribute and/or a user group setting and/or
     * the redirect parameter
     * @param userIdId the user whose user group settings are used
     * @param serverSession server session object containing relevant url params
     * @return url
     */
    private String resolveRedirectTarget(Long userIdId, ServerSession serverSession, RequestContext requestContext, Connection con) throws SQLException, ServiceException {
        // Precedence, from lowest to highest, is "/", then the IdP or LDAP directory URL, then a
        // single user group attribute, then the redirect parameter. The IdP URL applies only to
        // ExternalUserContext sessions; the LDAP directory URL applies only to other sessions that
        // have an LDAP dir org.
        String redirectUrl = "/";
        if (serverSession instanceof ExternalUserContext) {
            OidcIdentityProv idp = ((ExternalUserContext) serverSession).getIdentityProvider();
            if (idp != null && StringUtil.isNotEmpty(idp.getUrlAfterLogin())) {
                redirectUrl = idp.getUrlAfterLogin();
            }
        } else if (serverSession != null && serverSession.getLdapDirOrgId() != null) {
            ExtLdapDir dir = serverSession.getExtLdapDir();
            if (dir != null && StringUtil.isNotEmpty(dir.getUrlAfterLogin())) {
                redirectUrl = dir.getUrlAfterLogin();
            }
        }

        if (userIdId != null) {
            List<UserGroupAttribute> values = new UserGroupAttributeDao(requestContext, this.getRequestContext()).findAttributeValues(userIdId, "UrlAfterLogin", con);
            // The group attribute is used only when exactly one group of the user sets it. With
            // several such groups, none of them wins and the earlier value stays.
            if (!values.isEmpty()) {
                if (values.size() == 1) {
                    String attributeValue = values.get(0).getAttributeValue();
                    if (StringUtil.isNotEmpty(attributeValue)) {
                        redirectUrl = attributeValue;
                    }
                } else {
                    Logger.logSevere("The user is member of multiple usergroups which have set the user group attribute 'UrlAfterLogin'.");
                }
            }
        }

        Long usedOrgId = serverSession != null ? serverSession.getOrgId() : this.getOriginHost();
        // Only this exact path is swapped for the Signer variant, and only when the org setting is
        // true. A failed settings lookup keeps the original path.
        if ("/rest/signatureportal/v1/ui/Dashboard".equals(redirectUrl)) {
            try {
                if (ServiceLocator.getInstance().getService(OrgThemeService.class)
                        .getOrgConfig(usedOrgId).getSecSignAppLogoId() != null) {
                    redirectUrl = "/rest/signatureportal/v1/ui/Dashboard/Signer";
                }
            } catch (RestException ex) {
                Logger.logStackTrace(ex);
            }
        }

        final String redirectValue = getRedirectUrl();
        if (redirectValue != null) {
            final String baseUrl = AppUrls.getBaseUrlByOrgId(usedOrgId);
            return baseUrl + (redirectValue.startsWith("/") ? redirectValue : ("/" + redirectValue));
        } else {
            return redirectUrl;
        }
    }

    @Override
    @NotNull
    protected List<SessionCookie> getCookies() {
        // The user cookie is added only when the list does not already contain the onboarding
        // no-session cookie.
        List<SessionCookie> cookies = getSessionCookies();
        cookies.addAll(collectCookies());

        SessionCookie secSignIdCookie = findUserCookie();
        if (secSignIdCookie != null
                && !cookies.contains(OnboardingHandler.NO_SESSION_COOKIE)) {
            cookies.add(secSignIdCookie);
        }
        return cookies;
    }

    @Override
    protected List<HttpHeader> getCspHeaders() {
        final CspPolicy cspBuilder = getCspPolicy();

        // On the SAML login path, the postURL and url parameters are allowed as form targets.
        if (requestPath.isSamlLoginPath()) {
            final String postURL = getRequestParam("postURL");
            if (postURL != null) {
                cspBuilder.add("form-action", postURL);
            }
            final String url = getRequestParam("url");
            if (url != null) {
                cspBuilder.add("form-action", url);
            }
        }

        // This lookup uses checkTimeout, so building the headers also refreshes the session and
        // runs the address and agent checks.
        ServerSession sess = this.findActiveSessionFromCookies();
        if (sess != null
                && sess.hasUserOrSecSignId()) {
            cspBuilder.add("form-action", "cloud-ref.sign-me.de", "cloud.sign-me.de");
        }

        return cspBuilder.build();
    }

    private SessionCookie findUserCookie() {
        // The session data of the default session takes precedence. The request's own
        // "secsign-server-usr" cookie is echoed back only when that data is empty.
        String secSignId = "";
        String cookieName = "secsign-server-usr";
        String token = this.getSessionToken("secsign-server-session-id");
        ServerSession session = this.loadActiveSession(token, false);
        if (session != null) {
            secSignId = session.getSessionData();
        }
        if (StringUtil.isEmpty(secSignId)) {
            secSignId = this.getRequest().getCookieValue(cookieName);
        }
        if (StringUtil.isNotEmpty(secSignId)) {
            return new SessionCookie(cookieName, secSignId);
        }
        return null;
    }

    @NotNull
    public DaoConfig getRequestContext() {
        return this.getConnection();
    }

    @NotNull
    public Long getOrgId3() {
        // Order is the session's org, then the host org passed to the constructor, then the org of
        // the connection.
        if (this.serverSession != null) {
            return this.serverSession.getOrgId();
        }

        return ObjectUtils.defaultIfNullSupplied(this.requestId, () -> this.getConnection().getOriginHost());
    }

    protected String getLanguage() {
        final String language = this.getRequestParam("lang");
        return this.translate(language);
    }

    protected String translate(String key) {
        // The value is trimmed before it is localized, so a blank language becomes null.
        final String value = StringUtil.trimToNull(key);
        return StringUtil.localize(value, this.getLanguageCode());
    }

    protected long countCertificateUsers(Connection conn) {
        // The cache is static and shared by all requests until clearStatistics. A cached 0 is not
        // reused, so a failed count of 0 is recomputed next time.
        final Optional<Long> cached = statisticsCache.lookup("numberOfCertificateUserInSystem");
        if (cached.isPresent()) {
            final Long valueCache = cached.get();
            if (valueCache != null && valueCache > 0) {
                return valueCache;
            }
        }

        long result = 0;
        final UserCertificateBL bl = new UserCertificateBL(RequestContext.current(), this.getRequestContext());
        try {
            result = bl.countMatching(new UserCertificate(), conn);
        } catch (Exception ex) {
            Logger.logStackTrace(ex);
            this.addMessage(ex.getMessage());
        }
        // A failed count is stored as 0 and added to the page messages.
        statisticsCache.put("numberOfCertificateUserInSystem", result);
        return result;
    }

    protected long countSecSignIds(Connection conn) {
        final Optional<Long> cached = statisticsCache.lookup("numberOfSecSignIDsInSystem");
        if (cached.isPresent()) {
            final Long valueCache = cached.get();
            if (valueCache != null && valueCache > 0) {
                return valueCache;
            }
        }

        long result = 0;
        final PasswordService bl = new PasswordService(RequestContext.current(), this.getRequestContext());
        try {
            result = bl.countMatching(new SecSignID(), conn);
        } catch (Exception ex) {
            Logger.logStackTrace(ex);
            this.addMessage(ex.getMessage());
        }
        statisticsCache.put("numberOfSecSignIDsInSystem", result);
        return result;
    }

    protected long countActiveSecSignIds(Connection conn) throws RestException {
        final Optional<Long> cached = statisticsCache.lookup("numberOfActiveSecSignIDsInSystem" + this.getOrgId3());
        if (cached.isPresent()) {
            final Long valueCache = cached.get();
            // A cached value is reused only when it is above 2. Smaller values are counted again.
            if (valueCache != null && valueCache > 2) {
                return valueCache;
            }
        }

        final AllSecSignIdUseDao dao = new AllSecSignIdUseDao(RequestContext.current(), this.getRequestContext());
        long result;
        try {
            final AllSecSignIDUse use = new AllSecSignIDUse();
            use.setUserStatusTypeId(1L);
            use.setOrgId(this.getOrgId3());
            // Only user IDs with status type 1 in the current org are counted. A failure is
            // thrown, unlike in the other counts.
            result = dao.count(use, conn);
        } catch (Exception ex) {
            Logger.logStackTraceWithMessage(ex, "Cannot check number of SecSignID user in system");
            throw new RestException("Cannot check number of active SecSignID user in system: " + ex.getMessage(), HttpURLConnection.HTTP_INTERNAL_ERROR, ex);
        }
        statisticsCache.put("numberOfActiveSecSignIDsInSystem" + this.getOrgId3(), result);
        return result;
    }

    protected boolean isInfoPage() {
        final String path = getRequestPath().getPath();

        // .js and .css pages must appear without session
        if (path.endsWith(".js") || path.endsWith(".css")) {
            return true;
        }

        // Info pages also do not need a session active to be served immediately
        return path.endsWith("PrivacyPolicy.html") || path.endsWith("Imprint.html");
    }

    public boolean hasMessages() {
        return !this.getMessageQueue().isEmpty();
    }

    private Queue<String> getMessageQueue() {
        final ServerSession session = this.getServerSession();
        final String key;
        // Without a session, messages are keyed by remote address and user agent. Messages added
        // before a session is set therefore stay under that key and are not seen once the session
        // is set.
        if (session == null) {
            key = (this.getRemoteAddress() != null ? this.getRemoteAddress().toString() : "(Clientaddress: null)")
                + " - " + this.getRequest().getUserAgent();
        } else {
            key = session.getSessionId();
        }
        return messageQueues.computeIfAbsent(key, k -> new ConcurrentLinkedQueue<>());
    }

    public Iterator<String> getMessages() {
        return this.getMessageQueue().iterator();
    }

    public void addMessage(String text) {
        // Null text is dropped here, because the queue does not accept null elements.
        if (text != null) {
            this.getMessageQueue().add(text);
        }
    }

    protected static void queueMessage(ServerSession session,
                                       String message) {
        // Delivers a message to another session's queue, and a null session is ignored.
        // ConcurrentLinkedQueue rejects null, so the message must not be null.
        if (session == null) {
            return;
        }
        messageQueues.computeIfAbsent(session.getSessionId(), k -> new ConcurrentLinkedQueue<>()).add(message);
    }

    public String pollMessage() {
        return this.getMessageQueue().poll();
    }

    public String peekMessage() {
        return this.getMessageQueue().peek();
    }

    public void clearMessages() {
        this.getMessageQueue().clear();
    }

    public static void clearStatistics() {
        statisticsCache.clearAll();
    }

    /**
     * doValidate is passed on as isOtp and decides whether a failed check throws.
     */
    protected UserId getBasicAuthUser(boolean doValidate) throws ServiceException {
        IncomingHttpRequest request = this.getRequest();
        // Without an Authorization header there is no basic-auth user, and null is returned.
        if (!request.hasAuthorizationHeader()) {
            return null;
        }

        String user = request.getAuthUser();
        String pass = request.getAuthPassword();

        return this.authenticateBasic(user, pass, doValidate);
    }


    private UserId getUserIdFromBearer() throws ServiceException {
        UserId userId = null;

        // Get bearer from request
        String bearer = this.getRequest().getBearerToken();

        // A missing or invalid bearer token yields null rather than an error, so resolution
        // continues with the next source.
        if (null == bearer) {
        	return null;
        }

        // Get from OAuth session
        OAuthSession oAuthSess;
        try {
        	oAuthSess = RandomBytes.getInstance().resolveAccessToken(bearer);
        } catch (OAuthException ex) {
        	Logger.logStackTrace(ex);
        	Logger.logInfo("The received bearer token is no valid OAuth access token.");
            return null;
        }

        // The session ID of the OAuth session is used as the SecSign ID name for the user lookup
        // in the request's org.
        String secSignId = oAuthSess.getSessionId();
        Logger.logInfo("The received OAuth bearer token belongs to the SecSign ID '" + secSignId + "'.");

        RequestContext rq = RequestContext.current();
        Connection connection = null;
        try {
            connection = rq.acquireConnection();

            PasswordService secSignIdBl = DaoFactory.getDao(PasswordService.class);
            final long userIdId = secSignIdBl.getUserIdIdByName(secSignId, this.getOrgId3(), connection);

            UserIdManager userIdManager = DaoFactory.getDao(UserIdManager.class);
            userId = userIdManager.getUserIdWithDetails(Long.valueOf(userIdId), connection);

        } catch (Exception e) {
            // A failed user lookup is fatal here, unlike an invalid token.
            Logger.logStackTrace(e);
            throw new ServiceException("Could not retrieve the UserID of the SecSign ID '" +
            		secSignId + "' which owns the received OAuth bearer token.", e);
        } finally {
            rq.release(connection);
        }

        return userId;
    }

    private UserId authenticateBasic(String user, String pass, boolean isOtp) throws ServiceException {
        if (user == null) {
            return null;
        }

        Logger.logSevere("Checking HTTP basic authentication of " + user);

        RequestContext rq = RequestContext.current();

        // Extract organisation short name
        int idx = user.indexOf('@');
        String orgName = null;
        String pin;
        if (idx < 0) {
            Logger.logSevere("HTTP user name '" + user + "' does not contain an '@'. " +
                    "Hence, no org short name is contained. Will use the org derived from the hostname for user authentication.");
            pin = user;
        } else {
            pin = user.substring(0, idx);
            orgName = user.substring(idx + 1);
        }

        // The cache is keyed by pin, password and org, and only successful authentications are
        // stored in it.
        PinAuthenticationEntry entry = PinAuthenticationCache.getAuthentication(pin, pass, orgName);
        if (entry != null) {
            Logger.logSevere("Found HTTP basic authentication userID in cache: " + entry.getId() + " for " + user);
            return entry.getUserId();
        }

        Connection connection = null;
        try {
            connection = rq.acquireConnection();

            PinDao dao = new PinDao(rq, this.getConnection());
            ResPINAuthentication res = dao.authenticate(connection, pin, pass, orgName, this.getOriginHost(), 1);
            // The authentication is committed before its result is evaluated.
            rq.commit(connection);

            UserId userId = null;
            if (res != null) {
                // With isOtp set, any non-zero status code is an error. Without it, an invalid PIN
                // just yields null.
                if (isOtp && res.getStatusCode() != 0) {
                    throw new ServiceException("Validation of the received HTTP basic authentication failed: " +
                            res.getStatusMsg() + " (Status code: " + res.getStatusCode() + ")");
                } else if (!res.isPINAuthenticationValid()) {
                    userId = null;
                } else {
                    UserIdManager idMgr = DaoFactory.getDao(UserIdManager.class);
                    userId = idMgr.getUserIdWithDetails(res.getUserIdId(), connection);
                    // For user IDs of type 4, the stored pin is loaded into the returned user ID.
                    if (userId.getUserIdTypeId().intValue() == 4) {
                        final Pin pinVal = DaoFactory.getDao(PinDao.class).findPinByUserId(userId.getId(), userId.getOrgId(), connection);
                        userId.setPin(pinVal);
                    }
                    PinAuthenticationCache.storeAuthentication(pin, pass, orgName, userId);
                }
            }
            Logger.logSevere("Authenticated userID by HTTP basic authentication: " + userId + " for " + user);
            return userId;
        } catch (Exception ex) {
            Logger.logStackTrace(ex);
            // Errors are thrown only with isOtp set. Otherwise they count as a failed login and
            // null is returned.
            if (isOtp) {
                throw new ServiceException("Validation of the received HTTP basic authentication failed: " + ex.getMessage(), ex);
            } else {
                return null;
            }
        } finally {
            rq.release(connection);
        }
    }
}
