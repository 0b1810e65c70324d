/*
 * Base class of the REST resources: it carries one HTTP request from access checks through
 * dispatch to a JSON, plain-text or HTML answer, and gives subclasses helpers that read parameters
 * and turn business objects into maps. The no-argument handleRequest() opens a database connection
 * and checks the client address, the login and the CSRF token. It then calls execute(), which
 * routes by request kind to the abstract read, update or delete handlers; these fill the shared
 * result map that sendResult() then serializes or renders as a page. Errors travel as
 * RestException carrying an HTTP status; sendError() turns them into an error page or text and the
 * transaction is rolled back, and a positive delay on the exception holds the answer back until
 * the connection is released. The to...Map methods build key-value maps of entities for JSON
 * output and for the HTML pattern templates, whose %key% placeholders mergeStringMap fills.
 */
package welroren.secsignerext;

import java.awt.image.BufferedImage;
import java.lang.reflect.InvocationTargetException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.bo.Contact;
import welroren.bo.ContactType;
import welroren.bo.Country;
import welroren.ca.certmanage.bo.CertProfile;
import welroren.ca.certmanage.bo.CrtProfExtKeyUsg;
import welroren.ca.certmanage.bo.RegAuthPinLetter;
import welroren.ca.certmanage.bo.SmartCrdCertProf;
import welroren.ca.certmanage.bo.SmartcardProfile;
import welroren.dave.bo.CryptoAlg;
import welroren.mobile.bo.ExtLdapDir;
import welroren.mobile.bo.GenericUserGroup;
import welroren.mobile.bo.MobileDevice;
import welroren.mobile.bo.MobileDeviceType;
import welroren.mobile.bo.SamlServiceProv;
import welroren.mobile.bo.SecSignID;
import welroren.mobile.bo.SecSignIDUse;
import welroren.pintan.bo.Pin;
import welroren.pintan.bo.PinTanAdmin;
import welroren.pintan.bo.PolicyType;
import welroren.secpki.api.SecPKIResponse;
import welroren.secpki.bo.RemoteSigProv;
import welroren.secpki.bo.SoftSignUnit;
import welroren.user.bo.Group;
import welroren.user.bo.GroupTemplate;
import welroren.user.bo.IdProfile;
import welroren.user.bo.Person;
import welroren.user.bo.PersonDataType;
import welroren.user.bo.SignUpConf;
import welroren.user.bo.SignUpItem;
import welroren.user.bo.UserCertificate;
import welroren.user.bo.UserConfig;
import welroren.user.bo.UserGroup;
import welroren.user.bo.UserId;
import welroren.user.bo.UserStatus;
import welroren.workflow.bo.DataItem;
import welroren.workflow.bo.DataProcess;
import welroren.workflow.bo.ProcessAccess;
import welroren.workflow.bo.SealConfig;
import welroren.workflow.bo.WorkflowConf;
import welroren.workflow.bo.WorkflowContext;

public abstract class RestRequest extends SecSignIdWebServerRequest implements RestHandler {
  /**
   * Parsed path segments and path parameters of this request, built once in the constructor from
   * the request path. The segment getters (getParamAt, getLongParam, getStringParam and the rest)
   * read from it, and getRestPath appends its segments to the package path.
   */
  protected RestPathParams params;

  /**
   * Lazy cache of the info parameter names that the request actually carries. It stays null until
   * hasInfoParams() first runs; after that it holds the subset of getInfoParamNames() found in the
   * request, possibly empty, for the rest of the request.
   */
  private HashSet<String> infoParamNames;

  /**
   * Output map of the request: handlers put values into it, execute() returns it, and sendResult()
   * looks for the keys "exception", "session", "error" and "sendredirect" and for HttpContent
   * values. It starts as an empty HashMap in the constructor.
   */
  protected Map<String, Object> result;

  /**
   * Set to true by the constructor and returned by requiresLogin(). A subclass can set it to
   * false, or override requiresLogin, to let the request through without a logged-in session and
   * without the CSRF comparison.
   */
  protected boolean loginRequired;

  /** Result list length for HTML pages when the request names none. */
  protected Long defaultResultListMaxLen = 100L;

  /** Error text shown on the HTML page built for this request. */
  private String errorMessage;

  /**
   * The stored text is what the HTML page shows. sendError, checkSecSignId and checkSecSignIds
   * call this as well, so the last write before rendering wins.
   */
  protected void setErrorMessage(final String errorMessage) {
    this.errorMessage = errorMessage;
  }

  public String getErrorMessage() {
    return errorMessage;
  }

  /** The SecSign ID business logic, on this request's DAO configuration. */
  protected PasswordService getSecSignIdBl() {
    // A new PasswordService is built on every call, from the thread's current RequestContext plus
    // this request's own context. Callers that need it several times get separate instances.
    return new PasswordService(RequestContext.current(), getRequestContext());
  }

  /** The service that locks, unlocks, exports and imports SecSign IDs. */
  protected static SecSignIdService getSecSignIdService() {
    // The checked RestException from the service lookup is rethrown as an unchecked
    // IllegalStateException, with the same message and cause. Callers therefore need not declare
    // it, and a failed lookup ends the request as an internal error.
    try {
      return ServiceLocator.getInstance().getService(SecSignIdService.class);
    } catch (final RestException e) {
      throw new IllegalStateException(e.getMessage(), e);
    }
  }

  /**
   * Builds another resource of type R that shares this request's web server connection, HTTP
   * request, path, org and session, as cleanup does with PortfolioLockHandler. Each reflection
   * failure from the factory becomes a RestException with the default status and the reflection
   * message.
   */
  public static <R extends RestRequest> R createRequest(final Class<R> requestType, final SecSignIdWebServerRequest request) throws RestException {
    try {
      return RestRequestFactory.create(requestType, request.getConnection(), request.getRequest(), request.getRequestPath(), request.getOrgId3(), request.getServerSession());
    }
    catch (InstantiationException | NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
      throw new RestException("Cannot create REST request: " + e.getMessage(), e);
    }
  }

  /**
   * For resource classes without a constructor: takes the arguments RestRequestFactory.create was
   * given on this thread.
   */
  protected RestRequest() {
    // Java requires this(...) to be the first statement, so the pending arguments are fetched in
    // that one call and unpacked by the private constructor below. This keeps subclasses without
    // an explicit constructor usable through RestRequestFactory.create.
    this(RestRequestFactory.pending());
  }

  /**
   * Unpacks the factory's argument holder field by field into the public constructor.
   */
  private RestRequest(final RestRequestFactory.Args args) {
    this(args.connection, args.request, args.requestPath, args.orgId, args.session);
  }

  /**
   * Every resource starts with login required and an empty result map. The request path must not
   * be null, but super(...) receives it before the check.
   */
  public RestRequest(final WebServerConnection webSrvConn, final IncomingHttpRequest request, final RequestPath requestPath, final Long orgId3, final ServerSession session) {
    super(webSrvConn, request, requestPath, orgId3, session);
    // requireNonNull makes a null path fail here with a NullPointerException rather than later,
    // inside RestPathParams.
    this.params = new RestPathParams(Objects.requireNonNull(requestPath));
    this.loginRequired = true;
    this.result = new HashMap<>();
  }

  /**
   * Whether a logged in user is required for this request.
   *
   * @param connection the database connection
   * @return true if a login is required
   */
  protected boolean requiresLogin(final Connection connection) {
    // The base returns the loginRequired field and leaves the connection unused. handleRequest()
    // calls this before execute() to decide whether the session and CSRF checks run, and
    // overriding subclasses may consult the database through the connection.
    return this.loginRequired;
  }

  protected boolean isSessionActive() {
    // False without a session. Otherwise it is true when the session holds a user or a SecSign ID,
    // which is the test handleRequest() applies to requests that need a login.
    return serverSession != null && serverSession.hasUserOrSecSignId();
  }

  /**
   * Builds the map that sendResult() understands for a login followed by a redirect: "session"
   * makes sendResult log the session in and set its cookie if it is not logged in yet, and
   * "sendredirect" is the target of the 303 for HTML clients. The auth session, if any, gets
   * updateState with its own current state and the value 3.
   */
  protected Map<String, Object> sessionRedirectResult(final RequestContext ctx, final String redirectUrl, final Connection conn) {
    // Precondition: serverSession must be non-null here, or this line throws a
    // NullPointerException.
    final AuthSession authSession = this.serverSession.getAuthSession();
    if (authSession != null) {
      authSession.updateState(authSession.getState(), 3);
    }

    // This local map hides the result field, so the method returns a new map and leaves
    // this.result untouched. The caller decides where the map ends up.
    final Map<String, Object> result = new HashMap<>();
    result.put("session", this.serverSession);
    result.put("sendredirect", redirectUrl);
    return result;
  }

  /**
   * Ends the session in four steps: it checks in the user's portfolios, releases the auth, ends
   * the session and sends the cookie-deleting headers. A failure during check-in is only logged,
   * so the logout still completes.
   */
  protected void cleanup(final RequestContext ctx, final Connection conn) {
    if (this.serverSession != null) {
      final Long userId = getSessionUserId();
      if (userId != null) {
        try {
          // A PortfolioLockHandler created through createRequest shares this request's connection,
          // path, org and session, so the check-in runs in the same context.
          createRequest(PortfolioLockHandler.class, this).checkinUserPortfolios(userId, ctx, conn);
        } catch (RestException | SQLException | ServiceException e) {
          Logger.logStackTrace(e);
        }
      }

      // releaseAuth comes before endSession; both run only when a session exists.
      this.serverSession.releaseAuth(ctx, conn);
      this.serverSession.endSession();
    }
    // Runs even when the session is null, so the client still gets the deletion of the default
    // session id cookie.
    closeSession(this.serverSession, conn);
  }

  /**
   * Makes the client drop its session: the default session id cookie is deleted, and an ended
   * session sends its own cookie as a deleting one. The session monitor removes ended sessions.
   */
  protected void closeSession(final ServerSession session, final Connection conn) {
    addCookie(ServerSession.createSessionIdCookie());
    if (session != null) {
      addCookie(session.getCookie());
    }
  }

  /**
   * Method codes this resource accepts. isMethodAllowed compares them with
   * getRequest().getMethodCode(), and dispatch rejects any other method with 405 before a handler
   * or beforeHandle runs.
   */
  protected abstract Set<Integer> getAllowedMethods();

  // ------------------------------------------------------- error handling

  protected String notFoundMessage() {
    // Example: for package path "/rest/v1/User" and segment "42" the text is "/rest/v1/User/42 not
    // found.".
    return getRestPath() + " not found.";
  }

  /**
   * Status 405. The message names the HTTP method and the full REST path with its segments.
   */
  protected RestException methodNotAllowed() {
    return new RestException(
        "Request method " + getRequest().getMethodName() +
            " is not allowed for REST url '" + getRestPath() + "'.", HttpURLConnection.HTTP_BAD_METHOD);
  }

  /**
   * The request is understood but the session may not do what it asks (403).
   */
  protected RestException notAllowed(final String text) {
    // Status 403, with the caller's text unchanged.
    return new RestException(text, HttpURLConnection.HTTP_FORBIDDEN);
  }

  /**
   * A required parameter the request lacks (400).
   */
  protected RestException missingParameter(final String name) {
    // Status 400, naming the parameter, e.g. "The parameter 'email' needs to be provided.".
    return new RestException("The parameter '" + name + "' needs to be provided.", HttpURLConnection.HTTP_BAD_REQUEST);
  }

  /**
   * Status 400. resolveUserId throws this when neither the "User" nor the "SecSignId" parameter
   * gives a user.
   */
  protected RestException unknownParameter() {
    return new RestException(
        "Unknown parameter in REST url '" + getRestPath() + "' for method " + getRequest().getMethodName() + ".", HttpURLConnection.HTTP_BAD_REQUEST);
  }

  /**
   * Status 400. The message echoes the posted parameter names and the JSON body, so the client
   * sees what it sent.
   */
  protected RestException unknownPostedParameter() {
    return new RestException(
        "Unknown posted parameter in REST url '" + getRestPath() + "' for method "
            + getRequest().getMethodName() + ": " + getRequest().getParamNames()
            + "/" + getRequest().getJsonBody(),
        HttpURLConnection.HTTP_BAD_REQUEST);
  }

  /**
   * Status 400, like unknownPostedParameter but naming the parameter whose value was not
   * recognized.
   */
  protected RestException unknownPostedValue(final String pName) {
    return new RestException(
        "Unknown posted value for parameter '" + pName + "' in REST url '" + getRestPath() + "' for method "
            + getRequest().getMethodName() + ": " + getRequest().getParamNames()
            + "/" + getRequest().getJsonBody(),
        HttpURLConnection.HTTP_BAD_REQUEST);
  }

  /**
   * The count in the message is the number of path segments from getParamCount(), e.g. 3 for
   * "/rest/v1/User/1/2/3".
   */
  protected RestException wrongParameterCount() {
    return new RestException(
        "Wrong number of parameter (" + getParamCount() + ") in REST url '" + getRestPath() + "'.", HttpURLConnection.HTTP_BAD_REQUEST);
  }

  /**
   * Passes a null cause, so the message has no cause text after the path.
   */
  protected RestException parseError(final String param) {
    return parseErrorWithCause(param, null);
  }

  /**
   * Two message forms: without a cause the text ends after the quoted path; with a cause a colon
   * and the cause message follow, and the cause is attached to the exception. Both use status 400.
   */
  protected RestException parseErrorWithCause(final String param, final Exception cause) {
    if (cause == null) {
      return new RestException(
          "Could not parse parameter value '" + param + "' in REST url '" + getRestPath() + "'.", HttpURLConnection.HTTP_BAD_REQUEST);
    }
    else {
      return new RestException(
          "Could not parse parameter value '" + param + "' in REST url '" + getRestPath() + "': "
              + cause.getMessage(), HttpURLConnection.HTTP_BAD_REQUEST, cause);
    }
  }

  /**
   * Static so it can be called without a request instance. It yields status 500 with no cause.
   */
  public static RestException serverError(final String text) {
    return serverErrorWithCause(text, null);
  }

  public static RestException serverErrorWithCause(final String text, final Exception cause) {
    return new RestException(text, HttpURLConnection.HTTP_INTERNAL_ERROR, cause);
  }

  /**
   * Example: itemNotFound("SecSignID", "x1") yields status 404 with "Item 'SecSignID' with ID 'x1'
   * not found.". The id is also handed to the exception as a separate argument.
   */
  public static RestException itemNotFound(final String itemName, final Object id) {
    return itemNotFoundWithCause(itemName, id, null);
  }

  public static RestException itemNotFoundWithCause(final String itemName, final Object id, final Exception cause) {
    return new RestException("Item '" + itemName + "' with ID '" + id + "' not found.",
        HttpURLConnection.HTTP_NOT_FOUND, id, null, cause);
  }

  // ------------------------------------------------------- request processing

  public final Map<String, Object> execute(final RequestContext ctx, final Connection conn) throws RestException {
    // bytesDone and bytesTotal are progress counters of the superclass: 0 of 100 while processing,
    // and done equals total after success. If dispatch throws, the progress stays at 0.
    this.bytesDone = 0;
    this.bytesTotal = 100;
    try {
      // ServiceException and SQLException are wrapped in a RestException with its default status
      // and the class name in the message. A RestException from dispatch passes through unchanged
      // with its own status.
      dispatch(ctx, conn);
    }
    catch (ServiceException | SQLException e) {
      throw new RestException("Error when processing request " + getSimpleClassName() + ".", e);
    }
    this.bytesDone = this.bytesTotal;
    // Returns the result field itself, the same map the handlers filled.
    return getResult();
  }

  protected void dispatch(final RequestContext ctx, final Connection conn)
      throws SQLException, ServiceException, RestException {
    // The method check and the beforeHandle hook both run before routing, so a rejected method
    // never reaches the hook.
    checkMethodAllowed();
    beforeHandle(ctx, conn);
    final boolean isInfo = isInfoPage();
    // Info-page requests go to the read handler whatever their method. Routing then tests update,
    // delete-allowed and delete in that order. A request that matches both isDeleteAllowedRequest
    // and isDeleteRequest therefore lands in handleUnsupported, which answers 405 unless
    // overridden.
    if (isInfo || isReadRequest()) {
      handleRequest(ctx, conn);
    }
    else if (isUpdateRequest()) {
      handleUpdate(ctx, conn);
    }
    else if (isDeleteAllowedRequest()) {
      handleUnsupported(ctx, conn);
    }
    else if (isDeleteRequest()) {
      handleDelete(ctx, conn);
    }
    else {
      // No request kind matched, so the answer is 405.
      throw methodNotAllowed();
    }
  }

