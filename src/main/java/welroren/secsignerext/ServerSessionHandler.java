/*
 * Read-only REST handler for server sessions and authentication sessions, scoped by getOrgId3().
 * The path chooses the view. With no segments it lists server sessions. With AuthSession alone it
 * lists authentication sessions. AuthSession followed by an id shows one authentication session,
 * and AuthSession/SecSignId/<name> lists that user's authentication sessions. Any other first
 * segment is read as a server session id. sessionToMap builds the shared map for server sessions,
 * adding fields by session type and nesting the linked authentication session. The map is kept in
 * result, and getEmptyHtml later picks a template using the same path rules.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import welroren.mobile.bo.OidcClient;
import welroren.mobile.bo.SecSignID;

/**
 * Read-only access to server sessions and their authentication sessions of
 * type {@link AuthSession}. Lists all server sessions, all authentication
 * sessions or those of one SecSignID, and shows the details of a single server
 * session or authentication session. Updating and deleting are not supported.
 */
public class ServerSessionHandler extends RestRequest {

    /**
     * Only read methods are accepted; handleUpdate and handleDelete also reject outright.
     */
    private static final Set<Integer> getOnlyMethods = READ_METHODS;

    @Override
    protected Set<Integer> getAllowedMethods() {
        return getOnlyMethods;
    }

    @Override
    protected void handleRequest(RequestContext requestContext, Connection connection) throws SQLException, ServiceException, RestException {
        if (hasUrlParams()) {
            // Up to three segments are allowed. Matching "AuthSession" is case-sensitive, while
            // "SecSignId" matches in any case.
            if (getParamCount()>3) {
                throw wrongParameterCount();
            }
            if (getParamAt(0).equals("AuthSession")) {
                if (getParamCount()==3) {
                    if (!getParamAt(1).equalsIgnoreCase("SecSignId")) {
                        throw unknownParameter();
                    }
                    SecSignID secsignId = findSecSignId(getParamAt(2), true, requestContext, connection);
                    result = listSessionsForUser(secsignId, requestContext, connection);
                } else if (getParamCount()==2) {
                    long authSessionId;
                    try {
                        // A non-numeric id such as AuthSession/abc is reported as 404 not found
                        // rather than as a bad request.
                        authSessionId = Long.parseLong(getParamAt(1));
                    } catch (NumberFormatException ex) {
                        throw new RestException("Authentication session with id '" + getParamAt(1) + "' not found.", 404);
                    }
                    result = getAuthSessionDetails(authSessionId, requestContext, connection);
                } else {
                    // Reached for exactly one segment, "AuthSession".
                    result = listSessions(requestContext, connection);
                }
            } else {
                // Only the first segment is used here, so /abc/x is treated as server session abc.
                result = getSessionDetails(getParamAt(0), requestContext, connection);
            }
        } else {
            result = listAllSessions(requestContext, connection);
        }
    }

    @Override
    protected void handleUpdate(RequestContext requestContext, Connection connection) throws RestException {
        throw methodNotAllowed();
    }

    @Override
    protected void handleDelete(RequestContext requestContext, Connection connection) throws RestException {
        throw methodNotAllowed();
    }

    /**
     * The holder of the authentication sessions: the server's AuthService.
     */
    private final AuthService getAuthSessionManager() {
        // Takes the service from RequestContext.current(), not from the context passed to the
        // handler methods.
        return RequestContext.current().getAuthService();
    }

    /**
     * Lists server sessions keyed by session id. A single geo resolver and a single country DAO
     * are shared by all entries instead of being built per session.
     */
    private final Map<String, Object> listAllSessions(RequestContext requestContext, Connection connection) throws RestException, SQLException, ServiceException {
        if (!hasDataRight("welroren.secsignid.rest.v1.ServerSession.getServerSessionList")) {
            throw new RestException("User '" + CurrentUser.getUserName() + "' is not allowed to get list of server sessions.", 403);
        }
        Map<String, Object> m = new HashMap<String, Object>();
        GeoIpResolver geoIpResolver = new GeoIpResolver(requestContext, getRequestContext());
        CountryDao countryDao = new CountryDao(requestContext, getRequestContext());
        Iterator<ServerSession> sessions = getSessionIterator(getOrgId3());
        while (sessions.hasNext()) {
            ServerSession session = sessions.next();
            m.put(session.getSessionId(), 
                    sessionToMap(session, geoIpResolver, countryDao, requestContext, connection));
        }
        return m;
    }

