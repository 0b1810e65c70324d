/*
 * Handles one request of the SecPKI API on the server: it stores the decoded request, checks the
 * client's TLS login certificate against the request's org, runs the request and encodes the
 * answer. The fields request, soap and response carry the state between these steps. setRequest
 * has to come first, because every later step reads request. Then checkLoginCertificate,
 * executeRequest or setErrorMessage each set response, and getResponse turns it into HTTP content.
 * executeRequest picks the work by request name and hands it to the DAOs. Named requests cast
 * request to their own request class, and console requests read positional arguments through
 * argument.
 */
package welroren.secsignerext;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import welroren.bo.Schedule;
import welroren.pintan.bo.PinTanAdmin;
import welroren.pintan.bo.ResGetPinTanAdminAdmin;
import welroren.pintan.bo.ResWritePinTanAdmin;
import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;
import welroren.secpki.bo.TrustedCAAccess;
import welroren.user.bo.PersonDataChoice;
import welroren.user.bo.PersonDataType;
import welroren.user.bo.UserId;
import welroren.workflow.bo.DataItem;
import welroren.workflow.bo.DataItemAccess;
import welroren.workflow.bo.DataProcess;
import welroren.workflow.bo.ProcessAccess;

/**
 * The server side of one PKI API request: holds the request, checks the client's TLS login
 * certificate, runs the request by its name and encodes the response (serialized or SOAP).
 */
public class SecPKIServerSession extends ServerSession {

  /**
   * Status code of every error response built here; 0 marks success in all responses this class
   * builds itself.
   */
  private static final int STATUS_ERROR = 1;
  /** The policy type of the PIN accounts, whose rules the administration console edits. */
  private static final int PIN_POLICY_TYPE = 1;
  /** The server process of the schedule rows that load the CRLs of an org's trusted CAs. */
  private static final String CRL_PROCESS = new InsertCRLRequest().getRequestName();