  /**
   * Entry point for one REST request. The order of steps is: closed-connection check, setup wizard
   * shortcut, opening a connection, IP allow-list, session registration, login and CSRF checks,
   * execute and send. In the finally block come the commit of an open service transaction, closing
   * LDAP connections, releasing the database connection, and a delayed answer if there is one.
   */
  @Override
  protected void handleRequest() {
    final RequestContext requestContext = RequestContext.current();
    final WebServerConnection connection = getConnection();
    // Nothing is sent on a closed connection; the request ends after the warning.
    if (isClosed()) {
      Logger.logWarning("The underlying webserver connection was closed. Cannot process REST request.");
      return;
    }
    // Setup wizard connections run with a null database connection, for both execute and
    // sendResult; an error is logged and answered.
    if (connection instanceof SetupWizardConnection) {
      try {
        sendResult(execute(requestContext, null), null, requestContext, null);
      } catch (RestException e) {
        Logger.logStackTrace(e);
        // A RestException keeps its own status and a message localized to the request language.
        // Any other exception becomes 500 with its raw message.
        sendError(e.getStatus(), e.getMessage(true, getLanguageCode()), e, null, null);
      } catch (Exception e) {
        Logger.logStackTrace(e);
        sendError(HttpURLConnection.HTTP_INTERNAL_ERROR, e.getMessage(), e, null, null);
      }
    }
    else {
      // Both are declared outside the try block so the finally block can release the connection
      // and send a postponed answer.
      Connection conn = null;
      DelayedResponse delayed = null;
      try {
        conn = openConnection(requestContext);
        final InetAddress clientAddress = getClientAddress();
        // The client address is checked before a session is registered. A refused client gets 401,
        // and the finally block still releases the connection.
        if (!getSessionServer().isAddressAllowed(clientAddress)) {
          Logger.logWarning("The client " + clientAddress + " is not allowed to send SecSign ID REST requests.");
          sendError(HttpURLConnection.HTTP_UNAUTHORIZED, "REST requests not allowed from your IP address.", false, null, conn);
          return;
        }
        // The returned session is used below for the CSRF token and later by sendResult for the
        // SAML cookie.
        final ServerSession serverSession = registerCurrentSession();
        // A missing authenticated user id on the connection is only logged; processing goes on.
        if (connection.getSessionUserId() == null) {
          Logger.logSevere("No authenticated userid set for this request.");
        }

        // When requiresLogin is false, both the login check and the CSRF comparison below are
        // skipped.
        if (requiresLogin(conn)) {
          if (!isSessionActive()) {
            // Browsers are sent to the login page with the original path and query so they can
            // return afterwards. Other clients get 401 with the path shortened to at most 2048
            // characters.
            if (isHtml()) {
              Logger.logWarning("A user must be logged in for request '" + getRestPath() + "' but no one is. Redirect to login page.");
              redirectToLogin(this.requestPath.getPath(), this.requestPath.getQuery(), getOrgId3(), conn);
              return;
            } else {
              Logger.logError("A user must be logged in for request '" + getRestPath() + "' but no one is. Send HTTP_UNAUTHORIZED to caller.");
              sendError(HttpURLConnection.HTTP_UNAUTHORIZED,
                  "REST url '" + StringUtil.truncateWithEllipsis(this.requestPath.toString(), 2048)
                      + "' cannot be received unless a user is logged in.", true, null, conn);
              return;
            }
          }
          else {
            // The CSRF comparison applies only to logged-in sessions, and only to requests that
            // are neither info pages nor reads, on sessions whose isDeleteAllowed() is false. A
            // mismatch answers 401 before execute() runs, so no handler sees the request.
            if (serverSession != null && !isInfoPage() && !isReadRequest() && !serverSession.isDeleteAllowed()) {
              // Requests that may change data must carry the CSRF token of the session.
              final String sessionCsrfToken = serverSession.getSessionToken();
              final String clientCsrfToken = getCsrfToken();
              if (!ObjectUtils.isEqual(sessionCsrfToken, clientCsrfToken)) {
                Logger.logError("The CSRF token from request '" + getPackagePath()
                    + "' with method " + getRequest().getMethodName()
                    + " request does not match CSRF token in session.");
                sendError(HttpURLConnection.HTTP_UNAUTHORIZED,
                    "REST url '" + StringUtil.truncateWithEllipsis(this.requestPath.toString(), 2048)
                        + "' cannot be processed due to wrong CSRF token.", false, null, conn);
                return;
              }
            }
          }
        }
        // sendResult returns true only on the JSON path, where it has already committed before
        // sending. Committing here only on false keeps the transaction from being committed twice.
        if (!sendResult(execute(requestContext, conn), serverSession, requestContext, conn)) {
          requestContext.commit(conn);
        }
      }
      catch (final RestException e) {
        // A positive delay creates a DelayedResponse. sendError then stores the content in it
        // instead of sending, and the finally block sends it after the sleep.
        if (e.getDelaySeconds() > 0) {
          delayed = new DelayedResponse(e);
          Logger.logSevere("Will send the response only after the db connection was closed and the thread has slept for "
              + e.getDelaySeconds() + " seconds.");
        }
        final String msg = "Error processing REST URL '" + StringUtil.truncateWithEllipsis(this.requestPath.toString(), 2048) + "'";
        // The error is sent, or stored for delay, before the rollback; the rollback logs the
        // message with the path shortened to 2048 characters.
        sendError(e.getStatus(), e.getMessage(true, getLanguageCode()), e, delayed, conn);
        requestContext.rollbackWithError(conn, msg, e);
      }
      catch (final Throwable e) {
        final String msg = "REST url '" + StringUtil.truncateWithEllipsis(this.requestPath.toString(), 2048) + "' is not valid";
        sendError(HttpURLConnection.HTTP_INTERNAL_ERROR, e.getMessage(), e, null, conn);
        requestContext.rollbackWithError(conn, msg, e);
      }
      finally {
        // A service transaction still open at this point is committed even after an error path; a
        // failed commit is only logged.
        if (ServiceLocator.getInstance().isTransactionActive()) {
          try {
            ServiceLocator.getInstance().getTransaction().commit();
          }
          catch (final RestException e) {
            Logger.logStackTrace(e);
          }
        }
        // Closes the LDAP connections this thread opened during the request, before the database
        // connection is released.
        SecSignLdapConnector.closeAllThreadConnections();
        // The connection is released only while the database is reported up.
        if (requestContext.isDatabaseUp()) {
          requestContext.release(conn);
        }
        // The delayed answer is sent only after the connection has been released, so the sleep
        // holds no database connection. Example: a delay of 5 seconds sleeps 1000 * 5 = 5000 ms.
        // An interrupt ends the sleep early, is logged, and the answer is still sent.
        if (delayed != null) {
          final int delaySec = delayed.getDelaySeconds();
          Logger.logWarning("DB connection was closed. Now delaying REST response for " + delaySec + " seconds.");
          try {
            Thread.sleep(1000 * delaySec);
          }
          catch (final InterruptedException e) {
            Logger.logWarning("Interrupted while delaying REST response for " + delaySec + " seconds.");
          }
          // For HTML, sendError stored the rendered error page as content. Other formats send the
          // stored text with the exception's data through the superclass error path.
          if (isHtml()) {
            Logger.logSevere("Sending delayed html content");
            sendTextStatus(delayed.getStatus(), delayed.getContent());
          }
          else {
            Logger.logSevere("Sending delayed content");
            sendError(delayed.getStatus(), String.valueOf(delayed.getContent()), false, delayed.getData(), null);
          }
        }
      }
    }
  }

  /**
   * Sends the handlers' result and reports whether it already committed the transaction. The
   * result is true only on the JSON path; error, redirect, page and HttpContent answers return
   * false and leave the commit to the caller.
   */
  private final boolean sendResult(final Map<String, Object> result, final ServerSession serverSession, final RequestContext requestContext,
                                   final Connection connection)
      throws SQLException, RestException {
    if (isClosed()) {
      Logger.logWarning("The underlying webserver connection was closed. Cannot process REST request result.");
      return false;
    }
    String errorMsg = null;
    Throwable causeException = null;
    // A null result means no resource answered, giving 404 with "Could not find resource". A
    // result with an "exception" entry becomes 500, or the status of a RestException stored there.
    if (result == null || result.containsKey("exception")) {
      final String tmpMsg = "Could not find resource for REST URL "
          + "'" + StringUtil.truncateWithEllipsis(requestPath.toString(), 2048) + "'";
      int status = HttpURLConnection.HTTP_NOT_FOUND;
      if (result == null) {
        errorMsg = tmpMsg;
      }
      else {
        status = HttpURLConnection.HTTP_INTERNAL_ERROR;
        final Object exObj = result.get("exception");
        if (exObj instanceof RestException) {
          final RestException rex = ((RestException) exObj);
          causeException = rex;
          errorMsg = rex.getMessage(true, getLanguageCode());
          status = rex.getStatus();
        }
        else if (exObj instanceof Exception) {
          causeException = (Throwable) exObj;
          errorMsg = causeException.getMessage();
        }
        else {
          // A non-exception value under "exception" still yields 500, with a message naming its
          // class.
          errorMsg = "Found exception in result but has type " + exObj.getClass().getName();
        }
      }
      sendError(status, errorMsg, causeException, null, connection);
      return false;
    }
    // On the SAML login path the session cookie is added to the answer.
    if (this.requestPath.isSamlLogin() && serverSession != null) {
      addCookie(serverSession.createSessionCookie());
    }
    // A session handed back in "session" that is not logged in yet is logged in here and gets a
    // cookie. This is how sessionRedirectResult completes a login.
    if (result.get("session") instanceof ServerSession && !((ServerSession) result.get("session")).isLoggedIn()) {
      final ServerSession ss = (ServerSession) result.get("session");
      Logger.logInfo("Logging in user '" + (ss.getDisplayName()) + "' at the SecSignID Dashboard in request " + getSimpleClassName() + ".");
      ss.login(connection);
      addCookie(ss.createSessionCookie());
    }
    // A HttpContent value anywhere in the result map takes precedence over both the HTML page
    // and JSON serialization.
    if (hasSpecialResult()) {
      sendResponse(getResponseBody());
    }
    else if (isHtml()) {
      // For HTML, an "error" entry becomes the page's error text. A non-null "sendredirect" gives
      // a 303 that carries the cookies set so far; otherwise the page from createHandler is
      // written.
      if (result.containsKey("error")) {
        setErrorMessage((String) result.get("error"));
      }
      if (result.get("sendredirect") != null) {
        redirect((String) result.get("sendredirect"), HttpURLConnection.HTTP_SEE_OTHER, getCookies());
      }
      else {
        writeResponse(createHandler(connection));
      }
    }
    else {
      // JSON is committed before it is serialized and sent, so the client never gets 200 for data
      // that was not committed. The true result tells the caller not to commit again.
      requestContext.commit(connection);
      final String resultContent = serializeResponse(result);
      sendString(HttpURLConnection.HTTP_OK, resultContent);
      return true;
    }
    return false;
  }

  /**
   * Paths outside the dashboard first try the global identity provider login; if that handles the
   * request, nothing else is sent. Otherwise the client is redirected with 303 to the login path,
   * with "redirect" holding the joined path and query. A "username" found in the query is passed
   * on, e.g. query "username=x1" adds username x1.
   */
  protected void redirectToLogin(@NotNull final String path, final String query, @NotNull final Long orgId, final Connection conn) {
    if (!LoginRequestFactory.isDashboardPath(path) && tryGlobalIdpLogin(path, query, orgId, conn)) {
      return;
    }

    final UrlBuilder urlBuilder = UrlBuilder.create(LoginRequestFactory.getLoginPath())
        .addParam("redirect", UrlBuilder.joinPathAndQuery(path, query));

    final String user = MapUtils.getFirstString(HttpUrl.parseQuery(query), "username");
    if (StringUtil.hasText(user)) {
      urlBuilder.addParam("username", user);
    }

    redirect(urlBuilder.build(), HttpURLConnection.HTTP_SEE_OTHER, null);
  }

  /**
   * Sends an error in the request's format. HTML gets a page, or a 303 when the status is 303;
   * plain text is XML-escaped; other formats get quote-escaped text. A non-null delayedResponse
   * receives the content instead of it being sent.
   */
  protected void sendError(final int status, final String message, final Throwable cause,
                           final DelayedResponse delayedResponse, final Connection conn) {
    // Text fallback when the message is null: the cause's string followed by "...", or "Unknown
    // error..." when the cause is null as well.
    final String text = StringUtil.defaultIfNullSupplied(message, () -> Objects.toString(cause, "Unknown error") + "...");
    if (isHtml()) {
      // The text is embedded in catalogue message 50006001 in the request language, and the HTML
      // page shows it.
      setErrorMessage(ErrorCatalog.getMessage(getLanguageCode(), 50006001, new String[]{text}));
      if (status == HttpURLConnection.HTTP_SEE_OTHER) {
        // For a 303, the target is the result's "sendredirect" entry when there is one, otherwise
        // this resource's package path.
        String redirectUrl = getPackagePath();
        final Map<String, Object> result = getResult();
        if (result != null && result.containsKey("sendredirect")) {
          redirectUrl = (String) result.get("sendredirect");
        }
        redirect(redirectUrl, HttpURLConnection.HTTP_SEE_OTHER, null);
      }
      else {
        final HtmlPage errorhandler = LoginRequestFactory.createErrorHandler(status, this, cause, conn);
        if (delayedResponse != null) {
          delayedResponse.setContent(errorhandler.render());
        }
        else {
          sendTextStatus(status, errorhandler.render());
        }
      }
    }
    else {
      StringBuilder resultContent;
      if (isPlainText()) {
        resultContent = new StringBuilder(StringUtil.escapeXml(text));
      }
      else {
        resultContent = new StringBuilder(text);
      }
      // Append all queued messages to the error text.
      while (hasMessages()) {
        // The blank-line separator is appended before polling, so a null message still leaves the
        // separator in the text.
        resultContent.append("\n\n");
        final String msg = pollMessage();
        if (msg != null) {
          final String cleanedMsg;
          if (isPlainText()) {
            cleanedMsg = StringUtil.escapeXml(msg);
          }
          else {
            // Outside plain text, single and double quotes get a backslash, e.g. it's becomes
            // it\'s.
            cleanedMsg = StringUtil.replaceAll(StringUtil.replaceAll(msg, "'", "\\'"), "\"", "\\\"");
          }
          resultContent.append(cleanedMsg);
        }
      }
      if (delayedResponse != null) {
        delayedResponse.setContent(resultContent);
      }
      else {
        // Calls the superclass error sender, which takes the text, a flag and the cause.
        sendError(status, resultContent.toString(), false, cause, conn);
      }
    }
  }

  @Override
  public String getLogPrefix() {
    // Log lines start with the request's label, or with the REST path when no label is set.
    return StringUtil.defaultIfNullSupplied(this.label, this::getRestPath);
  }

  /**
   * Read handler, also used for info pages whatever the HTTP method.
   */
  protected abstract void handleRequest(final RequestContext ctx, final Connection conn) throws SQLException, ServiceException, RestException;

  /**
   * Handler for requests that isUpdateRequest() accepts.
   */
  protected abstract void handleUpdate(final RequestContext ctx, final Connection conn) throws SQLException, ServiceException, RestException;

  /**
   * Default answer for requests that isDeleteAllowedRequest() routes here: 405. Subclasses
   * override it to support such requests.
   */
  protected void handleUnsupported(final RequestContext ctx, final Connection conn) throws ServiceException, RestException, SQLException {
    throw methodNotAllowed();
  }

  /**
   * Handler for requests that isDeleteRequest() accepts and that were not routed to
   * handleUnsupported.
   */
  protected abstract void handleDelete(final RequestContext ctx, final Connection conn) throws SQLException, ServiceException, RestException;

  protected boolean isMethodAllowed(final int method) {
    // Checks the code against getAllowedMethods(), so that method must not return null.
    return getAllowedMethods().contains(method);
  }

  protected void checkMethodAllowed() throws RestException {
    if (!isMethodAllowed(getRequest().getMethodCode())) {
      throw methodNotAllowed();
    }
  }

  /**
   * Runs after the method check and before routing. A RestException thrown here aborts the request
   * before any handler runs.
   */
  protected void beforeHandle(final RequestContext ctx, final Connection conn) throws RestException {
    // hook method
  }

  /**
   * A parameter counts as present when the request carries it or when no info parameter is
   * present. Example with info params {"name","email"}: a request with "name" gives
   * hasParam("email") false; a request with neither gives true for both.
   */
  protected boolean hasParam(final String name) {
    if (hasRequestParam(name)) {
      return true;
    }
    // without any information params every parameter counts as present
    return !hasInfoParams();
  }

  /**
   * The set of info parameters present is computed once per request and cached. getInfoParamNames
   * must be overridden, or the first call throws.
   */
  protected boolean hasInfoParams() {
    // Filled once per request; later calls reuse the cached set even if the parameters change.
    if (infoParamNames == null) {
      infoParamNames = new HashSet<>();
      for (final String n : getInfoParamNames()) {
        if (hasRequestParam(n)) {
          infoParamNames.add(n);
        }
      }
    }
    return !infoParamNames.isEmpty();
  }

  protected boolean isInfoParam(final String name) {
    // Forces the cache to be built so that contains() below has a set to read.
    if (infoParamNames == null) {
      hasInfoParams();
    }
    return infoParamNames.contains(name);
  }

  protected boolean isSingleInfoParam(final String name) {
    // Example with info params {"name","email"}: a request carrying only "name" gives true for
    // "name"; one carrying both gives false.
    return isInfoParam(name) && infoParamNames.size() == 1;
  }

  /**
   * The base throws UnsupportedOperationException, so any subclass that calls hasParam,
   * hasInfoParams or isInfoParam must override this.
   */
  protected String[] getInfoParamNames() {
    throw new UnsupportedOperationException(
        "Call of method hasInformationParam() required overriding of method getInfoParamNames()");
  }

  protected Long getUserIdOrSession() {
    // External signature sessions are identified by their hash id; other sessions by their user
    // id, which is null without a session.
    if (serverSession instanceof ExternalSignatureSession) {
      return((ExternalSignatureSession) serverSession).getHashId();
    }
    else {
      return getSessionUserId();
    }
  }

  protected Long getSessionUserId() {
    // External signature sessions have no user id here, so this returns null for them as for a
    // missing session.
    if (serverSession == null || serverSession instanceof ExternalSignatureSession) {
      return null;
    }
    else {
      return serverSession.getUserId();
    }
  }

  // --------------------------------------------- kernel content generation

  @NotNull
  protected RemoteSignatureService getDefaultConfig() throws RestException {
    // Looks up the remote signature service; a failed lookup surfaces as the service locator's
    // RestException.
    return ServiceLocator.getInstance().getService(RemoteSignatureService.class);
  }

  /**
   * Returns the {@code WorkflowConf} of the given organization.
   *
   * @param orgId3  the organization id
   * @param requestContext  the current {@code RequestContext} instance
   * @param connection  the current connection
   * @return the {@code WorkflowConf} of the organization
   */
  protected WorkflowConf loadWorkflowConf(final Long orgId3, final RequestContext requestContext, final Connection connection) throws RestException {
    // The request context and connection are not used; the static loader does the work.
    return loadWorkflowConf(orgId3);
  }

  protected WorkflowConf loadCurrentWorkflowConf() throws RestException {
    return loadWorkflowConf(this.getOrgId3());
  }

  /**
   * SQL and service failures become a RestException that names the org id and keeps the cause.
   */
  private static WorkflowConf loadWorkflowConf(final Long orgId) throws RestException {
    try {
      return ServiceLocator.getInstance().getService(WorkflowConfService.class).getConfig(orgId);
    }
    catch (final SQLException | ServiceException e) {
      throw new RestException("Cannot load the workflow configuration of org " + orgId + ": " + e.getMessage(), e);
    }
  }

  /**
   * Returns the user's {@code UserConfig}.
   * @param userId  the user's {@code UserId}
   * @param requestContext  the current {@code RequestContext} instance
   * @return the user's {@code UserConfig}
   */
  protected UserConfig loadUserConfig(final Long userId, final RequestContext requestContext)
      throws ServiceException, RestException, SQLException {
    // Delegates to the user config service; the request context is not used.
    return ServiceLocator.getInstance().getService(UserConfigService.class).getUserConfig(userId);
  }

  /**
   * Returns a {@code WorkflowContext} object loaded from the request's parameter "Context".
   *
   * @param requestContext  the current {@code RequestContext} instance
   * @param connection  the current connection
   * @return the {@code WorkflowContext} object or null if the request's parameter "Context" is not set
   */
  protected WorkflowContext loadContextFromParam(final RequestContext requestContext, final Connection connection) throws SQLException, ServiceException {
    // Reads the "Context" path parameter. Without it the result is null and no lookup runs.
    final String ctx = this.getStringParam("Context");
    if (ctx != null) {
      return resolveContext(ctx, requestContext, connection);
    }
    return null;
  }