    /**
     * Lists authentication sessions keyed by their numeric id as a string, filled from the
     * AuthService only.
     */
    private final Map<String, Object> listSessions(RequestContext requestContext, Connection connection) throws RestException {
        if (!hasDataRight("welroren.secsignid.rest.v1.ServerSession.getServerSessionList")) {
            throw new RestException("User '" + CurrentUser.getUserName() + "' is not allowed to get list of server sessions.", 403);
        }
        Map<String, Object> m = new HashMap<String, Object>();
        Iterator<AuthSession> sessions = getAuthSessionManager().iterateSessions(getOrgId3());
        while (sessions.hasNext()) {
            AuthSession session = sessions.next();
            m.put(String.valueOf(session.getId()), fillAuthSessionMapWith(null, session, true));
        }
        return m;
    }

    private final Map<String, Object> listSessionsForUser(SecSignID secsignId, RequestContext requestContext, Connection connection) throws RestException {
        if (!hasDataRight("welroren.secsignid.rest.v1.ServerSession.getServerSessionList")) {
            throw new RestException("User '" + CurrentUser.getUserName() + "' is not allowed to get list of server sessions.", 403);
        }
        Map<String, Object> m = new HashMap<String, Object>();
        Iterator<AuthSession> sessions = getAuthSessionManager().iterateSessions(getOrgId3());
        while (sessions.hasNext()) {
            AuthSession session = sessions.next();
            // The session's user name is compared to the SecSignID name ignoring case; all other
            // sessions are skipped.
            if (session.getUserName().equalsIgnoreCase(secsignId.getName())) {
                m.put(String.valueOf(session.getId()), fillAuthSessionMapWith(null, session, true));
            }
        }
        return m;
    }

    private final Map<String, Object> getSessionDetails(String sessionId, RequestContext requestContext, Connection connection) throws RestException, SQLException, ServiceException {
        if (!hasDataRight("welroren.secsignid.rest.v1.ServerSession.getServerSessionDetails")) {
            throw new RestException("User '" + CurrentUser.getUserName() + "' is not allowed to get details of a server sessions.", 403);
        }
        // Answers 404 when no server session with this id exists for the organisation.
        ServerSession session = findSession(sessionId, getOrgId3());
        if (session == null) {
            throw new RestException("Server session with id '" + sessionId + "' not found.", 404);
        }
        return sessionToMap(session, new GeoIpResolver(requestContext, getRequestContext()), new CountryDao(requestContext, getRequestContext()), requestContext, connection);
    }

    /**
     * Looks up the server session linked to the id first, then asks the AuthService. If the
     * service does not know the id, the linked server session's own authentication session is
     * used, so 404 comes only when both are missing. The serversessionid and serversession keys
     * are always present and are null when there is no link.
     */
    private final Map<String, Object> getAuthSessionDetails(long sessionId, RequestContext requestContext, Connection connection) throws RestException, SQLException, ServiceException {
        if (!hasDataRight("welroren.secsignid.rest.v1.ServerSession.getServerAuthSessionDetails")) {
            throw new RestException("User '" + CurrentUser.getUserName() + "' is not allowed to get details of an authentication session.", 403);
        }
        ServerSession session = findSessionById(sessionId, requestContext, connection);
        AuthSession authSession;
        try {
            authSession = getAuthSessionManager().findAuthSession(sessionId, getOrgId3());
        } catch (SessionNotFoundException ex) {
            if (session==null) {
                throw new RestException("Authentication session with id '" + sessionId + "' not found.", 404, ex);
            }
            authSession = session.getAuthSession();
        }
        Map<String, Object> map = fillAuthSessionMapWith(null, authSession, true);
        if (session!=null) {
            GeoIpResolver geoIpResolver = new GeoIpResolver(requestContext, getRequestContext());
            CountryDao countryDao = new CountryDao(requestContext, getRequestContext());
            map.put("serversessionid", session.getSessionId());
            map.put("serversession", sessionToMap(session, geoIpResolver, countryDao, requestContext, connection));
        } else {
            map.put("serversessionid", null);
            map.put("serversession", null);
        }
        return map;
    }

