package welroren.secsignerext;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.sql.Connection;
import java.sql.SQLException;

import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;
import welroren.user.bo.UserId;

/**
 * The server side of one PKI API request: holds the request, checks the client's TLS login
 * certificate, runs the request by its name and encodes the response (serialized or SOAP).
 */
public class SecPKIServerSession extends ServerSession {

  private static final int STATUS_ERROR = 1;

  private final DaoConfig connection;
  private SecPKIRequest request;
  private boolean soap;
  private SecPKIResponse response;

  public SecPKIServerSession(final DaoConfig connection, final InetAddress clientAddress, final Long orgId) {
    super(null, null, clientAddress, null, orgId);
    this.connection = connection;
  }

  @Override
  public int getSessionType() {
    return 27;
  }

  /** A new file to trace the SOAP exchange in, or null when tracing is off. */
  public File getTraceFile(final String kind) throws IOException {
    return RequestContext.current().getServerConfig().isTraceEnabled() ? File.createTempFile("SecPKI-" + kind + "-", ".trace") : null;
  }

  public void setRequest(final SecPKIRequest request, final boolean soap) {
    this.request = request;
    this.soap = soap;
  }

  /** The certificate the client authenticated with in the TLS handshake, or null. */
  public X509Certificate getLoginCertificate() {
    return connection.getClientCertificate();
  }

  /**
   * Accepts the login certificate if it belongs to a user id of the org of the request (by its
   * short name, else of the virtual host). Returns whether a response was already set.
   */
  public boolean checkLoginCertificate(final String orgShortName, final boolean getNonceValue, final Connection con) throws ServiceException {
    try {
      if (!connection.hasValidClientCert(null, false, con)) {
        throw new ServiceException("The login certificate belongs to no user id.");
      }
    } catch (final SQLException e) {
      throw new ServiceException("Cannot look up the login certificate.", e);
    }
    final UserId user = connection.getClientCertUser();
    final Long orgId = orgShortName == null ? getOrgId() : OrgDao.getOrgIdByShortName(orgShortName, con);
    if (!user.getOrgId().equals(orgId)) {
      throw new ServiceException("The user id of the login certificate does not belong to org " + (orgShortName == null ? orgId : orgShortName) + ".");
    }
    setUserId(user);
    if (getNonceValue) {
      response = new LoginResponse(0, AuthService.randomToken(null, 32));
      return true;
    }
    return false;
  }

  public void setErrorMessage(final String message) {
    response = request.getErrorResponse(STATUS_ERROR, message);
  }

  /** Runs the request at the server part its name names. */
  public void executeRequest(final Connection con) throws ServiceException {
    final String name = request.getRequestName();
    try {
      switch (name) {
        case "welroren.secappserver.pki.ControlSecAppServer.pingServer":
          response = new PingServerResponse(0, "OK");
          break;
        case "welroren.secappserver.login":
          response = new LoginResponse(0, "OK");
          break;
        case "welroren.secappserver.pki.PKILongTermArchiveSecAppServer.reqGetOrgSigHashCount":
          response = DaoFactory.getDao(ArchiveHashStore.class).countOrgSignatureHashes(con, (OrgSignatureCountRequest) request);
          break;
        case "welroren.secappserver.pki.PKILongTermArchiveSecAppServer.reqOverSignatures":
          response = DaoFactory.getDao(ArchiveHashStore.class).getOverSignatures((OverSignaturesRequest) request, getOrgId(), con);
          break;
        case "welroren.secappserver.pki.PKIUserSecAppServer.reqUpdateUserRole":
          response = DaoFactory.getDao(UserRoleDao.class).updateUserRoles(con, (UserRoleRequest) request);
          break;
        case "welroren.secappserver.pki.PKIUserSecAppServer.reqInsertUserGroup":
          response = DaoFactory.getDao(UserGroupDao.class).insert(con, (InsertUserGroupRequest) request);
          break;
        case "welroren.secappserver.pki.PKIUserSecAppServer.reqInsertRootAdmin":
          response = DaoFactory.getDao(UserIdManager.class).insertRootAdmin(con, (InsertRootAdminRequest) request);
          break;
        case "welroren.secappserver.pki.PKIUserSecAppServer.insertUser":
          response = DaoFactory.getDao(UserIdManager.class).insertUser((InsertUserRequest) request, null, con);
          break;
        case "welroren.secappserver.pki.PKIUserSecAppServer.reqUpdateUserId":
          response = DaoFactory.getDao(UserIdManager.class).updateUserCertificate((UpdateUserCertRequest) request, false, null, con);
          break;
        default:
          response = request.getErrorResponse(STATUS_ERROR, "The request " + name + " is not supported by this server.");
      }
    } catch (final ServiceException e) {
      throw e;
    } catch (final Exception e) {
      throw new ServiceException("The request " + name + " failed: " + e.getMessage(), e);
    }
    Logger.logSevere("SecPKI-API request end: " + name + " -> " + response);
  }

  /** The response, encoded as the request came: SOAP XML or a serialized Java object. */
  public HttpContent getResponse() throws IOException {
    if (soap) {
      final HttpContent content = new HttpContent(SoapRequestParser.toSoap(response).getBytes(StandardCharsets.UTF_8), "UTF-8", null);
      content.setMimeType("application/soap+xml");
      return content;
    }
    final HttpContent content = new HttpContent(ObjectUtils.serialize(response), null);
    content.setMimeType("application/java-serialized-object");
    return content;
  }
}