  protected WorkflowContext resolveContext(final String ctx, final RequestContext requestContext, final Connection connection)
      throws SQLException, ServiceException {
    // A numeric value is taken as an id, anything else as a name, both within the request's org.
    // Example: "42" leads to findById(42), "main" to findByName("main").
    if (StringUtil.isInteger(ctx)) {
      return loadContextById(Long.valueOf(ctx), requestContext, connection);
    }
    else {
      return DaoFactory.getDao(WorkflowContextDao.class).findByName(ctx, this.getOrgId3(), connection);
    }
  }

  protected WorkflowContext loadContextById(final Long ctxId, final RequestContext requestContext, final Connection connection)
      throws SQLException, ServiceException {
    return DaoFactory.getDao(WorkflowContextDao.class).findById(ctxId, getOrgId3(), connection);
  }

  /**
   * Throws IllegalStateException unless the database is up, debug is allowed and a connection is
   * given. With a session that has a user, a SecSign ID or an external signature, the map carries
   * names, version, base URL and database and maintenance status. Otherwise the four server keys
   * are null and the status keys are absent.
   */
  public Map<String, Object> getPingStatus(final RequestContext requestContext, final Connection connection) {
    if (!requestContext.isDatabaseUp() || !requestContext.isDebugAllowed() || connection == null) {
      throw new IllegalStateException("Server is not running.");
    }

    final Map<String, Object> status = new HashMap<>();
    status.put("ping", 1);

    if (this.serverSession != null && (this.serverSession.hasUserOrSecSignId() || this.serverSession instanceof ExternalSignatureSession)) {
      // Both keys come from loadName for the same org, so they hold the same name.
      status.put("secsignidservername", loadName(this.getOrgId3(), connection));
      status.put("servicename", loadName(this.getOrgId3(), connection));
      status.put("secsignidserverversion", SessionServer.getVersion());
      status.put("secsignidserverbaseurl", getBaseUrl());
      // The guard above already required isDatabaseUp(), so this yields "up" unless the state
      // changes between the two calls.
      status.put("databasestatus", (requestContext.isDatabaseUp() ? "up" : "down"));
      status.put("maintenancemode", requestContext.isMaintenanceMode());
    }
    else {
      status.put("secsignidservername", null);
      status.put("servicename", null);
      status.put("secsignidserverversion", null);
      status.put("secsignidserverbaseurl", null);
    }
    return status;
  }

  protected String getBaseUrl() {
    // Base URL of the request's org.
    return AppUrls.getBaseUrlByOrgId(this.getOrgId3());
  }

  protected String getIdServerUrl(final Long orgId, final RequestContext requestContext, final Connection conn) {
    try {
      return requestContext.getUrlBuilder().getServerUrl(orgId).toString();
    } catch (final MalformedURLException e) {
      Logger.logStackTraceWithMessage(e, "Cannot get idserverurl from mobile host port");
      return StringUtil.removePrefixes(getBaseUrl(), new String[]{"https://", "http://"});
    }
  }

  /**
   * Org name lookup; a failure is logged and yields null.
   */
  protected String loadName(final Long orgId3, final Connection connection) {
    try {
      return RequestContext.current().getOrgName(orgId3, connection);
    }
    catch (final SQLException | ServiceException e) {
      Logger.logStackTrace(e);
      return null;
    }
  }

  protected void evictCache() {
    // Clears the session caches of the request's org.
    CacheManager.getInstance().clearOrgSessionCaches(getOrgId3());
  }

  protected boolean checkPermission(final Long orgId, final int mobileDeviceId, final Connection connection) throws ServiceException, RestException {
    // Delegates the right check to the permission service; the connection is not used.
    return ServiceLocator.getInstance().getService(PermissionService.class).checkRight(orgId, mobileDeviceId);
  }

  protected SecSignLdapConnector loadSessionResult(final Long serverSessionId, final Long remoteSigProvId, final RequestContext requestContext, final Connection connection)
      throws SQLException, ServiceException {
    // Finds the LDAP connector for the given session and provider ids through a metadata object
    // built on this request's context.
    return new ExtLdapDirMetadata(requestContext, getRequestContext()).findConnector(serverSessionId, remoteSigProvId, true, connection);
  }

  /**
   * Returns false when the check throws; the exception is logged and its message becomes the page
   * error text.
   */
  protected boolean checkSecSignId(final String userSecSignId, final RequestContext requestContext, final Connection conn) {
    boolean isAdminOrAuditUser = false;
    final FourEyesPrincipleDao id = new FourEyesPrincipleDao(requestContext, getRequestContext());
    try {
      isAdminOrAuditUser = id.checkSecSignId(userSecSignId, this.getOrgId3(), conn);
    }
    catch (final Exception e) {
      Logger.logStackTrace(e);
      setErrorMessage(e.getMessage());
    }
    return isAdminOrAuditUser;
  }

  protected boolean checkSecSignIds(final String[] userIdArr, final RequestContext requestContext, final Connection conn) {
    // A null or empty array returns false without touching the database.
    if (userIdArr == null || userIdArr.length < 1) {
      return false;
    }
    boolean isAdminOrAuditUser = false;
    final FourEyesPrincipleDao id = new FourEyesPrincipleDao(requestContext, getRequestContext());
    try {
      isAdminOrAuditUser = id.checkSecSignIds(userIdArr, false, this.getOrgId3(), conn);
    }
    catch (final Exception e) {
      Logger.logStackTrace(e);
      setErrorMessage(e.getMessage());
    }
    return isAdminOrAuditUser;
  }

  protected Person loadPersonTable(final Long portfolioId, final RequestContext requestContext, final Connection connection)
      throws SQLException, ServiceException, RestException {
    // Loads the active user id of the portfolio, checks that it belongs to the request's org, then
    // loads the person with details.
    Logger.logSevere("Get person table of userid '" + portfolioId + "'");
    final UserId ui = loadUserId(portfolioId, true, requestContext, connection);
    checkUserId(ui);
    final PersonMapper personMapper = new PersonMapper(requestContext, getRequestContext());
    return personMapper.getPersonWithDetails(connection, ui.getPersonId(), false);
  }

  /**
   * Builds an ID profile from the posted parameters.
   *
   * @param missingOrInvalidParameters collects the names of missing or invalid parameters
   * @return the ID profile
   */
  @NotNull
  protected IdProfile buildIdProfile(final Collection<String> missingOrInvalidParameters) {
    // Uses saveMissing = true, so the public and verified defaults are applied before the posted
    // values.
    return buildIdProfileWith(missingOrInvalidParameters, true);
  }

  /**
   * Builds an ID profile from the posted parameters.
   *
   * @param saveMissing whether the public and verified default values are set first
   * @return the ID profile
   */
  @NotNull
  protected IdProfile buildIdProfileWith(final Collection<String> missingOrInvalidParameters, final boolean saveMissing) {
    // With a null collection the names of missing or invalid fields go to a throwaway list. For
    // most fields the pattern is the same: a field is handled only when its parameter is posted.
    // An empty value is recorded as missing unless "<name>_skipnullvalue" is "true", and the value
    // is still set. Some recorded names differ from the parameter names, e.g. email becomes
    // emailAddress and zip becomes zipCode.
    final Collection<String> missingOrInvalid = missingOrInvalidParameters != null ? missingOrInvalidParameters : new ArrayList<>();
    final IdProfile profile = new IdProfile();
    if (saveMissing) {
      // Defaults come first so the posted values below overwrite them.
      profile.setPublicAndVerfiedDefaultValues();
    }
    if (hasRequestParam("salutation")) {
      final String v = getRequestParam("salutation");
      // Example: salutation="" without a skip flag records "salutation" and still sets an empty
      // salutation. With salutation_skipnullvalue=true nothing is recorded.
      if (StringUtil.isNullOrEmpty(v) && !Boolean.parseBoolean(getRequestParam("salutation" + "_skipnullvalue"))) {
        missingOrInvalid.add("salutation");
      }
      profile.setSalutation(v);
    }
    setVisibilityValue("salutationVisi", profile::setSalutationVisi);

    if (hasRequestParam("title")) {
      final String v = getRequestParam("title");
      if (StringUtil.isNullOrEmpty(v) && !Boolean.parseBoolean(getRequestParam("title" + "_skipnullvalue"))) {
        missingOrInvalid.add("title");
      }
      profile.setTitle(v);
    }
    setVisibilityValue("titleVisib", profile::setTitleVisib);

    if (hasRequestParam("nobilitytitle")) {
      final String v = getRequestParam("nobilitytitle");
      if (StringUtil.isNullOrEmpty(v) && !Boolean.parseBoolean(getRequestParam("nobilitytitle" + "_skipnullvalue"))) {
        missingOrInvalid.add("nobilitytitle");
      }
      profile.setNobilityTitle(v);
    }
    setVisibilityValue("nobiliTitVisib", profile::setNobiliTitVisib);

    if (hasRequestParam("firstname")) {
      final String v = getRequestParam("firstname");
      if (StringUtil.isNullOrEmpty(v) && !Boolean.parseBoolean(getRequestParam("firstname" + "_skipnullvalue"))) {
        missingOrInvalid.add("firstname");
      }
      profile.setFirstName(v);
    }
    setVisibilityValue("firstNameVisib", profile::setFirstNameVisib);

    if (hasRequestParam("middlename")) {
      final String v = getRequestParam("middlename");
      if (StringUtil.isNullOrEmpty(v) && !Boolean.parseBoolean(getRequestParam("middlename" + "_skipnullvalue"))) {
        missingOrInvalid.add("middlename");
      }
      profile.setMiddleName(v);
    }
    setVisibilityValue("middleNameVisi", profile::setMiddleNameVisi);

    if (hasRequestParam("lastname")) {
      final String v = getRequestParam("lastname");
      if (StringUtil.isNullOrEmpty(v) && !Boolean.parseBoolean(getRequestParam("lastname" + "_skipnullvalue"))) {
        missingOrInvalid.add("lastname");
      }
      profile.setLastName(v);
    }
    setVisibilityValue("lastNameVisib", profile::setLastNameVisib);

    // An empty birthdate is recorded as missing, or skipped with the flag, and no date is set.
    // Otherwise the value is parsed; a parse failure is logged, recorded as missing, and the birth
    // date stays unset.
    if (hasRequestParam("birthdate")) {
      final String v = getRequestParam("birthdate");
      if (StringUtil.isNullOrEmpty(v) && !Boolean.parseBoolean(getRequestParam("birthdate" + "_skipnullvalue"))) {
        missingOrInvalid.add("birthdate");
      }
      else {
        try {
          profile.setBirthDate(parseBirthDate(v));
        }
        catch (final ParseException pe) {
          Logger.logStackTrace(pe);
          missingOrInvalid.add("birthdate");
        }
      }
    }
    setVisibilityValue("birthDateVisib", profile::setBirthDateVisib);

    if (hasRequestParam("birthplace")) {
      final String v = getRequestParam("birthplace");
      if (StringUtil.isNullOrEmpty(v) && !Boolean.parseBoolean(getRequestParam("birthplace" + "_skipnullvalue"))) {
        missingOrInvalid.add("birthplace");
      }
      profile.setBirthPlace(v);
    }
    setVisibilityValue("birthPlaceVisi", profile::setBirthPlaceVisi);

    if (hasRequestParam("birthcountry")) {
      final String v = getRequestParam("birthcountry");
      if (StringUtil.isNullOrEmpty(v) && !Boolean.parseBoolean(getRequestParam("birthcountry" + "_skipnullvalue"))) {
        missingOrInvalid.add("birthcountry");
      }
      profile.setBirthCountry(v);
    }
    setVisibilityValue("birthCntryVisi", profile::setBirthCntryVisi);

    // Unlike most fields, nationality is not set when it is recorded as missing, so the default
    // stays. With the skip flag an empty value is set.
    if (hasRequestParam("nationality")) {
      final String v = getRequestParam("nationality");
      if (StringUtil.isNullOrEmpty(v) && !Boolean.parseBoolean(getRequestParam("nationality" + "_skipnullvalue"))) {
        missingOrInvalid.add("nationality");
      }
      else {
        profile.setNationality(v);
      }
    }
    setVisibilityValue("nationltyVisib", profile::setNationltyVisib);

    // The missing-field name recorded for the "email" parameter is "emailAddress".
    if (hasRequestParam("email")) {
      final String v = getRequestParam("email");
      if (StringUtil.isNullOrEmpty(v) && !Boolean.parseBoolean(getRequestParam("email" + "_skipnullvalue"))) {
        missingOrInvalid.add("emailAddress");
      }
      else {
        profile.setEmailAddress(v);
      }
    }
    setVisibilityValue("emailAddrVisib", profile::setEmailAddrVisib);

    if (hasRequestParam("language")) {
      final String v = getRequestParam("language");
      if (StringUtil.isNullOrEmpty(v) && !Boolean.parseBoolean(getRequestParam("language" + "_skipnullvalue"))) {
        missingOrInvalid.add("language");
      }
      profile.setLanguage(v);
    }
    setVisibilityValue("languagevisib", profile::setLanguageVisib);

    // Either the base parameter or its "trailing" variant triggers parsing. A number that does not
    // parse is recorded as missing unless skipped; with the skip flag an unparsed number is stored
    // as "".
    if (hasRequestParam("mobilephonenr") || hasRequestParam("mobilephonenrtrailing")) {
      final PhoneNumberInfo numberInfo = getPersonValue("mobilephonenr");
      if (numberInfo == null && !Boolean.parseBoolean(getRequestParam("mobilephonenr" + "_skipnullvalue"))) {
        missingOrInvalid.add("mobilPhoneNr");
      }
      else {
        profile.setMobilPhoneNr(numberInfo != null ? numberInfo.getNumber() : "");
      }
    }
    setVisibilityValue("mbilPhnNrVisi", profile::setMbilPhnNrVisi);

    if (hasRequestParam("landlinenr") || hasRequestParam("landlinenrtrailing")) {
      final PhoneNumberInfo numberInfo = getPersonValue("landlinenr");
      if (numberInfo == null && !Boolean.parseBoolean(getRequestParam("landlinenr" + "_skipnullvalue"))) {
        missingOrInvalid.add("landlineNr");
      }
      else {
        profile.setLandlineNr(numberInfo != null ? numberInfo.getNumber() : "");
      }
    }
    setVisibilityValue("landlineNrVisi", profile::setLandlineNrVisi);

    // The annotation has no missing-field tracking. Any non-null value is stored as UTF-8 bytes.
    final String annotation = getRequestParam("annotation");
    if (annotation != null) {
      profile.setAnnotation(annotation.getBytes(StandardCharsets.UTF_8));
    }

    if (hasRequestParam("position")) {
      final String v = getRequestParam("position");
      if (StringUtil.isNullOrEmpty(v) && !Boolean.parseBoolean(getRequestParam("position" + "_skipnullvalue"))) {
        missingOrInvalid.add("position");
      }
      profile.setPosition(v);
    }
    setVisibilityValue("positionVisib", profile::setPositionVisib);

    if (hasRequestParam("department")) {
      final String v = getRequestParam("department");
      if (StringUtil.isNullOrEmpty(v) && !Boolean.parseBoolean(getRequestParam("department" + "_skipnullvalue"))) {
        missingOrInvalid.add("department");
      }
      profile.setDepartment(v);
    }
    setVisibilityValue("departmentVisi", profile::setDepartmentVisi);

    if (hasRequestParam("company")) {
      final String v = getRequestParam("company");
      if (StringUtil.isNullOrEmpty(v) && !Boolean.parseBoolean(getRequestParam("company" + "_skipnullvalue"))) {
        missingOrInvalid.add("companyName");
      }
      profile.setCompanyName(v);
    }
    setVisibilityValue("companyNamVisi", profile::setCompanyNamVisi);

    if (hasRequestParam("mailsalutation")) {
      final String v = getRequestParam("mailsalutation");
      if (StringUtil.isNullOrEmpty(v) && !Boolean.parseBoolean(getRequestParam("mailsalutation" + "_skipnullvalue"))) {
        missingOrInvalid.add("mailsalutation");
      }
      profile.setMailSalutation(v);
    }
    setVisibilityValue("mailSalutVisib", profile::setMailSalutVisib);

    if (hasRequestParam("co")) {
      final String v = getRequestParam("co");
      if (StringUtil.isNullOrEmpty(v) && !Boolean.parseBoolean(getRequestParam("co" + "_skipnullvalue"))) {
        missingOrInvalid.add("co");
      }
      profile.setCo(v);
    }
    setVisibilityValue("coVisibility", profile::setCoVisibility);

    if (hasRequestParam("attraddition1")) {
      final String v = getRequestParam("attraddition1");
      if (StringUtil.isNullOrEmpty(v) && !Boolean.parseBoolean(getRequestParam("attraddition1" + "_skipnullvalue"))) {
        missingOrInvalid.add("attraddition1");
      }
      profile.setAttrAddition1(v);
    }
    setVisibilityValue("attrAddt1Visi", profile::setAttrAddt1Visi);

    if (hasRequestParam("attraddition2")) {
      final String v = getRequestParam("attraddition2");
      if (StringUtil.isNullOrEmpty(v) && !Boolean.parseBoolean(getRequestParam("attraddition2" + "_skipnullvalue"))) {
        missingOrInvalid.add("attraddition2");
      }
      profile.setAttrAddition2(v);
    }
    setVisibilityValue("attrAddt2Visi", profile::setAttrAddt2Visi);

    if (hasRequestParam("address1")) {
      final String v = getRequestParam("address1");
      if (StringUtil.isNullOrEmpty(v) && !Boolean.parseBoolean(getRequestParam("address1" + "_skipnullvalue"))) {
        missingOrInvalid.add("address1");
      }
      profile.setAddress1(v);
    }
    // "street" is the fallback for address1, used only when address1 is still null after the block
    // above. Both record the name "address1" as missing.
    if (profile.getAddress1() == null && hasRequestParam("street")) {
      final String v = getRequestParam("street");
      if (StringUtil.isNullOrEmpty(v) && !Boolean.parseBoolean(getRequestParam("street" + "_skipnullvalue"))) {
        missingOrInvalid.add("address1");
      }
      profile.setAddress1(v);
    }
    setVisibilityValue("address1Visib", profile::setAddress1Visib);

    if (hasRequestParam("address2")) {
      final String v = getRequestParam("address2");
      if (StringUtil.isNullOrEmpty(v) && !Boolean.parseBoolean(getRequestParam("address2" + "_skipnullvalue"))) {
        missingOrInvalid.add("address2");
      }
      profile.setAddress2(v);
    }
    setVisibilityValue("address2Visib", profile::setAddress2Visib);

    if (hasRequestParam("city")) {
      final String v = getRequestParam("city");
      if (StringUtil.isNullOrEmpty(v) && !Boolean.parseBoolean(getRequestParam("city" + "_skipnullvalue"))) {
        missingOrInvalid.add("city");
      }
      profile.setCity(v);
    }
    setVisibilityValue("cityVisibility", profile::setCityVisibility);

    if (hasRequestParam("zip")) {
      final String v = getRequestParam("zip");
      if (StringUtil.isNullOrEmpty(v) && !Boolean.parseBoolean(getRequestParam("zip" + "_skipnullvalue"))) {
        missingOrInvalid.add("zipCode");
      }
      profile.setZipCode(v);
    }
    setVisibilityValue("zipCodeVisib", profile::setZipCodeVisib);

    if (hasRequestParam("state")) {
      final String v = getRequestParam("state");
      if (StringUtil.isNullOrEmpty(v) && !Boolean.parseBoolean(getRequestParam("state" + "_skipnullvalue"))) {
        missingOrInvalid.add("state");
      }
      profile.setState(getRequestParam("state"));
    }
    setVisibilityValue("stateVisib", profile::setStateVisib);

    if (hasRequestParam("country")) {
      final String v = getRequestParam("country");
      if (StringUtil.isNullOrEmpty(v) && !Boolean.parseBoolean(getRequestParam("country" + "_skipnullvalue"))) {
        missingOrInvalid.add("country");
      }
      profile.setCountry(v);
    }
    setVisibilityValue("countryVisib", profile::setCountryVisib);

    if (hasRequestParam("upn")) {
      final String v = getRequestParam("upn");
      if (StringUtil.isNullOrEmpty(v) && !Boolean.parseBoolean(getRequestParam("upn" + "_skipnullvalue"))) {
        missingOrInvalid.add("userprincipalname");
      }
      profile.setUserPrincipalName(v);
    }
    setVisibilityValue("upnVisibility", profile::setUpnVisibility);

    if (hasRequestParam("adguid")) {
      final String v = getRequestParam("adguid");
      if (StringUtil.isNullOrEmpty(v) && !Boolean.parseBoolean(getRequestParam("adguid" + "_skipnullvalue"))) {
        missingOrInvalid.add("adobjectguid");
      }
      profile.setAdObjectGUID(v);
    }
    setVisibilityValue("adguidvisib", profile::setAdObjectGUIDVisib);

    if (hasRequestParam("adsid")) {
      final String v = getRequestParam("adsid");
      if (StringUtil.isNullOrEmpty(v) && !Boolean.parseBoolean(getRequestParam("adsid" + "_skipnullvalue"))) {
        missingOrInvalid.add("adobjectsid");
      }
      profile.setAdObjectSid(v);
    }
    setVisibilityValue("adsidvisib", profile::setAdObjectSidVisib);

    // These two visibilities have no data field of their own; only the visibility value is read.
    setVisibilityValue("prfvisibility", profile::setPrfVisibility);

    setVisibilityValue("identvisib", profile::setIdentVisib);
    return profile;
  }