    /**
     * Linear scan returning the first server session whose authentication session id matches, or
     * null when there is none.
     */
    private final ServerSession findSessionById(long sessionId, RequestContext requestContext, Connection connection) throws RestException {
        Iterator<ServerSession> sessions = getSessionIterator(getOrgId3());
        while (sessions.hasNext()) {
            ServerSession session = sessions.next();
            if (session.getAuthSessionId()==sessionId) {
                return session;
            }
        }
        return null;
    }
    
    /**
     * The session type number decides which subclass the session is cast to and which extra keys
     * are added. A type not listed in the switch gets only the common fields below.
     */
    private final Map<String, Object> sessionToMap(ServerSession session, GeoIpResolver geoIpResolver, CountryDao countryDao, RequestContext requestContext, Connection connection) throws SQLException, ServiceException {
        int sessionType = session.getSessionType();
        Map<String, Object> m = new HashMap<String, Object>();
        m.put("id", session.getSessionId());
        m.put("type", sessionType);
        m.put("typename", ServerSession.getSessionTypeName(sessionType));
        // Sessions without a user or SecSignID show their log prefix in the username field
        // instead.
        if (session.hasUserOrSecSignId()) {
            m.put("username", session.getUserName());
        } else {
            m.put("username", session.getLogPrefix());
        }
        switch (sessionType) {
            case 7:{
                ExternalUserContext innerSession = (ExternalUserContext) session;
                m.put("identityprovidername", innerSession.getIdentityProviderName());
                break;
            }
            case 12:{
                TempPasswordAppSession innerSession = (TempPasswordAppSession) session;
                m.put("callbackurl", innerSession.getCallbackUrl());
                // A failure to build the QR code is only logged, so qrcode and url may be missing
                // while the other keys are still filled.
                try {
                    m.put("qrcode", innerSession.getQrCode());
                    m.put("url", innerSession.getUrl());
                } catch (RestException ex) {
                    Logger.logStackTraceWithMessage(ex, "Can't get QR Code for server session");
                }
                m.put("tempOnboardingPass", innerSession.getTempOnboardingPass());
                m.put("extguid", innerSession.getExtGuid());
                break;
            }
            case 17:{
                TimedSession innerSession = (TimedSession) session;
                m.put("newmobilephonenumber", innerSession.getValue());
                break;
            }
            case 2:{
                OidcSession innerSession = (OidcSession) session;
                OidcClient client = innerSession.getOidcClient();
                // A missing OIDC client aborts the whole map with ServiceException; when listing,
                // this ends the whole list.
                if (client==null) {
                    throw new ServiceException("/rest/v1/ServerSession did not find the OIDC client object.");
                }
                m.put("clientid", innerSession.getState());
                m.put("redirecturi", client.getRedirectUri());
                m.put("state", innerSession.getRedirectUri());
                m.put("nonce", innerSession.getState());
                m.put("loginhint", innerSession.getIssuer());
                break;
            }
            case 8:{
                AuthSessionData innerSession = (AuthSessionData) session;
                m.put("clientid", innerSession.getState());
                m.put("state", innerSession.getRedirectUri());
                m.put("nonce", innerSession.getState());
                m.put("loginhint", innerSession.getIssuer());
                JwtClaims token = innerSession.getShortTermToken();
                if (token!=null) {
                    // Tokens are written as JSON text strings, and a missing token yields an
                    // explicit null key.
                    m.put("shorttermtoken", JsonWriter.toJson(token.toMap(), true, true));
                } else {
                    m.put("shorttermtoken", null);
                }
                token = innerSession.getLongTermToken(false);
                if (token!=null) {
                    m.put("longtermtoken", JsonWriter.toJson(token.toMap(), true, true));
                } else {
                    m.put("longtermtoken", null);
                }
                break;
            }
            case 21:{
                EidServerSession innerSession = (EidServerSession) session;
                m.put("eidprocessstate", innerSession.getProcessState().toString());
                m.put("redirecturl", innerSession.getRedirectUrl());
                m.put("errormessage", innerSession.getErrorMessage());
                m.put("eidrequest", innerSession.getEidRequest().toString());
                m.put("switchedtomobile", Boolean.toString(innerSession.isSwitchedToMobile()));
                break;
            }
        }
        // Times are given both as raw milliseconds and as Date objects.
        m.put("datecreated", new Date(session.getCreatedTime()));
        m.put("timecreated", session.getCreatedTime());
        setActiveFlag(session.isActive(), m);
        m.put("status", session.getStatus());
        m.put("statusstr", session.getStatusName());
        m.put("lastrefreshtime", session.getLastActivity());
        m.put("lastrefreshdate", new Date(session.getLastActivity()));
        m.put("timeexpiration", session.getExpiryTime());
        m.put("dateexpiration", new Date(session.getExpiryTime()));
        // A country id of 0 means unresolved. Resolver errors are logged and leave it at 0, so the
        // country then reads "somewhere".
        long cntryid=0L;
        try {
            cntryid = geoIpResolver.resolveCountry(session.getClientAddress(), connection);
        } catch (Exception ex) {
            Logger.logStackTraceWithMessage(ex, "Could not convert connection address to country");
        }
        m.put("country", (cntryid>0L) ? countryDao.findCountryName(cntryid, connection) : "somewhere");
        m.put("hostaddress", session.getClientAddress().getHostAddress());
        m.put("useragent", session.getClientHost());
        String browserName = HttpMessage.detectBrowser(session.getClientHost());
        // When the browser cannot be detected, the raw user agent string is shown as the browser
        // name.
        if (browserName.equals("unknown")) {
            browserName = session.getClientHost();
        }
        m.put("browsername", browserName);
        // The authsession key is added only when a linked session exists, while authsessionid is
        // always present and is null otherwise.
        AuthSession authSession = session.getAuthSession();
        if (null != authSession) {
            m.put("authsessionid", authSession.getId());
            m.put("authsession", fillAuthSessionMapWith(null, authSession, true));
        } else {
            m.put("authsessionid", null);
        }
        return m;
    }