  /**
   * Besides the database settings, this object holds the client certificate of the TLS handshake
   * and does the lookups behind getLoginCertificate and checkLoginCertificate.
   */
  private final DaoConfig connection;
  private SecPKIRequest request;
  /**
   * Chosen together with the request in setRequest; getResponse reads it to pick SOAP XML or Java
   * serialization.
   */
  private boolean soap;
  /** A SecPKIResponse, or for the console's PIN policy requests a ResGetPinTanAdminAdmin / ResWritePinTanAdmin. */
  private Serializable response;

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
    // File.createTempFile creates an empty file in the default temp directory, named with the
    // prefix "SecPKI-<kind>-" and the suffix ".trace"; writing it and deleting it are up to the
    // caller.
    return RequestContext.current().getServerConfig().isTraceEnabled() ? File.createTempFile("SecPKI-" + kind + "-", ".trace") : null;
  }

  public void setRequest(final SecPKIRequest request, final boolean soap) {
    // Must be called before checkLoginCertificate's nonce, setErrorMessage, executeRequest and
    // getResponse, because all of them read request or response.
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
      // An unknown certificate and a failed lookup both end in a ServiceException, so the caller
      // handles one exception type and no user is set.
      if (!connection.hasValidClientCert(null, false, con)) {
        throw new ServiceException("The login certificate belongs to no user id.");
      }
    } catch (final SQLException e) {
      throw new ServiceException("Cannot look up the login certificate.", e);
    }
    final UserId user = connection.getClientCertUser();
    // Same org rule as requestOrgId. An unknown short name gives no matching id, so the equals
    // check fails and the login is refused; for example, a user of org 5 naming an org whose id is
    // 7 is refused too.
    final Long orgId = orgShortName == null ? getOrgId() : OrgDao.getOrgIdByShortName(orgShortName, con);
    if (!user.getOrgId().equals(orgId)) {
      throw new ServiceException("The user id of the login certificate does not belong to org " + (orgShortName == null ? orgId : orgShortName) + ".");
    }
    // The session user is set only after the org check has passed.
    setUserId(user);
    if (getNonceValue) {
      // The response carries a random token as the nonce, and true tells the caller that a
      // response is already set.
      response = new LoginResponse(0, AuthService.randomToken(null, 32));
      return true;
    }
    return false;
  }

  public void setErrorMessage(final String message) {
    // Needs a request from setRequest, since the request builds its own error response type.
    response = request.getErrorResponse(STATUS_ERROR, message);
  }

  /** Runs the request at the server part its name names. */
  @SuppressWarnings("unchecked")
  public void executeRequest(final Connection con) throws ServiceException {
    final String name = request.getRequestName();
    // An unknown org short name is answered as an error, not as an exception, and nothing is
    // dispatched; without this step requestOrgId would give null to every case below.
    if (request.getOrgShortName() != null && OrgDao.getOrgIdByShortName(request.getOrgShortName(), con) == null) {
      response = request.getErrorResponse(STATUS_ERROR, "The request " + name + " names the unknown org " + request.getOrgShortName() + ".");
      Logger.logWarning("SecPKI-API request refused: " + name + " names the unknown org " + request.getOrgShortName() + ".");
      return;
    }
    try {
      // When the request object is not of the class a case casts it to, the ClassCastException is
      // wrapped into a ServiceException by the catch below.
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
        case "GetPinTanAdmin":
          // Reads the PIN account policy of the request's org; writePinTanAdmin stores one under
          // the same policy type.
          response = pinTanAdminResult(DaoFactory.getDao(PinTanAdminFactory.class).getPinTanAdmin(con, PIN_POLICY_TYPE, requestOrgId(con)));
          break;
        case "WritePinTanAdmin":
          response = writePinTanAdmin((PinTanAdmin) argument(0), con);
          break;
        case "GetTrustedCAs":
          response = listResponse(new CAListResponse(), TrustedCaDao.findAllForOrg(requestOrgId(con), con));
          break;
        case "GetTrustedCAAccesses":
          response = listResponse(new AccessListResponse(), DaoFactory.getDao(TrustedCAAccessDao.class).findMatching(trustedCAAccess(requestOrgId(con), null), con));
          break;
        case "AssignTrustedCAs":
          // Arguments 1 and 2 are the CA ids to assign and to unassign; argument 0 is not read
          // here.
          response = assignTrustedCAs(requestOrgId(con), (Integer[]) argument(1), (Integer[]) argument(2), con);
          break;
        case "GetUserGroups":
          response = listResponse(new ListResponse(), DaoFactory.getDao(UserGroupDao.class).findByOrgId(con, requestOrgId(con)));
          break;
        case "GetPersonDataTypes":
          final PersonDataType typeFilter = new PersonDataType();
          typeFilter.setOrgId(requestOrgId(con));
          response = listResponse(new ListResponse(), DaoFactory.getDao(PersonDataTypeDao.class).findMatching(typeFilter, con));
          break;
        case "GetPersonDataChoices":
          final PersonDataChoice choiceFilter = new PersonDataChoice();
          // For a field id of another org, orgPersonDataTypeId gives null, and the answer is an
          // empty list without any query.
          choiceFilter.setPersonDataTypeId(orgPersonDataTypeId((Long) argument(0), con));
          response = listResponse(new ListResponse(), choiceFilter.getPersonDataTypeId() == null ? Collections.emptyList()
              : DaoFactory.getDao(PersonDataChoiceDao.class).findMatching(choiceFilter, con));
          break;
        case "SetPersonDataChoices":
          // Choices are only written for a field of the request's org; any other id is answered
          // with an error status.
          if (orgPersonDataTypeId((Long) argument(0), con) == null) {
            response = request.getErrorResponse(STATUS_ERROR, "The org has no person data field " + argument(0) + ".");
            break;
          }
          // The LinkedHashSet drops repeated choice texts and keeps their first order; for
          // example, the choices A, B, A are stored as A, B.
          final Set<String> choices = new LinkedHashSet<>();
          for (final PersonDataChoice choice : (PersonDataChoice[]) argument(1)) {
            choices.add(choice.getChoice());
          }
          DaoFactory.getDao(PersonDataChoiceDao.class).updateChoices((Long) argument(0), choices, con);
          response = new SecPKIResponse(0, "OK");
          break;
        case "GetProcessAccesses":
          final ProcessAccess processFilter = new ProcessAccess();
          processFilter.setUserGroupId(((Integer) argument(0)).longValue());
          processFilter.setActive(null);
          response = listResponse(new ListResponse(), DaoFactory.getDao(ProcessAccessDao.class).findMatching(processFilter, con));
          break;
        case "SaveProcessAccesses":
          final ProcessAccessDao processAccesses = DaoFactory.getDao(ProcessAccessDao.class);
          // Argument 0 is passed to replaceAll, then every entry of argument 1 is removed one by
          // one.
          processAccesses.replaceAll((List<ProcessAccess>) argument(0), false, con);
          for (final ProcessAccess removed : (List<ProcessAccess>) argument(1)) {
            processAccesses.remove(removed, con);
          }
          response = new SecPKIResponse(0, "OK");
          break;
        case "GetDataItemAccesses":
          final DataItemAccess itemFilter = new DataItemAccess();
          itemFilter.setUserGroupId(((Integer) argument(0)).longValue());
          response = listResponse(new ListResponse(), DaoFactory.getDao(DataItemAccessDao.class).findMatching(itemFilter, con));
          break;
        case "SaveDataItemAccesses":
          final DataItemAccessDao itemAccesses = DaoFactory.getDao(DataItemAccessDao.class);
          itemAccesses.saveAll((List<DataItemAccess>) argument(0), con);
          for (final DataItemAccess removed : (List<DataItemAccess>) argument(1)) {
            itemAccesses.remove(removed, con);
          }
          response = new SecPKIResponse(0, "OK");
          break;
        case "GetProcessTree":
          response = processTree((Integer) argument(0), (Integer) argument(1), con);
          break;
        case "GetCompleteProcessTree":
          // Depth 0 makes treeLevels descend to the leaves.
          response = processTree((Integer) argument(0), 0, con);
          break;
        case "GetDataItemTree":
        case "GetCompleteDataItemTree":
          final ArrayList<Serializable> items = new ArrayList<>();
          // Only the top level (id 0) has content: each data item of the org followed by an empty
          // child list, in the same pair layout as processTree. Any other id gets an empty list.
          if (((Integer) argument(0)).intValue() == 0) {
            final DataItem orgItems = new DataItem();
            orgItems.setOrgId(requestOrgId(con));
            for (final DataItem item : DaoFactory.getDao(DataItemDao.class).findMatching(orgItems, con)) {
              items.add(item);
              items.add(new ArrayList<Serializable>());
            }
          }
          response = listResponse(new ListResponse(), items);
          break;
        case "StartCrlSchedules":
          response = startCrlSchedules((CrlScheduleRequest) request, requestOrgId(con), con);
          break;
        default:
          response = request.getErrorResponse(STATUS_ERROR, "The request " + name + " is not supported by this server.");
      }
    } catch (final ServiceException e) {
      throw e;
    } catch (final Exception e) {
      throw new ServiceException("The request " + name + " failed: " + e.getMessage(), e);
    }
    // Reached only when no exception escaped; the unknown-org branch returns before it.
    Logger.logSevere("SecPKI-API request end: " + name + " -> " + response);
  }

  /** The org of the request: by its short name, else the org of the virtual host. */
  private Long requestOrgId(final Connection con) {
    return request.getOrgShortName() == null ? getOrgId() : OrgDao.getOrgIdByShortName(request.getOrgShortName(), con);
  }

  /** The id if it is the id of a person data field of the request's org, else null. */
  private Long orgPersonDataTypeId(final Long id, final Connection con) throws SQLException {
    final PersonDataType field = DaoFactory.getDao(PersonDataTypeDao.class).findById(id, con);
    // Null when there is no such field, when the field has no org, or when its org differs from
    // the request's org.
    return field == null || field.getOrgId() == null || !field.getOrgId().equals(requestOrgId(con)) ? null : id;
  }

  /**
   * The processes below the one with the id (0: the top of the process tree) as pairs of a process
   * (id, short name as its name, full name as its description) and the list of its children in the
   * same form, levels deep (0: all levels).
   */
  private static SecPKIResponse processTree(final int id, final int levels, final Connection con) throws SQLException {
    final DataProcessBl processes = DaoFactory.getDao(DataProcessBl.class);
    final DataProcess top = processes.loadProcessTree(con);
    // Id 0 stands for the top of the tree; any other id is searched for inside the loaded tree.
    final DataProcess parent = id == 0 ? null : processes.findProcess(top, Long.valueOf(id));
    if (id != 0 && parent == null) {
      return new SecPKIResponse(STATUS_ERROR, "There is no process with the id " + id + ".");
    }
    // The children of the found process, or else the top process alone, or an empty list when no
    // tree was loaded.
    final List<? extends BusinessObject> below = parent != null ? parent.getChildren() : top == null ? Collections.<DataProcess>emptyList() : Collections.singletonList(top);
    return listResponse(new ListResponse(), treeLevels(below, levels));
  }

  /**
   * Each process adds two entries: a copy of the node, then its child list in the same form.
   * levels 1 stops with an empty list, while 0 turns negative and never reaches 1, so it goes down
   * to the leaves. For example, levels 2 over P with child C gives [P, [C, []]].
   */
  private static ArrayList<Serializable> treeLevels(final List<? extends BusinessObject> processes, final int levels) {
    final ArrayList<Serializable> tree = new ArrayList<>();
    for (final BusinessObject process : processes) {
      // The copy keeps only the id, the short name (as its name) and the full name (as its
      // description).
      final DataProcess node = new DataProcess();
      node.setId(process.getId());
      node.setName(process.getShortName());
      node.setDescription(process.getFullName());
      tree.add(node);
      tree.add(levels == 1 ? new ArrayList<Serializable>() : treeLevels(process.getChildren(), levels - 1));
    }
    return tree;
  }

  /**
   * Starts the org's schedule rows of the CRL process; when a CRL of a trusted CA is to be loaded
   * right away, runs them once as well. A run that fails or is refused (e.g. for want of a licence)
   * is answered as an error status with its message; the rows stay started.
   */
  private static SecPKIResponse startCrlSchedules(final CrlScheduleRequest crlRequest, final Long orgId, final Connection con) throws Exception {
    // Selects the org's schedule rows whose server process is the one of InsertCRLRequest.
    final Schedule filter = new Schedule();
    filter.setOrgId(orgId);
    filter.setServerProcess(CRL_PROCESS);
    final ScheduleDao schedules = DaoFactory.getDao(ScheduleDao.class);
    final List<Schedule> crlSchedules = schedules.listSchedules(filter, con);
    if (crlSchedules.isEmpty()) {
      return new SecPKIResponse(STATUS_ERROR, "The org has no schedule of the CRL process " + CRL_PROCESS + ".");
    }
    // True when any entry is TRUE; for example, [false, true] runs the schedules now.
    final boolean loadNow = Arrays.asList(crlRequest.getDownloadCrls()).contains(Boolean.TRUE);
    // All rows are started before any run, so a failed run further down still leaves every row
    // started.
    for (final Schedule schedule : crlSchedules) {
      schedules.startSchedule(schedule.getId(), con);
      Logger.logInfo("Started the CRL schedule '" + schedule.getName() + "' for the trusted CAs " + Arrays.toString(crlRequest.getTrustedCAIds()) + ".");
    }
    for (final Schedule schedule : crlSchedules) {
      try {
        // runScheduleNow blocks until its run ends. The first failure returns at once, and the
        // rows after it are not run.
        if (loadNow && !schedules.runScheduleNow(schedule)) {
          return new SecPKIResponse(STATUS_ERROR, "The run of the CRL schedule '" + schedule.getName() + "' failed.");
        }
      } catch (final ServiceException e) {
        // Covers runs that could not be set up, such as when a licence is missing, and returns the
        // message of the ServiceException.
        return new SecPKIResponse(STATUS_ERROR, "The run of the CRL schedule '" + schedule.getName() + "' is refused: " + e.getMessage());
      }
    }
    return new SecPKIResponse(0, "OK");
  }

  /** The i-th argument of a request of the administration console. */
  private Serializable argument(final int i) {
    // Valid only for console requests; a wrong request class or a short argument array throws, and
    // executeRequest wraps the exception.
    return ((ConsoleRequest) request).getArguments()[i];
  }

  private static ListResponse listResponse(final ListResponse response, final List<?> list) {
    response.setList(list);
    return response;
  }

  private static ResGetPinTanAdminAdmin pinTanAdminResult(final PinTanAdmin pinTanAdmin) {
    final ResGetPinTanAdminAdmin result = new ResGetPinTanAdminAdmin();
    result.setStatusCode(0);
    result.setPinTanAdmin(pinTanAdmin);
    return result;
  }

  /** Stores the PIN account policy the console sent as the policy of the request's org. */
  private ResWritePinTanAdmin writePinTanAdmin(final PinTanAdmin pinTanAdmin, final Connection con) throws Exception {
    // Whatever org the console sent is replaced by the request's org, so the policy is always
    // stored for that org.
    pinTanAdmin.setOrgId(requestOrgId(con));
    // When the console sends no policy type, the PIN policy type read by GetPinTanAdmin is used.
    if (pinTanAdmin.getPolicyTypeId() == null) {
      pinTanAdmin.setPolicyTypeId(Long.valueOf(PIN_POLICY_TYPE));
    }
    DaoFactory.getDao(PinTanAdminFactory.class).save(pinTanAdmin, con);
    final ResWritePinTanAdmin result = new ResWritePinTanAdmin();
    result.setStatusCode(0);
    result.setStatusMsg("OK");
    return result;
  }

  private static TrustedCAAccess trustedCAAccess(final Long orgId, final Integer trustedCAId) {
    final TrustedCAAccess access = new TrustedCAAccess();
    access.setOrgId(orgId);
    // A null CA id stays null; GetTrustedCAAccesses passes null here when it reads by org.
    access.setTrustedCAId(trustedCAId == null ? null : trustedCAId.longValue());
    return access;
  }

  /** Gives the org the trusted CAs of assign and takes those of unassign from it. */
  private static SecPKIResponse assignTrustedCAs(final Long orgId, final Integer[] assign, final Integer[] unassign, final Connection con) throws Exception {
    final TrustedCAAccessDao accesses = DaoFactory.getDao(TrustedCAAccessDao.class);
    // Inserts run before deletes, so a CA id found in both arrays ends up unassigned.
    for (final Integer caId : assign) {
      accesses.insert(trustedCAAccess(orgId, caId), con);
    }
    for (final Integer caId : unassign) {
      accesses.deleteMatching(trustedCAAccess(orgId, caId), con);
    }
    return new SecPKIResponse(0, "OK");
  }

  /** The response, encoded as the request came: SOAP XML or a serialized Java object. */
  public HttpContent getResponse() throws IOException {
    if (soap) {
      // For SOAP the response is cast to SecPKIResponse, turned into XML and sent as UTF-8 bytes;
      // otherwise it is sent as a serialized Java object.
      final HttpContent content = new HttpContent(SoapRequestParser.toSoap((SecPKIResponse) response).getBytes(StandardCharsets.UTF_8), "UTF-8", null);
      content.setMimeType("application/soap+xml");
      return content;
    }
    final HttpContent content = new HttpContent(ObjectUtils.serialize(response), null);
    content.setMimeType("application/java-serialized-object");
    return content;
  }
}