  /**
   * The key is lowercased before lookup, e.g. "salutationVisi" reads parameter "salutationvisi". A
   * missing value, or one getLongFirst cannot parse, leaves the setter uncalled, so the profile's
   * default visibility stays.
   */
  private final void setVisibilityValue(@NotNull final String valueKey, @NotNull final Consumer<Long> setter) {
    Objects.requireNonNull(valueKey, "setVisibilityValue: valueKey must not be null");
    Objects.requireNonNull(setter, "setVisibilityValue: setter must not be null");
    final Long visibility = getLongFirst(valueKey.toLowerCase());
    if (visibility != null) {
      setter.accept(visibility);
    }
  }

  @NotNull
  protected IdProfile getIdProfileForEmail(final String email, final boolean dataRequired, final RequestContext requestContext, final Connection conn)
      throws ServiceException, RestException {
    // Delegates to the ID profile service; the request context and connection are not used.
    return ServiceLocator.getInstance().getService(IdProfileService.class).getIdProfileByEmail(email, dataRequired);
  }

  protected IdProfile loadIdProfileForId(final SecSignID userId, final RequestContext requestContext) throws RestException {
    // Uses the SecSign ID's own org, not the request's org.
    return ServiceLocator.getInstance().getService(IdProfileService.class).getIdProfileForUser(userId.getUserName(), userId.getOrgId());
  }

  protected SecSignID loadSecSignId(final String userName, final RequestContext ctx, final Connection conn) throws RestException {
    // Looks the name up in the request's org with exist = true.
    return findSecSignIdInOrg(userName, true, ctx, conn);
  }

  protected SecSignID findSecSignIdInOrg(final String userName, final boolean exist, final RequestContext ctx, final Connection conn) throws RestException {
    // Uses the request's org. findSecSignId(userName, exist, ...) below routes here, and this in
    // turn calls the org-taking overload.
    return findSecSignId(userName, this.getOrgId3(), exist, ctx, conn);
  }

  protected SecSignID findSecSignId(final String userName, final boolean exist, final RequestContext ctx, final Connection conn) throws RestException {
    return findSecSignIdInOrg(userName, exist, ctx, conn);
  }

  protected SecSignID findSecSignId(final String userName, final Long orgId, final boolean exist, final RequestContext ctx, final Connection conn) throws RestException {
    // Calls findSecSignIdExact with blocked = false.
    return findSecSignIdExact(userName, orgId, exist, false, ctx, conn);
  }

  protected SecSignID findSecSignIdExact(final String userName, final Long orgId, final boolean exist, final boolean blocked,
                                         final RequestContext ctx, final Connection conn) throws RestException {
    // Delegates to the provider's findSecSignIdForUsername with the given exist and blocked flags.
    return ServiceLocator.getInstance().getService(SecSignIdProvider.class).findSecSignIdForUsername(userName, orgId, exist, blocked);
  }

  protected SecSignID findSecSignIdChecked(final String userName, final Long orgId, final boolean exist, final boolean blocked,
                                           final RequestContext ctx, final Connection conn) throws RestException {
    // Same arguments as findSecSignIdExact but uses the provider's fetchSecSignIdFromDatabase.
    return ServiceLocator.getInstance().getService(SecSignIdProvider.class).fetchSecSignIdFromDatabase(userName, orgId, exist, blocked);
  }

  /**
   * Validates the name first and then looks it up in the request's org. The answer is a map with
   * "secsignid" and "exist". A block-listed name reports exist = true; any other validation
   * failure becomes 400.
   */
  protected Map<String, Object> checkSecSignIdExists(final String userName, final RequestContext ctx, final Connection conn)
      throws RestException {
    try {
      getSecSignIdBl().checkSecSignIdExists(userName, getOrgId3(), conn);
    }
    catch (final DatabaseException au) {
      // error code 44: the user name is on the block list
      if (au.getErrorCode() == 44) {
        Logger.logInfo("The SecSign ID '" + userName + "' is on the block list so we return exist=true, although it actually was deleted.");
        final Map<String, Object> result = new HashMap<>();
        result.put("secsignid", userName);
        result.put("exist", Boolean.TRUE);
        return result;
      }
      throw new RestException("The chosen username is not valid: " + au.getMessage(), HttpURLConnection.HTTP_BAD_REQUEST, au);
    }
    final SecSignID su = findSecSignIdInOrg(userName, false, ctx, conn);
    final Map<String, Object> result = new HashMap<>();
    result.put("secsignid", userName);
    // "exist" is true exactly when the lookup returned an object.
    result.put("exist", (su != null));
    return result;
  }

  /**
   * The keys "restorecode" and "restoreurl" are put as null first, so they are present even when
   * no restore code exists. su must not be null.
   */
  protected Map<String, Object> getRestorationInfo(final SecSignID su, final RequestContext ctx, final Connection conn) {
    Logger.logNotice("Get user restoration information of secsign id '" + su + "' without check");
    final Map<String, Object> result = new HashMap<>();
    result.put("restorecode", null);
    result.put("restoreurl", null);
    if (su.getRestoreCode() == null) {
      Logger.logNotice("Cannot get information about restoration because no restoration code is known for SecSign ID '" + su.getUserName() + "'.");
      return result;
    }
    result.put("restorecode", su.getRestoreCode());
    result.put("resetrestorecode", su.getIsTempAccount());
    // Adds appid, idserverurl, restoreurl and, when the QR code could be made and encoded,
    // qrcodebase64.
    result.putAll(buildRestoreInfo(su.getUserName(), su.getRestoreCode(), su.getOrgId(), ctx, conn));
    return result;
  }

  /**
   * The restore link uses the URL builder's scheme, e.g.
   * "<scheme>://restore?secsignid=a%40b&restorecode=R1&idserverurl=host/path". Only the user name
   * is URL-encoded with UTF-8; the code and server URL are appended as they are.
   */
  private final Map<String, Object> buildRestoreInfo(final String userName, final String restoreCode, final Long orgId, final RequestContext ctx, final Connection conn) {
    final String idserverurl = getIdServerUrl(orgId, ctx, conn);
    final String appid = ctx.getUrlBuilder().getScheme();
    final StringBuilder buffer = new StringBuilder(appid);
    buffer.append("://restore?");
    buffer.append("secsignid=").append(URLEncoder.encode(userName, StandardCharsets.UTF_8));
    buffer.append("&restorecode=").append(restoreCode);
    buffer.append("&idserverurl=").append(idserverurl);
    final Map<String, Object> result = new HashMap<>();
    result.put("appid", appid);
    result.put("idserverurl", idserverurl);
    result.put("restoreurl", buffer.toString());
    // Generate the QR code.
    final long mt = System.currentTimeMillis();
    final BufferedImage image = QrCodeGenerator.generate(buffer.toString());
    // A failed generation is logged and leaves "qrcodebase64" out of the map; so does a failed
    // encoding below.
    if (image == null) {
      Logger.logError("Could not generate restoration QR code");
    }
    else {
      try {
        final String imageBase64 = Base64Codec.encode(image);
        Logger.logSevere("Generated and encoded QR code with dimension (" + image.getWidth() + "x" + image.getHeight()
            + ") in " + (System.currentTimeMillis() - mt) + "ms.");
        result.put("qrcodebase64", imageBase64);
      }
      catch (final Exception ie) {
        Logger.logStackTraceWithMessage(ie, "Could not convert restoration QR code to base64.");
      }
      Logger.logSevere("Got user restoration information including QR code for SecSign ID '" + userName + "'");
    }
    return result;
  }

  protected Map<String, Object> getAppCreationQrCode(final String userName, final String email, final Long orgId,
                                                     final RequestContext ctx, final Connection conn) throws RestException {
    // "first" holds when both counts are below 1, and in that case the existence check is skipped.
    // Otherwise a name that checkSecSignIdExists reports as existing, block-listed names included,
    // gets 409.
    final boolean first = (countSecSignIds(conn) < 1L && countActiveSecSignIds(conn) < 1L);
    if (!first && MapUtils.getBooleanValue(checkSecSignIdExists(userName, ctx, conn), "exist")) {
      throw new RestException("User '" + userName + "' already exist. Cannot get app creation qr code for an existing SecSignID.",
          HttpURLConnection.HTTP_CONFLICT);
    }
    // Validation runs again so that an invalid name gets 400. In the "first" case this is the only
    // check of the name.
    try {
      getSecSignIdBl().checkSecSignIdExists(userName, getOrgId3(), conn);
    }
    catch (final DatabaseException au) {
      throw new RestException("Cannot create a QR code for user creation because the choosen username is not valid: "
          + au.getMessage(), HttpURLConnection.HTTP_BAD_REQUEST, au);
    }
    final String idserverurl = getIdServerUrl(orgId, ctx, conn);
    final String appid = ctx.getUrlBuilder().getScheme();
    // Generate the url
    final StringBuilder buffer = new StringBuilder(appid);
    buffer.append("://create?");
    buffer.append("secsignid=").append(URLEncoder.encode(userName, StandardCharsets.UTF_8));
    buffer.append("&idserverurl=").append(idserverurl);
    // The email is appended URL-encoded, and only when it is non-null.
    if (email != null) {
      buffer.append("&email=").append(URLEncoder.encode(email, StandardCharsets.UTF_8));
    }
    final Map<String, Object> result = new HashMap<>();
    result.put("appid", appid);
    result.put("idserverurl", idserverurl);
    // The value stored under "createurl" is the StringBuilder itself, not a String.
    result.put("createurl", buffer);
    result.put("email", email);
    // Generate the QR code.
    final long mt = System.currentTimeMillis();
    final BufferedImage image = QrCodeGenerator.generate(buffer.toString());
    if (image == null) {
      Logger.logError("Could not generate in-app creation QR code");
    }
    else {
      try {
        final String imageBase64 = Base64Codec.encode(image);
        Logger.logSevere("Generated and encoded QR code with dimension (" + image.getWidth() + "x" + image.getHeight()
            + ") in " + (System.currentTimeMillis() - mt) + "ms.");
        result.put("qrcodebase64", imageBase64);
      }
      catch (final Exception ie) {
        Logger.logStackTraceWithMessage(ie, "Could not convert in-app creation QR code to base64.");
      }
      Logger.logSevere("Got in-app creation QR code for SecSign ID '" + userName + "'");
    }
    return result;
  }

  protected UserId loadUserIdChecked(final Long userIdId, final RequestContext ctx, final Connection conn) throws RestException {
    // Loads with active = true in the request's org.
    return loadUserId(userIdId, true, ctx, conn);
  }

  protected UserId loadUserId(final Long userIdId, final boolean active, final RequestContext ctx, final Connection conn)
      throws RestException {
    // Scoped to the request's org; the active flag is passed to the service unchanged.
    return ServiceLocator.getInstance().getService(UserIdService.class).findUserIdForOrg(userIdId, this.getOrgId3(), active);
  }

  /**
   * Tries the "User" path parameter as a number first, then the "SecSignId" name in the request's
   * org. An unknown name gives 404. With require set and no user found it throws 400. Example:
   * "SecSignId=x1" returns that ID's user id, or 404 if x1 does not exist.
   */
  protected Long resolveUserId(final boolean require, final RequestContext ctx, final Connection conn) throws RestException {
    Long userIdId = getLongParamByName("User");
    if (userIdId == null) {
      final String secSignId = getStringParam("SecSignId");
      if (StringUtil.hasText(secSignId)) {
        final SecSignID id = loadSecSignId(secSignId, ctx, conn);
        if (id == null) {
          throw itemNotFound("SecSignID", (Object) secSignId);
        }
        userIdId = id.getUserIdId();
      }
    }
    if (userIdId == null && require) {
      throw unknownParameter();
    }
    return userIdId;
  }

  // --------------------------------------------------------- result handling

  public final Map<String, Object> getResult() {
    // Returns the live map, not a copy, so callers can still change what sendResult sends.
    return this.result;
  }

  /**
   * Show content of the requested resource
   */
  @Override
  protected HtmlPage createHandler(final Connection conn) {
    // No session, an inactive session or an OtpCapable request shows the login page. Otherwise the
    // checks below apply in order: HttpContent, workflow signature, then session type.
    if (this.serverSession == null || !this.serverSession.isActive() || this instanceof OtpCapable) {
      // The login handler receives this request and the connection.
      return LoginRequestFactory.createLoginHandler(this, conn);
    }
    else {
      // An HttpContent value in the result gets a PatternPage. Workflow signature requests get the
      // split view. Session types 13 and 22 share DashboardPage2, type 25 has its own page, and
      // any other type gets DashboardPage.
      final HttpContent responseContent = findResponseContent(result);
      if (null != responseContent) {
        return new PatternPage(this, responseContent);
      }
      else if (this instanceof WorkflowSignatureBase) {
        return new SplitViewBase(this, conn);
      }
      else if (this.serverSession.getSessionType() == 13 || this.serverSession.getSessionType() == 22) {
        return new DashboardPage2(this, conn);
      }
      else if (this.serverSession.getSessionType() == 25) {
        return new ExternalDashboardPage(this, conn);
      }
      else {
        return new DashboardPage(this, conn);
      }
    }
  }

  protected boolean hasSpecialResult() {
    // True when any value in the result is an HttpContent; the result must not be null.
    return findResponseContent(result) != null;
  }

  protected StringBuilder renderListView(final List<Map<String, Object>> rsltSet, final String title, final boolean clickable) {
    // Rendering is done by ViewRenderer, with this request giving the context.
    return ViewRenderer.renderList(this, rsltSet, title, clickable);
  }

  protected StringBuilder renderListView(final String title) {
    // The title doubles as the template name for renderUserList.
    return renderUserList(title);
  }

  protected StringBuilder renderMap(final Map<String, Object> kvMap, final String title, final boolean clickable) {
    return ViewRenderer.renderMap(this, kvMap, title, clickable);
  }

  /**
   * kernel content HTML template must be provided by every derived class, that provides format=html support.
   */
  public StringBuilder getEmptyHtml() {
    // The base has no template; subclasses that answer format=html override this.
    return null;
  }

  /**
   * @return html string for the response body
   */
  public StringBuilder getTemplate(final String key) {
    // The base ignores the key and returns getEmptyHtml().
    return getEmptyHtml();
  }

  public StringBuilder getEmptyContent() {
    return null;
  }

  public boolean isEmptyContentStandalone() {
    return false;
  }

  // --------------------------------------------------------- member templates

  /**
   * string map from a Java bean object
   *
   * @param docMap Map must have structure of taglist info parameters
   * @return Map for taglist
   */
  protected Map<String, String> toStringMap(final Map<String, Object> docMap) {
    // Merges into a new map, so a null docMap is never read.
    return mergeStringMap(null, docMap);
  }

  /**
   * toStringMap
   * adds missing keys, to allow the template patterns to be replaced with empty values,
   * if the records does not contain these fields.
   *
   * @param docMap  map data
   * @param keys      e.g. mutable flag
   * @return string map of object data
   */
  protected Map<String, String> toStringMapWithKeys(final Map<String, Object> docMap, final String[] keys) {
    // Example with keys {"mutable","%id%"}: "%mutable%" and "%id%" are added as "" when absent,
    // and existing values are kept. A key must not be empty, since charAt(0) would throw.
    final Map<String, String> item = toStringMap(docMap);
    if (keys != null) {
      for (String key : keys) {
        if (key.charAt(0) != '%') {
          key = "%" + key + "%";
        }
        item.putIfAbsent(key, "");
      }
    }
    return item;
  }

  protected Map<String, String> mergeStringMap(final Map<String, String> docMap, final Map<String, Object> data) {
    // The none text is the translation of message code 50012221 in the request language.
    return mergeStringMapWith(docMap, data, translateWith("50012221"));
  }

  /**
   * mergeStringMap object properties with corresponding pattern tags (e.g. %id%, %useridtype%)
   *
   * @param docMap  object to be used within the pattern
   * @param data    data to be used within the pattern
   * @return string map
   */
  protected Map<String, String> mergeStringMapWith(final Map<String, String> docMap, final Map<String, Object> data, final String none) {
    // A given docMap is filled in place and returned; otherwise a new map is used.
    final Map<String, String> map = docMap != null ? docMap : new HashMap<>();
    if (!CollectionUtils.isEmpty(data)) {
      if (data.get("id") != null) {
        // Example: package path "/rest/v1/User" and id 42 give "/rest/v1/User/42" under both
        // "%details_url%" and "%itemresturl%".
        final String itemResturl = getPackagePath() + "/" + data.get("id");
        map.put("%details_url%", itemResturl);
        map.put("%itemresturl%", itemResturl);
      }
      // The remaining conversion is done by MapUtils.mergeInto with the none text. An empty or
      // null data map returns the map untouched.
      return MapUtils.mergeInto(map, data, none);
    }
    return map;
  }