    @Override
    public StringBuilder getEmptyHtml() {
        // Mirrors handleRequest: AuthSession with one or three segments renders a list, and
        // exactly two segments renders details.
        if (!hasUrlParams()) {
            return renderList();
        } else if (!getParamAt(0).equals("AuthSession")) {
            return renderSessionDetails();
        } else if (getParamCount()!=2) {
            return renderAuthList();
        } else {
            return renderAuthSessionDetails();
        }
    }
    
    private final StringBuilder renderList() {
        return renderMap(result, "serversession", true);
    }

    private final StringBuilder renderAuthList() {
        return renderMap(result, "serverauthsession", true);
    }

    /**
     * Placeholders are filled from the server session map first, then from the nested
     * authentication session map for any that remain.
     */
    private final StringBuilder renderSessionDetails() {
        StringBuilder builder = getPattern("pattern/pattern_serversession_details.html");
        Map<String,String> m = toStringMap(result);
        StringUtil.replacePatterns(builder, m);
        if (result.get("authsession")!=null) {
            m = toStringMap((Map) result.get("authsession"));
            StringUtil.replacePatterns(builder, m);
        }
        return builder;
    }

    private final StringBuilder renderAuthSessionDetails() {
        // Filled from the authentication session map first, then from the linked server session
        // map when there is one.
        StringBuilder builder = getPattern("pattern/pattern_serverauthsession_details.html");
        Map<String,String> m = toStringMap(result);
        StringUtil.replacePatterns(builder, m);
        if (result.get("serversession")!=null) {
            m = toStringMap((Map) result.get("serversession"));
            StringUtil.replacePatterns(builder, m);
        }
        return builder;
    }
    
}