  /**
   * @param config  signing configuration which carries the signer and sigcertuserid
   * @param requestContext  the request context
   * @param connection  the database connection
   * @return map with the properties of the signing configuration
   */
  protected Map<String, Object> resolveCertUserMap(final HasIdPair config,
                                             final RequestContext requestContext, final Connection connection)
      throws SQLException, ServiceException, RestException {
    // config is a SignConfig or SealConfig: the primary id is the certificate user, the secondary
    // the remote signature provider. For a SealConfig only sealing sign units are listed;
    // otherwise the sealing filter is null.
    final BusinessObject configBo = (BusinessObject) config;
    // config must also be a BusinessObject, or the cast above throws ClassCastException. The flags
    // match toBaseMap: no null values, dates as long, no null overlay.
    final Map<String, Object> docMap = BaseDao.toMap(configBo, configBo.defAttributes(), false, true, false);
    if (config.getSecondaryId() != null) {
      // The provider is looked up in the request's org, and only its name is kept.
      docMap.put("remotesigprovname", ServiceLocator.getInstance().getService(RemoteSigProvManager.class).getProvider(config.getSecondaryId(), this.getOrgId3()).getName());
    }
    else {
      docMap.put("remotesigprovname", null);
    }
    if (config.getPrimaryId() != null) {
      // The user name comes from the user's SecSign ID and is null when there is none.
      docMap.put("sigcertusername", getUserNameByUserId(config.getPrimaryId(), requestContext, connection));
      final Boolean sealing = config instanceof SealConfig ? Boolean.TRUE : null;
      final List<SoftSignUnit> signUnits = ServiceLocator.getInstance().getService(SoftSignUnitService.class).findSoftSignUnits(
          config.getPrimaryId(), this.getOrgId3(), sealing);
      // With several sign units, the first one in the list gives the holder name and id.
      if (CollectionUtils.sizeOf(signUnits) > 0) {
        final SoftSignUnit unit = signUnits.get(0);
        docMap.put("signunitholdername", unit.getHolderName());
        docMap.put("softsignunitid", unit.getId());
      }
      else {
        docMap.put("softsignunitid", null);
        docMap.put("signunitholdername", null);
      }
    }
    else {
      docMap.put("sigcertusername", null);
      docMap.put("softsignunitid", null);
      docMap.put("signunitholdername", null);
    }
    return docMap;
  }

  /**
   * A null map, or a null or empty prefix, returns the same map object. Otherwise a new map holds
   * each key with the prefix in front, e.g. prefix "a_" turns "id" into "a_id".
   */
  protected static Map<String, Object> prefixKeys(final String prefix, final Map<String, Object> map) {
    if (map == null) return map;
    if (prefix == null || prefix.isEmpty()) return map;
    Map<String, Object> res = new HashMap<>();
    map.forEach((k, v) -> res.put(prefix + k, v));
    return res;
  }

  /**
   * Writes the list placeholders into docMap in place, so docMap must not be null. An empty or
   * null listMap gives the defaults meta 0, count 0, max length 150 and start 0, and no sort
   * placeholders.
   */
  protected Map<String, String> fillListParams(final Map<String, String> docMap, final Map<String, Object> listMap) {
    if (CollectionUtils.isEmpty(listMap)) {
      docMap.put("%meta%", "0");
      docMap.put("%overallResultCount%", "0");
      docMap.put("%resultListMaxLen%", "150");
      docMap.put("%resultListStartIndex%", "0");
      return docMap;
    }
    // asc is used to sort a particular field in a listview or table
    docMap.put("%asc%", String.valueOf(Boolean.parseBoolean(getRequestParam("sortAsc"))));
    // sortByColumn is used to sort a particular field in a listview or table
    docMap.put("%sortByColumn%", getRequestParam("sortByColumn"));
    // With a stored total both placeholders show it. Without one, %meta% falls back to the number
    // of map entries and %overallResultCount% to "0", e.g. three entries give meta "3".
    if (listMap.get("overallResultCount") != null) {
      docMap.put("%meta%", String.valueOf(listMap.get("overallResultCount")));
      docMap.put("%overallResultCount%", String.valueOf(listMap.get("overallResultCount")));
    }
    else {
      docMap.put("%meta%", String.valueOf(listMap.size()));
      docMap.put("%overallResultCount%", String.valueOf(0));
    }
    if (listMap.get("resultListMaxLen") != null) {
      docMap.put("%resultListMaxLen%", String.valueOf(listMap.get("resultListMaxLen")));
    }
    else {
      docMap.put("%resultListMaxLen%", "150");
    }
    if (listMap.get("resultListStartIndex") != null) {
      docMap.put("%resultListStartIndex%", String.valueOf(listMap.get("resultListStartIndex")));
    }
    else {
      docMap.put("%resultListStartIndex%", "0");
    }
    return docMap;
  }

  /**
   * Return key list, sorted asc by key, unless sortByColumn is specified.
   *
   * @param map content map to be analyzed
   * @return sorted key list
   */
  protected static List<String> sortedKeys(final Map<String, Object> map, final String sortByColumn) {
    // Keys sort in natural String order unless a column is given; then MapPathComparator orders
    // them by the map's values along that column path. The map must not be null.
    final List<String> keys = new ArrayList<>(map.keySet());
    if (sortByColumn != null) {
      keys.sort(new MapPathComparator(map, new String[]{sortByColumn}));
    }
    else {
      Collections.sort(keys);
    }
    return keys;
  }

  /**
   * Each item's id becomes the key as a String, or null when the id is null, and the mapped value
   * is stored under it. Items sharing an id overwrite earlier ones, and the supplier picks the map
   * type and thus its order.
   */
  protected static <B extends BusinessObject> Map<String, Object> toMap(@NotNull final List<B> items, @NotNull final Function<B, Object> action,
                                                                @NotNull final Supplier<Map<String, Object>> mapSupplier) {
    Objects.requireNonNull(items, "Cannot convert list to map. List is null.");
    Objects.requireNonNull(action, "Cannot convert list to map. Mapper is null.");
    Objects.requireNonNull(mapSupplier, "Cannot convert list to map. Map supplier is null.");
    final Map<String, Object> map = mapSupplier.get();
    for (B item : items) {
      map.put(Objects.toString(item.getId(), null), action.apply(item));
    }
    return map;
  }

  /**
   * Maps the default attributes of an entity.
   *
   * @param entity  database entity object
   * @return Map of entity attributes
   */
  protected static Map<String, Object> toBaseMap(final BusinessObject entity) {
    // Default attributes without null values, with dates as long and no null overlay.
    return toAttributeMap(entity, entity.defAttributes(), false, true, false);
  }

  protected static Map<String, Object> toMapWithDefAttributes(final BusinessObject entity) {
    // Differs from toBaseMap only in overlayNull = true.
    return toAttributeMap(entity, entity.defAttributes(), false, true, true);
  }

  protected static Map<String, Object> toBaseMapFlag(final BusinessObject entity, final boolean dateAsLong) {
    // Like toBaseMap but the caller chooses whether dates become long values.
    return toAttributeMap(entity, entity.defAttributes(), false, dateAsLong, false);
  }

  protected static Map<String, Object> toAttributeMap(final BusinessObject entity, final String[] attributes,
                                                      final boolean withNull, final boolean dateAsLong, final boolean overlayNull) {
    return BaseDao.toMap(entity, attributes, withNull, dateAsLong, overlayNull);
  }

  protected static Map<String, Object> toMapWithId(final Entity entity) {
    // Fills a new map, so a null entity yields an empty map.
    return fillTreeMap(null, entity);
  }

  /**
   * The name falls back from name to short name to null. datecreated and timecreated (epoch
   * milliseconds) are added only when a created date exists. A null entity leaves the map
   * unchanged.
   */
  protected static Map<String, Object> fillTreeMap(final Map<String, Object> map, final Entity entity) {
    final Map<String, Object> res = map != null ? map : new HashMap<>();
    if (entity == null) return res;
    res.put("id", entity.getId());
    res.put("parentid", entity.getParentId());
    res.put("childnr", entity.getChildCount());
    res.put("dotname", entity.getDotName());
    if (entity.getName() != null) {
      res.put("name", entity.getName());
    }
    else if (entity.getShortName() != null) {
      res.put("name", entity.getShortName());
    }
    else {
      res.put("name", null);
    }
    res.put("description", entity.getDescription());
    if (entity.getCreatedDate() != null) {
      res.put("datecreated", entity.getCreatedDate());
      res.put("timecreated", entity.getCreatedDate().getTime());
    }
    return res;
  }

  /**
   * @param userId SecSign ID
   * @return secsignid map
   */
  protected static Map<String, Object> toSecSignIdMap(final SecSignID userId) {
    // "id" and "name" are overwritten with the user name, so in this map the id is the name, not
    // the numeric id. A null resetpassword is reported as true.
    final Map<String, Object> docMap = toMapWithId(userId);
    docMap.put("id", userId.getUserName());
    docMap.put("name", userId.getUserName());
    docMap.put("useridid", userId.getUserIdId());
    docMap.put("lastfrozendate", userId.getLastFreezeDate());
    docMap.put("lastcanceldate", userId.getLastCancelDate());
    docMap.put("prioritycode", userId.getPriorityCode());
    docMap.put("istestaccount", userId.getIsTestAccount());
    if (userId.getResetPassword() != null) {
      docMap.put("resetpassword", userId.getResetPassword());
    }
    else {
      docMap.put("resetpassword", Boolean.TRUE);
    }
    docMap.put("restorecode", userId.getRestoreCode());
    docMap.put("resetrestorecode", userId.getIsTempAccount());
    docMap.put("dltgraceperioddate", userId.getDltGracePeriodDate());
    docMap.put("dltgraceperioddura", userId.getDltGracePeriodDura());
    return docMap;
  }

  protected static Map<String, Object> toSignUpItemMap(final SignUpItem item) {
    final Map<String, Object> docMap = toBaseMap(item);
    docMap.put("presetValue", item.getPresetValue());
    docMap.put("immutable", item.getImmutable());
    return docMap;
  }

  /**
   * The short form without dates, state, addresses or transaction details.
   */
  protected static Map<String, Object> fillAuthSessionMap(final Map<String, Object> docMap, final AuthSession authSession) {
    return fillAuthSessionMapWith(docMap, authSession, false);
  }

  /**
   * The icon is included only when the session has no transaction data and its icon is shown. The
   * detailed part needs non-null creation and expiration dates, because getTime() is called on
   * both. Info tags are added only when present.
   */
  protected static Map<String, Object> fillAuthSessionMapWith(final Map<String, Object> docMap, final AuthSession authSession,
                                                              final boolean detailed) {
    final Map<String, Object> res = docMap != null ? docMap : new HashMap<>();
    if (authSession == null) return res;
    res.put("secsignid", authSession.getUserName());
    res.put("servicename", authSession.getServiceName());
    res.put("serviceaddress", authSession.getServiceAddress());
    res.put("authsessionid", authSession.getId());
    if (!authSession.hasTransactionData() && authSession.isIconShown()) {
      final byte[] iconDat = authSession.getPassIcon();
      String iconStr = null;
      if (iconDat != null) {
        // The stored icon bytes are Base64-decoded and the decoded bytes are read as UTF-8 text.
        final byte[] iconData = Base64Util.decode(iconDat, false);
        iconStr = new String(iconData, StandardCharsets.UTF_8);
      }
      res.put("authsessionicondata", iconStr);
    }
    if (detailed) {
      res.put("creationdate", authSession.getCreationDate());
      res.put("creationtime", authSession.getCreationDate().getTime());
      res.put("authenticationdate", authSession.getAuthenticationDate());
      res.put("expirationdate", authSession.getExpirationDate());
      res.put("expirationtime", authSession.getExpirationDate().getTime());
      res.put("authsessionstate", (long) authSession.getState());
      res.put("statename", AuthSessionStatus.getName(authSession.getState()));
      res.put("loginotp", authSession.getLoginOtp());
      if (authSession.getMobileDeviceAddress() != null) {
        res.put("mobiledeviceaddress", authSession.getMobileDeviceAddress().getHostAddress());
      }
      else {
        res.put("mobiledeviceaddress", null);
      }
      if (authSession.getBrowserAddress() != null) {
        res.put("authsessionbrowseraddress", authSession.getBrowserAddress().getHostAddress());
      }
      else {
        res.put("authsessionbrowseraddress", null);
      }
      if (authSession.getUserAgent() != null) {
        res.put("authsessionuseragent", authSession.getUserAgent());
        String browserName = HttpMessage.detectBrowser(authSession.getUserAgent());
        // When detectBrowser reports "unknown", the raw user agent string is shown as the browser
        // name.
        if (browserName.equals("unknown")) {
          browserName = authSession.getUserAgent();
        }
        res.put("authsessionbrowsername", browserName);
      }
      else {
        res.put("authsessionuseragent", null);
        res.put("authsessionbrowsername", null);
      }
      final AuthSessionRequest trxReq = authSession.getTransactionRequest();
      if (trxReq != null) {
        res.put("transactiontitle", trxReq.getTitle());
        res.put("transactiondescription", trxReq.getDescription());
        final List<String[]> list = trxReq.getData();
        if(list != null) {
          // render the transaction data as one line per entry
          final StringBuilder strBuf = new StringBuilder();
          for (final String[] ar : list) {
            // One line per entry, e.g. {"Amount","10"} becomes "Amount: 10\n".
            strBuf.append(StringUtil.joinAll(ar, ": ")).append("\n");
          }
          res.put("transactiondata", strBuf.toString());
        }
        else {
          res.put("transactiondata", null);
        }
      }
      else {
        res.put("transactiontitle", null);
        res.put("transactiondescription", null);
        res.put("transactiondata", null);
      }
      res.put("hastransactiondata", authSession.hasTransactionData());
      res.put("authsessiontype", authSession.getAuthSessionType());
      if (authSession.getInfoTags() != null && !authSession.getInfoTags().isEmpty()) {
        final StringBuilder strBuf = new StringBuilder();
        // Tags are joined with newlines between them, with no trailing newline, e.g. ["a","b"]
        // gives "a\nb".
        for (int i = 0; i < authSession.getInfoTags().size(); i++) {
          if (i != 0) strBuf.append("\n");
          strBuf.append(authSession.getInfoTags().get(i));
        }
        res.put("authsessioninfotags", strBuf.toString());
      }
    }
    return res;
  }

  /**
   * @param person  the person
   * @return person map
   */
  protected Map<String, Object> toPersonMap(final Person person, final Long userIdId,
                                            final Connection conn) {
    // A null person yields a map holding only "useridid", since fillTreeMap leaves the map empty
    // for null.
    final Map<String, Object> map = toMapWithId(person);
    map.put("useridid", userIdId);
    if (null != person) {
      map.put("personid", person.getId());
      map.put("firstname", person.getFirstName());
      map.put("lastname", person.getLastName());
      map.put("email", person.getEmail());
      map.put("nationality", person.getNationality());
      map.put("birthfamilyname", person.getBirthFamilyName());
      map.put("birthdate", person.getBirthDate());
      map.put("birthplace", person.getBirthPlace());
      map.put("orgname", person.getOrganizationName());
      map.put("orgunit", person.getOrganizationUnit());
      boolean shippingAddress = false;
      final Contact[] contacts = person.getContacts();
      final List<Map<String, Object>> contactMaps = new ArrayList<>();
      if (contacts != null) {
        for (final Contact contact : contacts) {
          contactMaps.add(toContactMap(contact, conn));
          // Determine whether the person has at least one shipping address (by contact Type)
          if (contact.getContactTypeId().equals(ContactType.typeIdTwo)) {
            shippingAddress = true;
          }
        }
      }
      map.put("contact", contactMaps);
      map.put("shippingaddress", shippingAddress);
    }
    return map;
  }

  /**
   * The country code and name come from the contact when both are known, when there is no
   * connection, or when no country id is set. Otherwise the country is loaded and also written
   * back onto the contact object. A failed lookup is logged and leaves "country" and "countryname"
   * out.
   */
  protected Map<String, Object> toContactMap(final Contact contact, final Connection conn) {
    final Map<String, Object> docMap = toMapWithId(contact);
    docMap.put("id", contact.getId());
    docMap.put("contactid", contact.getId());
    docMap.put("personid", contact.getPersonId());
    docMap.put("contacttype", contact.getContactTypeId());
    docMap.put("telephone", contact.getTelNr());
    docMap.put("co", contact.getCo());
    docMap.put("address1", contact.getAddress1());
    docMap.put("address2", contact.getAddress2());
    docMap.put("zip", contact.getZipCode());
    docMap.put("city", contact.getCity());
    docMap.put("state", contact.getState());
    docMap.put("countryid", contact.getCountryId());
    if (conn == null || contact.getCountryId() == null || (contact.getCountryName() != null && contact.getCountryCode() != null)) {
      docMap.put("country", contact.getCountryCode());
      docMap.put("countryname", contact.getCountryName());
    }
    else {
      final CountryDao cntryDao = new CountryDao(RequestContext.current(), getRequestContext());
      try {
        final Country c = cntryDao.findCountry(contact.getCountryId(), conn);
        contact.setCountryCode(c.getShortName2());
        contact.setCountryName(c.getName());

        docMap.put("country", c.getShortName2());
        docMap.put("countryname", c.getName());
      } catch (final Exception e) {
        Logger.logStackTrace(e);
      }
    }

    return docMap;
  }

  protected Map<String, Object> toMobileDeviceMap(final MobileDevice mobileDevice) {
    final Map<String, Object> docMap = toBaseMap(mobileDevice);
    // The device type must be non-null, or intValue() throws.
    docMap.put("devicetype", MobileDeviceType.getName(mobileDevice.getDeviceType().intValue()));
    if (mobileDevice.getTokenUpdateDate() != null) {
      // Epoch milliseconds of the last token update, or null.
      docMap.put("tokenupdatetime", mobileDevice.getTokenUpdateDate().getTime());
    }
    else {
      docMap.put("tokenupdatetime", null);
    }
    if (mobileDevice.getDeviceToken() != null) {
      // The device token's bytes as a hex string, or null when there is no token.
      docMap.put("devicetokenhex", DeviceHashCodec.toHexString(mobileDevice.getDeviceToken().getBytes()));
    }
    else {
      docMap.put("devicetokenhex", null);
    }
    setActiveFlag(mobileDevice.getActive(), docMap);
    return docMap;
  }

  protected static Map<String, Object> toSecSignIdUseMap(final SecSignIDUse use) {
    final Map<String, Object> docMap = toMapWithId(use);
    docMap.put("usetypeid", use.getSecSignIDUseTypeId());
    docMap.put("servicetype", use.getServiceType());
    docMap.put("serviceaddr", use.getServiceStatedAddr());
    docMap.put("useragent", use.getBrowserUserAgent());
    return docMap;
  }

  protected static Map<String, Object> toPinMap(final Pin pin) {
    final Map<String, Object> docMap = toMapWithId(pin);
    docMap.put("useridid", pin.getUserIdId());
    docMap.put("name", pin.getExtAccountName());
    // Fixed type value 4, the value that fillUserIdRefs treats as a PIN account.
    docMap.put("type", 4L);
    return docMap;
  }

  /**
   * An empty name is replaced by "Default" on the passed object itself. "items" is added as an
   * array only when the list is non-empty.
   */
  protected static Map<String, Object> toSignUpConfMap(final SignUpConf signUpConf){
    if (StringUtil.isNullOrEmpty(signUpConf.getName())) {
      signUpConf.setName("Default");
    }
    final Map<String, Object> res = toBaseMap(signUpConf);
    if (signUpConf.getSignUpItems() != null) {
      final List<SignUpItem> signUpItemList = signUpConf.getSignUpItems();
      if (!signUpItemList.isEmpty()) {
        final List<Map<String, Object>> signUpItemMapList = new ArrayList<>();
        for (final SignUpItem item : signUpItemList) {
          signUpItemMapList.add(toSignUpItemMap(item));
        }
        res.put("items", signUpItemMapList.toArray());
      }
    }

    // The user group ids come first, then the template ids with a "gt_" prefix, joined by ", ".
    // Example: groups [3,5] and templates [7] give "3, 5, gt_7".
    List usergroupids = CollectionUtils.nullToEmpty(signUpConf.getUserGroupIdList()).stream().map(e -> e.toString()).collect(Collectors.toCollection(LinkedList::new));
    CollectionUtils.nullToEmpty(signUpConf.getGroupTemplateIdList()).stream().map(e -> "gt_" + e.toString()).forEach(usergroupids::add);
    res.put("usergroupids", String.join(", ", usergroupids));
    return res;
  }

  protected Map<String, Object> toSoftSignUnitMap(final SoftSignUnit unit, final boolean signoff) {
    final Map<String, Object> docMap = toBaseMap(unit);
    // toBaseMap leaves null values out, so a missing activation date is added explicitly as null.
    if (unit.getActivationDate() == null) {
      docMap.put("activationdatetime", null);
    }
    setActiveFlag(unit.getActive(), docMap);
    // A certificate that does not parse is logged, and the certificate keys stay absent from the
    // map.
    if (unit.getCertificate() != null) {
      try {
        final X509Cert cert = new X509Cert(unit.getCertificate());
        fillCertificateMap(cert, signoff, docMap);
      } catch (final Exception ce) {
        Logger.logStackTraceWithMessage(ce,
            "Cannot parse certificate of signunit '" + unit.getId() + "' of holder '" + unit.getHolderName() + "'");
      }
    }
    // True when the unit's private key is stored, i.e. non-null.
    docMap.put("privkeyindb", unit.getPrivateKey() != null);
    return docMap;
  }

  protected Map<String, Object> toCertProfileMap(final CertProfile profile, final List<CrtProfExtKeyUsg> ekuize) {
    final Map<String, Object> docMap = toBaseMap(profile);
    setActiveFlag(profile.getActive(), docMap);
    // Consider extended key usage
    if (null != ekuize && !ekuize.isEmpty()) {
      boolean eku_ocspsign = false;
      boolean eku_timestampsign = false;
      boolean eku_trustedlistsign = false;
      boolean eku_tlsserverauth = false;
      boolean eku_tlsclientauth = false;
      boolean eku_emailprot = false;
      boolean eku_ike = false;
      boolean eku_ms_smartcard_logon = false;
      boolean eku_code_signing = false;
      boolean eku_sign_kdc_resp = false;
      for (final CrtProfExtKeyUsg eku: ekuize) {
        if ( OidRegistry.lookup(OidRegistry.EKU_OCSP_SIGN).getValue().equals(eku.getOid()) ) {
          eku_ocspsign = true;
          continue;
        } else if ( OidRegistry.lookup(OidRegistry.EKU_TIMESTAMP_SIGN).getValue().equals(eku.getOid()) ) {
          eku_timestampsign = true;
          continue;
        } else if ( OidRegistry.lookup(OidRegistry.EKU_TRUSTED_LIST_SIGN).getValue().equals(eku.getOid()) ) {
          eku_trustedlistsign = true;
          continue;
        } else if ( OidRegistry.lookup(OidRegistry.EKU_TLS_CLIENT_AUTH).getValue().equals(eku.getOid()) ) {
          eku_tlsclientauth = true;
          continue;
        } else if ( OidRegistry.lookup(OidRegistry.EKU_TLS_SERVER_AUTH).getValue().equals(eku.getOid()) ) {
          eku_tlsserverauth = true;
          continue;
        } else if ( OidRegistry.lookup(OidRegistry.EKU_EMAIL_PROT).getValue().equals(eku.getOid()) ) {
          eku_emailprot = true;
          continue;
        } else if ( OidRegistry.lookup(OidRegistry.EKU_IKE).getValue().equals(eku.getOid()) ) {
          eku_ike = true;
          continue;
        } else if ( OidRegistry.lookup(OidRegistry.EKU_MS_SMARTCARD_LOGON).getValue().equals(eku.getOid()) ) {
          eku_ms_smartcard_logon = true;
          continue;
        } else if ( OidRegistry.lookup(OidRegistry.EKU_CODE_SIGNING).getValue().equals(eku.getOid()) ) {
          eku_code_signing = true;
          continue;
        } else if ( OidRegistry.lookup(OidRegistry.EKU_SIGN_KDC_RESP).getValue().equals(eku.getOid()) ) {
          eku_sign_kdc_resp = true;
        }
      }
      docMap.put("eku_ocspsign", eku_ocspsign);
      docMap.put("eku_timestampsign", eku_timestampsign);
      docMap.put("eku_trustedlistsign", eku_trustedlistsign);
      docMap.put("eku_tlsserverauth", eku_tlsserverauth);
      docMap.put("eku_tlsclientauth", eku_tlsclientauth);
      docMap.put("eku_emailprot", eku_emailprot);
      docMap.put("eku_ike", eku_ike);
      docMap.put("eku_ms_smartcard_logon", eku_ms_smartcard_logon);
      docMap.put("eku_code_signing", eku_code_signing);
      docMap.put("eku_sign_kdc_resp", eku_sign_kdc_resp);
    }
    docMap.put("isdefaultprofile", profile.isDefaultProfile());
    // Map the curve OID to a human readable short name
    final String curve = profile.getEccCurve();
    // The two OIDs listed map to the names shown; any other OID is reported as it is.
    if(null != curve)
    {
      String curveName;
      switch (curve) {
      case "1.2.840.10045.3.1.7":
        curveName = "secp256r1";
        break;
      case "1.3.132.0.34":
        curveName = "secp384r1";
        break;
      default:
        // Simply return the oid
        curveName = curve;
        break;
      }
      docMap.put("ecccurvename", curveName);
    }
    return docMap;
  }

  protected static Map<String, Object> toSmartCrdProfMap(final SmartCrdCertProf scofCertProf) {
    return toBaseMap(scofCertProf);
  }

  protected Map<String, Object> toSmartcardProfileMap(final SmartcardProfile smartcardProfile) {
    final Map<String, Object> docMap = toBaseMap(smartcardProfile);
    setActiveFlag(smartcardProfile.getActive(), docMap);
    return docMap;
  }

  protected static Map<String, Object> toPinLetterMap(final RegAuthPinLetter regAuthPinLetter) {
    final Map<String, Object> docMap = new HashMap<>();
    // A null letter still yields the three keys, with null values.
    if (regAuthPinLetter == null) {
      docMap.put("regauthpinletterid", null);
      docMap.put("regauthpinlettername", null);
      docMap.put("regauthpinletterfilename", null);
    }
    else {
      docMap.put("regauthpinletterid", regAuthPinLetter.getId());
      docMap.put("regauthpinlettername", regAuthPinLetter.getName());
      docMap.put("regauthpinletterfilename", regAuthPinLetter.getFileName());
    }
    return docMap;
  }

  /**
   * @param remSigProv  the remote signature provider
   * @return remote signature provider map
   */
  protected Map<String, Object> toRemoteSigProvMap(final RemoteSigProv remSigProv, final RequestContext requestContext) throws RestException {
    // The service builds the provider map; the active flag and status text are added here.
    final Map<String, Object> map = ServiceLocator.getInstance().getService(RemoteSignatureService.class).toProviderMap(remSigProv);
    setActiveFlag(remSigProv.getActive(), map);
    return map;
  }

  /**
   * @param certificate the user certificate
   * @return user certificate map
   */
  protected static Map<String, Object> toUserCertificateMap(final UserCertificate certificate, final boolean signoff, final Connection connection)
      throws RestException {
    // The map's id is the certificate hash. A certificate that does not parse throws a
    // RestException with the default status.
    final Map<String, Object> docMap = toBaseMap(certificate);
    docMap.put("id", certificate.getHashCertificate());
    docMap.put("softsignunitid", certificate.getSoftSignUnitId());
    final byte[] certificateBytes = certificate.getCertificate();
    X509Cert cert = null;
    try {
      cert = new X509Cert(certificateBytes);
    } catch (final Exception e) {
      throw new RestException("Cannot parse the user certificate to render for the dashboard.", e);
    }
    // The revocation date is copied onto the parsed certificate before the map is filled, so the
    // validity test sees it.
    cert.setRevocationDate(certificate.getRevocationDate());
    fillCertificateMap(cert, signoff, docMap);
    // Fill the certificate profile
    final CertProfileDao certProfileDao = new CertProfileDao(RequestContext.current(), null);
    // All certificate profiles are loaded on each call to find one name; a missing id or profile
    // gives "".
    Map<Long, CertProfile> certProfiles = new HashMap<>();
    try {
      final List<CertProfile> profiles = certProfileDao.findAll(connection);
      for (final CertProfile profile : profiles) {
        certProfiles.put(profile.getId(), profile);
      }
    } catch (final Exception e) {
      throw new RestException(
          "Cannot read the certificate profiles from the database to fill the list of user certificate to render for the dashboard.", e);
    }
    final Long certProfileId = certificate.getCertProfileId();
    final CertProfile certProfile = null == certProfileId ? null : certProfiles.get(certProfileId);
    final String certProfileName = null == certProfile ? "" : certProfile.getProfileName();
    docMap.put("certprofile", certProfileName);
    return docMap;
  }

  /**
   * Serial number as lowercase hex, e.g. 255 becomes "ff". Subject and issuer names and the
   * validity and revocation dates are added. Without both validity dates the certificate counts as
   * expired and not valid. With signoff true the encoded certificate, its text and its PEM form
   * are left out.
   */
  private static void fillCertificateMap(final X509Cert cert, boolean signoff, final Map<String, Object> docMap) {
    if (cert == null) return;
    docMap.put("certserialnumber", cert.getSerialNumber().toString(16));
    if (cert.getSubject() != null) {
      docMap.put("certsubject", cert.getSubject().getName());
    }
    else {
      docMap.put("certsubject", null);
    }
    if (cert.getIssuer() != null) {
      docMap.put("certissuer", cert.getIssuer().getName());
    }
    else {
      docMap.put("certissuer", null);
    }

    docMap.put("certvalidnotbefore", cert.getNotBefore());
    docMap.put("certvalidnotafter", cert.getNotAfter());
    final Date revocationDate = cert.getRevocationDate();
    docMap.put("certrevocationdate", revocationDate);

    if (cert.getNotAfter() == null || cert.getNotBefore() == null) {
      docMap.put("certexpired", Boolean.TRUE);
      docMap.put("certisvalid", Boolean.FALSE);
    }
    else {
      final Date now = new Date();
      // A revocation date in the future does not count as revoked yet.
      final boolean revoked = (revocationDate != null && now.after(revocationDate));
      docMap.put("certexpired", now.compareTo(cert.getNotAfter()) > 0);
      // Valid means not revoked and now strictly between notBefore and notAfter. Expired means now
      // is after notAfter.
      docMap.put("certisvalid", !revoked && cert.getNotAfter().after(now) && cert.getNotBefore().before(now));
    }
    if (!signoff) {
      try {
        final byte[] certBytes = cert.getEncoded();
        docMap.put("certificate", certBytes);
        docMap.put("certstring", cert.toString());
        docMap.put("pemcert", CertificateUtil.toPem(certBytes));
      } catch (final Exception ce) {
        // On an encoding failure "certificate" is null and "pemcert" holds the error message;
        // "certstring" may be absent.
        Logger.logStackTrace(ce);
        docMap.put("certificate", null);
        docMap.put("pemcert", ce.getMessage());
      }
    }
  }

  protected boolean setActiveFlag(final Boolean active, final Map<String, Object> map) {
    // Writes 1L or 0L under "active" plus the translated status text, and returns whether the flag
    // counted as active.
    return setStatusFlag(active, "active", map);
  }

  protected boolean setStatusFlag(final Boolean statusFlag, final String statusKey, final Map<String, Object> map) {
    // Anything ObjectUtils.isTrue rejects, such as false, counts as inactive.
    boolean isActive = ObjectUtils.isTrue(statusFlag);
    if (isActive) {
      map.put(statusKey, 1L);
      // The "statustext" key is fixed whatever statusKey is, so a second call on the same map
      // overwrites it.
      map.put("statustext", translateWith("50010793"));
    }
    else {
      map.put(statusKey, 0L);
      map.put("statustext", translateWith("50011168"));
    }
    return isActive;
  }

  /**
   * Processes are keyed by id string and carry their includechildren flag. Items are keyed by id
   * string. The member and binding counts come from DAOs and are 0 when a lookup returns null.
   */
  protected static Map<String, Object> toUserGroupMap(final UserGroup group, final Connection conn) throws SQLException, ServiceException {
    final Map<String, Object> res = toMapWithId(group);
    final Map<DataProcess, ProcessAccess> processes = group.getDataProcesses();
    final Map<String, Map<String, Object>> procRes = new HashMap<>();
    if (processes != null) {
      processes.forEach((p, a) -> {
        Map<String, Object> pm = toMapWithId(p);
        pm.put("includechildren", a.getIncludeChildren());
        procRes.put(p.getId().toString(), pm);
      });
    }
    res.put("dataprocess", procRes);
    final Map<DataItem, ?> items = group.getDataItems();
    final Map<String, Object> itemsRes = new HashMap<>();
    if (items != null) {
      for (final DataItem item : items.keySet()) {
        final Map<String, Object> im = toMapWithId(item);
        itemsRes.put(item.getId().toString(), im);
      }
    }
    res.put("dataitem", itemsRes);
    final UserGroupDao dao = DaoFactory.getDao(UserGroupDao.class);
    final Long[] idIn = dao.findMemberIds(group.getId(), conn);
    res.put("nummembers", idIn != null ? (long) idIn.length : 0L);
    final UserGroupBindingDao ugbd = DaoFactory.getDao(UserGroupBindingDao.class);
    final List<?> ugb = ugbd.findBindings(group.getId(), conn);
    res.put("numextusergroups", ugb != null ? (long) ugb.size() : 0L);
    return res;
  }

  protected static Map<String, Object> toGenericGroupMap(final GenericUserGroup group, final Connection conn) {
    final Map<String, Object> res = new HashMap<>();
    res.put("id", group.getId());
    res.put("name", group.getName());
    res.put("genusergroupname", group.getName());
    res.put("genusergrouptypeid", group.getTypeId());
    // The type id must be non-null for this name lookup.
    res.put("genusergrouptypename", GenUserGroupTypeDao.getTypeName(group.getTypeId().intValue()));
    Group g = null;
    try {
      final GenericUserGroupDao dao = DaoFactory.getDao(GenericUserGroupDao.class);
      g = dao.resolveGroup(group, conn);
    } catch (final Exception e) {
      // A failed lookup is only logged; "referencename" is then null.
      Logger.logWarning("Could not get the referenced local or external usergroup for the generic group " + group.getId());
    }
    res.put("referenceid", group.getReferenceId());
    if (g == null) {
      res.put("referencename", null);
    }
    else {
      res.put("referencename", g.getName());
    }
    return res;
  }

  /**
   * @param template  the group template
   * @return group template map
   */
  protected static Map<String, Object> toGroupTemplateMap(final GroupTemplate template) {
    // A null template yields an empty map. Otherwise ids and names are comma-joined, e.g. generic
    // ids 1,4 and names "A,B".
    final Map<String, Object> item = toMapWithId(template);
    if (null != template) {
      item.put("numofgroups", (long) (template.getGenericUserGroupIdsList().size()));
      item.put("genericgroupids", String.join(",", template.getGenericUserGroupIdsList().stream().map(Object::toString).collect(Collectors.toList())));
      // type 1: local user groups
      item.put("usergroupids", String.join(",", template.getGenericUserGroups().stream()
                      .filter(e -> e.getTypeId().intValue() == 1)
                      .map(GenericUserGroup::getReferenceId).map(Object::toString).collect(Collectors.toList())));
      // type 2: external user groups
      item.put("extgroupids", String.join(",", template.getGenericUserGroups().stream()
              .filter(e -> e.getTypeId().intValue() == 2)
              .map(GenericUserGroup::getReferenceId).map(Object::toString).collect(Collectors.toList())));
      item.put("groupnames", String.join(",", template.getGenericUserGroups().stream()
              .map(GenericUserGroup::getName).collect(Collectors.toList())));
    }
    return item;
  }

  protected Map<String, Object> toUserStatusMap(final UserStatus userStatOut, final RequestContext requestContext,
                                                final Connection connection, final boolean allUsers) {
    // Passes a null item cache to the full version.
    return toUserStatusMapWith(userStatOut, requestContext, connection, allUsers, null);
  }

  protected Map<String, Object> toUserStatusMapWith(final UserStatus userStatOut, final RequestContext requestContext,
                                                    final Connection connection, final boolean allUsers, final Map<Long, Entity> itemMap) {
    final Long statusTypeId = userStatOut.getUserStatusTypeId();
    final Map<String, Object> item = new HashMap<>();
    item.put("useridid", userStatOut.getUserIdId());
    item.put("statustypeid", statusTypeId);
    item.put("statuschangedescr", userStatOut.getStatusDescription());
    item.put("statuschangedate", userStatOut.getStatusChangeDate());
    item.put("statuschangedby", userStatOut.getModifiedBy());
    // With allUsers set, fillUserIdRefs overwrites "statuschangedby" and "statusconfirmedby" with
    // display texts, while the *useridid keys keep the raw ids.
    item.put("statuschangedbyuseridid", userStatOut.getModifiedBy());
    item.put("statusconfirmedby", userStatOut.getConfirmedBy());
    item.put("statusconfirmedbyuseridid", userStatOut.getConfirmedBy());
    String statustext = null;
    if (statusTypeId != null) {
      statustext = UserStatus.getUserStatusAsString(statusTypeId.intValue());
    }
    item.put("statustext", statustext);
    if (allUsers) {
      // Resolves both user ids. It adds "changedbyprofile" and "confirmedbyprofile" links and
      // replaces the "status"-prefixed keys with display names.
      item.putAll(fillUserIdRefs(new Long[]{userStatOut.getModifiedBy(), userStatOut.getConfirmedBy()}, new String[]{"changedby", "confirmedby"}, "status", itemMap, requestContext, connection));
    }
    return item;
  }

  protected Map<String, Object> toExtLdapDirMap(final ExtLdapDir extLdapDir) {
    final Map<String, Object> docMap = toBaseMap(extLdapDir);
    // add the fields of subclass ExtLdapDir
    docMap.put("uc_secsigncreation", extLdapDir.getUcSecSignCreation());
    // The numbers passed to getRequiredUserGroup select which use case's group is reported under
    // each key.
    docMap.put("required_usergroup_accountcreation", extLdapDir.getRequiredUserGroup(6));
    docMap.put("uc_checkusergroup_accountcreation", extLdapDir.getUcCheckUserGroupAccountCreation());
    docMap.put("uc_samlloginldap", extLdapDir.getUcSamlLoginLdap());
    docMap.put("uc_dashboardlogin", extLdapDir.getUcDashboardLogin());
    docMap.put("uc_dashboardlogin_usergroup", extLdapDir.getRequiredUserGroup(3));
    docMap.put("uc_restloginldap", extLdapDir.getUcRestLoginLdap());
    docMap.put("uc_restloginldap_usergroup", extLdapDir.getRequiredUserGroup(10));
    docMap.put("uc_getprofiledata", extLdapDir.getUcGetProfileData());
    docMap.put("uc_getprofiledata_usergroup", extLdapDir.getRequiredUserGroup(5));
    docMap.put("uc_signatureportal_signer", extLdapDir.getUcSignaturePortalSigner());
    docMap.put("uc_signatureportal_signer_usergroup", extLdapDir.getRequiredUserGroup(14));
    setActiveFlag(extLdapDir.getActive(), docMap);
    return docMap;
  }

  protected static Map<String, Object> toCryptoAlgMap(final CryptoAlg cryptoAlg) {
    final Map<String, Object> map = toMapWithId(cryptoAlg);
    map.put("bitlen", cryptoAlg.getBitLength());
    map.put("toBeUsedUntil", cryptoAlg.getToBeUsedUntil());
    map.put("toBeUsedUntilTrSrv", cryptoAlg.getToBeUsedUntilTrSrv());
    // Both bounds use the default time zone.
    final Date bcDateAgo = new GregorianCalendar(1902, Calendar.JANUARY, 1).getTime();
    final Date bcDateLater = new GregorianCalendar(9998, Calendar.JANUARY, 1).getTime();
    final Date evidenceValueUntil = cryptoAlg.getEvidenceValueUntil();
    // Dates beyond these bounds are shown as "R" (later) or "-" (earlier).
    final Object evidenceValueUntilStr = evidenceValueUntil == null ? "<undefined>" :
        (evidenceValueUntil.after(bcDateLater) ? "R" : (evidenceValueUntil.before(bcDateAgo) ? "-" : evidenceValueUntil));
    map.put("evidenceValueUntil", evidenceValueUntilStr);
    map.put("oid", cryptoAlg.getOid());
    map.put("oidstr", OidFormatter.format(cryptoAlg.getOid()));
    return map;
  }

  protected static Map<String, Object> toSamlProviderMap(final SamlServiceProv entity) {
    final Map<String, Object> docMap = toMapWithId(entity);
    docMap.put("issuer", entity.getIssuer());
    docMap.put("consumerurl", entity.getAssertConsumerUrl());
    docMap.put("relaystateidp", entity.getRelayStateIdpInit());
    docMap.put("srcattrname", entity.getNameIdSrcAttrName());
    docMap.put("audiencerestrict", entity.getAudienceRestrict());
    docMap.put("authncontext", entity.getAuthnContextClsRef());
    docMap.put("softkeyid", entity.getSignUnitId());
    docMap.put("attrfrmttype", entity.getNameIdFormatId());
    return docMap;
  }

  protected static Map<String, Object> toPinTanAdminMap(final PinTanAdmin pinTanAdmin, final PolicyType policy) {
    final Map<String, Object> item = toMapWithId(pinTanAdmin);
    if (policy != null) {
      item.put("description", policy.getDescription());
    }
    item.put("orgid", pinTanAdmin.getOrgId());
    item.put("policytypeid", pinTanAdmin.getPolicyTypeId());
    item.put("accountactivateflag", pinTanAdmin.getAccountActFlag());
    item.put("locklimit", pinTanAdmin.getPinLockLimit());
    item.put("locklimitoverall", pinTanAdmin.getPinLockLimitOver());
    item.put("locklimitkeyexchange", pinTanAdmin.getPinLockLimitKeyE());
    item.put("minaccountlength", pinTanAdmin.getAccountMinLength());
    item.put("maxaccountlength", pinTanAdmin.getAccountMaxLength());
    item.put("minlength", pinTanAdmin.getMinPinLength());
    item.put("maxlength", pinTanAdmin.getMaxPinLength());
    item.put("minnumdigits", pinTanAdmin.getMinNumDigits());
    item.put("minnumlowercase", pinTanAdmin.getMinNumLowerCase());
    item.put("minnumuppercase", pinTanAdmin.getMinNumUpperCase());
    item.put("minnumspecialchar", pinTanAdmin.getMinNumCharacters());
    if (StringUtil.isNullOrEmpty(pinTanAdmin.getAllowedCharacters())) {
      // An empty or null allowed-character setting is reported as this default set.
      item.put("allowedchars", "!%&/=()?#+-$_<>*@");
    }
    else {
      item.put("allowedchars", pinTanAdmin.getAllowedCharacters());
    }
    item.put("forbiddenchars", pinTanAdmin.getForbiddenChars());
    item.put("forbidnames", pinTanAdmin.getForbidName());
    item.put("numericpin", pinTanAdmin.getNumericPIN());
    item.put("appkeyprotection", pinTanAdmin.getAppKeyProtectionId());
    item.put("allowkeyprotchange", pinTanAdmin.getAllowKeyProtChange());
    item.put("otplength", pinTanAdmin.getMinPinLength());
    item.put("otpvalidityseconds", pinTanAdmin.getOtpValiditySeconds());
    item.put("otpemailrenewalwys", pinTanAdmin.getOtpEmailRenewAlwys());
    item.put("allowdigits", pinTanAdmin.getAllowDigits());
    item.put("allowlowercase", pinTanAdmin.getAllowLowerCase());
    item.put("allowuppercase", pinTanAdmin.getAllowUpperCase());
    item.put("allowspecialchars", pinTanAdmin.getAllowSpecialChars());
    final Long pinMaxAgeMinutes = pinTanAdmin.getPinMaxAgeMinutes();
    if (null != pinMaxAgeMinutes) {
      // Minutes become whole days by integer division by 1440, e.g. 10080 gives "7" and 2000 gives
      // "1". No value gives "".
      item.put("pinmaxagedays", Long.toString(pinMaxAgeMinutes / (24*60)));
    }
    else {
      item.put("pinmaxagedays", "");
    }
    return item;
  }

  /**
   * Get the UserId type from the userIdId, fill a replacement map with the resolved id.
   *
   * @param userIdIds       the user id ids
   * @param attributeNames  the new attribute names
   * @param resourcePrefix  the resource prefix
   * @param conn            the connection
   * @return the map
   */
  protected Map<String, Object> fillUserIdRefs(final Long[] userIdIds, final String[] attributeNames,
                                                     final String resourcePrefix, final Map<Long, Entity> itemMap,
                                                     final RequestContext requestContext, final Connection conn) {
    // userIdIds and attributeNames are parallel arrays, and attributeNames must be at least as
    // long. For each index both keys start as null, so an id that is null or cannot be resolved
    // stays null. itemMap is read as a cache and receives each resolved entity for later calls.
    final String prefix = (resourcePrefix != null) ? resourcePrefix : "";
    final Map<String, Object> map = new HashMap<>();
    final int len = userIdIds.length;
    for (int i = 0; i < len; i++) {
      map.put(attributeNames[i] + "profile", null);
      map.put(prefix + attributeNames[i], null);
      final Long userIdId = userIdIds[i];
      if (userIdId != null) {
        try {
          Entity item = null;
          if (itemMap != null) {
            item = itemMap.get(userIdId);
          }
          // Stays -1 when the item came from the cache, so the instanceof tests below decide the
          // type.
          int uidType = -1;
          UserId userid = null;
          if (item == null) {
            userid = loadUserId(userIdId, false, requestContext, conn);
            // An unknown user id skips to the next index, and both keys stay null.
            if (userid == null) continue;
            uidType = userid.getUserIdTypeId().intValue();
          }
          // type 17: SecSign ID, type 4: PIN account
          if (uidType == 17 || item instanceof SecSignID) {
            SecSignID secSignID = null;
            if (item != null) {
              secSignID = (SecSignID) item;
            }
            else {
              final PasswordService bl = new PasswordService(requestContext, getRequestContext());
              secSignID = bl.findById(userIdId, conn);
            }
            // Example: a SecSign ID named x1 gives the link "/rest/v1/SecSignId/x1" with the name
            // URL-encoded.
            map.put(attributeNames[i] + "profile", "/rest/v1/SecSignId/" + StringUtil.urlEncode(secSignID.getUserName()));
            map.put(prefix + attributeNames[i], secSignID.toString());
            item = secSignID;
          }
          else if (uidType == 4 || item instanceof Pin) {
            Pin pin = null;
            if (item != null) {
              pin = (Pin) item;
            }
            else {
              final PinDao dao = new PinDao(requestContext, getRequestContext());
              pin = dao.findByUserId(conn, userIdId);
            }
            map.put(attributeNames[i] + "profile", "/rest/v1/PINAccount/" + pin.getId());
            map.put(prefix + attributeNames[i], pin.getExtAccountName());
            item = pin;
          }
          else {
            if (item != null) {
              userid = (UserId) item;
            }
            // Any other user id gets a User link, e.g. id 42 gives "/rest/v1/User/42".
            map.put(attributeNames[i] + "profile", "/rest/v1/User/" + userIdId);
            map.put(prefix + attributeNames[i], userid.toString());
            item = userid;
          }
          if (itemMap != null) {
            itemMap.put(userIdId, item);
          }
        } catch (final Exception e) {
          // A failure affects only this index; the loop goes on with the next id.
          Logger.logStackTraceWithMessage(e, "Cannot get UserId for " + attributeNames[i] + " field in user status object.");
        }
      }
    }
    return map;
  }

  /**
   * Name of the user (or secsignid)
   *
   * @param userIdId       user id id long
   * @param requestContext  the request context
   * @param connection   the connection
   * @return user name by resolving user id
   */
  protected String getUserNameByUserId(final Long userIdId, final RequestContext requestContext, final Connection connection)
      throws SQLException, RestException, ServiceException {
    final SecSignID secSignId = getSecSignIdBl().findById(userIdId, connection);
    // Null when no SecSign ID exists for that user id.
    return secSignId != null ? secSignId.getUserName() : null;
  }

  public HttpContent getResponseBody() {
    // The first HttpContent found in the result, or null.
    return findResponseContent(this.result);
  }

  /**
   * data must not be null. With several HttpContent values, the first found in the map's
   * iteration order wins.
   */
  protected static HttpContent findResponseContent(final Map<String, Object> data) {
    for (final Map.Entry<String, Object> e : data.entrySet()) {
      if (e.getValue() instanceof HttpContent) {
        return (HttpContent) e.getValue();
      }
    }
    return null;
  }

  protected String validateRedirectUrl(String redirectUrl) throws RestException {
    // Ensure that the URL is a relative path or an absolute URL starting with the server base url
    if (HttpUrl.isAbsolute(redirectUrl)) {
      // The check is a plain string prefix test against the base URL; a mismatch gives 400.
      if (!redirectUrl.startsWith(getBaseUrl())) {
        throw new RestException("Cannot set '" + redirectUrl
            + "' as url after login. It is a valid url but does not start with the "
            + "server base url '" + getBaseUrl() + "'.", HttpURLConnection.HTTP_BAD_REQUEST);
      }
    }
    else {
      // A relative URL gets a leading slash, e.g. "rest/v1/User" becomes "/rest/v1/User".
      redirectUrl = StringUtil.ensurePrefix(redirectUrl, "/");
    }
    // Ensure that a matching request exists on the server.
    try {
      // The target must map to a request class; otherwise the answer is 400.
      if (RestRequestFactory.findClass(redirectUrl) == null) {
        throw new RestException("Cannot set '" + redirectUrl + "' as url after login. "
            + redirectUrl + " was not found.", HttpURLConnection.HTTP_BAD_REQUEST);
      }
    }
    catch (final ClassNotFoundException e) {
      throw new RestException("Cannot set '" + redirectUrl + "' as url after login. "
          + e.getMessage(), HttpURLConnection.HTTP_BAD_REQUEST, e);
    }
    return redirectUrl;
  }

  /**
   * An unknown type id gives 400. Each given Base64 item is validated, and a null or empty array
   * skips validation.
   */
  protected PersonDataType loadPersonDataType(final Long orgId, final int typeId, final String[] DataIdentBase64,
                                              final RequestContext requestContext, final Connection conn)
      throws RestException, SQLException, ServiceException {
    final PersonDataTypeDao personDataTypeDao = new PersonDataTypeDao(requestContext, getRequestContext());
    final PersonDataType personDataType = personDataTypeDao.findById(Long.valueOf(typeId), conn);
    if (personDataType == null) {
      throw new RestException("Unknown ext person data type '" + typeId + "'.", HttpURLConnection.HTTP_BAD_REQUEST);
    }
    if (ArrayUtils.isNotEmpty(DataIdentBase64)) {
      for (final String DataIdentBase64Elem : DataIdentBase64) {
        validateExtPersonData(orgId, personDataType, DataIdentBase64Elem, requestContext, conn);
      }
    }
    return personDataType;
  }

  protected void validateExtPersonData(final Long orgId, final PersonDataType pdt, final String dataBase64,
                                       final RequestContext requestContext, final Connection conn) throws RestException {
    final PersonDataTypeDao dao = new PersonDataTypeDao(requestContext, getRequestContext());
    try {
      dao.validate(orgId, pdt, dataBase64, conn);
    } catch (final ServiceException au) {
      // A failed validation becomes 400 carrying the service message.
      throw new RestException("Could not validate the external person data: " + au.getMessage(), HttpURLConnection.HTTP_BAD_REQUEST, au);
    }
  }

  protected static void checkPkiResponse(final SecPKIResponse pkiResp) throws RestException {
    // Any non-zero status gives 400 with the PKI response's status message.
    if (pkiResp.getStatusCode() != 0) {
      throw new RestException(pkiResp.getStatusMsg(), HttpURLConnection.HTTP_BAD_REQUEST);
    }
  }

  protected void checkUserId(final UserId ui) throws RestException {
    // The user id service checks that the user belongs to the request's org.
    ServiceLocator.getInstance().getService(UserIdService.class).verifyUserInOrg(ui, this.getOrgId3());
  }

  /**
   * Example: "user" reads "pattern/pattern_user_list.html", then appends the listview start and
   * "pattern/pattern_user_listhead.html", plus the empty pattern when the result is empty.
   * Placeholders are then replaced from the result map.
   */
  protected StringBuilder renderUserList(final String templateName) {
    final StringBuilder html = getPattern("pattern/pattern_" + templateName + "_list.html");
    html.append(getPattern("pattern/pattern_listview_start.html"));
    html.append(getPattern("pattern/pattern_" + templateName + "_listhead.html"));
    if (this.result.isEmpty()) {
      html.append(getPattern("pattern/pattern_listview_empty.html"));
    }
    // Localized replacement map
    final Map<String, String> strmap = toStringMap(this.result);
    StringUtil.replacePatterns(html, strmap);
    return html;
  }

  // ------------------------------------------- localization and customization

  protected String translateWith(final String messageCode) {
    // Translates into the request's language.
    return translateText(messageCode, this.getLanguageCode());
  }

  protected String translateText(final String messageCode, final String language) {
    // With no replacement map and warnings on.
    return translate(messageCode, null, language, true);
  }

  protected String translateWithParams(final String key, final Map<String, String> docMap) {
    return translate(key, docMap, getLanguageCode(), true);
  }

  protected String translate(final String key, final Map<String, String> docMap, final String language, final boolean warn) {
    // The org theme of the request's org holds the texts, so translations can differ per org.
    final OrgTheme portfoliosSkin = OrgThemeService.getOrgTheme(this.getOrgId3());
    return portfoliosSkin.translate(key, docMap, language, warn);
  }

  protected StringBuilder translateTemplate(final StringBuilder tmplText) {
    final OrgTheme portfoliosSkin = OrgThemeService.getOrgTheme(this.getOrgId3());
    return portfoliosSkin.translateText(tmplText, getLanguageCode());
  }

  // --------------------------------------------------------- path information

  @Override
  public String getPackagePathOverride() {
    // Returns the full REST path including the segments.
    return getRestPath();
  }

  @Override
  public String getSimpleName() {
    return getSimpleClassName();
  }

  public final String getSimpleClassName() {
    return this.getClass().getSimpleName();
  }

  public final String getPackagePath() {
    return getPackagePathFor(getClass());
  }

  /**
   * The URL path of the class from the URL table, e.g. "/rest/v1/User" for UserResource; for a
   * class without a URL, "/" and its simple name.
   */
  protected String getPackagePathFor(final Class<? extends RestRequest> cls) {
    final String path = BaseUrlResolver.getPackagePath(cls);
    return path != null ? path : "/" + cls.getSimpleName();
  }

  public final String getRestPath() {
    // Example: package path "/rest/v1/User" with segments ["42","x"] gives "/rest/v1/User/42/x".
    final StringBuilder buf = new StringBuilder(getPackagePath());
    for (final String seg : this.params.getSegments()) {
      buf.append("/").append(seg);
    }
    return buf.toString();
  }

  public String getDefaultPath(final RequestContext requestContext, final Connection connection) {
    // Delegates to getResourcePath.
    return getResourcePath(requestContext, connection);
  }

  protected final String getResourcePath(final RequestContext requestContext, final Connection connection) {
    // Requests without path segments get "/".
    if (!this.isUserRequest()) {
      return "/";
    }
    // The URL path is mapped to the data process right names (welroren.secsignid.rest.<group>.<vN>.<Resource>)
    String prefix = "welroren.secsignid" + getPackagePath().replace('/', '.');
    if ((prefix.endsWith("ServerSchedule") || prefix.endsWith("ServerOrgSchedule"))) {
      prefix = prefix.replace("ServerSchedule", "Schedule").replace("ServerOrgSchedule", "Schedule");
    }
    else if (prefix.endsWith("SoftKey")) {
      prefix = prefix.replace("SoftKey", "SoftSignUnit");
    }
    else if (prefix.endsWith("SPSignerPattern")) {
      prefix = prefix.replace("SPSignerPattern", "SPWorkflowStepSignerPattern");
    }
    final String[] rights = PrefixRights.getRightsForPrefix(prefix, connection);
    // Returns the package path only when a session exists and holds at least one listing right.
    // Otherwise the answer is "/", with a warning when no rights exist for the prefix.
    if (rights != null && rights.length >= 1) {
      if (this.serverSession != null) {
        for (final String right : rights) {
          // At least one of the data List rights must be available
          if (right.indexOf("List", prefix.length() + 1) > -1 && hasDataRight(right)) {
            return getPackagePath();
          }
        }
      }
    }
    else {
      Logger.logWarning("Did not find any data process rights for prefix '" + prefix + "'.");
    }
    return "/";
  }

  // ------------------------------------------------------------------ request

  protected boolean isUserRequest() {
    // True when the path has segments.
    return this.params.hasSegments();
  }

  /**
   * The REST request is a JsonRequest
   *
   * @return true or false
   */
  protected boolean isJsonRequest() {
    // The comparison is exact apart from case, so "application/json; charset=UTF-8" does not
    // match.
    return "application/json".equalsIgnoreCase(getRequest().getContentType());
  }

  protected Optional<Object> getOptionalParam(final String key) {
    return params.getParameter(key);
  }

  protected Map<String, Object> getAllParams() {
    // A read-only view; writes throw UnsupportedOperationException.
    return Collections.unmodifiableMap(this.params.getParameters());
  }

  protected int getParamCount() {
    // Number of path segments.
    return this.params.getSegmentCount();
  }

  /**
   * Whether the URL has path segments after the resource, e.g. "42" in "/rest/v1/User/42".
   */
  protected boolean hasUrlParams() {
    return this.params.hasSegments();
  }

  /**
   * The org the request is for (the org of the host name it was sent to).
   */
  protected Long getOrgId() {
    return getOrgId3();
  }

  public String getParamAt(final int index) {
    return this.params.getSegment(index);
  }

  protected boolean hasListParam(final int index) {
    // True when the segment ends with a comma, e.g. "3,".
    return StringUtil.endsWithAny(getParamAt(index), ",");
  }

  protected String[] getSplitParam(final int index) {
    return StringUtil.split(getParamAt(index), ',');
  }

  protected Long[] getLongArrayParam(final int index) {
    // Example: "1,2,3" gives [1, 2, 3].
    return ArrayUtils.toLongArray(StringUtil.split(getParamAt(index), ','));
  }

  protected Long getLongParam(final int index) {
    return params.getSegmentAsLong(index);
  }

  protected Integer getIntParam(final int index) {
    return params.getSegmentAsInteger(index);
  }

  protected Long getLongParamByName(final String key) {
    // The get...Param methods read path parameters, while getStringList and the get...First
    // methods below read the request parameters.
    return params.getPathParameterAsLong(key);
  }

  protected Integer getIntegerParam(final String key) {
    return params.getPathParameterAsInteger(key);
  }

  protected String getStringParam(final String key) {
    return params.getPathParameter(key);
  }

  protected boolean hasParams(final String... keys) {
    return params.hasAnySegment(keys);
  }

  protected List<String> getStringList(final String key) {
    // Reads from the request parameters, not the path parameters.
    return MapUtils.getStringListFromMap(getParameters(), key);
  }

  protected List<Long> getLongList(final String key) {
    return MapUtils.getLongList(getParameters(), key);
  }

  protected List<Map<String, Object>> getAllListItems() {
    // The items of the JSON body, or an empty list without a body.
    final JsonObject requestJson = getRequest().getJsonBody();
    if (requestJson != null) {
      return requestJson.getItems();
    }
    else {
      return Collections.emptyList();
    }
  }

  /**
   * Extract a long value of the first given key, null in case of parse error or not available.
   *
   * @param keys keys
   * @return long value
   */
  protected Long getLongFirst(final String... keys) {
    return MapUtils.getLong(getParameters(), keys);
  }

  /**
   * The text of the first given key that has a value, null if none has.
   */
  protected String getStringFirst(final String... keys) {
    return MapUtils.getString(getParameters(), keys);
  }

  protected Integer getIntegerFirst(final String... keys) {
    // Null when none of the keys has a value.
    return ObjectUtils.toInteger(MapUtils.getFirstValue(getParameters(), keys));
  }

  protected Boolean getBooleanFirst(final String... keys) {
    final Object value = MapUtils.getFirstValue(getParameters(), keys);
    // Null when no key has a value; otherwise converted to Boolean.
    return value == null ? null : (Boolean) ObjectUtils.convert(value, Boolean.class);
  }

  protected static Long getLongFromMap(final String keyName, final Map<String, Object> data) {
    return MapUtils.getLong(data, keyName);
  }

  protected static Integer getIntFromMap(final String keyName, final Map<String, Object> data) {
    return MapUtils.getInteger(data, keyName);
  }

  @NotNull
  protected static Boolean getBooleanFromMap(final String keyName, final Map<String, Object> data) {
    return MapUtils.getBoolean(data, keyName);
  }

  // list parameter

  /**
   * Can be used as default if not posted by request.
   */
  protected Long getResultListStart() throws RestException {
    // A value that does not parse gives 400. Without a value, HTML requests start at 0 and other
    // formats get null.
    final String lsi = getRequestParam("resultListStartIndex");
    if (null != lsi) {
      try {
        return Long.valueOf(lsi);
      }
      catch (final NumberFormatException nfe) {
        throw new RestException("Could not parse the specified resultListStartIndex integer to filter list: "+ nfe.getMessage(),
            HttpURLConnection.HTTP_BAD_REQUEST, nfe);
      }
    }
    else if (isHtml()) {
      return 0L;
    }
    else {
      return null;
    }
  }

  /**
   * Can be used as default if not posted by request.
   */
  protected Long getResultListMaxLen() throws RestException {
    // A value that does not parse gives 400. Without a value, HTML requests get
    // defaultResultListMaxLen and other formats get null.
    final String lml = getRequestParam("resultListMaxLen");
    if (null != lml) {
      try {
        return Long.valueOf(lml);
      }
      catch (final NumberFormatException nfe) {
        throw new RestException("Could not parse the specified resultListMaxLen integer to filter list: "+ nfe.getMessage(),
            HttpURLConnection.HTTP_BAD_REQUEST, nfe);
      }
    }
    else if (isHtml()) {
      return defaultResultListMaxLen;
    }
    else {
      return null;
    }
  }

  protected boolean isSortAsc(final boolean def) {
    // Any value other than "true" (in any case) counts as false.
    final String asc = getRequestParam("sortAsc");
    if (null == asc) {
      return def;
    }
    return Boolean.parseBoolean(asc);
  }

  protected String getSortColumn(final String def) {
    // The given column is trimmed; without one, the default is returned.
    final String sortColumn = getRequestParam("sortByColumn");
    if (null == sortColumn) {
      return def;
    }
    return sortColumn.trim();
  }

  // ------------------------------------------------------- data validation

  /**
   * Parses a phone number from the request parameters.
   */
  @Nullable
  protected PhoneNumberInfo getPersonValue(final String key) {
    // Parses the phone number under one key from the request parameters.
    return parsePersonValues(Collections.singletonList(key), getParameters());
  }

  /**
   * Parses a phone number from the given parameters.
   *
   * @param key           e.g. mobilephonenr
   * @param params        properties
   * @return phone number info
   */
  @Nullable
  protected static PhoneNumberInfo findPersonValue(final String key, Map<String, Object> params) {
    return AddressParser.parsePhoneNumber(params, Collections.singletonList(key));
  }

  @Nullable
  protected static PhoneNumberInfo parsePersonValues(List<String> keys, Map<String, Object> params) {
    return AddressParser.parsePhoneNumber(params, keys);
  }

  protected static Date parseBirthDate(final String birthDate) throws ParseException {
    // Parsing is done by DateUtils; failures surface as ParseException.
    return DateUtils.parse(birthDate);
  }

  /**
   * Parses an int, falling back to parsing the value as double.
   *
   * @param v string value
   * @return int parsed value
   */
  protected static int parseIntOrDouble(final String v) {
    // "12" gives 12 and "12.7" gives 12, since intValue truncates. "abc" throws
    // NumberFormatException from Double.valueOf, and null ends in a NullPointerException.
    try {
      return Integer.parseInt(v);
    }
    catch (final NumberFormatException nfe) {
      return Double.valueOf(v).intValue();
    }
  }

  /**
   * Resolves the posted remote signature provider ('remote-') or SoftSignUnit ('local-') id.
   * @param name  the param in the request context
   * @param conn  the connection
   * @return map with the remote signature provider id and the signing certificate user id
   */
  protected Map<String, Long> buildSigningParams(final String name, final Connection conn)
      throws RestException, NumberFormatException, SQLException, ServiceException {
    // Both keys start as null and stay null for an empty value. "remote-7" sets remotesigprovid 7;
    // "local-9" sets the user id of sign unit 9. Any other prefix gives 400, and a non-numeric
    // suffix throws NumberFormatException.
    final Map<String, Long> map = new HashMap<>();
    map.put("remotesigprovid", null);
    map.put("sigCertUserIdId", null);
    final String remoteSignatureProviderOrLocalAppKey = getRequestParam("remotesigprovorsoftsignunitid");
    if (StringUtil.isNullOrEmpty(remoteSignatureProviderOrLocalAppKey)) {
      return map;
    }
    if (remoteSignatureProviderOrLocalAppKey.startsWith("remote-")) {
      map.put("remotesigprovid", Long.valueOf(remoteSignatureProviderOrLocalAppKey.substring("remote-".length())));
      Logger.logNotice("Setting the remote signature provider with ID " + remoteSignatureProviderOrLocalAppKey
          + " to seal workflow protocols and documents.");
    }
    else if (remoteSignatureProviderOrLocalAppKey.startsWith("local-")) {
      final Long sigCertUserIdId = ServiceLocator.getInstance().getService(SoftSignUnitService.class)
          .findById(Long.valueOf(remoteSignatureProviderOrLocalAppKey.substring("local-".length())), this.getOrgId3()).getUserIdId();
      map.put("sigCertUserIdId", sigCertUserIdId);
      Logger.logNotice("Setting the UserID " + sigCertUserIdId + " of the SoftSignUnit " + remoteSignatureProviderOrLocalAppKey + " for sealing.");
    }
    else {
      throw new RestException("Illegal remote signature provider or SoftSignUnit ID "
          + remoteSignatureProviderOrLocalAppKey, HttpURLConnection.HTTP_BAD_REQUEST);
    }
    return map;
  }

  /**
   * The shadow account settings are handled only when the licence allows remote signatures. A provider probe
   * is sent only when a flag is set and the posted flags differ from the stored configuration.
   * Anonymization of external users runs independently of the licence check.
   */
  protected void applyShadowAccounts(final RequestContext requestContext, final Connection conn)
      throws ServiceException, SQLException, RestException {
    final Long orgId = this.getOrgId3();
    if (requestContext.getLicence().isRemoteAllowed()) {
      final WorkflowConf wfc = loadWorkflowConf(orgId, requestContext, conn);
      final boolean shadowexY = Boolean.parseBoolean(getRequestParam("signme_shadowaccounts_externaluser"));
      final boolean shadowinY = Boolean.parseBoolean(getRequestParam("signme_shadowaccounts_internaluser"));
      // && binds before ||: no probe runs when both posted flags are false or both equal the
      // stored ones. Example: stored false/false and posted internal true triggers a probe.
      if (!shadowexY && !shadowinY || wfc.isShadowAccountsInternalUser() == shadowinY && wfc.isShadowAccountsExternalUser() == shadowexY) {
        // shadow account config has not changed
      }
      else {
        final List<RemoteSigProv> rspList = ServiceLocator.getInstance().getService(RemoteSigProvManager.class).listProvidersByTypes(new int[]{1, 2}, true, orgId);
        if (rspList.isEmpty()) {
          // With no providers the method returns here, which also skips the removals and the
          // anonymization below.
          return;
        }
        // Test data to check whether the providers support shadow accounts
        final ShadowAccountData accountData = new ShadowAccountData();
        accountData.setFirstName("John");
        accountData.setLastName("Doe");
        accountData.setBirthDate("1.1.1970");
        accountData.setEmail("mail@" + HttpUrl.getHost(getBaseUrl()));
        accountData.setPhone("+49 123456789");
        for (final RemoteSigProv rsp : rspList) {
          final ShadowAccountRequest sar = new ShadowAccountRequest(rsp.getProviderId(), rsp.getUrl(), rsp.getUser(),
              rsp.getPassword(), rsp.getCertificate(), rsp.getAccountHost(), rsp.getAccountPath(), rsp.getDefaultAuthId());
          sar.setData(accountData);
          final String baseUrl = getBaseUrl();
          try {
            sar.send(ShadowAccountClient.fromUrl(baseUrl), conn);
          }
          catch (final ShadowAccountException e) {
            // Only this code aborts the request, with status 499. Other codes are ignored and the
            // next provider is probed.
            if ("E001.000.01/040001".equals(e.getCode())) {
              throw new RestException("Cannot use settings for shadow accounts. Remote signature provider does not support "
                  + "shadow accounts.", 499, e);
            }
          }
        }
      }
      // A removal needs the parameter to be posted and the stored setting true while the posted
      // flag is false.
      boolean removeInternal = false;
      if (hasRequestParam("signme_shadowaccounts_internaluser")) {
        removeInternal = wfc.isShadowAccountsInternalUser() && !shadowinY;
      }
      boolean removeExternal = false;
      if (hasRequestParam("signme_shadowaccounts_externaluser")) {
        removeExternal = wfc.isShadowAccountsExternalUser() && !shadowexY;
      }
      boolean removeAll = false;
      // If all external accounts, including remote signature provider accounts, are to be removed
      if (hasRequestParam("store_remotesigprov_account_externaluser")) {
        removeAll = !Boolean.parseBoolean(getRequestParam("store_remotesigprov_account_externaluser"));
      }
      final RemSigProvAccntDao dao = new RemSigProvAccntDao(requestContext, getRequestContext());
      if (removeInternal) {
        dao.deleteShadowAccounts(orgId, conn);
      }
      // Removing all accounts takes precedence over removing only external ones; the internal
      // removal is independent of both.
      if (removeAll) {
        dao.deleteRemSigProvAccounts(orgId, conn);
      }
      else if (removeExternal) {
        dao.deleteExternalAccounts(orgId, conn);
      }
    }
    // Runs whether or not the licence allows remote signatures.
    if (hasRequestParam("anonymize_externaluser") && Boolean.parseBoolean(getRequestParam("anonymize_externaluser"))) {
      ServiceLocator.getInstance().getUserAnonymizer().anonymizeUser(getOrgId3());
      final ExternalUserDao2 euserDao = new ExternalUserDao2(requestContext, getRequestContext());
      euserDao.anonymize(orgId, conn);
    }
  }

  protected void checkFirstOrg(final RequestContext requestContext, final Connection conn) throws RestException {
    if (this.serverSession == null) {
      // Without a session the RestException carries the default status; a disallowed org gives
      // 403.
      throw new RestException("This action is only allowed for logged in users of the first org, but there is no session.");
    }
    if (!requestContext.isOrgAllowed(this.getOrgId3(), conn)) {
      throw new RestException("User '" + this.serverSession.getUserName()
          + "' has orgId '" + this.getOrgId3() + "' but only users of the first org are allowed to do this action.",
          HttpURLConnection.HTTP_FORBIDDEN);
    }
  }

  protected boolean checkAuthorized(final List<DefaultUserRole> cumulativeRoles, final RequestContext requestContext)
      throws ServiceException, SQLException, RestException {
    // Delegates the role check to the data permission checker.
    return ServiceLocator.getInstance().getService(DataPermissionChecker.class).checkUserRoles(cumulativeRoles);
  }

  protected boolean checkAuthorizedFor(final String prefix, final List<DefaultUserRole> cumulativeRoles, final RequestContext requestContext)
      throws RestException, SQLException, ServiceException {
    return ServiceLocator.getInstance().getService(DataPermissionChecker.class).checkDataProcessAccess(prefix, cumulativeRoles);
  }

  protected SecSignID loadSecSignIdById(Long secSignIdId, final RequestContext requestContext, final Connection conn)
      throws SQLException, RestException {
    // Scoped to the request's org.
    return ServiceLocator.getInstance().getService(SecSignIdProvider.class).getSecSignIdForUser(secSignIdId, this.getOrgId3());
  }

  protected String loadSecSignIdName(final Long userIdId, final RequestContext ctx, final Connection conn) throws SQLException, RestException {
    final SecSignID id = loadSecSignIdById(userIdId, ctx, conn);
    return id == null ? null : id.getUserName();
  }

  protected IdProfile loadIdProfile(final String userName, final boolean mergeProfiles, final RequestContext ctx, final Connection conn)
      throws ServiceException, RestException {
    // Served from the cache, with the merge flag passed on.
    return ServiceLocator.getInstance().getService(IdProfileService.class).getCachedIdProfile(userName, this.getOrgId3(), mergeProfiles);
  }

  protected boolean hasDataRight(final String actionName) {
    try {
      // A failed lookup of the right service becomes an unchecked IllegalStateException.
      return ServiceLocator.getInstance().getRightService().hasRight(actionName);
    } catch (final RestException e) {
      throw new IllegalStateException(e.getMessage(), e);
    }
  }

  protected void assertDataRight(final String actionName) throws RestException {
    // Throws from the checker when the right is missing.
    ServiceLocator.getInstance().getService(DataPermissionChecker.class).checkDataAccess(actionName);
  }

  protected boolean hasAnyRight(@NotNull final String... rights) {
    try {
      return ServiceLocator.getInstance().getRightService().hasAnyRight(rights);
    } catch (final RestException e) {
      throw new IllegalStateException(e.getMessage(), e);
    }
  }

  protected void revokeRights(@NotNull final String... rights) throws RestException {
    // Revokes the rights through the right service.
    ServiceLocator.getInstance().getRightService().revokeRights(rights);
  }

  protected boolean hasAllRights(@NotNull final String... rights) {
    try {
      return ServiceLocator.getInstance().getRightService().hasAllRights(rights);
    } catch (final RestException e) {
      throw new IllegalStateException(e.getMessage(), e);
    }
  }
}
