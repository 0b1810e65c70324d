/*
 * Creates, updates, searches, authorizes and deletes user IDs and their dependent rows through
 * many DAOs, mostly on a Connection handed in by the caller. Creation runs insertUser →
 * insertUserRequest → insertUserCore, which validates certificates, writes the person via
 * insertPersonData, then calls insertUserId for the licence and tenant checks, UserId row, ID
 * profile, certificates, initial status and default group; PIN accounts branch off to
 * createAccount and attachPin. Deletion runs deleteUserIdData through history, workflow, status,
 * certificate, PIN, identification, contact and portal helpers and removes the UserId row and its
 * person last. Country and person data type lookups are cached per instance on first use.
 */
package welroren.secsignerext;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import welroren.archive.bo.ArchDocument;
import welroren.archive.bo.ArchPortfolio;
import welroren.bo.AlertAdmin;
import welroren.bo.Contact;
import welroren.bo.ContactType;
import welroren.bo.Country;
import welroren.bo.Org;
import welroren.bo.OrgRestriction;
import welroren.bo.Schedule;
import welroren.bo.SecSignature;
import welroren.ca.certmanage.bo.SmartcardUserCrt;
import welroren.mobile.bo.BBSExportHstry;
import welroren.mobile.bo.SecSignID;
import welroren.pintan.bo.Pin;
import welroren.pintan.bo.ReqCreateAccount;
import welroren.pintan.bo.ResCreateAccount;
import welroren.pintan.bo.ResPINAuthentication;
import welroren.secpki.api.SecPKIResponse;
import welroren.secpki.bo.EmailSignUserId;
import welroren.secpki.bo.IdentVerifyHstry;
import welroren.secpki.bo.RemSigProvAccnt;
import welroren.secpki.bo.RemoteSigHstry;
import welroren.secpki.bo.SecPKIAdmin;
import welroren.secpki.bo.SmsHistory;
import welroren.secpki.bo.SoftSignUnit;
import welroren.secpki.bo.TLSSession;
import welroren.secpki.bo.TimestampQuota;
import welroren.secpki.bo.UserSetting;
import welroren.user.bo.ExtPersonData;
import welroren.user.bo.IdProfile;
import welroren.user.bo.IdProfileShadow;
import welroren.user.bo.Person;
import welroren.user.bo.PersonDataType;
import welroren.user.bo.SoftKeyCACert;
import welroren.user.bo.UserCertificate;
import welroren.user.bo.UserConfig;
import welroren.user.bo.UserCrtBelongsTo;
import welroren.user.bo.UserGroup;
import welroren.user.bo.UserId;
import welroren.user.bo.UserReminder;
import welroren.user.bo.UserRole;
import welroren.user.bo.UserStatus;
import welroren.user.bo.UserStatusHistory;
import welroren.workflow.bo.DataProcess;
import welroren.workflow.bo.ProcessAccess;
import welroren.workflow.bo.WflPfStepSigner;
import welroren.workflow.bo.WorkflAccess;
import welroren.workflow.bo.WorkflAdmin;
import welroren.workflow.bo.WorkflDocHistory;
import welroren.workflow.bo.WorkflNotesHistory;
import welroren.workflow.bo.WorkflPfManager;
import welroren.workflow.bo.WorkflPfMetaData;
import welroren.workflow.bo.WorkflPfObserver;
import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflPortfolio;
import welroren.workflow.bo.WorkflStepSigner;
import welroren.workflow.bo.WorkflowConf;
import welroren.workflow.bo.WorkflowHistory;
import welroren.workflow.bo.WorkflowManager;
import welroren.workflow.bo.WorkflowObserver;

/**
 * Extends BaseDao for UserId, so the unqualified findById, findMatching, countMatching, insert and
 * deleteMatching calls below act on UserId rows. Other tables are reached through DAOs built from
 * requestContext and daoConfig, through DaoFactory.getDao or through ServiceLocator services.
 * Query objects are built as blank entities with only the fields to match on set.
 */
public class UserIdManager extends BaseDao<UserId>
{
    public static final Long NO_ID = -2L;
    /**
     * Country name to id, filled together with the two short-name maps by getCountryId from one
     * full read of the Country table. It stays null while that table is empty, so the read is
     * repeated on the next lookup. A later row with the same key overwrites an earlier one, and
     * the cache is never refreshed for the lifetime of this instance.
     */
    private Map<String, Long> countryIdsByName;
    /**
     * Country shortName2 to id. getCountryId consults it only after the name map misses.
     */
    private Map<String, Long> countryIdsByShortName2;
    /**
     * Country shortName3 to id. This is the last map getCountryId tries before it throws.
     */
    private Map<String, Long> countryIdsByShortName3;
    /**
     * PersonDataType description to id, filled once by getPersonDataTypeId. Besides the table rows
     * it maps the five address field names to -1. It stays null until a read returns at least one
     * row, so an empty table is re-read on every call.
     */
    private Map<String, Long> personDataTypeIdsByDescription;

    //-------------------------------------------------------

    public UserIdManager(RequestContext requestContext, DaoConfig daoConfig)
    {
        // Hands the request context and DAO configuration to BaseDao. Most helper DAOs and
        // services in this class are created from these same two values on each call, so they
        // share this manager's context.
        super(requestContext, daoConfig);
    }

    /**
     * Blank entity for BaseDao. The methods here build UserId query objects the same way and set
     * only the fields a query should match on.
     */
    @Override
    protected UserId newEntity() {
        return new UserId();
    }

    //-------------------------------------------------------

    private final void insertUserId(UserId userId, Long orgId, boolean checkUserId,
                                long userStatus, String orgName, Connection connection)
            throws SQLException, ServiceException, DatabaseException, JoinException
    {
        // Writes a new user ID and its companions; insertUserCore is the only caller and has
        // already stored the person. The licence check comes first, so nothing is inserted once
        // the user limit is exceeded. Only type 17 user IDs also face the tenant's own cap from
        // checkOrgRestriction.
        checkLicenceLimit(connection);
        if (userId.getUserIdTypeId().equals(17L))
            checkOrgRestriction(orgId, connection);

        // insert must leave the generated key on userId, because the profile, certificate, status,
        // group and role rows written below all reference the userIdId read right after it.
        insert(userId, connection);
        Long userIdId = userId.getId();
        Person person = userId.getPerson();
        String email = null == person ? null : person.getEmail();

        // Each user ID created here gets an IdProfile with the defaults from
        // setPublicAndVerfiedDefaultValues, pre-filled with the person's first name, last name and
        // e-mail when a person is attached and with null otherwise. getEmailAndLanguage later
        // prefers this profile's e-mail over the person's.
        IdProfileDao idProfileDao = new IdProfileDao(requestContext, daoConfig);
        IdProfile idProfile = new IdProfile();
        idProfile.setPublicAndVerfiedDefaultValues();
        idProfile.setUserIdId(userIdId);
        idProfile.setFirstName(null == person ? null : person.getFirstName());
        idProfile.setLastName(null == person ? null : person.getLastName());
        idProfile.setEmailAddress(email);
        try {
            idProfileDao.insert(idProfile, connection);
        } catch (Exception e) {
            // A duplicate key means a profile for this new userIdId already exists; that case gets
            // its own message. Any other failure is wrapped with the database message. Both abort
            // the insert with the UserId row already written on the connection.
            if (idProfileDao.isDuplicateKey(e))
                throw new ServiceException(
                        "An IDProfile entry for the new UserID " + userIdId + " already exists!", e);
            throw new ServiceException(
                    "Could not store the IDProfile for the new UserID " + userIdId + " in the database: " + e.getMessage(), e);
        }

        UserCertificateBL userCertificateBl = new UserCertificateBL(requestContext, daoConfig);
        UserCrtBelongsToDao userCrtBelongsToDao = new UserCrtBelongsToDao(requestContext, daoConfig);
        // A null certificate array counts as zero certificates. Otherwise each certificate is
        // either inserted for this user or, when its id is already stored, only linked to this
        // user.
        UserCertificate[] userCertificates = userId.getUserCertificates();
        int certCount = (null == userCertificates ? 0 : userCertificates.length);
        for (int i = 0; i < certCount; i++) {
            UserCertificate userCertificate = userCertificates[i];
            // populate derives the certificate's id fields from its bytes. The id is needed for
            // the lookup that follows, so this must run before userCertificateHlp is built.
            CertificateUtil.populate(userCertificate);

            UserCertificate userCertificateHlp = new UserCertificate();
            userCertificateHlp.setId(userCertificate.getId());
            List userCertificateList = userCertificateBl.findMatching(userCertificateHlp, connection);
            if (userCertificateList.isEmpty()) {
                // Certificate not yet known: insert it for this user
                userCertificate.setUserIdId(userIdId);
                // checkUserId is forwarded as insertCertificate's check flag; insertUserCore
                // passes its verifyUserCertificates setting here.
                userCertificateBl.insertCertificate(userCertificate, checkUserId, connection);
            } else {
                // Certificate already known: only store the relation to this user
                UserCrtBelongsTo userCrtBelongsTo = new UserCrtBelongsTo();
                userCrtBelongsTo.setUserIdId(userIdId);
                userCrtBelongsTo.setHashCertificate(userCertificate.getHashCertificate());
                userCrtBelongsTo.setOrgId(orgId);
                userCrtBelongsTo.setInformCount(0L);
                // The link carries orgId, which is null when insertUserId runs without an org, and
                // starts its inform count at 0.
                userCrtBelongsToDao.save(userCrtBelongsTo, connection);
            }
        }

        UserStatusService userStatusService = new UserStatusService(requestContext, daoConfig);
        // Every user ID created here starts with a status row of the requested type, 0, 1 or 2
        // after insertUserCore's validation. checkLoginAllowed and countActiveUserIds read these
        // rows later.
        userStatusService.createStatus(userIdId, userStatus, "Neuanlage UserID und -status", null, connection);

        // Without an org no default group can be looked up. When a group is assigned, userId's
        // groups are replaced by a single UserGroup holding only that id, so callers see the
        // assignment without reloading.
        if (null != orgId) {
            Long userGroupIdInt = assignDefaultUserGroup(connection, orgId, userIdId);
            if (null != userGroupIdInt) {
                UserGroup[] result = {new UserGroup()};
                result[0].setId(userGroupIdInt);
                userId.setUserGroups(result);
            }
        }

        // Notify the user if the account is created active
        if (userStatus == 1L && (null != orgName || null != email)) {
            // Only accounts created active (status 1) trigger the notice. orgName comes from the
            // certificate subject in insertUserCore and email from the person, and either one may
            // be null.
            userStatusService.notifyUser(orgName, email);
        }
    }

    /**
     * Assigns the org's default user group to a new user ID and returns that group id, or null
     * when the org has no SecPKIAdmin row or no default configured. More than one SecPKIAdmin row
     * for the org throws. The role row and an audit entry are written whenever a default id is
     * configured, even if the group lookup below finds no single matching group; that lookup only
     * decides the SysAdmin reset.
     */
    private final Long assignDefaultUserGroup(Connection connection, Long orgId, Long userIdId)
            throws SQLException, DatabaseException, ServiceException
    {
        Long userGroupIdInt = null;

        // Find the default user group of the organization and assign the new user to it
        SecPKIAdmin admin = new SecPKIAdmin();
        admin.setOrgId(orgId);
        SecPKIAdminDao secPKIAdminDao = new SecPKIAdminDao(requestContext, daoConfig);
        List secPKIAdminList = secPKIAdminDao.findMatching(admin, connection);
        int secPKIAdminCount = secPKIAdminList.size();
        if (secPKIAdminCount > 1)
            throw new ServiceException("Could not insert a user role, since the "
                    + "SecPKIAdmin table contains " + secPKIAdminCount + " entries instead of 0 or 1.");
        else if (1 == secPKIAdminCount) {
            admin = (SecPKIAdmin) secPKIAdminList.get(0);
            if (admin.getDefaultUserGroupId() != null) {
                UserRole userRole = new UserRole();
                userRole.setUserIdId(userIdId);

                UserGroup search = null;
                userGroupIdInt = admin.getDefaultUserGroupId();
                if (null != userGroupIdInt) {
                    search = new UserGroup();
                    search.setId(userGroupIdInt);
                    UserGroupDao userGroupDao = new UserGroupDao(requestContext, daoConfig);
                    List userGroupList = userGroupDao.findMatching(search, connection);
                    if (userGroupList.size() == 1)
                        search = (UserGroup) userGroupList.get(0);
                    else
                        search = null;
                    // The name comparison ignores case, so 'sysadmin' also triggers the reset.
                    // search is null when the id matched zero or several groups, in which case no
                    // reset happens.
                    boolean reset = null != search && search.getName().equalsIgnoreCase("SysAdmin");
                    if (reset) {
                        // The default group is the SysAdmin group: clear the default for further users
                        SecPKIAdmin dataSearch = new SecPKIAdmin();
                        dataSearch.setOrgId(orgId);
                        SecPKIAdmin dataUpdate = new SecPKIAdmin();
                        dataUpdate.setNullAttributes("defaultUserGroupId");
                        // setNullAttributes marks defaultUserGroupId to be written as NULL for
                        // every SecPKIAdmin row of the org. Example: an org whose default group is
                        // SysAdmin puts its first new user into SysAdmin, clears the default, and
                        // the next user created there gets no group at all.
                        secPKIAdminDao.updateMatching(dataUpdate, dataSearch, connection);
                    }
                }
                userRole.setUserGroupId(userGroupIdInt);
                UserRoleDao userRoleDao = new UserRoleDao(requestContext, daoConfig);
                // The role is written before the audit entry, so a failing role insert leaves no
                // audit entry claiming the assignment.
                userRoleDao.insertRole(userRole, connection, false);

                daoConfig.writeAuditEntry(connection, orgId, 2000,
                        "Added userID " + userIdId + " to the default user group of the organization "
                                + "with ID " + orgId + ".", userIdId, "userid", Long.valueOf(0L), null);
            }
        }

        return userGroupIdInt;
    }

    /**
     * Creates a user ID together with a Pin row; createAccount calls it. The licence limit is
     * checked before any insert, but unlike insertUserId no IdProfile, certificates, status row or
     * tenant cap check are involved. The default group of userId's org is assigned last and echoed
     * back on userId.
     */
    public void attachPin(Connection connection, UserId userId, Pin pinData)
            throws SQLException, ServiceException, DatabaseException, JoinException
    {
        checkLicenceLimit(connection);
        insert(userId, connection);
        Long userIdId = userId.getId();
        pinData.setUserIdId(userIdId);
        PinDao pinDao = new PinDao(requestContext, daoConfig);
        // The Pin must reference the new key, so setUserIdId can only happen after insert has
        // assigned it.
        pinDao.insertPin(pinData, connection);
        Long userGroupIdInt = assignDefaultUserGroup(connection, userId.getOrgId(), userIdId);
        if (null != userGroupIdInt) {
            UserGroup[] result = {new UserGroup()};
            result[0].setId(userGroupIdInt);
            userId.setUserGroups(result);
        }
    }

    /**
     * Creates a PIN account (user id of type 4 with its Pin row) through attachPin, so the licence limit
     * applies. Status -1 when the account name is missing or already taken in the org.
     */
    public ResCreateAccount createAccount(Connection connection, UserId createdBy, Long orgId, ReqCreateAccount request)
            throws SQLException, ServiceException {
        final ResCreateAccount result = new ResCreateAccount();
        // An explicit orgId wins; only when it is null is the org resolved from the request's
        // short name. That resolved value is what the existence check and the new rows use.
        final Long org = orgId != null ? orgId : requestContext.getOrgIdByShortName(request.getOrgShortName(), connection);
        // The existence check is scoped to the resolved org, so the same account name may exist in
        // other orgs. A null name or PIN returns status -1 before any random bytes are drawn or
        // rows written.
        if (request.getAccount() == null || request.getPIN() == null || new PinDao(requestContext, daoConfig).accountExists(connection, org, request.getAccount())) {
            result.setStatusCode(-1);
            result.setStatusMsg("PIN account '" + request.getAccount() + "' is missing a name or PIN, or exists already.");
            return result;
        }
        // A fresh 16-byte salt per account comes from the shared secure random. Both salt and
        // derived key are stored Base64-encoded on the Pin.
        final byte[] salt = new byte[16];
        RequestContext.getSecureRandom().nextBytes(salt);
        final Pin pin = new Pin();
        pin.setOrgId(org);
        pin.setExtAccountName(request.getAccount());
        pin.setSalt(Base64Util.encode(salt));
        // PBKDF2 with HMAC-SHA256, 2048 iterations and a 32-byte output over the PIN's UTF-8
        // bytes. Anything that later checks a PIN against this row has to derive with the same
        // salt, iteration count, length and encoding, so changing any of these values makes
        // existing accounts fail to match.
        pin.setPassword(Base64Util.encode(Pbkdf2Utils.deriveKey(new HmacSha256(new HashUtils()),
                request.getPIN().getBytes(StandardCharsets.UTF_8), salt, 2048, 32)));
        pin.setDateCreated(new Date());
        final UserId userId = new UserId();
        userId.setOrgId(org);
        // Type 4 marks a PIN user ID; getLicenceInformation counts these separately and
        // getUserAccountName resolves them through the Pin table.
        userId.setUserIdTypeId(4L);
        try {
            attachPin(connection, userId, pin);
        } catch (DatabaseException e) {
            throw new ServiceException("Cannot create PIN account '" + request.getAccount() + "': " + e.getMessage(), e);
        }
        // The creator is optional; insertUserRequest passes daoConfig's user, which may be null,
        // and the log line then omits it.
        Logger.logInfo("Created PIN account '" + request.getAccount() + "' in org " + org
                + (createdBy == null ? "." : " by user id " + createdBy.getId() + "."));
        result.setStatusCode(0);
        result.setStatusMsg("OK");
        result.setPin(pin);
        return result;
    }

    //-------------------------------------------------------

    public UserCertUpdateResult updateUserCertificate(
            UpdateUserCertRequest request, boolean setDefaultUser, Boolean checkUserCertificate, Connection connection)
            throws ServiceException, SQLException, DatabaseException
    {
        // Replaces or adds one certificate of a user ID. The request's type selects which existing
        // certificate is the old one, but that search only runs when setDefaultCertificate or
        // setDefaultUser is true; otherwise the new certificate is simply added. Unless an
        // exception or a status 105 answer ends it early, the reply carries the user's full
        // certificate list read back after the changes.
        Long userIdId = request.getUserIdId().longValue();
        Integer userCertTypeId = request.getCertificateTypeId();
        Integer userCertSourceId = request.getCertSourceId();
        byte[] certificate = request.getCertificate();
        boolean setDefaultCertificate = request.isSetDefaultCertificate();

        UserCertificateBL userCertificateBl = new UserCertificateBL(requestContext, daoConfig);
        UserCrtBelongsToDao userCrtBelongsToDao = new UserCrtBelongsToDao(requestContext, daoConfig);
        SmartcardUserCrtDao smartcardUserCrtDao = new SmartcardUserCrtDao(requestContext, daoConfig);

        UserId userId = findById(userIdId, connection);
        UserCertificate oldCertificate = null;
        // These three hold the request's type, source and profile. They pick the certificate to
        // replace and are also written onto the new certificate.
        Long oldCertificateTypeId = (null == userCertTypeId ? null : Long.valueOf(userCertTypeId.longValue()));
        Long oldUserCertSourceId = (null == userCertSourceId ? null : Long.valueOf(userCertSourceId.longValue()));
        Long oldCertProfileId = request.getCertProfileId();
        UserCertUpdateResult reply = new UserCertUpdateResult();
        reply.setUserId(userId);
        List userCertificateList;
        Iterator iterator;

        // An explicit checkUserCertificate overrides the server's new-user certificate check
        // setting; the result also becomes the check flag passed to insertCertificate.
        boolean bCheckCertificate = (null != checkUserCertificate
                ? checkUserCertificate.booleanValue()
                : requestContext.getServerConfig().isNewUserCertValidityCheck());

        if (null != certificate) {
            X509Cert x509Cert;
            // Parsing is tried with the one-argument constructor first and with the boolean
            // variant as fallback. Only if both fail is the certificate logged as invalid and
            // error 301 thrown, with the first exception in the message and the second as cause.
            try {
                 x509Cert = new X509Cert(certificate);
            } catch(Exception e) {
                try {
                    x509Cert = new X509Cert(certificate, true);
                } catch(Exception e2) {
                    requestContext.logInvalidCertificate(certificate, e.getMessage());
                    throw new ServiceException(301,
                            "reqUpdateUserId: Cannot parse certificate: " + e, e2);
                }
            }
            if (bCheckCertificate) {
                try {
                    // check revocation status
                    OcspCheckRequest ocspCheckRequest = new OcspCheckRequest(x509Cert);
                    ocspCheckRequest.setDetailedCheck(false);
                    DsmsService dsmsService = requestContext.getDsmsService(connection);
                    dsmsService.checkCertificate(ocspCheckRequest, false,
                            requestContext.getServerConfig().useVerificationCache(), null, userId.getOrgId(), connection);
                } catch(ServiceException e) {
                    // an unknown OCSP status may be accepted on request
                    if (!request.isAllowOcspUnknown() || e.getErrorCode() != 319) {
                        throw e;
                    } else {
                        reply.markOcspUnknown();
                        Logger.info("Accepting certificate with OCSP status "
                                + "\"unknown\" for update.");
                    }
                }
            }
        }

        // Find the current certificate of the requested type which shall be replaced
        Long oldHashCertificate = null;
        Long assignedOrgId = null;
        // Walks the user's certificate links and stops at the first certificate whose type equals
        // the requested one; that certificate and its hash become the ones to replace.
        // assignedOrgId ends as the org of the last link examined, which is the matched one when a
        // match exists. A link to a missing certificate throws.
        if (setDefaultCertificate || setDefaultUser) {
            UserCrtBelongsTo userCrtBelongsToHlp = new UserCrtBelongsTo();
            userCrtBelongsToHlp.setUserIdId(userIdId);
            userCertificateList = userCrtBelongsToDao.findMatching(userCrtBelongsToHlp, connection);
            iterator = userCertificateList.iterator();
            while (iterator.hasNext()) {
                userCrtBelongsToHlp = (UserCrtBelongsTo) iterator.next();
                Long hc = userCrtBelongsToHlp.getHashCertificate();
                assignedOrgId = userCrtBelongsToHlp.getOrgId();
                UserCertificate userCertificate = userCertificateBl.findById(hc, connection);
                if (null == userCertificate) {
                    throw new ServiceException("Certificate with ID " + hc + " is referenced by " +
                            "the 'UserCrtBelongsTo' table but could not be found in the database.");
                } else if (userCertificate.getCertificateTypeId().equals(oldCertificateTypeId)) {
                    oldCertificate = userCertificate;
                    oldHashCertificate = hc;
                    break;
                }
            }
        }

        // The replacement certificate may already be known in the database
        if (setDefaultUser && oldCertificateTypeId != null && certificate != null) {
            // If the new certificate is stored exactly once with the same type, only links change:
            // the old certificate's smartcard rows and its link to this user are dropped, a link
            // to the stored certificate is added in assignedOrgId, and the method returns without
            // inserting or deleting certificate rows. populate on this helper yields the id to
            // look up.
            UserCertificate newCertificateHlp = new UserCertificate();
            newCertificateHlp.setCertificate(certificate);
            newCertificateHlp.setCertificateTypeId(oldCertificateTypeId);
            CertificateUtil.populate(newCertificateHlp);

            UserCertificate userCertificateHlp = new UserCertificate();
            userCertificateHlp.setId(newCertificateHlp.getId());
            List userCertificateList2 = userCertificateBl.findMatching(userCertificateHlp, connection);
            if (userCertificateList2.size() == 1) {
                userCertificateHlp = (UserCertificate) userCertificateList2.get(0);
                if (userCertificateHlp.getCertificateTypeId().equals(oldCertificateTypeId)) {

                    // Delete smartcard associations for the old certificate
                    SmartcardUserCrt smartcardUserCrtHlp = new SmartcardUserCrt();
                    smartcardUserCrtHlp.setHashCertificate(oldHashCertificate);
                    smartcardUserCrtDao.deleteMatching(smartcardUserCrtHlp, connection);

                    // Remove the old certificate from the user
                    UserCrtBelongsTo userCrtBelongsToHlp = new UserCrtBelongsTo();
                    userCrtBelongsToHlp.setHashCertificate(oldHashCertificate);
                    userCrtBelongsToHlp.setUserIdId(userIdId);
                    userCrtBelongsToDao.deleteMatching(userCrtBelongsToHlp, connection);

                    // Associate the already known replacement certificate with this user
                    UserCrtBelongsTo userCrtBelongsTo = new UserCrtBelongsTo();
                    userCrtBelongsTo.setHashCertificate(userCertificateHlp.getHashCertificate());
                    userCrtBelongsTo.setOrgId(assignedOrgId);
                    userCrtBelongsTo.setUserIdId(userIdId);
                    userCrtBelongsTo.setInformCount(0L);
                    try {
                        userCrtBelongsToDao.insert(userCrtBelongsTo, connection);
                    } catch (Exception e) {
                        // A duplicate key here gets a message saying the certificate is already
                        // assigned to another user; other exceptions are rethrown as they are.
                        if (requestContext.isDuplicateKey(e)) {
                            throw new ServiceException("Could not assign the certificate to "
                                    + "the user in the database since it has been assigned "
                                    + "to another user already.", e);
                        }
                        throw e;
                    }

                    // send back the list of stored certificates
                    reply.setUserCertificates(userCertificateBl.findUserCertificates(connection, userIdId, null).toArray(new UserCertificate[0]));
                    reply.setStatusCode(0);
                    reply.setStatusMsg("OK");
                    return reply;
                }
            }
            // Reaching here means the certificate was not found exactly once with the requested
            // type. Clearing both values sends the request to the add branch below, so under
            // setDefaultUser a new certificate is added next to the old one instead of replacing
            // it.
            oldHashCertificate = null;
            oldCertificate = null;
        }

        // If no current certificate was found, just add the new certificate to this user
        if (null == oldHashCertificate && oldCertificate == null) {
            // Add branch: it needs both the certificate bytes and a type, otherwise it answers
            // status 105 without writing anything.
            if (null == certificate) {
                reply.setStatusCode(105);
                reply.setStatusMsg("missing request data: Cert missing for add");
                return reply;
            }
            if (null == oldCertificateTypeId) {
                reply.setStatusCode(105);
                reply.setStatusMsg("missing request data: CertTypeId missing for add");
                return reply;
            }
            UserCertificate newCertificate = new UserCertificate();
            newCertificate.setCertificate(certificate);
            newCertificate.setCertificateTypeId(oldCertificateTypeId);
            newCertificate.setUserCertSourceId(oldUserCertSourceId);
            newCertificate.setCertProfileId(oldCertProfileId);
            newCertificate.setUserId(userId);
            userCertificateBl.insertCertificate(newCertificate, bCheckCertificate, connection);

        } else {

            // Replace branch. The order is smartcard links, then this user's link, then the
            // certificate row itself if no other user still links to it, then the optional new
            // certificate.
            Logger.detail("Removing the the UserCertificate with ID "
                    + oldHashCertificate + " from the database since it shall be "
                    + "replaced with the new certificate of the same type.");
            // load certificate from database
            if (oldCertificate == null) {
                oldCertificate = userCertificateBl.findById(oldHashCertificate, connection);
                if (null == oldCertificate)
                    throw new ServiceException("Certificate with ID " + oldHashCertificate
                            + " could not be found in database.");
                if (null != oldCertificateTypeId &&
                        !oldCertificate.getCertificateTypeId().equals(oldCertificateTypeId)) {
                    throw new ServiceException("Certificate to update has type "
                            + oldCertificate.getCertificateTypeId() + ", but requested was "
                            + oldCertificateTypeId);
                }
            }

            // Delete smartcard associations for the old certificate
            SmartcardUserCrt smartcardUserCrtHlp = new SmartcardUserCrt();
            // The smartcard pattern sets only the hash, so associations of that certificate are
            // removed whichever user they belong to.
            smartcardUserCrtHlp.setHashCertificate(oldHashCertificate);
            smartcardUserCrtDao.deleteMatching(smartcardUserCrtHlp, connection);

            // Remove the old certificate from the user
            UserCrtBelongsTo userCrtBelongsToHlp = new UserCrtBelongsTo();
            userCrtBelongsToHlp.setHashCertificate(oldHashCertificate);
            userCrtBelongsToHlp.setUserIdId(userIdId);
            userCrtBelongsToDao.deleteMatching(userCrtBelongsToHlp, connection);

            // If the certificate is not assigned to another user, delete it
            userCrtBelongsToHlp = new UserCrtBelongsTo();
            userCrtBelongsToHlp.setHashCertificate(oldHashCertificate);
            userCertificateList = userCrtBelongsToDao.findMatching(userCrtBelongsToHlp, connection);
            // Only a certificate no longer linked to any user is deleted, and exactly one row must
            // go; any other count throws after the links have already been removed on this
            // connection.
            if (userCertificateList.size() == 0) {
                UserCertificate userCertificateHlp = new UserCertificate();
                userCertificateHlp.setId(oldCertificate.getId());
                long count = userCertificateBl.deleteMatching(userCertificateHlp, connection);
                if (1L != count) {
                    throw new ServiceException("Certificate to update has deleted "
                            + count + " rows in the database instead of 1.");
                }
            }

            // Without new bytes the old certificate is just removed. Example:
            // setDefaultCertificate true, type 2 and no certificate removes the user's type 2
            // certificate and answers with the remaining list.
            if (null != certificate) {
                // Insert the new certificate that replaces the old one
                UserCertificate newCertificate = new UserCertificate();
                newCertificate.setCertificate(certificate);
                newCertificate.setCertificateTypeId(oldCertificateTypeId);
                newCertificate.setUserCertSourceId(oldUserCertSourceId);
                newCertificate.setCertProfileId(oldCertProfileId);
                newCertificate.setUserId(userId);
                userCertificateBl.insertCertificate(newCertificate, bCheckCertificate, connection);
            }
        }

        // send back the list of stored certificates
        reply.setUserCertificates(userCertificateBl.findUserCertificates(connection, userIdId, null).toArray(new UserCertificate[0]));
        reply.setStatusCode(0);
        reply.setStatusMsg("OK");
        return reply;
    }

    //-------------------------------------------------------
    // Removes the assignment of certificates to a user and deletes these certificates.

    public int removeCertificateAssignments(Long userIdId,
            Integer certificateTypeId, Long hashCertificate, Connection connection)
            throws ServiceException, SQLException
    {
        // Finds this user's certificate links matching hashCertificate, and for each linked
        // certificate of certificateTypeId removes the link and then the certificate row. The
        // return value counts removed certificates, 0 when no link matches. Certificate rows are
        // deleted without checking whether other users still link to them.
        UserId userId = findById(userIdId, connection);
        Long certificateTypeId2 = (null == certificateTypeId ? null : Long.valueOf(certificateTypeId.longValue()));

        UserCertificateBL userCertificateBl = new UserCertificateBL(requestContext, daoConfig);
        UserCrtBelongsToDao userCrtBelongsToDao = new UserCrtBelongsToDao(requestContext, daoConfig);

        UserCrtBelongsTo userCrtBelongsToHlp = new UserCrtBelongsTo();
        userCrtBelongsToHlp.setUserIdId(userIdId);
        userCrtBelongsToHlp.setHashCertificate(hashCertificate);
        List userCertificateBelongsToList = userCrtBelongsToDao.findMatching(userCrtBelongsToHlp, connection);
        int removedCount = 0;
        if (userCertificateBelongsToList.isEmpty())
            return removedCount;

        Iterator iterator = userCertificateBelongsToList.iterator();
        while (iterator.hasNext()) {
            userCrtBelongsToHlp = (UserCrtBelongsTo) iterator.next();
            Long hc = userCrtBelongsToHlp.getHashCertificate();

            // all user certificates with this hash and the requested type
            UserCertificate userCertificateHlp = new UserCertificate();
            userCertificateHlp.setId(hc);
            userCertificateHlp.setCertificateTypeId(certificateTypeId2);
            // The certificate lookup combines the linked hash with the requested type, so with a
            // type given, links to certificates of other types stay untouched.
            List list = userCertificateBl.findMatching(userCertificateHlp, connection);
            Iterator iterator2 = list.iterator();
            while (iterator2.hasNext()) {
                UserCertificate userCertificate = (UserCertificate) iterator2.next();

                // remove the assignment between certificate and user id
                userCrtBelongsToHlp = new UserCrtBelongsTo();
                userCrtBelongsToHlp.setHashCertificate(userCertificate.getId());
                userCrtBelongsToHlp.setUserIdId(userIdId);
                userCrtBelongsToDao.deleteMatching(userCrtBelongsToHlp, connection);

                // remove the certificate itself
                userCertificateHlp = new UserCertificate();
                userCertificateHlp.setId(userCertificate.getId());
                userCertificateBl.deleteMatching(userCertificateHlp, connection);

                ++removedCount;
            }
        }

        return removedCount;
    }

    //-------------------------------------------------------

    public UserId getUserIdByPersonId(Long personId, Connection connection)
            throws SQLException, ServiceException
    {
        // Returns the single user ID of a person, null when the person has none, and throws when
        // several user IDs share the person id.
        UserId userId = new UserId();
        userId.setPersonId(personId);
        List userIdList = findMatching(userId, connection);
        if (userIdList.isEmpty())
            return null;
        else if (userIdList.size() != 1)
            throw new ServiceException("Found " + userIdList.size()
                    + " instances of UserId in database for person id '" + personId + "'.");
        else
            return (UserId) userIdList.get(0);
    }

    /**
     * Returns the user Id for the given user Id Id or throws an exception.
     *
     * @param userIdId userIdId of the user we want to get
     * @param connection database connection
     * @return non null userId
     * @throws SQLException
     * @throws ServiceException in case there's no userId for the given userIdId, or more than one
     */
    public UserId getUserIdById(Long userIdId, Connection connection)
            throws SQLException, ServiceException {

        Objects.requireNonNull("Cannot get userId by id. UserIdId is null.");

        // Looks the id up through findMatching and lets BaseDao.selectUnique enforce exactly one
        // match, naming UserId and the id in its error.
        UserId searchUserId = new UserId();
        searchUserId.setId(userIdId);
        return BaseDao.selectUnique(findMatching(searchUserId, connection), "UserId", userIdId, true);
    }

    /**
     * Full load of loadUserId: person, user ID type and group list.
     */
    public UserId getUserIdWithDetails(Long userIdId, Connection connection)
            throws SQLException, ServiceException
    {
        return loadUserId(userIdId, true, connection);
    }

    /**
     * Returns null for an unknown id. Otherwise attaches the person when personId is set and the
     * UserIdType, and with fullLoad also the user's groups; without fullLoad the groups stay as
     * findById left them.
     */
    public UserId loadUserId(Long userIdId, boolean fullLoad, Connection connection)
            throws SQLException, ServiceException
    {
        UserId userId = findById(userIdId, connection);
        if (null == userId)
            return null;
        if (null != userId.getPersonId()) {
            PersonMapper personDao = new PersonMapper(requestContext, daoConfig);
            Person person = personDao.loadPerson(connection, userId.getPersonId(), false, false);
            userId.setPerson(person);
        }
        UserIdTypeDao userIdTypeDao = new UserIdTypeDao(requestContext, daoConfig);
        userId.setUserIdType(userIdTypeDao.getUserIdType(userId.getUserIdTypeId(), connection));

        if (fullLoad) {
            UserGroupDao userGroupDao = new UserGroupDao(requestContext, daoConfig);
            List userGroupList = userGroupDao.findGroupsOfUser(userIdId, false, false, connection);
            // An empty group list leaves the groups untouched instead of setting an empty array.
            if (!userGroupList.isEmpty())
                userId.setUserGroups((UserGroup[]) userGroupList.toArray(new UserGroup[0]));
        }

        return userId;
    }

    /**
     * Loads the user ID and its groups for permission checks. Unlike loadUserId it calls
     * findGroupsOfUser with the second flag true and addPlusDataItems, and it loads no person or
     * type. Each group's allowed data items are written to the trace log.
     */
    public UserId loadUserIdWithGroups(Connection connection, Long userIdId, boolean addPlusDataItems)
            throws SQLException, ServiceException
    {
        UserId userId = findById(userIdId, connection);
        UserGroupDao userGroupDao = new UserGroupDao(requestContext, daoConfig);
        List userGroupList = userGroupDao.findGroupsOfUser(userIdId, true, addPlusDataItems, connection);
        if (!userGroupList.isEmpty())
        {
            userId.setUserGroups((UserGroup[]) userGroupList.toArray(new UserGroup[0]));
            Logger.debug("UserGroups of UserID \"" + userIdId + "\" = " + userGroupList);

            // Log data items allowed for all user groups
            for (Iterator iterator = userGroupList.iterator(); iterator.hasNext();)
            {
                UserGroup ug = (UserGroup) iterator.next();
                Map dataFieldsAllowed = ug.getDataItemsAllowed();
                Logger.trace("DataItems allowed for User group \""
                    + ug.getName()
                    + "\" = " + dataFieldsAllowed.toString());
            }
        }

        return userId;
    }

    /**
     * Builds a licence usage report from database counts plus every field of the installed
     * licence. A null request yields status 105 without any query.
     */
    public LicenceInformation getLicenceInformation(
            Connection connection, LicenceRequest licenceRequest)
            throws SQLException, ServiceException, DatabaseException,
            DatabaseException, JoinException, ConfigParseException, ContactDirectoryEntryException
    {
        LicenceInformation licenceInformation = new LicenceInformation();
        if (null == licenceRequest) {
            licenceInformation.setStatusCode(105);
            licenceInformation.setStatusMsg("missing object welroren.secpki.bo.ReqGetLicenceInformation in request");
            return licenceInformation;
        }

        // This is the number of status rows of type 1, the same figure checkLicenceLimit uses.
        int numButNotYetActiveUserIds = countActiveUserIds(connection);
        Date firstDate = DateUtils.getSinceDate();
        SecSignIdLicenceDao secSignIdLicenceDao = new SecSignIdLicenceDao(requestContext, daoConfig);
        // User IDs deactivated or deleted since DateUtils' since-date still count against the
        // licence.
        int deactivatedUserIdCount = secSignIdLicenceDao.countDeactivated(null, firstDate, connection);

        // Number of user IDs which could still be added (may be negative)
        Integer nbRemainingUsers = null;
        // A max user count of 0 leaves remaining null. Example: max 100 with 80 active and 25
        // deactivated gives 100 - (80 + 25) = -5, reported as is.
        int licenceMaxUsers = (int) requestContext.getLicence().getMaxUserCount();
        if (0 != licenceMaxUsers) {
            nbRemainingUsers = licenceMaxUsers - (numButNotYetActiveUserIds + deactivatedUserIdCount);
        }

        // Per-type totals regardless of status: type 1 for certificate users, 4 for PIN accounts,
        // 17 for the type insertUserCore gives mobile-auth users.
        UserId userId = new UserId();
        userId.setUserIdTypeId(1L);
        long numUsers = countMatching(userId, connection);
        UserId pinUserId = new UserId();
        pinUserId.setUserIdTypeId(4L);
        long numPuas = countMatching(pinUserId, connection);
        UserId secSignUserId = new UserId();
        secSignUserId.setUserIdTypeId(17L);
        long numSecSigns = countMatching(secSignUserId, connection);

        ExternalUserDao2 externalUserDao = new ExternalUserDao2(requestContext, daoConfig);
        long numExternalUsers = externalUserDao.countExternalUsers(connection);
        long numDeletedExternalUsers = externalUserDao.countDeletedExternalUsers(connection);

        long licensedTenantFoundCount = new OrgDao(requestContext, daoConfig).countLicensedOrgs(connection);

        HashCountResponse orgSignatureCounts = new ArchiveHashStore(requestContext, daoConfig).countOrgSignatures(connection);

        // Counts are cast to int for the report, while the licensed org count is passed as a long.
        licenceInformation.setCertUserCount(Integer.valueOf((int) numUsers));
        licenceInformation.setPinUserCount(Integer.valueOf((int) numPuas));
        licenceInformation.setSecSignUserCount(Integer.valueOf((int) numSecSigns));
        licenceInformation.setExternalUserCount(Integer.valueOf((int) numExternalUsers));
        licenceInformation.setDeletedExternalUserCount(Integer.valueOf((int) numDeletedExternalUsers));
        licenceInformation.setActiveUserCount(Integer.valueOf(numButNotYetActiveUserIds));
        licenceInformation.setDeactivatedUserCount(Integer.valueOf(deactivatedUserIdCount));
        licenceInformation.setRemainingUserCount(nbRemainingUsers);
        licenceInformation.setLicensedOrgCount(licensedTenantFoundCount);
        // The archive count result may be null, in which case both signature figures are reported
        // as null.
        licenceInformation.setOrgSignatureCount(null == orgSignatureCounts ? null : orgSignatureCounts.getSigHashCount());
        licenceInformation.setOrgSignatureHashCount(null == orgSignatureCounts || null == orgSignatureCounts.getOverSignatureCount() ? null : Long.valueOf(orgSignatureCounts.getOverSignatureCount().longValue()));
        licenceInformation.setLicenceInfo(requestContext.getLicence().toString());
        License licenceInfo = requestContext.getLicence();
        licenceInformation.setLicenceProductName(licenceInfo.getProductName());
        licenceInformation.setLicenceEdition(licenceInfo.getEdition());
        // An absent expiry date is reported as null; a present one is converted from its Instant
        // to a Date.
        licenceInformation.setLicenceValidUntil(licenceInfo.getExpiryDate().map(Date::from).orElse(null));
        licenceInformation.setLicenceSerial(licenceInfo.getSerial());
        licenceInformation.setLicenceMaxSigners(licenceInfo.getMaxSigners());
        licenceInformation.setLicenceMaxUsers(licenceInfo.getMaxUserCount());
        licenceInformation.setLicenceMaxOrgs(licenceInfo.getMaxOrgCount());
        licenceInformation.setLicenceMaxPortfolios(licenceInfo.getMaxPortfolios());
        licenceInformation.setLicenceMaxDocuments(licenceInfo.getMaxDocuments());
        licenceInformation.setLicenceMaxSignatures(licenceInfo.getMaxSignatures());
        licenceInformation.setLicenceMaxTimestamps(licenceInfo.getMaxTimestamps());
        licenceInformation.setLicenceMaxCerts(licenceInfo.getMaxCerts());
        licenceInformation.setLicenceMaxPins(licenceInfo.getMaxPins());
        licenceInformation.setLicenceOwner(licenceInfo.getOwner());
        licenceInformation.setLicenceContact(licenceInfo.getContact());
        licenceInformation.setLicenceWorkflowOption(licenceInfo.getWorkflowOption());
        licenceInformation.setLicenceArchiveOption(licenceInfo.hasArchive());
        licenceInformation.setLicenceRemoteSigningOption(licenceInfo.hasRemoteSignature());
        licenceInformation.setLicenceIdentificationOption(licenceInfo.getIdentificationOption());
        licenceInformation.setLicenceSmsOption(licenceInfo.isSmsEnabled());
        licenceInformation.setLicenceTenantOption(licenceInfo.getTenantOption());
        licenceInformation.setLicenceApiOption(licenceInfo.getApiOption());
        licenceInformation.setLicenceMobileOption(licenceInfo.getMobileOption());

        licenceInformation.setStatusCode(0);
        licenceInformation.setStatusMsg("OK");
        return licenceInformation;
    }

    //-------------------------------------------------------

    public String getUserEmail(Long userIdId, Connection connection)
            throws SQLException, ServiceException
    {
        // For type 17 a non-blank e-mail in the ID profile wins. Every other type, or a blank
        // profile address, falls back to the person's e-mail. A missing person or person e-mail
        // throws, so the method never returns null.
        UserId userId = getUserIdWithDetails(userIdId, connection);
        if (userId.getUserIdTypeId().intValue() == 17) {
            IdProfileDao idProfileDao = new IdProfileDao(requestContext, daoConfig);
            IdProfile idProfile = idProfileDao.getProfileByUserId(userId.getId(), connection);
            if (StringUtil.hasText(idProfile.getEmailAddress())) {
                return idProfile.getEmailAddress();
            }
        }

        Person person = userId.getPerson();
        if (null == person)
            throw new ServiceException("No person associated with user " + userIdId + ".");
        String email = person.getEmail();
        if (null == email)
            throw new ServiceException("Database contains no e-mail address for person associated with user " + userIdId + ".");

        return email;
    }

    /**
     * Gets the userId, email address and language of a user.
     */
    @NotNull
    public Triple<UserId, String, String> getEmailAndLanguage(
            @NotNull Long userIdId, @NotNull Connection connection)
            throws ServiceException
    {
        // Resolves the user ID, its person and its ID profile in three separate queries, each
        // failure wrapped into a ServiceException. The user ID and the person must each match
        // exactly once or the method throws.
        Objects.requireNonNull(userIdId, "Cannot get the e-mail address and language for a user. UserIdId is null.");
        Objects.requireNonNull(userIdId, "Cannot get the e-mail address and language for a user. Database connection is null.");

        //get UserId
        UserId userId = new UserId();
        userId.setId(userIdId);
        List result;
        try {
            result = findMatching(userId, connection);
        } catch(Exception e) {
            throw new ServiceException("Could not read the UserId of the UserIdId "
                    + userIdId + " to find its e-mail address.", e);
        }
        int resultCount = result.size();
        if (1 != resultCount)
            throw new ServiceException("Found " + resultCount + " UserIdId "
                    + userIdId + " instead of 1. Hence, cannot retrieve its e-mail address.");
        userId = (UserId) result.get(0);

        //get Person
        Person person = new Person ();
        person.setId(userId.getPersonId());
        // The person and profile DAOs are built from RequestContext.current() with no DaoConfig,
        // not from this manager's fields.
        PersonMapper personDao = new PersonMapper(RequestContext.current(), null);
        List personList;
        try {
            personList = personDao.findMatching(person, connection);
        } catch(Exception e) {
            throw new ServiceException("Could not read the Person of the UserIdId "
                    + userIdId + " to find its e-mail address.", e);
        }
        resultCount = personList.size();
        if (1 != resultCount)
            throw new ServiceException("Found " + resultCount + " UserIdId "
                    + userIdId + " instead of 1. Hence, cannot retrieve its e-mail address.");

        //get profile
        String language;
        String emailAddress;
        IdProfileDao idprofileDao = new IdProfileDao(RequestContext.current(), null);
        List idprofileList;
        try {
            IdProfile idProfile = new IdProfile();
            idProfile.setUserIdId(userId.getId());
            idprofileList = idprofileDao.findMatching(idProfile, connection);
        } catch(Exception e) {
            throw new ServiceException("Could not look up the ID profile of the userIdId "
                    + userIdId + " to look up its language.", e);
        }
        resultCount = idprofileList.size();
        // Without exactly one profile the result falls back to the person's e-mail and a null
        // language. With one profile both values come from it, and its e-mail is returned even
        // when null, without falling back to the person.
        if (1 != resultCount) {
            Logger.warn("There are " + resultCount + " ID profiles instead of 1"
                    + " for the userIdId " + userIdId + " in the database. "
                    + "Hence, cannot read a user specific language.");
            // No unique ID profile: use the person data, no language
            language = null;
            emailAddress = ((Person) personList.get(0)).getEmail();
        } else {
            IdProfile idprofile = (IdProfile) idprofileList.get(0);
            language = idprofile.getLanguage();
            emailAddress = idprofile.getEmailAddress();
        }

        // The triple is (userId, e-mail, language).
        return new Triple<>(userId, emailAddress, language);
    }

    //-------------------------------------------------------

    public InsertRootAdminResult insertRootAdmin(Connection connection, InsertRootAdminRequest request)
            throws SQLException, ServiceException, DatabaseException
    {
        // Bootstraps the first org: status 105 for a null request or missing org, otherwise
        // createAnonymousGroup creates the admin's person, the org and its groups, and every
        // schedule is then moved to the first org. The org must exist before assignOrgToSchedules,
        // which throws when getAllOrgIds finds none.
        InsertRootAdminResult reply = new InsertRootAdminResult();
        if (null == request) {
            reply.setStatusCode(105);
            reply.setStatusMsg("missing object welroren.secpki.bo.ReqInsertRootAdmin in request");
        } else {
            if (null == request.getOrg()) {
                reply.setStatusCode(105);
                reply.setStatusMsg("missing request data: Org missing");
                return reply;
            }
            createAnonymousGroup(connection, request.getUserId(), request.getOrg());
            assignOrgToSchedules(connection);
            reply.setStatusCode(0);
            reply.setStatusMsg("OK");
        }
        return reply;
    }

    /**
     * Moves only schedules without an org to the first id returned by getAllOrgIds; schedules that
     * already have an org are left alone. No org at all throws an SQLException before any schedule
     * is read.
     */
    public void assignOrgToUnassignedSchedules(Connection connection)
            throws SQLException, ServiceException, DatabaseException
    {
        // Assign schedules without org to the first org

        OrgDao orgDao = new OrgDao(requestContext, daoConfig);
        Long[] orgIds = orgDao.getAllOrgIds(connection);
        if (null != orgIds && orgIds.length >= 1) {
            Long firstOrgId = orgIds[0];

            ScheduleDao scheduleDao = new ScheduleDao(requestContext, daoConfig);
            List scheduleList = scheduleDao.findMatching(new Schedule(), connection);
            Iterator iterator = scheduleList.iterator();
            while (iterator.hasNext()) {
                Schedule schedule = (Schedule) iterator.next();
                if (null == schedule.getOrgId()) {
                    schedule.setOrgId(firstOrgId);
                    scheduleDao.update(schedule, connection);

                    Logger.debug("Set orgId " + firstOrgId + " for schedule " + schedule.getName());
                }
            }

        } else
            throw new SQLException("Org table in database inconsistent.");
    }

    /**
     * Unlike assignOrgToUnassignedSchedules, overwrites the org of every schedule with the first
     * org id, including schedules that already had one.
     */
    private final void assignOrgToSchedules(Connection connection)
            throws SQLException, ServiceException, DatabaseException
    {
        // Assign all schedules to the first org

        OrgDao orgDao = new OrgDao(requestContext, daoConfig);
        Long[] orgIds = orgDao.getAllOrgIds(connection);
        if (null != orgIds && orgIds.length >= 1) {
            Long firstOrgId = orgIds[0];

            ScheduleDao scheduleDao = new ScheduleDao(requestContext, daoConfig);
            List scheduleList = scheduleDao.findMatching(new Schedule(), connection);
            Iterator iterator = scheduleList.iterator();
            while (iterator.hasNext()) {
                Schedule schedule = (Schedule) iterator.next();
                schedule.setOrgId(firstOrgId);
                scheduleDao.update(schedule, connection);

                Logger.debug("Set orgId " + firstOrgId + " for schedule " + schedule.getName());
            }

        } else
            throw new SQLException("Org table in database inconsistent.");
    }

    //-------------------------------------------------------

    public UserGroup createAnonymousGroup(Connection connection,
            UserId userId, Org org)
            throws SQLException, ServiceException, DatabaseException
    {
        // Create the person of the new user

        if (null != userId) {
            // When an admin user ID is supplied its person is created first, so the person id and
            // type 1 are on userId before createOrgWithAdmin uses it.
            Person person = userId.getPerson();
            new PersonMapper(requestContext, daoConfig).createPerson(person, connection);
            userId.setPersonId(person.getId());
            userId.setUserIdTypeId(1L);
        }

        // Register the processes which may be called anonymously

        String[] processNames = new String[3];
        // Three process names are registered, but only the second and third are granted to the
        // Anonymous group below.
        processNames[0] = "SecPKIAdm";
        processNames[1] = "welroren.secappserver.pki.PKIUserSecAppServer.insertUser";
        processNames[2] = "welroren.secappserver.pki.PKIUserSecAppServer.getRandomNumber";

        // registerProcesses runs before the two findDataProcess lookups below, so those lookups
        // have rows to find.
        DataProcessBl dataProcessService = new DataProcessBl(requestContext, daoConfig);
        dataProcessService.registerProcesses(processNames, connection);

        // Create the organization
        UserGroup userGroup = new OrgDao(requestContext, daoConfig).createOrgWithAdmin(org, userId, connection);

        // create anonymous user group

        UserGroupDao userGroupDao = new UserGroupDao(requestContext, daoConfig);
        // The group returned at the end is the one createOrgWithAdmin produced. This Anonymous
        // group belongs to the new org and is inserted before the access rows that reference it.
        UserGroup userGroupAnonymous = new UserGroup();
        userGroupAnonymous.setOrg(org);
        userGroupAnonymous.setName("Anonymous");
        userGroupDao.insertGroup(userGroupAnonymous, connection);

        // grant the anonymous group access to the registered processes

        List processAccessList = new ArrayList<>();

        DataProcess dataProcess = dataProcessService.findDataProcess(
                "welroren.secappserver.pki.PKIUserSecAppServer.insertUser", connection);
        ProcessAccess processAccess = new ProcessAccess();
        processAccess.setDataProcess(dataProcess);
        processAccess.setUserGroup(userGroupAnonymous);
        processAccess.setActive(Boolean.TRUE);
        processAccessList.add(processAccess);

        DataProcess dataProcess2 = dataProcessService.findDataProcess(
                "welroren.secappserver.pki.PKIUserSecAppServer.getRandomNumber", connection);
        ProcessAccess processAccess2 = new ProcessAccess();
        processAccess2.setDataProcess(dataProcess2);
        processAccess2.setUserGroup(userGroupAnonymous);
        processAccess2.setActive(Boolean.TRUE);
        processAccessList.add(processAccess2);

        ProcessAccessDao processAccessDao = new ProcessAccessDao(requestContext, daoConfig);
        // Both access rows are active and saved in one saveAll call.
        processAccessDao.saveAll(processAccessList, connection);

        // create AlertAdmin

        AlertAdminDao alertAdminDao = new AlertAdminDao(requestContext, daoConfig);
        AlertAdmin alertAdmin = new AlertAdmin();
        // The new org gets one AlertAdmin row of alert type 1 with a fixed mail subject.
        alertAdmin.setAlertTypeId(Long.valueOf(1L));
        alertAdmin.setOrg(org);
        alertAdmin.setMailSubject("Meldung vom SecPKI-Server");
        alertAdminDao.insert(alertAdmin, connection);

        return userGroup;
    }

    /**
     * A null user becomes a null userIdId for authorizeIdForProcess.
     */
    public PermissionEntry authorizeUserForProcess(
            UserId userId, String processName, boolean logAccess, InetAddress hostAddress, Connection connection)
            throws SQLException, DatabaseException, ServiceException
    {
        return authorizeIdForProcess(userId != null ? userId.getId() : null,
                                     processName,
                                     logAccess,
                                     hostAddress,
                                     connection);
    }

    /**
     * Loads the user's groups, passing logAccess as findGroupsOfUser's second flag, and the data
     * process by name, then delegates to checkGroupsAccess with no data items.
     */
    public PermissionEntry authorizeIdForProcess(
            Long userIdId, String processName, boolean logAccess, InetAddress hostAddress, Connection connection)
            throws SQLException, DatabaseException, ServiceException
    {
        UserGroupDao userGroupDao = new UserGroupDao(requestContext, daoConfig);
        List userGroupList = userGroupDao.findGroupsOfUser(userIdId, logAccess, false, connection);
        DataProcessBl dataProcessBl = new DataProcessBl(requestContext, daoConfig);
        DataProcess dataProcess = dataProcessBl.findDataProcess(processName, connection);
        return checkGroupsAccess(userGroupList, dataProcess, hostAddress, null, connection);
    }

    /**
     * Grants access when any one group has the right for the process, host address and data items;
     * groups after the first granting one are not queried. An unknown process yields the cached
     * denied entry. A null group list yields a new entry with access false.
     */
    @NotNull
    public PermissionEntry checkGroupsAccess(Collection<UserGroup> userGroupList, DataProcess dataProcess, InetAddress hostAddress,
                                             Map<String, BusinessObject> dataItems, Connection connection)
            throws SQLException, DatabaseException
    {
        if (null == dataProcess) {
            return PermissionCache.getDenied();
        }

        boolean allowAccess = false;
        if (null != userGroupList) {
            UserGroupDao userGroupDao = new UserGroupDao(requestContext, daoConfig);
            Iterator iterator = userGroupList.iterator();
            while (iterator.hasNext()) {
                // access is granted if any group allows it
                UserGroup userGroup = (UserGroup) iterator.next();
                boolean allowAccessByGroup = userGroupDao.hasDataProcessRight(userGroup, dataProcess, hostAddress, dataItems, connection);
                Logger.debug("Group '" + userGroup.getName() + "' access to '" + dataProcess + "' = " + allowAccessByGroup);
                if (allowAccessByGroup) {
                    allowAccess = true;
                    break;
                }
            }
        }

        return new PermissionEntry(dataProcess, allowAccess, true);
    }

    /**
     * A null user is never a SysAdmin.
     */
    public boolean isSysAdminUser(UserId userId, Connection connection)
            throws SQLException, ServiceException
    {
        if (null == userId)
            return false;
        return isSysAdminId(userId.getId(), connection);
    }

    /**
     * True when any of the user's groups is named SysAdmin, ignoring case; a null id returns false
     * without a query.
     */
    public boolean isSysAdminId(Long grantingUserId, Connection connection)
            throws SQLException, ServiceException
    {
        if (null == grantingUserId)
            return false;

        UserGroupDao userGroupDao = new UserGroupDao(requestContext, daoConfig);
        List userGroupList = userGroupDao.findGroupsOfUser(grantingUserId, false, false, connection);
        Iterator iterator = userGroupList.iterator();

        while (iterator.hasNext()) {
            UserGroup userGroup = (UserGroup) iterator.next();
            if (userGroup.getName().equalsIgnoreCase("SysAdmin"))
                return true;
        }

        return false;
    }

    //-------------------------------------------------------

    public ResPINAuthentication checkLoginAllowed(
            Connection connection, Long userIdId, boolean addLogMessage)
            throws ServiceException
    {
        // Returns null when login is allowed and otherwise a ResPINAuthentication carrying the
        // refusal status. Audit entries are written only when addLogMessage is set, and a failing
        // audit write is logged, never thrown.
        ResPINAuthentication result = null;
        UserStatusService userStatusService = new UserStatusService(requestContext, daoConfig);
        UserStatus userStatus;

        try {
            // A failure to read the status is rethrown as ServiceException with the exception text
            // in the message and no cause.
            userStatus = userStatusService.getUserStatus(connection, userIdId);
        } catch(Exception e) {
            throw new ServiceException("Cannot read user status: " + e);
        }
        // Deny the login unless the user is active; returns null if login is allowed

        switch (userStatus.getUserStatusTypeId().intValue()) {
        // Status 1 allows login. Status 0 and every unlisted value refuse with 1018, and 2 refuses
        // with 1014. Example: status 3, which searchUserIds maps from irrecoverably locked, takes
        // the default branch and answers 1018 with an extra info log line.
        case 0:
            result = new ResPINAuthentication();
            result.setStatusCode(1018);
            result.setStatusMsg("account  of userIdId " + userIdId + " not active");
            if (addLogMessage) {
                try {
                    daoConfig.writeAuditEntry(connection, null, 1051,
                            "Login fuer UserID '" + userIdId + "' verweigert: "
                            + "Zugang nicht aktiv.", userIdId, "userid", daoConfig.getSessionUserId(), null);
                } catch(Exception e) {
                    Logger.error("Cannot write log message to database: " + e);
                }
            }
            break;

        case 2:
            result = new ResPINAuthentication();
            result.setStatusCode(1014);
            result.setStatusMsg("account of userIdId " + userIdId + " locked");
            if (addLogMessage) {
                try {
                    daoConfig.writeAuditEntry(connection, null, 1050,
                            "Login fuer UserID '" + userIdId + "'"
                            + "verweigert: Zugang gesperrt, Grund: "
                            + userStatus.getStatusDescription(), userIdId, "userid", daoConfig.getSessionUserId(), null);
                } catch(Exception e) {
                    Logger.error("Cannot write log message to database: " + e);
                }
            }
            break;

        case 1:
            // The user may login
            if (addLogMessage) {
                try {
                    daoConfig.writeAuditEntry(connection, null, 1610,
                            "Login UserID '" + userIdId + "'", userIdId, "userid", daoConfig.getSessionUserId(), null);
                } catch(Exception e) {
                    Logger.error("Cannot write log message to database: " + e);
                }
            }
            break;

        default:
            Logger.info("account  of userIdId " + userIdId + " not active.  "
                    + "StatusIdTypeId = " + userStatus.getUserStatusTypeId());
            result = new ResPINAuthentication();
            result.setStatusCode(1018);
            result.setStatusMsg("account  of userIdId " + userIdId + " not active");
            if (addLogMessage) {
                try {
                    daoConfig.writeAuditEntry(connection, null, 1051,
                            "Login fuer UserID '" + userIdId + "' verweigert: "
                            + "Zugang nicht aktiv.", userIdId, "userid", daoConfig.getSessionUserId(), null);
                } catch(Exception e) {
                    Logger.error("Cannot write log message to database: " + e);
                }
            }
        }

        return result;
    }

    /**
     * Counts status rows of type 1. The total count is read only for the log lines; the returned
     * active count is what getLicenceInformation and checkLicenceLimit add to the deactivated
     * count.
     */
    public int countActiveUserIds(Connection connection)
            throws SQLException
    {
        UserStatusService userStatusService = new UserStatusService(requestContext, daoConfig);

        // number of all user statuses
        UserStatus userStatus = new UserStatus();
        userStatus.setNoLock();
        int countAll = (int) userStatusService.countMatching(userStatus, connection);

        // number of active user IDs
        userStatus = new UserStatus();
        userStatus.setUserStatusTypeId(1L);
        userStatus.setNoLock();
        int countActive = (int) userStatusService.countMatching(userStatus, connection);

        Logger.info(countActive + " active counted userIDs.");
        Logger.info(countAll + " total counted userIDs. "
                + "Not active count = " + (countAll - countActive));

        return countActive;
    }

    /**
     * Counts type 17 user IDs of the org whose status is 1, by tying userIdId to a UserStatus
     * pattern that selects userIdId for status 1. A null orgId throws NullPointerException;
     * database errors become ServiceException.
     */
    public long countActiveSecSignIds(@NotNull Long orgId, Connection connection)
            throws ServiceException {

        Objects.requireNonNull(orgId, "can't get number of active secsign ids in org without org id");

        try {

            UserStatus userStatus = new UserStatus();
            userStatus.setUserStatusTypeId(1L);

            UserId userId = new UserId();
            userId.setOrgId(orgId);
            userId.setUserIdTypeId(17L);
            userStatus.setSelectAttributes(new String[] {"userIdId"});
            userId.addCondition("userIdId", 12, userStatus);

            return countMatching(userId, connection);
        }
        catch (SQLException | DatabaseException e)
        {
            throw new ServiceException("Error getting number of active SecSign IDs in org " + orgId, e);
        }
    }

    /**
     * Counts all type 17 user IDs of the org, whatever their status. A null orgId throws
     * NullPointerException.
     */
    public long countSecSignIds(@NotNull Long orgId, Connection connection)
            throws ServiceException
    {
        Objects.requireNonNull(orgId, "can't get number of secsign ids in org without org id");

        try
        {
            UserId userId = new UserId();
            userId.setOrgId(orgId);
            userId.setUserIdTypeId(17L);
            return countMatching(userId, connection);
        }
        catch (SQLException e)
        {
            throw new ServiceException("Error getting number of SecSign IDs in org " + orgId, e);
        }
    }


    /**
     * Refuses a new user ID when active plus recently deactivated user IDs already exceed the
     * licence maximum, and otherwise may alert the admin as the limit nears. A max of 0 or below
     * skips everything.
     */
    public void checkLicenceLimit(Connection connection)
            throws ServiceException, SQLException, DatabaseException, JoinException {
        long licenceMaxUsers = requestContext.getLicence().getMaxUserCount();        // 0 means: no limit
        if (licenceMaxUsers > 0)
        {
            int numButNotYetActiveUserIds = countActiveUserIds(connection);
            Date firstDate = DateUtils.getSinceDate();
            SecSignIdLicenceDao secSignIdLicenceDao = new SecSignIdLicenceDao(requestContext, daoConfig);
            int deactivatedOrDeletedUserId = secSignIdLicenceDao.countDeactivated(null, firstDate, connection);
            int totalUserIdCount = numButNotYetActiveUserIds + deactivatedOrDeletedUserId;
            // The test is strictly greater, so the check passes at the limit itself. Example: max
            // 100 with 95 active and 5 deactivated gives 100, which passes; once that user exists
            // the total is 101 and the next call throws.
            if (totalUserIdCount > licenceMaxUsers) {
                // Deny the creation of a new user.
                throw new ServiceException("Cannot create another userID, because there are "
                        + "already " + numButNotYetActiveUserIds + " active userIDs and "
                        + deactivatedOrDeletedUserId + " deactivated/deleted userIDs since "
                        + firstDate + " in SecPKI. The licence file permits "
                        + licenceMaxUsers + ". Please lock/delete a userID or ask Examplesoft "
                        + "for a new licence file.");
            }

            // Decide whether an admin alert about the licence limit is sent
            boolean createAlertMessage = true;
            // Alert rules by threshold: 0 never alerts; -1, or no server config, alerts when the
            // total is at least 90% of the max; a positive N alerts when N or fewer slots remain;
            // any other negative value logs an error and never alerts. Example: max 1000 and total
            // 950 alerts with -1 (950 >= 900), but not with 30, since 50 slots remain.
            if (null != requestContext.getServerConfig()) {
                if (requestContext.getServerConfig().getUserLicenceWarningThreshold() == 0) {
                    // never notify
                    createAlertMessage = false;
                } else if (requestContext.getServerConfig().getUserLicenceWarningThreshold() == -1) {
                    // notify when less than 10% are free
                    if (totalUserIdCount < 0.9 * licenceMaxUsers)
                        createAlertMessage = false;
                } else if (requestContext.getServerConfig().getUserLicenceWarningThreshold() > 0) {
                    // notify when less user IDs than the threshold are free
                    if (licenceMaxUsers - totalUserIdCount > requestContext.getServerConfig().getUserLicenceWarningThreshold()) {
                        createAlertMessage = false;
                    }
                } else {
                    // invalid config value: never notify
                    Logger.error("Property secappserver.licence.maxusercount.warningthreshold"
                            + " has value " + requestContext.getServerConfig().getUserLicenceWarningThreshold()
                            + " which is not a valid value");
                    createAlertMessage = false;
                }
            } else {
                // without properties notify when less than 10% are free
                if (totalUserIdCount < 0.9 * licenceMaxUsers)
                    createAlertMessage = false;
            }

            if (createAlertMessage) {
                String subject = "Beschr\u00e4nkung der Nutzerzahl";
                String body = "SecPKI verwaltet derzeit " + numButNotYetActiveUserIds
                        + " aktive und " + deactivatedOrDeletedUserId
                        + " deaktivierte/gel\u00f6schte Nutzer (seit " + firstDate
                        + "). Die Lizenz ist auf " + licenceMaxUsers
                        + " beschr\u00e4nkt. Bitte setzen Sie sich rechtzeitig mit Examplesoft"
                        + " in Verbindung.";
                // The alert is sent on every passing call while the condition holds, not just
                // once.
                requestContext.notifyAdmin(subject, body, true);
            }
        }
    }

    /**
     * Checks whether an organization has a restriction on the
     * maximum number of SecSign IDs.
     *
     * @param orgId
     * @param connection
     * @throws ServiceException if the max number of SecSign IDs is reached or another error happens
     * @throws SQLException if a database error happens
     */
    public void checkOrgRestriction(Long orgId, Connection connection)
            throws ServiceException, SQLException {
        // A null org skips the check with a warning, and orgs that are not tenants are never
        // restricted.
        if (orgId == null) {
            Logger.warn("Can't check number of users because orgId is not given. Assuming it's the first org which is not a tenant");
            return;
        }
        if (!OrgDao.isTenant(orgId, connection)) {
            Logger.debug("Org Restrictions are only checked for tenants so we skip it for orgid " + orgId);
            return;
        }
        OrgRestriction restriction = DaoFactory.getDao(MaxUserNumberDao.class).getOrgRestriction(orgId, connection);
        // A null maximum means the tenant is unrestricted. Only active type 17 user IDs count, and
        // the limit is inclusive: with max 5 and 5 active the next creation is refused.
        if (restriction.getMaxSecSignIds() != null) {
            long activeSecSignIds = countActiveSecSignIds(orgId, connection);
            if (activeSecSignIds >= restriction.getMaxSecSignIds()) {
                throw new ServiceException("Can't create another user for the orgId " + orgId + " because "
                    + "there are already " + activeSecSignIds + " SecSign IDs and the org is restricted "
                    + "to " + restriction.getMaxSecSignIds() + " SecSign ID users.");
            }
            Logger.debug("Is allowed to create another user for the orgId " + orgId + " because "
                + "the number of active SecSign ID users is " + activeSecSignIds + " and the org is restricted "
                + "to " + restriction.getMaxSecSignIds() + " SecSign ID users.");
        }
    }

    //-------------------------------------------------------

    /**
     * Creates the SecSign ID userName in the org (for AuthService.createUser): a user ID of type 17 with its
     * person and profile through insertUserRequest (licence and tenant limits apply), then its SecSignID row
     * (its name also its priority code, no test account, counters at 0) with the origin and TOTP secret. A given
     * password becomes the initial password, a given GUID the external GUID; a trusted creation marks the
     * profile's e-mail address as verified.
     */
    public SecSignID createSecSignIdUser(String userName, String password, Long orgId, IdProfile profile, boolean trusted,
            byte[] totpSecret, String extGuid, NamedNumber origin, Connection connection)
            throws ServiceException, SQLException, ParseException, DatabaseException
    {
        // The person carries only first name, last name and e-mail from the profile.
        // insertUserCore stores it and insertUserId pre-fills the default profile from it.
        Person person = new Person();
        person.setFirstName(profile == null ? null : profile.getFirstName());
        person.setLastName(profile == null ? null : profile.getLastName());
        person.setEmail(profile == null ? null : profile.getEmailAddress());
        UserId userId = new UserId();
        userId.setPerson(person);
        InsertUserRequest request = new InsertUserRequest();
        request.setUserId(userId);
        request.setPerson(person);
        // Only the org short name is set on the request, so insertUserRequest resolves the org id
        // from it; if that lookup yields null, insertUserRequest falls back to the first org in
        // the database.
        request.setOrgShortName(requestContext.getOrgShortName(orgId, connection));
        // isMobileAuth true makes insertUserCore refuse certificates and set type 17, and
        // notifyAdmin false suppresses the admin mail. A non-zero status becomes a
        // ServiceException carrying that code.
        InsertUserResult result = insertUserRequest(request, null, true, false, connection);
        if (result.getStatusCode() != 0)
            throw new ServiceException(result.getStatusCode(), result.getStatusMsg());

        SecSignID secSignId = new SecSignID();
        secSignId.setUserName(userName);
        secSignId.setOrgId(orgId);
        secSignId.setUserIdId(result.getUserId().getId());
        secSignId.setPriorityCode(userName);
        secSignId.setIsTestAccount(Boolean.FALSE);
        secSignId.setFreezeCount(0);
        secSignId.setPassIconIndex(0);
        secSignId.setCancelCount(0);
        secSignId.setUserOriginTypeId(null == origin ? null : origin.getNumber());
        secSignId.setTotpSecret(null == totpSecret ? null : Base64Util.encode(totpSecret));
        PasswordService secSignIdBl = new PasswordService(requestContext, daoConfig);
        // The row is inserted and then read back by user name and org, so the following steps work
        // on the stored state.
        secSignIdBl.insert(secSignId, connection, false);
        secSignId = secSignIdBl.findByUsername(userName, orgId, true, connection);
        if (null != profile) {
            if (trusted && null != profile.getEmailAddress())
                profile.setEmailAddressVerifd(Boolean.TRUE);
            IdProfile filter = new IdProfile();
            filter.setUserIdId(secSignId.getUserIdId());
            // The caller's profile is written over the default profile insertUserId created,
            // selected by the new userIdId.
            new IdProfileDao(requestContext, daoConfig).updateProfile(profile, filter, connection);
        }
        if (null != extGuid)
            secSignIdBl.setExtPersonDataValues(secSignId.getUserName(), orgId, 11, new String[] { extGuid }, connection);
        if (null != password)
            secSignIdBl.setInitialPassword(secSignId, password, connection);
        Logger.info("Created SecSign ID " + secSignId.getUserName() + " in org " + orgId
                + (null == origin ? "" : " (" + origin.getName() + ")") + ".");
        return secSignId;
    }

    /**
     * Entry point for certificate users: runs insertUserRequest with isMobileAuth false and admin
     * mail on, writes an audit entry for a created user, and for any failure writes an error audit
     * entry on a separate connection before rethrowing the original exception. A ParseException is
     * not caught and propagates without that error entry.
     */
    public InsertUserResult insertUser(
            InsertUserRequest insertUserRequest,
            Long certProfileId,
            Connection connection)
            throws SQLException, ServiceException, DatabaseException, ParseException
    {
        // Determine the session user and org for logging errors
        Long sessionUserId = null;
        Long sessionOrgId = null;
        // The session user and org come from daoConfig when it has a user; otherwise the org is
        // looked up from the request's short name and the session user stays null.
        if (null != daoConfig && daoConfig.getUserId() != null) {
            sessionUserId = daoConfig.getUserId().getId();
            sessionOrgId = daoConfig.getUserId().getOrgId();
        } else {
            String sessionOrgShortname = insertUserRequest.getOrgShortName();
            if (null != sessionOrgShortname) {
                OrgDao orgDao = new OrgDao(requestContext, daoConfig);
                sessionOrgId = orgDao.getIdByShortName(connection, sessionOrgShortname);
            }
            Logger.info("Insert user: session "
                + (null != daoConfig ? "userId " : "")
                + "object is null."
                + (null == sessionOrgId ? "" : " Using org ID "
                + sessionOrgId + " from request."));
        }

        String logErrorMsg = null;
        SQLException thrownSQLException = null;
        ServiceException thrownSecCommunicationException = null;
        DatabaseException thrownBoException = null;
        InsertUserResult insertUserResult = null;
        try {
            insertUserResult = insertUserRequest(
                    insertUserRequest, certProfileId, false, true, connection);
            if (null != insertUserResult) {
                // Only status 0 counts as success; any other status, including 1011 for an already
                // existing user, becomes the error message.
                if (insertUserResult.getStatusCode() == 0) {
                    UserId userId = insertUserResult.getUserId();
                    Logger.debug("New UserId "
                        + (null == userId ? "is null" : "has ID " + userId.getId()));

                    if (null != userId)
                        daoConfig.writeAuditEntry(connection, userId.getOrgId(),
                                2060, "Neuanlage UserID " + userId.getId(),
                                sessionUserId, "userid", userId.getId(), "userid");
                } else {
                    logErrorMsg = insertUserResult.getStatusMsg();
                    if (null == logErrorMsg)
                        logErrorMsg = "InsertUser: ErrorMessageStatus is not 'OK'";
                }
            } else
                logErrorMsg = "Missing result object from 'insertUser' call.";

        } catch (SQLException e) {
            // Each exception type is kept in its own variable so the exact object can be rethrown
            // after the error entry is written.
            thrownSQLException = e;
            logErrorMsg = e.getMessage();
            if (null == logErrorMsg)
                logErrorMsg = "InsertUser: SQLException without error message";

        } catch (ServiceException e) {
            thrownSecCommunicationException = e;
            logErrorMsg = e.getMessage();
            if (null == logErrorMsg)
                logErrorMsg = "InsertUser: SecCommunicationException without error message";

        } catch (DatabaseException e) {
            thrownBoException = e;
            logErrorMsg = e.getMessage();
            if (null == logErrorMsg)
                logErrorMsg = "InsertUser: BoException without error message";
        }

        if (null != logErrorMsg) {
            // Write the error into the log table using a separate connection
            Connection connection2 = null;
            try {
                DatabaseOperations dbOperations = requestContext.getDatabaseOperations();
                // The error entry uses its own connection and commits it, so it persists even when
                // the caller rolls back the main connection after the failure. It is only written
                // when a session org is known.
                connection2 = (null == dbOperations ? null : dbOperations.openConnection());
                if (null != connection2)
                    connection2.setAutoCommit(false);
                if (null != sessionOrgId && null != connection2) {
                    daoConfig.writeAuditEntry(connection2, null, 2061,
                            "Fehler bei Neuanlage UserID: " + logErrorMsg,
                            sessionUserId, "userid", sessionOrgId, null);
                }
                if (null != connection2)
                    connection2.commit();
            } catch (Exception ex) {
                Logger.error(ex);
                String logWriteErrorMsg = "Could not write into LogMessage table: " + ex;
                // On failure the second connection is rolled back; a failing rollback is only
                // logged.
                try {
                    if (null != getDatabaseOperations())
                        getDatabaseOperations().rollback(connection2, ex);
                } catch(SQLException e) {
                    Logger.error(e, "Rollback logmessage if insertUser failed");
                }
                // The logging failure becomes the thrown error only when insertUserRequest itself
                // threw nothing, for example after a non-zero status; otherwise it is logged and
                // the original exception wins.
                if (null == thrownSQLException &&
                        null == thrownSecCommunicationException &&
                        null == thrownBoException)
                    // No original error: throw this one
                    throw new ServiceException(logWriteErrorMsg);
                Logger.error(logWriteErrorMsg);
            } finally {
                // The separate connection is released in finally whenever one was opened and
                // database operations are available.
                if (null != connection2 && null != requestContext.getDatabaseOperations())
                    requestContext.getDatabaseOperations().releaseConnection(connection2);
            }
        }

        // throw any exception which has happened
        if (null != thrownSQLException)
            throw thrownSQLException;
        // At most one of the three can be set, since each is assigned in its own catch of a single
        // try.
        if (null != thrownSecCommunicationException)
            throw thrownSecCommunicationException;
        if (null != thrownBoException)
            throw thrownBoException;

        return insertUserResult;
    }

    /**
     * Validates and dispatches an insert request without auditing. Status 105 answers a null
     * request or missing person, 1200 a missing org, -1 a PIN account request with certificates or
     * a user ID, and 114 a person without a user ID; other statuses come from createAccount or
     * insertUserCore.
     */
    public InsertUserResult insertUserRequest(
            InsertUserRequest insertUserRequest,
            Long certProfileId,
            boolean isMobileAuth,
            boolean notifyAdmin,
            Connection connection)
            throws SQLException, ServiceException, DatabaseException, ParseException
    {
        InsertUserResult reply = new InsertUserResult();
        if (null == insertUserRequest) {
            reply.setStatusCode(105);
            reply.setStatusMsg("missing object welroren.secpki.bo.ReqInsertUser in request");
            return reply;
        }

        String org = insertUserRequest.getOrgShortName();
        Long orgId;
        // The org id in the request wins. Without it and without a short name the first org in the
        // database is used, and a short name that finds no org ends with 1200.
        if (null != insertUserRequest.getOrgId()) {
            orgId = insertUserRequest.getOrgId();
        } else if (null == org) {
            orgId = requestContext.getFirstOrgId(connection);
            Logger.debug("No org short name given in request. Using first org from database.");
        } else {
            orgId = requestContext.getOrgIdByShortName(org, connection);
        }

        if (orgId == null) {
            reply.setStatusCode(1200);
            reply.setStatusMsg("missing request data: org "
                    + (null == org ? "" : "'" + org + "'")
                    + " not found in database");

            return reply;
        }

        // Create a PIN account if an account is given
        String account = insertUserRequest.getAccount();
        // A request with an account name becomes a PIN account through createAccount; person data
        // and attributes in the request are not stored on this path.
        if (null != account) {
            if (null != insertUserRequest.getUserId() ||
                    null != insertUserRequest.getAuthenticationCertificate() ||
                    null != insertUserRequest.getSignatureCertificate()) {

                reply.setStatusCode(-1);
                reply.setStatusMsg("Certificates or a userId must not be provided to insert a PIN account.");
                return reply;
            }

            ReqCreateAccount reqCreateAccount = new ReqCreateAccount();
            reqCreateAccount.setAccount(account);
            reqCreateAccount.setPIN(insertUserRequest.getPIN());
            reqCreateAccount.setOrgShortName(org);

            PinDao pinDao = new PinDao(requestContext, daoConfig);
            // createAccount receives the already resolved orgId, which is never null here, so the
            // short name copied into reqCreateAccount is not used for its org lookup.
            ResCreateAccount resCreateAccount = createAccount(connection,
                    null == daoConfig ? null : daoConfig.getUserId(),
                    orgId, reqCreateAccount);

            Pin pinData = resCreateAccount.getPin();
            reply.setPin(pinData);
            reply.setUserId(null == pinData ? null : findById(pinData.getUserId(), connection));
            reply.setStatusCode(resCreateAccount.getStatusCode());
            reply.setStatusMsg(resCreateAccount.getStatusMsg());
            return reply;
        }

        // Without a UserId object, build one from the certificates in the request
        UserId userId = insertUserRequest.getUserId();
        Person person = insertUserRequest.getPerson();

        // Without a user ID the user is built from the request's certificates and attributes, and
        // a separately given person is rejected with 114. Any ServiceException from building
        // becomes the reply's status and message.
        if (null == userId) {
            if (null != person) {
                reply.setStatusCode(114);
                reply.setStatusMsg("If no UserId is provided then a Person must not be specified.");
                return reply;
            } else {
                try {
                    // A null result is turned into a ServiceException so it lands in the same
                    // error reply.
                    userId = buildUserIdFromRequest(insertUserRequest, certProfileId, connection);
                    if (null == userId)
                        throw new ServiceException("Missing userId.");
                    person = userId.getPerson();
                } catch(ServiceException e) {
                    reply.setStatusCode(e.getErrorCode());
                    reply.setStatusMsg(e.getMessage());
                    return reply;
                }
            }
        }

        if (null == person) {
            reply.setStatusCode(105);
            reply.setStatusMsg("missing request data: Person (data) missing");
            return reply;
        }

        // insertUserCore returns null together with a refusal status in reply, so the reply's user
        // ID is null on those paths.
        reply.setUserId(insertUserCore(reply, org, orgId, userId,
                isMobileAuth, notifyAdmin,
                insertUserRequest.isAllowOcspUnknown(),
                person, insertUserRequest.isDetailedCheck(), insertUserRequest.getAttributes(),
                connection));
        return reply;
    }

    private final UserId insertUserCore(
            SecPKIResponse reply, String org, Long orgId, UserId userId,
            boolean isMobileAuth, boolean notifyAdmin,
            boolean allowOcspUnknown,
            Person person, boolean detailedCheck, UserAttribute[] userDataFields,
            Connection connection)
            throws DatabaseException, ServiceException, SQLException, ParseException
    {
        // Core of certificate and mobile-auth user creation. It first looks for a user ID of the
        // same org already linked to the signature, authentication or decrypt certificate, in that
        // order; if one exists nothing is written and status 1011 comes back with that id.
        // Otherwise it validates certificates, stores the person, picks the initial status and
        // calls insertUserId. Refusals set reply and return null.
        UserCrtBelongsToDao userCrtBelongsToDao = new UserCrtBelongsToDao(requestContext, daoConfig);

        Logger.debug("insert user: will grant access to org " + org);
        // orgId is set before anything else so the UserId row is stored in this org.
        userId.setOrgId(orgId);

        // Look up an existing user of this org having one of the given certificates
        List userIdList;
        Long existingUserIdId = null;
        // Certificate type 1 is the signature certificate, 2 authentication and 4 decrypt, as
        // createUserIdFromCertificates assigns them.
        UserCertificate signatureCertificate = userId.getUserCertificate(1);
        if (null != signatureCertificate) {
            Logger.debug("Found signature certificate.");

            // Certificates built by createUserIdFromCertificates already carry their hash; any
            // other certificate gets it from populate here.
            Long hashkey = signatureCertificate.getHashCertificate();
            if (null == hashkey) {
                CertificateUtil.populate(signatureCertificate);
                hashkey = signatureCertificate.getHashCertificate();
            }

            userIdList = userCrtBelongsToDao.findUserIdsByHash(hashkey, connection);
            for (Iterator iterator = userIdList.iterator(); iterator.hasNext();) {
                UserId matchingUserId = (UserId) iterator.next();
                Long orgIdInt = matchingUserId.getOrgId();
                // A match counts only when it belongs to the same org; the same certificate may be
                // linked to users of other orgs without blocking this insert.
                if (null != orgIdInt && orgIdInt.intValue() == orgId.intValue()) {
                    existingUserIdId = matchingUserId.getId();
                    Logger.warn("A user with the specified signature certificate already "
                            + "exists with userIdId=" + matchingUserId.getId() + " in orgId="
                            + orgId);
                    break;
                }
            }
        }

        UserCertificate authenticationCertificate = userId.getUserCertificate(2);
        if (null != authenticationCertificate) {
            Logger.debug("Found authentication certificate.");

            Long hashkey = authenticationCertificate.getHashCertificate();
            if (null == hashkey) {
                CertificateUtil.populate(authenticationCertificate);
                hashkey = authenticationCertificate.getHashCertificate();
            }

            userIdList = userCrtBelongsToDao.findUserIdsByHash(hashkey, connection);
            // Later certificate types are only consulted while no existing user has been found.
            if (existingUserIdId == null && !userIdList.isEmpty()) {
                for (Iterator iterator = userIdList.iterator(); iterator.hasNext();) {
                    UserId matchingUserId = (UserId) iterator.next();
                    Long orgIdInt = matchingUserId.getOrgId();
                    if (null != orgIdInt && orgIdInt.intValue() == orgId.intValue()) {
                        existingUserIdId = matchingUserId.getId();
                        Logger.warn("A user with the specified authentication certificate "
                                + "already exists with userIdId=" + matchingUserId.getId()
                                + " in orgId=" + orgId);
                        break;
                    }
                }
            }
        }

        UserCertificate decryptCertificate = userId.getUserCertificate(4);
        if (null != decryptCertificate) {
            Logger.debug("Found encryption certificate.");

            Long hashkey = decryptCertificate.getHashCertificate();
            if (null == hashkey) {
                CertificateUtil.populate(decryptCertificate);
                hashkey = decryptCertificate.getHashCertificate();
            }

            userIdList = userCrtBelongsToDao.findUserIdsByHash(hashkey, connection);
            if (existingUserIdId == null && userIdList.size() > 0) {
                for (Iterator iterator = userIdList.iterator(); iterator.hasNext();) {
                    UserId matchingUserId = (UserId) iterator.next();
                    Long orgIdInt = matchingUserId.getOrgId();
                    if (null != orgIdInt && orgIdInt.intValue() == orgId.intValue()) {
                        existingUserIdId = matchingUserId.getId();
                        Logger.warn("A user with the specified encrypt certificate "
                                + "already exists with userIdId=" + matchingUserId.getId()
                                + " in orgId=" + orgId);
                        break;
                    }
                }
            }
        }

        // This type decision comes after the existing-user search, so a mobile-auth request with
        // certificates answers 4203 even when a matching user exists, and no rows are written
        // either way.
        boolean hasCertificates = (null != authenticationCertificate ||
                null != signatureCertificate ||
                null != decryptCertificate);
        if (isMobileAuth) {
            if (hasCertificates) {
                reply.setStatusCode(4203);
                reply.setStatusMsg("A mobile auth UserID cannot have certificates.");
                return null;
            }
            userId.setUserIdTypeId(17L);
        } else {
            if (!hasCertificates) {
                reply.setStatusCode(105);
                reply.setStatusMsg("missing certificate in request");
                return null;
            }
            userId.setUserIdTypeId(1L);
        }

        if (existingUserIdId == null) {

            // The check switch comes from server config alone; unlike updateUserCertificate, the
            // request cannot override it. When it is off, each certificate only logs
            // noValidationMsg as a warning.
            boolean verifyUserCertificates = requestContext.getServerConfig().isNewUserCertValidityCheck();
            String noValidationMsg = "Certificate of new user accepted without validation "
                    + "and revocation check. Set 'secappserver.newusercert.validitycheck=on' "
                    + "to go back to the secure default behaviour!";
            boolean ocspUnknownAccepted = false;
            String orgName = null;

            if (null != signatureCertificate) {
                X509Cert signatureX509;
                try {
                    signatureX509 = new X509Cert(signatureCertificate.getCertificate());
                    DistinguishedName subject = signatureX509.getSubject();
                    // The org name for the activation notice comes from the signature
                    // certificate's subject, or else from the authentication certificate's.
                    orgName = null == subject ? null : subject.getOrganization();
                } catch(Exception e) {
                    requestContext.logInvalidCertificate(signatureCertificate.getCertificate(), e.getMessage());
                    throw new ServiceException("reqInsertUser: Cannot parse signature certificate: " + e);
                }

                if (verifyUserCertificates) {
                    try {
                        // check trust chain and revocation status
                        OcspCheckRequest ocspCheckRequest = new OcspCheckRequest(signatureX509);
                        // Only the signature certificate honours the request's detailed-check flag
                        // and uses the cache-aware call; the other two are checked with the
                        // detailed check off through the shorter overload.
                        ocspCheckRequest.setDetailedCheck(detailedCheck);
                        DsmsService dsmsService = requestContext.getDsmsService(connection);
                        if (null == dsmsService)
                            throw new ServiceException("Could not get DSMS for connection");
                        dsmsService.checkCertificate(ocspCheckRequest,
                                false,
                                requestContext.getServerConfig().useVerificationCache(),
                                null,
                                orgId,
                                connection);

                    } catch(ServiceException e) {
                        if (!allowOcspUnknown || e.getErrorCode() != 319) {
                            // Error code 323 from the signature check is answered as reply status
                            // 323 with a null user instead of being thrown; only the signature
                            // certificate gets this treatment. The OCSP-unknown mark is set on
                            // whichever reply type has it.
                            if (e.getErrorCode() == 323) {
                                reply.setStatusMsg("" + e);
                                reply.setStatusCode(323);
                                return null;
                            }
                            throw e;
                        }
                        if (reply instanceof InsertUserResult)
                            ((InsertUserResult) reply).markOcspUnknown();
                        else if (reply instanceof InsertUserAltResult)
                            ((InsertUserAltResult) reply).markOcspUnknown();
                        Logger.info("Accepting signature certificate with OCSP status "
                                + "\"unknown\".");
                        // Remembered so the admin mail can add a note about certificates accepted
                        // with unknown status.
                        ocspUnknownAccepted = true;
                    }
                } else {
                    Logger.warn(noValidationMsg);
                }
            }

            if (null != authenticationCertificate) {
                X509Cert authenticationX509;
                try {
                    authenticationX509 = new X509Cert(authenticationCertificate.getCertificate());
                    if (null == orgName) {
                        DistinguishedName subject = authenticationX509.getSubject();
                        orgName = null == subject ? null : subject.getOrganization();
                    }
                } catch(Exception e) {
                    requestContext.logInvalidCertificate(authenticationCertificate.getCertificate(), e.getMessage());
                    throw new ServiceException("reqInsertUser: Cannot parse authentication certificate: " + e);
                }

                if (verifyUserCertificates) {
                    OcspCheckRequest ocspCheckRequest = new OcspCheckRequest(authenticationX509);
                    ocspCheckRequest.setDetailedCheck(false);
                    try {
                        DsmsService dsmsService = requestContext.getDsmsService(connection);
                        if (null == dsmsService)
                            throw new ServiceException("Could not get DSMS for connection");
                        dsmsService.checkCertificate(ocspCheckRequest,
                                orgId,
                                connection);
                    } catch(ServiceException e) {
                        if (!allowOcspUnknown || e.getErrorCode() != 319)
                            throw e;
                        if (reply instanceof InsertUserResult)
                            ((InsertUserResult) reply).markOcspUnknown();
                        else if (reply instanceof InsertUserAltResult)
                            ((InsertUserAltResult) reply).markOcspUnknown();
                        Logger.info("Accepting authentication certificate with "
                                + "OCSP status \"unknown\".");
                        ocspUnknownAccepted = true;
                    }
                } else {
                    Logger.warn(noValidationMsg);
                }
            }

            if (null != decryptCertificate) {
                X509Cert decryptX509;
                try {
                    decryptX509 = new X509Cert(decryptCertificate.getCertificate());
                } catch(Exception e) {
                    requestContext.logInvalidCertificate(decryptCertificate.getCertificate(), e.getMessage());
                    throw new ServiceException("reqInsertUser: Cannot parse decrypt certificate: " + e);
                }

                if (verifyUserCertificates) {
                    OcspCheckRequest ocspCheckRequest = new OcspCheckRequest(decryptX509);
                    ocspCheckRequest.setDetailedCheck(false);
                    try {
                        requestContext.getDsmsService(connection).checkCertificate(ocspCheckRequest,
                                orgId,
                                connection);
                    } catch(ServiceException e) {
                        if (!allowOcspUnknown || e.getErrorCode() != 319)
                            throw e;
                        if (reply instanceof InsertUserResult)
                            ((InsertUserResult) reply).markOcspUnknown();
                        else if (reply instanceof InsertUserAltResult)
                            ((InsertUserAltResult) reply).markOcspUnknown();
                        Logger.info("Accepting decrypt certificate with OCSP status "
                                + "\"unknown\".");
                        ocspUnknownAccepted = true;
                    }
                } else {
                    Logger.warn(noValidationMsg);
                }
            }

            // insert the person data record
            Logger.debug("Insert person");
            // The person is stored before the user ID because the UserId row references its id.
            Long personId = insertPersonData(userDataFields, person, orgId, connection);

            // insert the userId data record
            Logger.detail("Insert userID");

            userId.setPersonId(personId);

            // The initial status comes from the org's user config: mobile-auth users take
            // initSecSignStatus, others initUserStatus unless a UserStatus attribute in the
            // request overrides it. Only 0, 1 and 2 pass the switch; any other value throws before
            // the user ID is written.
            UserConfig userConfig = loadUserConfig(orgId, connection);
            int initUserStatus = userConfig.getInitUserStatus();
            int initSecSignStatus = userConfig.getInitSecSignStatus();
            int userStatusTypeId = isMobileAuth ? initSecSignStatus : resolveUserStatus(userDataFields, initUserStatus);

            String statusDescription;
            switch(userStatusTypeId) {
            case 0:
                statusDescription = "not active.";
                break;
            case 1:
                statusDescription = "active.";
                break;
            case 2:
                statusDescription = "locked.";
                break;
            default:
                throw new ServiceException("Invalid initial user status type ID "
                    + userStatusTypeId + " found in properties file.");
            }

            Logger.info("New userID will have status " + statusDescription);

            // verifyUserCertificates doubles as the check flag for inserting the certificates.
            insertUserId(userId, orgId, verifyUserCertificates,
                    userStatusTypeId, orgName,
                    connection);
            Logger.detail("Inserted userID " + userId.getId());

            // write an admin message via e-mail
            if (notifyAdmin) {
                // The admin mail lists the stored person's names, e-mail and company, and the new
                // user ID.
                String subject = "Neuer Benutzer in SecPKI angelegt";
                String body = "Ein neuer Benutzer hat sich in SecPKI f\u00fcr Mandant '"
                        + org
                        + "' eingetragen.\nVorname = '" + person.getFirstName() + "'."
                        + "\nNachname = '" + person.getLastName() + "'."
                        + "\nE-mail = '" + person.getEmail() + "'."
                        + "\nFirma = '" + person.getOrganizationName() + "'\n"
                        + "Dem Nutzer wurde die User ID " + userId.getId() + " zugewiesen.";
                if (ocspUnknownAccepted) {
                    body = body + "\n\n"
                        + "Die importierten Zertifikate sind im Trustcenter nicht "
                        + "freigeschaltet (OCSP-Status \"unbekannt\"). Der Zugang in "
                        + "SecPKI wurde angelegt, kann aber bis zur Freischaltung im "
                        + "Trustcenter nur eingeschr\u00e4nkt verwendet werden. Der Benutzer "
                        + "sollte umgehend seine Signaturkarten-Empfangsbest\u00ef\u00bf\u00a4tigung "
                        + "an das Trustcenter senden.\n";
                }
                requestContext.notifyAdmin(subject, body, true);
            }
            reply.setStatusMsg("OK.");
            reply.setStatusCode(0);
        } else {
            // The user was not added
            reply.setStatusMsg("User already exists in SecPKI.");
            // An existing user is not modified; the returned userId gets the existing id but keeps
            // the request's other data.
            reply.setStatusCode(1011);
            userId.setId(existingUserIdId);
        }

        return userId;
    }

    /**
     * Scans the attributes for one named UserStatus, ignoring case, and maps its trimmed,
     * lower-cased value: 0, not active or inactive give 0; 1 or active give 1; 2 or locked give 2.
     * The first recognised value wins. Unrecognised values are logged and the scan continues, and
     * null values are skipped. Example: ' Locked ' gives 2; with no usable attribute the
     * configured default is returned.
     */
    private static int resolveUserStatus(UserAttribute[] userDataFields, int userStatusTypeId) {

        // A user status given in the request supersedes the configured one

        if (null != userDataFields) {
            for (UserAttribute userDataField : userDataFields) {
                if (userDataField.getName().equalsIgnoreCase("UserStatus")) {
                    String value = userDataField.getValue();
                    if (null != value) {
                        value = value.trim().toLowerCase();
                        switch (value) {
                            case "0":
                            case "not active":
                            case "inactive":
                                return 0;
                            case "1":
                            case "active":
                                return 1;
                            case "2":
                            case "locked":
                                return 2;
                            default :
                                Logger.error("Given user status value " + value
                                    + " is not allowed. Please use 'not active', 'active', or 'locked'");
                                break;
                        }
                    }
                }
            }
        }

        return userStatusTypeId;
    }

    /**
     * Applies request attributes to the person and its first contact, stores both, and records
     * extended data. Returns the person id, or null when there are neither attributes nor a
     * person. Attributes with a null value are skipped, and a null name throws 114.
     */
    private final Long insertPersonData(UserAttribute[] userDataFields, Person person,
            Long orgId, Connection connection)
            throws SQLException, DatabaseException, ServiceException, ParseException
    {
        // Standard fields are set into the person or contact, other known
        // fields are stored as ExtPersonData, unknown fields raise an error.

        int personDataFieldCount = (null == userDataFields ? 0 : userDataFields.length);
        if (personDataFieldCount == 0 && null == person)
            return null;

        PersonDataTypeDao personDataTypeDao =
                new PersonDataTypeDao(requestContext, daoConfig);

        Person person2 = (null == person ? new Person() : person);
        // Address attributes update the person's first existing contact, or a new Contact when the
        // person has none.
        Contact contact = (null != person2.getContacts() && 0 != person2.getContacts().length ?
                person2.getContacts()[0] : new Contact());
        boolean setPerson = false;
        boolean setContact = false;
        LinkedList guDataList = new LinkedList<>();
        for (int i = 0; i < personDataFieldCount; i++) {
            String name = userDataFields[i].getName();
            String value = userDataFields[i].getValue();
            Logger.debug("Insert user data field \"" + name + "\" with value "
                + (value == null ? "null" : "\"" + value + "\"") + ".");
            if (name == null) {
                throw new ServiceException(114,
                        "User data field " + i + " to insert is null.");
            }
            if (value != null) {
                if (name.equalsIgnoreCase("Vorname")) {
                    person2.setFirstName(value);
                    setPerson = true;
                } else if (name.equalsIgnoreCase("Nachname")) {
                    person2.setLastName(value);
                    setPerson = true;
                } else if (name.equalsIgnoreCase("Geburtsname")) {
                    person2.setBirthFamilyName(value);
                    setPerson = true;
                } else if (name.equalsIgnoreCase("Geburtsdatum")) {
                    // Birth dates must be dd.MM.yyyy, for example 31.12.1980; a ParseException
                    // propagates to the caller.
                    person2.setBirthDate(new SimpleDateFormat("dd.MM.yyyy").parse(value));
                    setPerson = true;
                } else if (name.equalsIgnoreCase("Geburtsort")) {
                    person2.setBirthPlace(value);
                    setPerson = true;
                } else if (name.equalsIgnoreCase("Nationalitaet")) {
                    person2.setNationality(value);
                    setPerson = true;
                } else if (name.equalsIgnoreCase("E-Mail")) {
                    person2.setEmail(value);
                    setPerson = true;
                } else if (name.equalsIgnoreCase("Firma")) {
                    person2.setOrganizationName(value);
                    setPerson = true;
                } else if (name.equalsIgnoreCase("Abteilung")) {
                    person2.setOrganizationUnit(value);
                    setPerson = true;
                } else if (name.equalsIgnoreCase("Strasse")) {
                    contact.setAddress1(value);
                    setContact = true;
                } else if (name.equalsIgnoreCase("Hausnummer")) {
                    // The house number is appended with a space to the street already set, so
                    // Strasse must come before Hausnummer in the attributes. Example: Strasse
                    // 'Hauptstr.' then Hausnummer '5' gives 'Hauptstr. 5'.
                    contact.setAddress1(contact.getAddress1() + " " + value);
                    setContact = true;
                } else if (name.equalsIgnoreCase("Postleitzahl")) {
                    contact.setZipCode(value);
                    setContact = true;
                } else if (name.equalsIgnoreCase("Ort")) {
                    contact.setCity(value);
                    setContact = true;
                } else if (name.equalsIgnoreCase("Land")) {
                    // Country values are resolved by getCountryId; an unknown country throws.
                    contact.setCountryId(getCountryId(value, connection));
                    setContact = true;
                } else if (name.equalsIgnoreCase("Telefon")) {
                    contact.setTelNr(value);
                    setContact = true;
                } else if (!name.equalsIgnoreCase("UserStatus")) {
                    Long userDataTypeIdInt = getPersonDataTypeId(name, connection);
                    if (null == userDataTypeIdInt)
                        throw new ServiceException(114,
                                "PersonDataType '" + name + "' does not exist in database.");

                    if (PersonDataTypeDao.isStandardType(userDataTypeIdInt))
                        throw new SQLException("Associated standard PersonDataTypeId "
                                + userDataTypeIdInt.intValue() + " with PersonDataField '" + name
                                + "'. It must be stored in the Person table instead.");

                    // the person Id is set later
                    ExtPersonData ptud = new ExtPersonData();
                    ptud.setPersonDataTypeId(userDataTypeIdInt);
                    ptud.setContent(value);
                    guDataList.add(ptud);
                }

                // The user status is not stored as person data value
                if (!name.equalsIgnoreCase("UserStatus")) {
                    // Independently of the branch above, every attribute except UserStatus,
                    // standard fields included, is also recorded through insertPersonDataValue, so
                    // each name must also exist as a PersonDataType description or 114 is thrown.
                    PersonDataType type = personDataTypeDao.findByDescription(name, connection);
                    if (type == null) {
                        throw new ServiceException(114,
                                "User data field to insert has an unsupported type '"
                                + name + "'.");
                    }
                    personDataTypeDao.insertPersonDataValue(null, type, value,
                                                            orgId, null,
                                                            connection);
                }
            }
        }

        PersonMapper personDao = new PersonMapper(requestContext, daoConfig);
        // A person without id is saved; an existing person is updated only when a person field
        // changed.
        if (null == person2.getId()) {
            personDao.save(person2, connection);
            Logger.detail("Inserted person with ID " + person2.getId() + ": " + person2);
        } else if (setPerson) {
            personDao.update(person2, connection);
            Logger.detail("Updated person " + person2.getId() + ": " + person2);
        }

        Long personIdInt = person2.getId();

        ContactDao contactDao = new ContactDao(requestContext, daoConfig);
        contact.setPersonId(personIdInt);
        // The contact defaults to type typeIdOne. A contact without id is always inserted, so a
        // person without a stored contact gets one contact row even when no address attribute was
        // given; an existing contact is updated only when an address field changed.
        if (null == contact.getContactTypeId())
            contact.setContactTypeId(ContactType.typeIdOne);
        if (null == contact.getId()) {
            contactDao.insert(contact, connection);
            Logger.debug("Inserted contact " + contact + " for person ID " + personIdInt);
        } else if (setContact) {
            contactDao.update(contact, connection);
            Logger.debug("Updated contact " + contact + " for person ID " + personIdInt);
        }

        // store the extended person data
        ExtPersonDataDao extDao = new ExtPersonDataDao(requestContext, daoConfig);
        // Extended data rows get the person id only now, after the person has been saved and has
        // one.
        Iterator iterator = guDataList.iterator();
        ExtPersonData ptud;
        while (iterator.hasNext()) {
            ptud = (ExtPersonData) iterator.next();
            ptud.setPersonId(personIdInt);
            extDao.insertExtData(ptud, connection);
            Logger.debug("Inserted extPersonData " + ptud.getContent() + " for person ID " + personIdInt);
        }

        return personIdInt;
    }

    /**
     * Builds an unsaved UserId from the request's certificates plus a Person from its attributes.
     * At least a signature or an authentication certificate is required, else 112. Unlike
     * insertPersonData, unknown attribute names are ignored here; insertUserRequest later passes
     * the same attributes to insertPersonData again.
     */
    private final UserId buildUserIdFromRequest(
            InsertUserRequest reqInsertUser, Long certProfileId, Connection connection)
            throws ServiceException {

        byte[] cert = reqInsertUser.getSignatureCertificate();
        byte[] cert2 = reqInsertUser.getAuthenticationCertificate();
        byte[] cert3 = reqInsertUser.getDecryptCertificate();
        byte[] cert4 = reqInsertUser.getAttributeCertificate();
        UserAttribute[] userDataFields = reqInsertUser.getAttributes();

        if (null == cert && null == cert2)
            throw new ServiceException(112,
                    "No signature certificate and no authentication certificate provided.");

        int userDataFieldCount = (null == userDataFields ? 0 : userDataFields.length);

        // build a userId object out of the given certificates
        UserId userId = createUserIdFromCertificates(
                cert, certProfileId, cert2, cert3, cert4);

        // personal data
        Person person = new Person();
        Contact contacts[] = new Contact[1];
        contacts[0] = new Contact();
        contacts[0].setContactTypeId(ContactType.typeIdOne);
        boolean setContact = false;
        String name;
        String value;
        UserAttribute userDataField;
        // Every exception in the loop, including the 114 errors thrown inside it, a bad date or an
        // unknown country, is logged and rethrown as a 114 'Invalid data' error.
        try {
            for (int i = 0; i < userDataFieldCount; i++) {

                userDataField = userDataFields[i];
                if (userDataField == null)
                    throw new ServiceException(114,
                            "Cannot extract person data from request since the "
                            + i + " entry in the UserDataField array is null.");

                name = userDataField.getName();
                value = userDataField.getValue();
                // Throws when exactly one of name and value is null; a field with both null passes
                // and is then skipped together with empty values.
                if ((name == null) == (value != null)) {
                    throw new ServiceException(114,
                            "Cannot extract person data from request since the "
                            + "length of data field array differs from data content array "
                            + "provided. Data field '" + name + "' has value '"
                            + value + "'.");
                }

                if (null == value || value.isEmpty()) {
                    // empty values are ignored
                    continue;

                } else if (name.equalsIgnoreCase("Vorname")) {
                    person.setFirstName(value);
                } else if (name.equalsIgnoreCase("Nachname")) {
                    person.setLastName(value);
                } else if (name.equalsIgnoreCase("Geburtsname")) {
                    person.setBirthFamilyName(value);
                } else if (name.equalsIgnoreCase("Geburtsdatum")) {
                    person.setBirthDate(new SimpleDateFormat("dd.MM.yyyy").parse(value));
                } else if (name.equalsIgnoreCase("Geburtsort")) {
                    person.setBirthPlace(value);
                } else if (name.equalsIgnoreCase("Nationalitaet")) {
                    person.setNationality(value);
                } else if (name.equalsIgnoreCase("E-Mail")) {
                    person.setEmail(value);
                } else if (name.equalsIgnoreCase("Firma")) {
                    person.setOrganizationName(value);
                } else if (name.equalsIgnoreCase("Abteilung")) {
                    person.setOrganizationUnit(value);

                } else if (name.equalsIgnoreCase("Strasse")) {
                    setContact = true;
                    contacts[0].setAddress1(value);

                } else if (name.equalsIgnoreCase("Hausnummer")) {
                    setContact = true;
                    contacts[0].setAddress1(contacts[0].getAddress1() + " " + value);

                } else if (name.equalsIgnoreCase("Postleitzahl")) {
                    setContact = true;
                    contacts[0].setZipCode(value);

                } else if (name.equalsIgnoreCase("Ort")) {
                    setContact = true;
                    contacts[0].setCity(value);

                } else if (name.equalsIgnoreCase("Land")) {
                    setContact = true;
                    contacts[0].setCountryId(getCountryId(value, connection));

                } else if (name.equalsIgnoreCase("Telefon")) {
                    setContact = true;
                    contacts[0].setTelNr(value);
                }
            }
        } catch(Exception e) {
            Logger.error(e);
            throw new ServiceException(114,
                    "Invalid data provided: " + e);
        }
        // The contact array is only attached when an address attribute was given, so otherwise
        // insertPersonData creates a fresh contact.
        if (setContact)
            person.setContacts(contacts);
        userId.setPerson(person);

        return userId;
    }

    /**
     * Wraps raw certificate bytes into typed UserCertificates on a type 1 user ID: signature as
     * type 1 with the cert profile, authentication as 2, decrypt as 4, attribute as 3. populate
     * fills each certificate's derived fields, including the hash insertUserCore searches by.
     */
    private final static UserId createUserIdFromCertificates(
            byte[] cert1, Long certProfileId,
            byte[] cert2, byte[] cert3, byte[] cert4) {

        UserId userId = new UserId();
        userId.setUserIdTypeId(1L);

        UserCertificate userCertificate;
        if (null != cert1) {
            userCertificate = new UserCertificate();
            userCertificate.setCertificateTypeId(1L);
            userCertificate.setCertificate(cert1);
            userCertificate.setCertProfileId(certProfileId);
            CertificateUtil.populate(userCertificate);
            userId.addUserCertificate(userCertificate);
        }

        if (null != cert2) {
            userCertificate = new UserCertificate();
            userCertificate.setCertificateTypeId(2L);
            userCertificate.setCertificate(cert2);
            CertificateUtil.populate(userCertificate);
            userId.addUserCertificate(userCertificate);
        }

        // The decrypt certificate is only added if its issuer differs from the authentication certificate's
        if (null != cert3) {
            // If parsing either certificate throws, the error is logged and the decrypt
            // certificate is still added. It is dropped only when both parse and their issuers are
            // equal.
            boolean acceptDecrypt = true;
            try {
                X509Cert auth1 = new X509Cert(cert2);
                X509Cert decr = new X509Cert(cert3);
                acceptDecrypt = !auth1.getIssuer().equals(decr.getIssuer());
            } catch(Exception e) {
                Logger.error(e);
                Logger.info("Corrupt certificate format:" + e.getMessage());
            }
            if (acceptDecrypt) {
                userCertificate = new UserCertificate();
                userCertificate.setCertificateTypeId(4L);
                userCertificate.setCertificate(cert3);
                CertificateUtil.populate(userCertificate);
                userId.addUserCertificate(userCertificate);
            }
        }

        if (null != cert4) {
            userCertificate = new UserCertificate();
            userCertificate.setCertificateTypeId(3L);
            userCertificate.setCertificate(cert4);
            CertificateUtil.populate(userCertificate);
            userId.addUserCertificate(userCertificate);
        }

        return userId;
    }

    //-------------------------------------------------------

    public UserId[] searchUserIds(
            Long orgId, UserAttribute[] searchData, Connection connection)
            throws SQLException, ParseException, ServiceException
    {
        // Finds user IDs of one org matching all given criteria, narrowing in five steps: standard
        // person fields, contact fields, extended person data, status, certificate data. Returns
        // null when no criteria are given or a step finds nothing, and may return an empty array
        // when the final filtering removes every candidate.
        if (null == orgId)
            throw new ServiceException("Missing orgId in 'searchUserId' request.");
        long orgIdInt = orgId.intValue();

        if (null == searchData || searchData.length == 0)
            return null;

        // Standard person data search
        Person person = new Person();
        boolean bLimitedByPersonData = false;
        String personLimitations = "";

        // Contact data search
        Contact contact = new Contact();
        boolean bLimitedByContact = false;
        String contactLimitations = "";

        // Extended person data search as pairs: type, content
        LinkedList typeContentList = new LinkedList<>();
        String guLimitations = "";

        // Intermediate results which are intersected step by step
        HashMap resultPersonIds = null;
        HashMap userStatusBodies = null;

        UserAttribute dataField;
        UserStatus userStatusSearch = null;
        UserCertificate userCertificateSearch = null;

        // A null entry in searchData throws. This loop only collects criteria; the queries start
        // after it.
        for (int i = 0; i < searchData.length; i++) {
            dataField = searchData[i];
            if (null == dataField) {
                throw new ServiceException("Personal data field ["
                        + i + "] is empty.");
            }
            Logger.debug("UserID search limited to '" + dataField.getName()
                    + "'='" + dataField.getValue() + "'");

            String name = dataField.getName();
            String value = dataField.getValue();

            if (name.equalsIgnoreCase("Vorname")) {
                bLimitedByPersonData = true;
                person.setFirstName(value);
                // personLimitations and the similar strings only feed debug messages.
                personLimitations += " " + dataField + "=" + value;
            } else if (name.equalsIgnoreCase("Nachname")) {
                bLimitedByPersonData = true;
                person.setLastName(value);
                personLimitations += " " + dataField + "=" + value;
            } else if (name.equalsIgnoreCase("Geburtsname")) {
                bLimitedByPersonData = true;
                person.setBirthFamilyName(value);
                personLimitations += " " + dataField + "=" + value;
            } else if (name.equalsIgnoreCase("Geburtsdatum")) {
                bLimitedByPersonData = true;
                person.setBirthDate(new SimpleDateFormat("dd.MM.yyyy").parse(value));
                personLimitations += " " + dataField + "=" + value;
            } else if (name.equalsIgnoreCase("Geburtsort")) {
                bLimitedByPersonData = true;
                person.setBirthPlace(value);
                personLimitations += " " + dataField + "=" + value;
            } else if (name.equalsIgnoreCase("Nationalitaet")) {
                bLimitedByPersonData = true;
                person.setNationality(value);
                personLimitations += " " + dataField + "=" + value;
            } else if (name.equalsIgnoreCase("E-Mail")) {
                bLimitedByPersonData = true;
                person.setEmail(value);
                personLimitations += " " + dataField + "=" + value;
            } else if (name.equalsIgnoreCase("Firma")) {
                bLimitedByPersonData = true;
                person.setOrganizationName(value);
                personLimitations += " " + dataField + "=" + value;
            } else if (name.equalsIgnoreCase("Abteilung")) {
                bLimitedByPersonData = true;
                person.setOrganizationUnit(value);
                personLimitations += " " + dataField + "=" + value;

            } else if (name.equalsIgnoreCase("Strasse")) {
                bLimitedByContact = true;
                contact.setAddress1(value);
                contactLimitations += " " + dataField + "=" + value;
            } else if (name.equalsIgnoreCase("Hausnummer")) {
                bLimitedByContact = true;
                contact.setAddress1(contact.getAddress1() + " " + value);
                contactLimitations += " " + dataField + "=" + value;
            } else if (name.equalsIgnoreCase("Postleitzahl")) {
                bLimitedByContact = true;
                contact.setZipCode(value);
                contactLimitations += " " + dataField + "=" + value;
            } else if (name.equalsIgnoreCase("Ort")) {
                bLimitedByContact = true;
                contact.setCity(value);
                contactLimitations += " " + dataField + "=" + value;
            } else if (name.equalsIgnoreCase("Land")) {
                bLimitedByContact = true;
                contact.setCountryId(getCountryId(value, connection));
                contactLimitations += " " + dataField + "=" + value;
            } else if (name.equalsIgnoreCase("Telefon")) {
                bLimitedByContact = true;
                contact.setTelNr(value);
                contactLimitations += " " + dataField + "=" + value;
            } else if (name.equalsIgnoreCase("Status")) {

                // map the status name to a user status type id
                Long userStatusId = null;
                // Status values map by suffix, ignoring case: 'active' or '…_active' but not
                // '…not_active' gives 1; '…locked' without 'irrecoverably' gives 2; '…inactive',
                // '…not_active' or 'notactive' gives 0; '…irrecoverably_locked' or
                // 'irrecoverablylocked' gives 3. Example: 'USER_NOT_ACTIVE' gives 0. An unmapped
                // value is logged and adds no status filter.
                String statusName = value.trim().toLowerCase();
                if (statusName.equalsIgnoreCase("active") || (statusName.endsWith("_active") && !statusName.endsWith("not_active"))) {
                    userStatusId = 1L;
                } else if (statusName.endsWith("locked") && !statusName.contains("irrecoverably")) {
                    userStatusId = 2L;
                } else if (statusName.endsWith("inactive") || statusName.endsWith("not_active") || statusName.equalsIgnoreCase("notactive")) {
                    userStatusId = 0L;
                } else if (statusName.endsWith("irrecoverably_locked") || statusName.equalsIgnoreCase("irrecoverablylocked")) {
                    userStatusId = 3L;
                } else {
                    Logger.error("Desired user status '" + value
                        + "' cannot be interpreted correctly.");
                }
                if (null != userStatusId) {
                    userStatusSearch = new UserStatus();
                    userStatusSearch.setUserStatusTypeId(userStatusId);
                }

            } else if (name.equalsIgnoreCase("CertificateSerialnumber")) {

                if (null == userCertificateSearch)
                    userCertificateSearch = new UserCertificate();
                userCertificateSearch.setSerialNumber(value);

            } else if (name.equalsIgnoreCase("Certificate")) {

                if (null == userCertificateSearch)
                    userCertificateSearch = new UserCertificate();
                // A Base64 certificate is decoded here; step 5 reduces it to its derived fields
                // before searching.
                userCertificateSearch.setCertificate(Base64Util.decode(value));

            } else if (name.equalsIgnoreCase("CertificateType")) {

                int userCertificateType = -1;
                String typeName = value.trim();
                // Type names map to ids: identity or sig… to 1, utility or auth… to 2, decrypt or
                // encr… to 4, attribute to 3; anything else is logged and ignored.
                if (typeName.equalsIgnoreCase("identity") || typeName.toLowerCase().startsWith("sig")) {
                    userCertificateType = 1;
                } else if (typeName.equalsIgnoreCase("utility") || typeName.toLowerCase().startsWith("auth")) {
                    userCertificateType = 2;
                } else if (typeName.equalsIgnoreCase("decrypt") || typeName.toLowerCase().startsWith("encr")) {
                    userCertificateType = 4;
                } else if (typeName.equalsIgnoreCase("attribute")) {
                    userCertificateType = 3;
                } else {
                    Logger.error("Desired user certificate type '" + value
                        + "' cannot be interpreted correctly.");
                }
                if (userCertificateType >= 0) {
                    if (null == userCertificateSearch)
                        userCertificateSearch = new UserCertificate();
                    userCertificateSearch.setCertificateTypeId((long) userCertificateType);
                }

            } else if (name.equalsIgnoreCase("CertificateIssuerCommonName")) {

                if (null == userCertificateSearch)
                    userCertificateSearch = new UserCertificate();
                userCertificateSearch.setIssuerCommonName(value);

            } else if (name.equalsIgnoreCase("CertificateSubjectCommonName")) {

                if (null == userCertificateSearch)
                    userCertificateSearch = new UserCertificate();
                userCertificateSearch.setSubjectCommonName(value);

            } else if (name.equalsIgnoreCase("CertificateTrustedCAId")) {

                try {
                    // A non-numeric trusted CA id is logged and ignored rather than failing the
                    // search.
                    Long trustedCAId = Long.valueOf(value.trim());
                    if (null == userCertificateSearch)
                        userCertificateSearch = new UserCertificate();
                    userCertificateSearch.setTrustedCAId(trustedCAId);
                } catch(Exception e) {
                    Logger.error("Desired certificate trusted CA Id '" + value
                        + "' cannot be interpreted correctly.");
                }

            } else {

                // extended person data, evaluated below
                typeContentList.add(new String[] {name, value});
                guLimitations += " " + dataField + "=" + value;
            }
        }

        // 1. Standard person data

        if (bLimitedByPersonData) {
            // Step 1: the person pattern must match at least one person, else the search ends with
            // null; matches seed resultPersonIds keyed by person id.
            PersonMapper personDao = new PersonMapper(requestContext, daoConfig);
            List personList = personDao.findMatching(person, connection);
            if (personList.isEmpty()) {
                Logger.debug("UserID search: No user with specified person data "
                            + "found.");
                return null;
            }
            Logger.debug("Found " + personList.size()
                        + " person(s) with given standard data" + personLimitations + ".");

            resultPersonIds = new HashMap<>();
            for (Iterator iterator = personList.iterator(); iterator.hasNext();) {
                person = (Person) iterator.next();
                resultPersonIds.put(person.getId(), person);
                Logger.trace(person.getFirstName() + " " + person.getLastName()
                            + " matches all standard data field requirements.");
            }
        }

        // 2. Contact data

        if (bLimitedByContact) {
            // Step 2: contacts matching the pattern, kept only if their person also passed step 1
            // when step 1 ran. The map values come from foundContact.getPerson().
            ContactDao contactDao = new ContactDao(requestContext, daoConfig);
            List contactList = contactDao.findMatching(contact, connection);
            if (contactList.isEmpty()) {
                Logger.debug("UserID search: No user with specified contact data found.");
                return null;
            }
            Logger.debug("Found " + contactList.size()
                    + " person(s) with given contact data" + contactLimitations + ".");

            HashMap resultPersonIds2 = new HashMap<>();
            Iterator iterator = contactList.iterator();
            while (iterator.hasNext()) {
                Contact foundContact = (Contact) iterator.next();
                Long personIdInt = foundContact.getPersonId();
                if (null != resultPersonIds && !resultPersonIds.containsKey(personIdInt)) {
                    Logger.trace(person.getFirstName() + " " + person.getLastName()
                        + " does not match all standard and contact data "
                        + "field requirements.");
                    continue;
                }
                Logger.trace(person.getFirstName() + " " + person.getLastName()
                    + " matches standard and contact data field requirements.");
                resultPersonIds2.put(foundContact.getPersonId(), foundContact.getPerson());
            }

            resultPersonIds = resultPersonIds2;
        }

        // 3. Extended person data

        int typeContentCount = typeContentList.size();
        // Step 3: each name and content pair narrows the set; a pair with no rows at all ends the
        // search with null, and unknown type names are skipped with a warning. From the second
        // pair on, a person must also be in the previous pair's result, and always in the result
        // of steps 1 and 2 if those ran.
        if (typeContentCount > 0) {

            ExtPersonDataDao extDao = new ExtPersonDataDao(requestContext, daoConfig);
            PersonMapper personDao = new PersonMapper(requestContext, daoConfig);

            HashMap resultPersonIds2 = new HashMap<>();
            Iterator iterator = typeContentList.iterator();
            boolean firstRun = true;
            while (iterator.hasNext()) {
                String[] tupel = (String[]) iterator.next();

                // Each name is resolved by a new PersonDataTypeDao query; the getPersonDataTypeId
                // cache is not used here.
                Long userDataTypeIdInt = new PersonDataTypeDao(requestContext, daoConfig).getTypeId(connection, tupel[0]);
                if (null == userDataTypeIdInt) {
                    Logger.warn("UserID search: Personal data field '" + tupel[0]
                        + "' is unknown und will be ignored.");
                } else {
                    ExtPersonData ptud = new ExtPersonData();
                    ptud.setPersonDataTypeId(userDataTypeIdInt);
                    ptud.setContent(tupel[1]);
                    List extendedDataUserList = extDao.findMatching(ptud, connection);
                    if (extendedDataUserList.isEmpty()) {
                        Logger.debug("UserID search: No user with '" + tupel[0]
                                + "'='" + tupel[1] + "' found.");
                        return null;
                    }
                    Logger.debug("Found " + extendedDataUserList.size()
                            + " person(s) with given extended data" + guLimitations + ".");

                    HashMap resultPersonIds3 = new HashMap<>();
                    Iterator iterator2 = extendedDataUserList.iterator();
                    while (iterator2.hasNext()) {
                        ptud = (ExtPersonData) iterator2.next();

                        Long personIdInt = ptud.getPersonId();
                        // An ExtPersonData row without a person, or with a person that no longer
                        // exists, throws as database corruption.
                        if (null == personIdInt)
                            throw new SQLException("Database corrupt: ExtPersonData entry with "
                                    + "ID " + ptud.getId() +" does not reference a personID.");

                        person = personDao.findById(personIdInt, connection);
                        if (null == person)
                            throw new SQLException("Database corrupt: PersonID " + personIdInt
                                    + " is referenced in ExtPersonData table but does not exist.");
                        if (null != resultPersonIds && !resultPersonIds.containsKey(personIdInt)) {
                            Logger.trace(person.getFirstName() + " " + person.getLastName()
                                + " does not match all other requirements checked so far.");
                            continue;
                        }
                        if (!firstRun && !resultPersonIds2.containsKey(personIdInt)) {
                            Logger.trace(person.getFirstName() + " " + person.getLastName()
                                + " does not match all other requirements checked so far.");
                            continue;
                        }
                        Logger.trace(person.getFirstName() + " " + person.getLastName()
                            + " matches all other requirements checked so far.");
                        resultPersonIds3.put(personIdInt, person);
                    }
                    resultPersonIds2 = resultPersonIds3;
                }
                firstRun = false;
            }

            resultPersonIds = resultPersonIds2;
        }

        // 4. Status

        if (null != userStatusSearch) {
            // Step 4: status rows of the requested type, kept only for user IDs in this org. The
            // result is keyed by userIdId and holds reduced UserId copies with id, org, person and
            // type.
            List userStatusList = new UserStatusService(requestContext, daoConfig).findMatching(userStatusSearch, connection);
            if (userStatusList.isEmpty()) {
                Logger.debug("UserID search: No user with specified user status "
                        + userStatusSearch.getUserStatusTypeId() + " found.");
                return null;
            }
            int usedCountInt = 0;
            int orgIdValue = orgId.intValue();

            userStatusBodies = new HashMap<>();
            Iterator iterator = userStatusList.iterator();
            while (iterator.hasNext()) {
                UserStatus userStatus = (UserStatus) iterator.next();
                Long userIdIdInt = userStatus.getUserIdId();
                UserId userId = findById(userIdIdInt, connection);

                Long orgIdHlp = userId.getOrgId();
                if (orgIdHlp.intValue() != orgIdValue)
                    continue;
                UserId userId2 = new UserId();
                userId2.setId(userIdIdInt);
                userId2.setOrgId(orgIdHlp);
                userId2.setPersonId(userId.getPersonId());
                userId2.setUserIdTypeId(userId.getUserIdTypeId());
                userStatusBodies.put(userIdIdInt, userId2);
                ++usedCountInt;
            }
            Logger.debug("Found " + usedCountInt + " userId(s) "
                    + "with given user status " + userStatusSearch.getUserStatusTypeId() + ".");
        }

        // 5. Certificate data

        if (null != userCertificateSearch) {
            // Step 5: certificate criteria. Raw bytes without a type are tried as types 2, 1 and 4
            // in that order, and the first type with any stored match wins.
            List userCertificateList = null;
            if (null != userCertificateSearch.getCertificate() &&
                    null == userCertificateSearch.getCertificateTypeId()) {
                // try the certificate types in this order
                int[] certificateTypes = {2, 1, 4};
                for (int i = 0; i < 3; i++) {
                    UserCertificate userCertificateHlp = new UserCertificate();
                    userCertificateHlp.setCertificate(userCertificateSearch.getCertificate());
                    userCertificateHlp.setCertificateTypeId((long) certificateTypes[i]);
                    CertificateUtil.populate(userCertificateHlp);
                    // The bytes are cleared after populate so the search matches on the derived
                    // fields rather than on the certificate content.
                    userCertificateHlp.setCertificate(null);
                    userCertificateList = new UserCertificateBL(requestContext, daoConfig)
                                    .findMatching(userCertificateHlp, connection);
                    if (!userCertificateList.isEmpty()) {
                        if (userCertificateList.size() > 1) {
                            Logger.debug("Found more than one user with given certificate. "
                                   + "You may want to specify the certficate type.");
                        }
                        break;
                    }
                }

            } else {

                if (null != userCertificateSearch.getCertificate()) {
                    Logger.trace("Found certificate.");
                    CertificateUtil.populate(userCertificateSearch);
                    // search by hash only
                    userCertificateSearch.setCertificate(null);
                }

                userCertificateList = new UserCertificateBL(requestContext, daoConfig)
                                .findMatching(userCertificateSearch, connection);
            }
            if (null == userCertificateList || userCertificateList.isEmpty()) {
                Logger.debug("UserID search: No user with specified user certficate data found.");
                return null;
            }
            Logger.debug("Found " + userCertificateList.size() + " certificate(s) "
                    + "with given user certificate data.");

            // Linked user IDs of this org are collected for every matching certificate hash, then
            // intersected with the status result when step 4 ran; the result replaces
            // userStatusBodies.
            List userIdIdList = new ArrayList<>();
            UserCrtBelongsToDao userCrtBelongsToDao = new UserCrtBelongsToDao(requestContext, daoConfig);
            Iterator iterator = userCertificateList.iterator();
            while (iterator.hasNext()) {
                List users = userCrtBelongsToDao.findUserIdsByHash(
                        ((UserCertificate) iterator.next()).getHashCertificate(),
                        connection);
                for (Iterator iterator2 = users.iterator(); iterator2.hasNext();) {
                    UserId userId = (UserId) iterator2.next();
                    if (userId.getOrgId().intValue() == orgIdInt) {
                        userIdIdList.add(userId);
                        Logger.trace("UserID " + userId + " matches given user "
                                + "certificate data.");
                    }
                }
            }

            // intersect with the status result
            HashMap certificateUserIdsHashMap = new HashMap<>();
            iterator = userIdIdList.iterator();
            while (iterator.hasNext()) {
                UserId userId = (UserId) iterator.next();
                Long userIdIdInt = userId.getId();
                if (null != userStatusBodies && !userStatusBodies.containsKey(userIdIdInt))
                    continue;
                certificateUserIdsHashMap.put(userIdIdInt, userId);
            }

            userStatusBodies = certificateUserIdsHashMap;
        }

        // Only user ID criteria were given
        if (!bLimitedByPersonData && !bLimitedByContact && typeContentCount < 1 && null != userStatusBodies) {
            // With only status or certificate criteria the user IDs are returned directly; this is
            // the only result path that needs no person match.
            return (UserId[]) userStatusBodies.values().toArray(new UserId[0]);
        }

        // Here person, contact or extended data criteria were given, so a person set must exist; a
        // missing or empty set yields null.
        if (null == resultPersonIds) {
            Logger.debug("UserID search: Could not find any user with given personal data fields.");
            return null;
        }
        if (resultPersonIds.isEmpty()) {
            Logger.debug("UserID search: No users with specified data found.");
            return null;
        }

        // Collect the user Ids of the found persons which also match the other criteria
        List foundUserIds = new ArrayList<>();
        // Each remaining person is mapped to its user IDs in the org, filtered by the status or
        // certificate result when present. Example: Nachname=Muster and Status=active finds
        // persons p1 and p2 and active user IDs u1 and u7, and returns only those user IDs of p1
        // and p2 that are u1 or u7.
        Collection personEntries = resultPersonIds.values();
        Iterator iterator = personEntries.iterator();
        while (iterator.hasNext()) {
            Person hlpPerson = (Person) iterator.next();
            UserId userId2 = new UserId();
            userId2.setPersonId(hlpPerson.getId());
            List userIdList = findMatching(userId2, connection);
            for (Iterator iterator2 = userIdList.iterator(); iterator2.hasNext();){
                UserId hlpUserId = (UserId) iterator2.next();

                Long orgIdHlp = hlpUserId.getOrgId();
                if (null != orgIdHlp && orgIdHlp.intValue() == orgIdInt
                        && (null == userStatusBodies || userStatusBodies.containsKey(hlpUserId.getId()))) {
                    hlpUserId.setPerson(hlpPerson);
                    foundUserIds.add(hlpUserId);
                }
            }
        }
        return (UserId[]) foundUserIds.toArray(new UserId[0]);
    }

    //-------------------------------------------------------

    public Long getCountryId(String countryName, Connection connection)
            throws ServiceException
    {
        // Resolves a country text to its id by exact, case-sensitive lookup: first the name, then
        // shortName2, then shortName3. Null or empty input returns null, and a miss in all three
        // throws. Example: a value matching no name but a shortName2 resolves on the second try,
        // with a debug line for the miss.
        if (StringUtil.isNullOrEmpty(countryName))
            return null;

        if (null == countryIdsByName) {
            CountryDao countryDao = new CountryDao(requestContext, daoConfig);
            Country country = new Country();
            List countryList;
            try {
                // One query loads the whole Country table into the three maps, which then stay
                // cached for this instance.
                countryList = countryDao.findMatching(country, connection);
            } catch(SQLException e) {
                throw new ServiceException("Could not get country list from database: " + e);
            }
            if (!countryList.isEmpty()) {
                countryIdsByName = new HashMap<>();
                countryIdsByShortName2 = new HashMap<>();
                countryIdsByShortName3 = new HashMap<>();

                for (Iterator iterator = countryList.iterator(); iterator.hasNext();) {
                    country = (Country) iterator.next();
                    Long id = country.getId();
                    countryIdsByName.put(country.getName(), id);
                    countryIdsByShortName2.put(country.getShortName2(), id);
                    countryIdsByShortName3.put(country.getShortName3(), id);
                }
            }
        }

        Long countryIdInt = null == countryIdsByName ? null : countryIdsByName.get(countryName);
        if (countryIdInt == null) {
            Logger.debug("Country '" + countryName + "' not found as name. Check shortName2.");
            countryIdInt = null == countryIdsByShortName2 ? null : countryIdsByShortName2.get(countryName);
        }
        if (countryIdInt == null) {
            Logger.debug("Country '" + countryName + "' not found as name or shortName2. Check shortName3.");
            countryIdInt = null == countryIdsByShortName3 ? null : countryIdsByShortName3.get(countryName);
        }
        if (null == countryIdInt)
            throw new ServiceException("Country '" + countryName + "' is not listed in database.");

        return countryIdInt;
    }

    /**
     * Looks up a PersonDataType id by description from a per-instance cache loaded on the first
     * call. Returns null for unknown names or when the table is empty. The five address names map
     * to -1, so they resolve to a non-null id.
     */
    private final Long getPersonDataTypeId(String aName, Connection connection)
        throws SQLException
    {
        if (null == personDataTypeIdsByDescription) {
            PersonDataTypeDao personDataTypeDao =
                    new PersonDataTypeDao(requestContext, daoConfig);
            List personDateTypeList = personDataTypeDao.findMatching(new PersonDataType(), connection);
            if (!personDateTypeList.isEmpty()) {

                // the personal data field names are stored as description
                personDataTypeIdsByDescription = new HashMap<>();
                for (Iterator iterator = personDateTypeList.iterator(); iterator.hasNext();) {
                    PersonDataType personDataType = (PersonDataType) iterator.next();
                    String desc = personDataType.getDescription();
                    Long itemId = personDataType.getId();
                    personDataTypeIdsByDescription.put(desc, itemId);
                }

                // address fields are stored in the contact
                Long minusOneInt = -1L;
                // Added after the table rows, so these -1 entries replace any table row with the
                // same description.
                personDataTypeIdsByDescription.put("Strasse", minusOneInt);
                personDataTypeIdsByDescription.put("Hausnummer", minusOneInt);
                personDataTypeIdsByDescription.put("Postleitzahl", minusOneInt);
                personDataTypeIdsByDescription.put("Ort", minusOneInt);
                personDataTypeIdsByDescription.put("Land", minusOneInt);
            }
        }

        if (null != personDataTypeIdsByDescription)
            return personDataTypeIdsByDescription.get(aName);
        return null;
    }


    /**
     * Registers this call's connection as the ServiceLocator's Connection before asking
     * UserConfigService for the org's config, so the lookup runs with this connection registered.
     * A RestException becomes a ServiceException.
     */
    private final UserConfig loadUserConfig(Long orgIdInt, Connection connection)
            throws ServiceException, SQLException
    {
        try {
            ServiceLocator.getInstance().register(Connection.class, connection);
            return ServiceLocator.getInstance().getService(UserConfigService.class).getUserConfig(orgIdInt);
        } catch(RestException e) {
            throw new ServiceException(e.getMessage(), e);
        }
    }

    //-------------------------------------------------------

    public DeleteUserIdResponse deleteUserId(
            UserIdDeleteParams params,
            Connection connection)
            throws SQLException, ServiceException, DatabaseException
    {
        // Request wrapper: status 105 for a missing request or id, otherwise deleteUserIdData
        // including history rows, then status 0.
        DeleteUserIdResponse reply = new DeleteUserIdResponse();
        if (null == params) {
            reply.setStatusCode(105);
            reply.setStatusMsg("missing object welroren.secpki.bo.ReqDeleteUserId in request");
            return reply;
        }

        Integer userIdId = params.getUserIdId();

        if (null == userIdId) {
            reply.setStatusCode(105);
            reply.setStatusMsg("missing request data: UserIdId missing");
            return reply;
        }

        deleteUserIdData(Long.valueOf(userIdId.longValue()), true, connection);

        reply.setStatusCode(0);
        reply.setStatusMsg("OK");
        return reply;
    }


    /**
     * Deletes all user data for given userIdId.
     *
     * @param userIdId UserIdID of the user to be deleted
     * @param includeHistoryData true, if all user related entries in history tables should be deleted.
     * @param connection database connection
     * @throws SQLException database related exception
     * @throws ServiceException error interpreting data of user to delete
     * @throws DatabaseException concurrent access on data of deleted user
     */
    public void deleteUserIdData(
            @NotNull Long userIdId,
            boolean includeHistoryData,
            Connection connection)
            throws SQLException, ServiceException, DatabaseException {

        // The user is loaded with details before anything is deleted because later steps need its
        // org id and person id. History goes first, workflow errors are wrapped with the user id,
        // and the UserId row and person are removed last, after the rows that refer to them.
        Objects.requireNonNull(userIdId, "Cannot process deletion of UserID. Given userIDID is null.");

        UserId userId = getUserIdWithDetails(userIdId, connection);

        deleteHistoryData(userIdId, includeHistoryData, connection);

        try {
            deleteWorkflowData(userId, includeHistoryData, connection);
        } catch(ServiceException|SQLException|RestException e) {
            throw new ServiceException("Cannot process deletion of workflow related "
                    + "data for UserID with UserIDID '" + userIdId + "'.", e);
        }

        deleteStatusData(userIdId, userId.getOrgId(), connection);

        deleteRelatedData(userIdId, connection);
        DaoFactory.getDao(PinDao.class).deletePin(userIdId, connection);

        deleteIdentificationData(userIdId, userId.getOrgId(), connection);
        deleteContactData(userIdId, connection);
        deletePortalData(userIdId, userId.getOrgId(), connection);
        deletePersonOfUser(userId, connection);
    }

    /**
     * Delete all workflow/portfolio related data of given user.
     *
     * @param userId user to be deleted
     * @param includeHistoryData true, if all user related entries in history tables should be deleted.
     * @param connection database connection
     * @throws ServiceException error interpreting user data
     * @throws SQLException database related exception
     */
    private final void deleteWorkflowData(@NotNull UserId userId, boolean includeHistoryData, Connection connection)
            throws ServiceException, SQLException, RestException, DatabaseException {

        Objects.requireNonNull(userId, "Cannot process deletion of workflow related data for UserID. Given userID is null.");
        Long userIdId = userId.getId();
        Long orgId = userId.getOrgId();
        // The workflow configuration is per org, so the deletion flags consulted below follow the
        // user's org. The set handed to deleteWorkflowPortfolios only collects ids inside that
        // call and is not read here afterwards.
        WorkflowConf conf = ServiceLocator.getInstance().getService(WorkflowConfService.class).getConfig(orgId);

        // delete finished portfolios referencing the user
        deleteWorkflowPortfolios(userIdId, conf, new HashSet<>(), connection);

        // get all step signers of the user
        WflPfStepSigner stepSigner = new WflPfStepSigner();
        stepSigner.setUserIdId(userIdId);
        // Step signers are read before handleWorkflowReferences, which may turn them into
        // placeholders, after which a query by userIdId would no longer find them.
        List stepSigners = DaoFactory.getDao(PortfolioStepSignerDao.class).findMatching(stepSigner, connection);
        // remove all references to the user id from workflows
        handleWorkflowReferences(userIdId, conf, connection);
        // Each portfolio step the user signed is passed to WorkflowService.processStep again, with
        // a StepHolder holding only that step.
        for (WflPfStepSigner signerToDelete : (List<WflPfStepSigner>) stepSigners) {
            StepHolder criteriaHolder = new StepHolder();
            WorkflPortfolio pfToDelete = DaoFactory.getDao(PortfolioMapper.class).getPortfolio(signerToDelete.getPortfolioId(), connection);
            WorkflPfStep stepToDelete = DaoFactory.getDao(WorkflPfStepMapper.class).findStepById(signerToDelete.getWorkflPfStepId(), connection);
            criteriaHolder.setStep(stepToDelete);
            ServiceLocator.getInstance().getService(WorkflowService.class).processStep(pfToDelete, stepToDelete, criteriaHolder);
        }
        deleteArchivePortfolios(userIdId, connection);
    }

    /**
     * Deletes the finished portfolios referencing the given user if the property
     * 'secSignIDDeletion_forceDeleteFinished' is set.
     *
     * @param userId id of user which is about to be deleted
     * @param conf corresponding workflow configuration
     * @param portfoliosToBeDeleted set to collect the referencing portfolio ids
     * @param connection database connection
     * @throws ServiceException error interpreting data
     * @throws SQLException database related exception
     */
    private static void deleteWorkflowPortfolios(@NotNull Long userId, @NotNull WorkflowConf conf,
                                                 @NotNull Set<Long> portfoliosToBeDeleted, Connection connection) throws ServiceException, SQLException {

        // Does nothing unless secSignIDDeletion_forceDeleteFinished is set. Otherwise gathers the
        // ids of portfolios where the user observes, manages or signs, and deletes those that
        // still exist and have a finished status; running portfolios are kept.
        Objects.requireNonNull(userId, "Cannot delete workflows referencing given UserIDID. Given UserIDID must not be null.");
        Objects.requireNonNull(conf, "Cannot delete workflows referencing given UserIDID. Given WorkflowConfig must not be null.");
        Objects.requireNonNull(portfoliosToBeDeleted, "Cannot delete workflows referencing given UserIDID. " +
                "Given portfoliosToBeDeleted list must not be null.");
        if (!conf.getBooleanValue("secSignIDDeletion_forceDeleteFinished")) {
            return;
        }

        PortfolioMapper portfolioDao = DaoFactory.getDao(PortfolioMapper.class);

        // get all PortfolioIds where the user id is a signer/observer/manager
        portfoliosToBeDeleted.addAll(DaoFactory.getDao(WorkflPfObserverDao.class).findPortfolioIdsByUserId(userId, connection));
        portfoliosToBeDeleted.addAll(DaoFactory.getDao(PfManagerService.class).getPortfolioIdsByUserId(userId, connection));
        portfoliosToBeDeleted.addAll(DaoFactory.getDao(PortfolioStepSignerDao.class).getPortfolioIdsByUserId(userId, connection));

        // only finished portfolios are deleted
        Set<Long> portfoliosTbd = new HashSet<>();
        for (Long pfId : portfoliosToBeDeleted) {
            WorkflPortfolio portfolio = portfolioDao.getPortfolio(pfId, connection);
            if (portfolio != null && WorkflPfStatusDao.isFinished(portfolio.getStatus().intValue())) {
                portfoliosTbd.add(pfId);
            }
        }

        for (Long pfToDelete : portfoliosTbd) {
            portfolioDao.deletePortfolio(pfToDelete, connection);
        }
    }

    /**
     * Removes all workflow related references to given user id.
     *
     * @param userId id of user about to be deleted
     * @param conf corresponding workflow configuration
     * @param connection open database connection
     * @throws ServiceException error interpreting data
     * @throws SQLException database related exception
     */
    private static void handleWorkflowReferences(@NotNull Long userId, @NotNull WorkflowConf conf, Connection connection)
            throws ServiceException, SQLException, DatabaseException, RestException {

        // Clears the user from access, admin, observer and manager tables on both workflow and
        // portfolio level, then handles signer rows by configuration: setPlaceholders replaces
        // them with placeholders and takes precedence; otherwise forceDeleteReferences processes
        // running portfolios; with neither flag, signer rows are left as they are.
        Objects.requireNonNull(userId, "Cannot handle references of UserID deletion. Given ID must not be null.");
        Objects.requireNonNull(conf, "Cannot handle references of UserID deletion. Given WorkflowConfig must not be null.");
        DaoFactory.getDao(WorkflAccessDao.class).clearReferences(userId, "userIdId", true, connection);
        DaoFactory.getDao(WorkflAdminDao.class).clearReferences(userId, "userIdId", true, connection);
        DaoFactory.getDao(WorkflowObserverDao.class).clearObserverReference(userId, "userIdId", true, connection);
        DaoFactory.getDao(WorkflPfObserverDao.class).clearReferences(userId, "userIdId", true, connection);
        DaoFactory.getDao(WorkflowManagerDao.class).clearManagerReference(userId, "userIdId", true, connection);
        DaoFactory.getDao(PfManagerService.class).clearManagerReference(userId, "userIdId", true, connection);

        if (conf.getBooleanValue("secSignIDDeletion_setPlaceholders")) {
            // replace the signer references with placeholders
            Logger.info("Trying to replace UserID with ID " + userId + " in WflPfStepSigner with placeholders.");
            DaoFactory.getDao(PortfolioStepSignerDao.class).convertUserSignersToPlaceholders(userId, connection);
            Logger.info("Trying to replace UserID with ID " + userId + " in WorkflStepSigner with placeholders.");
            DaoFactory.getDao(WorkflStepSignerDao.class).replaceUserSignersWithPlaceholders(userId, connection);
        } else if (conf.getBooleanValue("secSignIDDeletion_forceDeleteReferences")) {
            processWorkflowsForDeletion(userId, conf, connection);
        }
    }

    /**
     * Handles running portfolios in which the given user is the last signer of the
     * only unfinished step: replaces the signer with a placeholder and / or cancels the portfolio.
     *
     * @param userId id of the user about to be deleted
     * @param conf corresponding workflow configuration
     * @param connection open database connection
     * @throws SQLException if loading data from database fails
     * @throws ServiceException error interpreting data of user
     */
    private static void processWorkflowsForDeletion(@NotNull Long userId,
                                                    @NotNull WorkflowConf conf,
                                                    Connection connection)
            throws SQLException, ServiceException, DatabaseException, RestException {
        // For each portfolio where the user is a step signer, acts only when exactly one step is
        // unfinished and the user is the last signer listed for that step. Example: steps
        // finished, finished, open with open-step signers [A, user] are handled, while signers
        // [user, A] are skipped. A null finished flag counts as unfinished.
        Objects.requireNonNull(userId, "Cannot process workflows for UserID deletion. Given ID must not be null.");
        Objects.requireNonNull(conf, "Cannot process workflows for UserID deletion. Given WorkflowConfig must not be null.");

        PortfolioStepSignerDao pfSignerDao = DaoFactory.getDao(PortfolioStepSignerDao.class);
        WorkflPfStepMapper pfStepDao = DaoFactory.getDao(WorkflPfStepMapper.class);
        // Copying into a HashSet removes duplicate portfolio ids, so a user signing several steps
        // of one portfolio is handled once.
        for (Long pfId : new HashSet<Long>(pfSignerDao.getPortfolioIdsByUserId(userId, connection))) {
            List<WorkflPfStep> pfSteps = pfStepDao.findByPortfolioId(pfId, connection);
            if (pfSteps != null && !pfSteps.isEmpty()) {
                // steps which are not completed yet
                List<WorkflPfStep> unsignedSteps =
                        pfSteps.stream().filter(step -> !Boolean.TRUE.equals(step.getFinished())).collect(Collectors.toList());
                if (unsignedSteps.size() != 1) {
                    continue;
                }
                WorkflPfStep lastActiveStep = unsignedSteps.get(0);
                List<WflPfStepSigner> stepSigners = ServiceLocator.getInstance().getService(WorkflowStepSignerService.class).getStepSigners(lastActiveStep.getId());
                if (!stepSigners.isEmpty()) {
                    WflPfStepSigner lastStepSigner = stepSigners.get(stepSigners.size() - 1);
                    if (lastStepSigner.getUserIdId().equals(userId)) {
                        // The two flags are independent: the last signer can be made a
                        // placeholder, the portfolio cancelled, both, or neither.
                        if (conf.getBooleanValue("secSignIDDeletion_forceDeleteLastSignerPlaceholder")) {
                            Logger.info("Trying to replace last StepSigner with ID '" + lastStepSigner.getId() + "' with placeholder.");
                            pfSignerDao.convertSignerToPlaceholder(lastStepSigner.getId(), connection);
                        }
                        if (conf.getBooleanValue("secSignIDDeletion_forceDeleteLastSignerCancel")) {
                            Logger.info("Trying to cancel portfolio with ID '" + pfId + "' due to deletion of referenced UserID with ID '" + userId + "'.");
                            WorkflPortfolio pfToDelete = DaoFactory.getDao(PortfolioMapper.class).getPortfolio(pfId, connection);
                            // Cancellation records a step history task with the refused status and
                            // the fixed code passed here, under the last signer's name.
                            WorkflowTask task = WorkflowTask.create(pfToDelete, WorkflPfStatusDao.REFUSED, "94000112");
                            task.setSignerName(lastStepSigner.getSignerName());
                            ServiceLocator.getInstance().getService(PortfolioService.class).recordStepHistory(pfToDelete, lastActiveStep, task);
                        }
                    }
                }
            }
        }
    }


    /**
     * Deletes the user ID row and the person of the user.
     *
     * @param userId user which should be deleted
     * @param connection active database connection
     */
    private final void deletePersonOfUser(@NotNull UserId userId, Connection connection)
    throws ServiceException, SQLException
    {
        // Removes the UserId row by id and then, if the user had a person, the person with its
        // extended data, contacts and shadows via deletePerson.
        Objects.requireNonNull(userId, "Cannot process deletion of UserID and Person. Given userID is null.");
        UserId userIdHlp = new UserId();
        userIdHlp.setId(userId.getId());
        Logger.debug("Deleting userID with userIDID '" + userId.getId() + "...");
        deleteMatching(userIdHlp, connection);

        if (null != userId.getPersonId()) {
            deletePerson(userId.getPersonId(), userId.getOrgId(), connection);
        }
    }

    /**
     * Deletes all rows related to portal data of user specified by id.
     *
     * @param userIdId id of user to be deleted
     * @param orgId id of the organization the user belongs to
     * @param connection active database connection
     */
    private final void deletePortalData(@NotNull Long userIdId, @NotNull Long orgId, Connection connection)
            throws ServiceException, SQLException
    {

        // Deletes timestamp quota and user settings locally, then asks PortalUserService to delete
        // its data for the user and org; a RestException becomes a ServiceException.
        Objects.requireNonNull(userIdId, "Cannot process deletion of portal related data for UserID. Given userIDID is null.");
        Objects.requireNonNull(orgId, "Cannot process deletion of portal related data for UserID. Given orgID is null.");
        deleteTimestampQuota(userIdId, connection);

        UserSetting userSetting = new UserSetting();
        userSetting.setUserIdId(userIdId);
        long deletedSettings = new UserSettingDao(requestContext, daoConfig).deleteMatching(userSetting, connection);
        Logger.debug("Removed " + deletedSettings + " entries from UserSetting table in order to delete "
            + "userIDID '" + userIdId + '\'');

        try {
            ServiceLocator.getInstance().getService(PortalUserService.class).deleteUserData(userIdId, orgId);
        } catch (RestException e) {
            throw new ServiceException(e.getMessage(), e);
        }
    }

    /**
     * Deletes all rows related to identification data of the user.
     *
     * @param userIdId id of user to be deleted
     * @param orgId id of the organization the user belongs to
     * @param connection active database connection
     */
    private final void deleteIdentificationData(@NotNull Long userIdId, @NotNull Long orgId, Connection connection)
            throws SQLException, ServiceException
    {

        // Removes TLS sessions, the ID profile with its shadows, changes and signature images, the
        // identified-user record via IdentifiedUserService, and remote signature provider
        // accounts.
        Objects.requireNonNull(userIdId, "Cannot process deletion of identification related data for UserID. Given userIDID is null.");
        Objects.requireNonNull(orgId, "Cannot process deletion of identification related data for UserID. Given orgID is null.");

        TLSSession tlsSession = new TLSSession();
        tlsSession.setUserIdId(userIdId);
        long deletedTlsSessions = DaoFactory.getDao(TlsSessionDao.class).deleteMatching(tlsSession, connection);
        Logger.debug("Removed " + deletedTlsSessions + " entries from TLSSession table in order to delete "
            + "userIDID '" + userIdId + '\'');

        deleteIdProfile(userIdId, orgId, connection);

        deleteIdentifiedUser(orgId, userIdId);

        deleteRemSigProvAccnt(userIdId, connection);
    }

    /**
     * Deletes contact related data of given user.
     *
     * @param userIdId user id associated with given user
     * @param connection database connection
     */
    private static void deleteContactData(@NotNull Long userIdId, Connection connection) throws ServiceException, SQLException {
        // Deletes e-mail sign user links and SecSignature rows of the user, then converts the
        // user's contact directory entries to external contacts instead of deleting them.
        Objects.requireNonNull(userIdId, "Cannot process deletion of contact related data for UserID. Given userIDID is null.");
        EmailSignUserId emailSignUserId = new EmailSignUserId();
        emailSignUserId.setSignUserIdId(userIdId);
        long deletedEmailSignUserIds = DaoFactory.getDao(EmailSignUserIdDao.class).deleteMatching(emailSignUserId, connection);
        Logger.debug("Removed " + deletedEmailSignUserIds + " entries from EmailSignUserId table in order to delete "
                + "userIDID '" + userIdId + '\'');

        SecSignature secSignature = new SecSignature();
        secSignature.setUserIdId(userIdId);
        long deletedSecSignatures = DaoFactory.getDao(SecPkiSigningClient.class).deleteMatching(secSignature, connection);
        Logger.debug("Removed " + deletedSecSignatures + " entries from SecSignature table in order to delete "
                + "userIDID '" + userIdId + '\'');

        convertContactDirectoryEntries(userIdId);
    }

    /**
     * Deletes soft key data and certificates of the given user.
     *
     * @param userIdId user to be deleted
     */
    private final void deleteRelatedData(@NotNull Long userIdId, Connection connection)
            throws ServiceException, SQLException
    {

        // Soft key CA certificates and soft sign units go first, then every linked certificate
        // through deleteUserCertificates.
        Objects.requireNonNull(userIdId, "Cannot process deletion of related data for UserID. Given userIDID is null.");
        deleteSoftKeyData(userIdId, connection);
        deleteUserCertificates(userIdId, connection);
    }


    /**
     * Deletes status, role and reminder data of the user.
     * @param userIdId  userId of the user to be deleted
     * @param orgId  orgId for the user to be deleted
     * @param connection database connection
     */
    private static void deleteStatusData(@NotNull Long userIdId, @NotNull Long orgId, Connection connection)
            throws ServiceException, SQLException
    {
        // Deletes status shadows for the user and org, then status rows, roles and reminders;
        // after this the user no longer counts in countActiveUserIds.
        Objects.requireNonNull(userIdId, "Cannot process deletion of related data for UserID. Given userIDID is null.");
        Objects.requireNonNull(orgId, "Cannot process deletion of related data for UserID. Given orgID is null.");

        long deletedShadowCount = DaoFactory.getDao(UserStatusShadowDao.class).deleteShadowsByUserIdAndOrgId(userIdId, orgId, connection);
        Logger.debug("Removed " + deletedShadowCount + " entries from UserStatusShadow table in order to delete "
                    + "userIDID '" + userIdId + '\'');

        UserStatus userStatus = new UserStatus();
        userStatus.setUserIdId(userIdId);
        long deletedStatusCount = DaoFactory.getDao(UserStatusService.class).deleteMatching(userStatus, connection);
        Logger.debug("Removed " + deletedStatusCount + " entries from UserStatus table in order to delete "
            + "userIDID '" + userIdId + '\'');

        UserRole userRole = new UserRole();
        userRole.setUserIdId(userIdId);
        long deletedUserRoleCount = DaoFactory.getDao(UserRoleDao.class).deleteMatching(userRole, connection);
        Logger.debug("Removed " + deletedUserRoleCount + " entries from UserRole table in order to delete "
                + "userIDID '" + userIdId + '\'');

        UserReminder userReminder = new UserReminder();
        userReminder.setUserIdId(userIdId);
        long deletedUserReminderCount = DaoFactory.getDao(UserReminderDao.class).deleteMatching(userReminder, connection);
        Logger.debug("Removed " + deletedUserReminderCount + " entries from UserReminder table in order to delete "
                + "userIDID '" + userIdId + '\'');
    }


    /**
     * Deletes or anonymizes the history data of the given user.
     *
     * @param userIdId id of the user about to be deleted
     * @param includeHistoryData true, if all user related entries in history tables should be deleted.
     * @param connection database connection
     */
    private final void deleteHistoryData(@NotNull Long userIdId, boolean includeHistoryData, Connection connection)
            throws  ServiceException, SQLException, DatabaseException
    {
        // Only remote signature, SMS and identity verification history honour includeHistoryData.
        // BBS export and user status history are always deleted, workflow history only loses its
        // user reference, and TransRelHstry rows are deleted by user id.
        Objects.requireNonNull(userIdId, "Cannot process deletion of history related data for UserID. Given userIDID is null.");

        deleteBbsExportHistory(userIdId, connection);
        deleteRemoteSigHistory(userIdId, includeHistoryData, connection);
        deleteSmsHistory(userIdId, includeHistoryData, connection);
        deleteIdentVerifyHistory(userIdId, includeHistoryData, connection);
        deleteUserStatusHistory(userIdId, connection);
        deleteWorkflowHistoryReferences(userIdId, connection);
        long deletedUserEntries = DaoFactory.getDao(TransRelHstryDao.class).deleteByUserId(userIdId, connection);
        Logger.debug("Removed " + deletedUserEntries + " entries from TransRelHstry table in order to delete "
                + "userIDID '" + userIdId + '\'');
    }

    /**
     * Deletes the ident verify history entries of given user id if requested
     * and clears the user fields of the remaining entries.
     *
     * @param userIdId id of the user about to be deleted
     * @param includeHistoryData true, if history should be deleted
     * @param connection database connection, to be closed by caller!
     */
    public void deleteIdentVerifyHistory(@NotNull Long userIdId, boolean includeHistoryData, Connection connection)
            throws ServiceException, SQLException, DatabaseException
    {
        // With includeHistoryData the rows are deleted first. clearUserFields runs in both cases,
        // so without the flag the rows stay with their user fields cleared.
        Objects.requireNonNull(userIdId, "Cannot delete Remote Signature History entries. Given userIDID must not be null.");

        IdentVerifyHstryService identVerifyHstryService = new IdentVerifyHstryService(requestContext, daoConfig);
        if(includeHistoryData) {
            IdentVerifyHstry ident = new IdentVerifyHstry();
            ident.setUserIdId(userIdId);
            long deletedIdentVerifyHstryCount = identVerifyHstryService.deleteMatching(ident, connection);
            Logger.debug("Removed " + deletedIdentVerifyHstryCount + " entries from IdentVerifyHstry table for UserIdId '"
                + userIdId + "'.");
        }
        identVerifyHstryService.clearUserFields(userIdId, connection);
    }

    /**
     * Deletes sms history entries of given user id or anonymizes them.
     *
     * @param userIdId id of the user about to be deleted
     * @param includeHistoryData true, if history should be deleted. Otherwise anonymize data
     * @param connection database connection, to be closed by caller!
     */
    public void deleteSmsHistory(@NotNull Long userIdId, boolean includeHistoryData, Connection connection)
    throws ServiceException, SQLException, DatabaseException {
        // Either deletes the user's SMS history rows or, without includeHistoryData, keeps them
        // and clears their user fields; never both.
        Objects.requireNonNull(userIdId, "Cannot delete Remote Signature History entries. Given userIDID must not be null.");

        SmsHistoryDao smsHistoryDao = new SmsHistoryDao(requestContext, daoConfig);
        if(includeHistoryData){
            SmsHistory smsHstry = new SmsHistory();
            smsHstry.setUserIdId(userIdId);
            long deletedSmsHistoryEntries = smsHistoryDao.deleteMatching(smsHstry, connection);
            Logger.debug("Removed " + deletedSmsHistoryEntries + " entries from SmsHistory table for UserIdId '"
                    + userIdId + "'");
            return;
        }
        // anonymize sms records
        smsHistoryDao.clearUserFields(userIdId, connection);
    }

    /**
     * Deletes remote signature history entries of given user id or anonymizes them.
     *
     * @param userIdId id of the user about to be deleted
     * @param includeHistoryData true, if history should be deleted. Otherwise anonymize data
     * @param connection database connection, to be closed by caller!
     */
    public void deleteRemoteSigHistory(@NotNull Long userIdId, boolean includeHistoryData, Connection connection)
            throws ServiceException, SQLException, DatabaseException {
        // Same either-or as deleteSmsHistory: delete with includeHistoryData, otherwise
        // removeUserFields keeps the rows without their user data.
        Objects.requireNonNull(userIdId, "Cannot delete Remote Signature History entries. Given userIDID must not be null.");

        RemoteSigHstryService remoteSigHstryService = new RemoteSigHstryService(requestContext, daoConfig);
        if(includeHistoryData){
            RemoteSigHstry remoteSig = new RemoteSigHstry();
            remoteSig.setUserIdId(userIdId);
            long deletedRemoteSigHistoryCount = remoteSigHstryService.deleteMatching(remoteSig, connection);
            Logger.debug("Removed " + deletedRemoteSigHistoryCount + " entries from RemoteSigHstry table for UserIDID '"
                    + userIdId + "'.");
            return;
        }
        remoteSigHstryService.removeUserFields(userIdId, connection);
    }


    /**
     * Deletes all BBSExportHstry entries of the given user.
     * @param userIdId id of the user about to be deleted
     * @param connection database connection
     */
    public void deleteBbsExportHistory(Long userIdId, Connection connection)
    throws ServiceException, SQLException {
        // Deletes every BBSExportHstry row with this userIdId, whatever includeHistoryData says in
        // the caller.
        BbsExportHstryDao bbsExportHstryDao = new BbsExportHstryDao(requestContext, daoConfig);
        BBSExportHstry bbsExportHstry = new BBSExportHstry();
        bbsExportHstry.setUserIdId(userIdId);
        long deletedEntries = bbsExportHstryDao.deleteMatching(bbsExportHstry, connection);
        Logger.debug("Removed " + deletedEntries + " entries from BBSExportHstry table for UserIdId '"
                + userIdId + "'");
    }

    /**
     * Deletes all entries in the user status history table for the given user id.
     * @param userIdId id of the user about to be deleted
     * @param connection database connection
     */
    public void deleteUserStatusHistory(Long userIdId, Connection connection)
    throws ServiceException, SQLException {
        // Deletes the status change history; deleteStatusData later removes the current status
        // rows.
        UserStatusHistoryMapper userStatusHistoryDao = new UserStatusHistoryMapper(requestContext, daoConfig);
        UserStatusHistory statusHistory = new UserStatusHistory();
        statusHistory.setUserIdId(userIdId);
        long deletedEntries = userStatusHistoryDao.deleteMatching(statusHistory, connection);
        Logger.debug("Removed " + deletedEntries + " entries from UserStatusHistory table for UserIdId '"
                + userIdId + "'");
    }

    /**
     * Removes references to the given user in workflow history entries.
     *
     * @param userIdId id of user about to be deleted
     * @param connection open database connection
     */
    public void deleteWorkflowHistoryReferences(@NotNull Long userIdId, Connection connection)
    throws ServiceException, SQLException, DatabaseException
    {
        Objects.requireNonNull(userIdId, "Cannot remove WorkflowHistory references for UserID. Given userIDID must not be null.");

        // The rows are kept. Matching on userIdId, the update writes NULL into that column because
        // it is named in setNullAttributes.
        WorkflowHistory whMatching = new WorkflowHistory();
        whMatching.setUserIdId(userIdId);
        WorkflowHistory whNewFields = new WorkflowHistory();
        whNewFields.setUserIdId((Long) null);
        whNewFields.setNullAttributes(new String[] {"userIdId"});
        long updatedEntries = DaoFactory.getDao(WorkflowHistoryMapper.class).updateMatching(whNewFields, whMatching, connection);
        Logger.debug("Removed " + updatedEntries + " references from WorkflowHistory table for UserIDID '"
                + userIdId + "'.");
    }

    /**
     * Deletes all RemSigProvAccnt table entries for given user
     * @param userIdId user for which information should be deleted
     * @param connection database connection
     */
    public void deleteRemSigProvAccnt(Long userIdId, Connection connection)
    throws ServiceException, SQLException {
        RemSigProvAccntDao remSigProvAccntDao = new RemSigProvAccntDao(requestContext, daoConfig);
        RemSigProvAccnt remSigProvAccnt = new RemSigProvAccnt();
        remSigProvAccnt.setUserIdId(userIdId);
        long deletedEntries = remSigProvAccntDao.deleteMatching(remSigProvAccnt, connection);
        Logger.debug("Removed " + deletedEntries + " entries from RemSigProvAccnt table for UserIdId '"
                + userIdId + "'");
    }

    /**
     * Removes the identified-user data of this one user through IdentifiedUserService for the org,
     * passing a one-element set; a RestException becomes a ServiceException.
     */
    public void deleteIdentifiedUser(@NotNull Long orgIdInt, @NotNull Long userIdId)
    throws ServiceException {
        Objects.requireNonNull(orgIdInt, "deleteIdentifiedUser: orgId must not be null");
        Objects.requireNonNull(userIdId, "deleteIdentifiedUser: userIdId must not be null");
        try
        {
            ServiceLocator.getInstance().getService(IdentifiedUserService.class).deleteUserDataByUserIds(orgIdInt, Collections.singleton(userIdId));
        }
        catch (RestException e)
        {
            throw new ServiceException(
                    "Error while trying to delete IdentifiedUser for userIdId " + userIdId, e);
        }
    }

    /**
     * For every certificate link of the user, deletes the link and then the certificate row with
     * that hash, without checking whether other users still link to the certificate. Each count is
     * only logged.
     */
    public void deleteUserCertificates(Long userIdId, Connection connection)
    throws SQLException, ServiceException {
        UserCertificateBL userCertificateBl = new UserCertificateBL(requestContext, daoConfig);
        UserCrtBelongsToDao userCrtBelongsToDao = new UserCrtBelongsToDao(requestContext, daoConfig);

        // Get all certificate assignments of given user id
        UserCrtBelongsTo associationsMatching = new UserCrtBelongsTo();
        associationsMatching.setUserIdId(userIdId);
        List userCertificateBelongsToList = userCrtBelongsToDao.findMatching(associationsMatching, connection);

        if (userCertificateBelongsToList.isEmpty())
            Logger.debug("Did not find any certificates for userID "
                + userIdId);
        else {
            Logger.info("Deleting " + userCertificateBelongsToList.size()
                + " certificates of userID " + userIdId);
            for (Iterator iterator = userCertificateBelongsToList.iterator();
                iterator.hasNext();) {
                UserCrtBelongsTo userCrtBelongsTo = (UserCrtBelongsTo) iterator.next();

                // The link is deleted by hash plus user, the certificate by hash alone.
                UserCrtBelongsTo userCrtBelongsToHlp = new UserCrtBelongsTo();
                userCrtBelongsToHlp.setHashCertificate(userCrtBelongsTo.getHashCertificate());
                userCrtBelongsToHlp.setUserIdId(userCrtBelongsTo.getUserIdId());

                UserCertificate userCertificateHlp = new UserCertificate();
                userCertificateHlp.setId(userCrtBelongsTo.getHashCertificate());

                long count = userCrtBelongsToDao.deleteMatching(userCrtBelongsToHlp, connection);
                Logger.debug("Removed " + count + " UserCrtBelongsTo rows"
                        + " for hashCertificate " + userCrtBelongsTo.getHashCertificate());
                count = userCertificateBl.deleteMatching(userCertificateHlp, connection);
                Logger.debug("Removed " + count + " UserCertificate rows"
                        + " for hashCertificate " + userCrtBelongsTo.getHashCertificate());
            }
        }
    }

    /**
     * Deletes soft key CA certificates and soft sign units by userIdId; the counts are only
     * logged.
     */
    public void deleteSoftKeyData(Long userIdId, Connection connection)
    throws ServiceException, SQLException {
        SoftKeyCACertDao softKeyCACertDao = new SoftKeyCACertDao(requestContext, daoConfig);
        SoftSignUnitDao softSignUnitDao = new SoftSignUnitDao(requestContext, daoConfig);

        SoftKeyCACert softKeyCACertMatching = new SoftKeyCACert();
        softKeyCACertMatching.setUserIdId(userIdId);
        long deletedSoftKeyCaCerts = softKeyCACertDao.deleteMatching(softKeyCACertMatching,  connection);
        Logger.debug("Removed " + deletedSoftKeyCaCerts + " entries from SoftKeyCACert table for UserIdId '"
                + userIdId + "'");

        SoftSignUnit softSignUnitMatching = new SoftSignUnit();
        softSignUnitMatching.setUserIdId(userIdId);
        long deletedSoftSignUnits = softSignUnitDao.deleteMatching(softSignUnitMatching, connection);
        Logger.debug("Removed " + deletedSoftSignUnits + " entries from SoftSignUnit table for UserIdId '"
                + userIdId + "'");
    }

    /**
     * Deletes the workflow data of the given user.
     */
    public void deleteUserWorkflowData(
            Long userIdId,
            Connection connection)
            throws ServiceException, SQLException, DatabaseException, JoinException {

        // Deletes a user's workflow data outright, separately from the deleteWorkflowData path
        // used by deleteUserIdData. A null id throws ServiceException rather than
        // NullPointerException.
        if( userIdId == null )
        {
            throw new ServiceException("Cannot delete workflow data for userid. UserIdId is null." );
        }

        WorkflowHistoryMapper workflowHistoryDao = new WorkflowHistoryMapper(requestContext, daoConfig);
        WorkflNotesHistoryMapper workflNotesHistoryDao = new WorkflNotesHistoryMapper(requestContext, daoConfig);
        WorkflowDocHistoryDao workflowDocHistoryDao = new WorkflowDocHistoryDao(requestContext, daoConfig);
        WorkflowStepDao workflowStepDao = new WorkflowStepDao(requestContext, daoConfig);
        WorkflStepSignerDao workflStepSignerDao = new WorkflStepSignerDao(requestContext, daoConfig);
        PortfolioStepSignerDao wflPfStepSignerDao2 = new PortfolioStepSignerDao(requestContext, daoConfig);
        WorkflowManagerDao workflowManagerDao = new WorkflowManagerDao(requestContext, daoConfig);
        WorkflowObserverDao workflowObserverDao = new WorkflowObserverDao(requestContext, daoConfig);
        PfManagerService wflPfManagerDao = new PfManagerService(requestContext, daoConfig);
        WorkflPfObserverDao wflPfObserverDao = new WorkflPfObserverDao(requestContext, daoConfig);
        PfMetaDataService wflPfMetaDataDao = new PfMetaDataService(requestContext, daoConfig);

        // history entries of the user as nested select pattern
        WorkflowHistory workflowHistory1 = new WorkflowHistory();
        // With historyId set as select pattern, workflowHistory acts as a subquery for the history
        // ids of this user, which the next two deletes match through workflowHistoryId.
        workflowHistory1.setHistoryId(Long.valueOf(1L));

        WorkflowHistory workflowHistory = new WorkflowHistory();
        workflowHistory.setUserIdId(userIdId);
        workflowHistory.setSelectPattern(workflowHistory1);
        workflowHistory.setTableName("WorkflowHistory");

        // delete notes
        WorkflNotesHistory workflNotesHistory = new WorkflNotesHistory();
        // Notes and documents must go before the history rows, since their condition selects
        // history ids through the user's history rows and would match nothing once those are gone.
        workflNotesHistory.addCondition("workflowHistoryId", 12, workflowHistory);
        long deletedNotesHistories = workflNotesHistoryDao.deleteMatching(workflNotesHistory, connection );
        Logger.debug("Removed " + deletedNotesHistories + " entries from WorkflNotesHistory table for UserIdId'"
                + userIdId + "'");

        // delete documents
        WorkflDocHistory workflDocHistory = new WorkflDocHistory();
        workflDocHistory.addCondition("workflowHistoryId", 12, workflowHistory);
        long deletedDocHistories = workflowDocHistoryDao.deleteMatching(workflDocHistory, connection);
        Logger.debug("Removed " + deletedDocHistories + " entries from WorkflDocHistory table for UserIdId '"
                + userIdId + "'");

        // delete user related workflow history entries
        WorkflowHistory workflowHistory2 = new WorkflowHistory();
        workflowHistory2.setUserIdId(userIdId);
        long deletedHistories = workflowHistoryDao.deleteHistory(workflowHistory2, connection);
        Logger.debug("Removed " + deletedHistories + " entries from WorkflowHistory table for UserIdId '"
                + userIdId + "'");

        // delete step signer data and workflow steps

        WorkflStepSigner workflStepSigner = new WorkflStepSigner();
        workflStepSigner.setUserIdId( userIdId );
        List stepSignerList = workflStepSignerDao.findMatching(workflStepSigner, connection);

        // The workflow step of each signer row is deleted first, then the signer rows in one call.
        if (!stepSignerList.isEmpty()) {
            for (Iterator iterator = stepSignerList.iterator();
                 iterator.hasNext();) {
                WorkflStepSigner foundStepSigner = (WorkflStepSigner) iterator.next();
                workflowStepDao.deleteById( foundStepSigner.getWorkflowStepId(), connection);
            }
            long deletedStepSigners = workflStepSignerDao.deleteMatching(workflStepSigner, connection);
            Logger.debug("Removed " + deletedStepSigners + " entries from WorkflStepSigner table for UserIdId '"
                    + userIdId + "'");
        }

        // portfolio step signer data
        WorkflPfStepMapper workflPfStepDao = new WorkflPfStepMapper(requestContext, daoConfig);
        WflPfStepSigner wflPfStepSignerMatching = new WflPfStepSigner();
        wflPfStepSignerMatching.setUserIdId(userIdId);
        List stepSignersToCancel = wflPfStepSignerDao2.findMatching(wflPfStepSignerMatching, connection);

        if (!stepSignersToCancel.isEmpty()) {
            // distinct step ids
            Set stepIds = new HashSet<>();
            // Several signer rows may share a step, so step ids are de-duplicated before each step
            // is deleted once.
            for (WflPfStepSigner wflPfStepSigner : (List<WflPfStepSigner>) stepSignersToCancel) {
                stepIds.add(wflPfStepSigner.getWorkflPfStepId());
            }

            for (Long stepId : (Set<Long>) stepIds) {
                workflPfStepDao.deleteByStepId(stepId, connection);
            }
            long deletedUserStepLinks = wflPfStepSignerDao2.deleteMatching(wflPfStepSignerMatching, connection);
            Logger.debug(
                "Removed " + deletedUserStepLinks + " entries from WflPfStepSigner table for userIDID '"
                + userIdId + "'."
            );
        }

        // delete workflAccess
        WorkflAccess wflAccessMatching = new WorkflAccess();
        wflAccessMatching.setUserIdId( userIdId );
        long deletedWorkflAccesses = new WorkflAccessDao(requestContext, daoConfig).deleteMatching(wflAccessMatching, connection);
        Logger.debug("Removed " + deletedWorkflAccesses + " entries from WorkflAccess table for UserIdId '"
                + userIdId + "'");

        // delete workflAdmin
        WorkflAdmin wflAdminMatching = new WorkflAdmin();
        wflAdminMatching.setUserIdId( userIdId );
        long deletedAdmins = new WorkflAdminDao(requestContext, daoConfig).deleteMatching(wflAdminMatching, connection);
        Logger.debug("Removed " + deletedAdmins + " entries from WorkflAdmin table for UserIdId '" + userIdId + "'");

        // delete workflowManager
        WorkflowManager workflowManagerMatching = new WorkflowManager();
        workflowManagerMatching.setUserIdId( userIdId );
        long deletedManagers = workflowManagerDao.deleteMatching(workflowManagerMatching, connection);
        Logger.debug("Removed " + deletedManagers + " entries from WorkflowManager table for UserIdId '"
                + userIdId + "'");

        // delete workflowObserver
        WorkflowObserver workflowObserverMatching = new WorkflowObserver();
        workflowObserverMatching.setUserIdId( userIdId );
        long deletedObservers = workflowObserverDao.deleteMatching(workflowObserverMatching, connection);
        Logger.debug("Removed " + deletedObservers + " entries from WorkflowObserver table for UserIdId '"
                + userIdId + "'");

        // delete workflPfManager
        WorkflPfManager wflPfManagerMatching = new WorkflPfManager();
        wflPfManagerMatching.setUserIdId( userIdId );
        long deletedPfManagers = wflPfManagerDao.deleteMatching(wflPfManagerMatching, connection);
        Logger.debug("Removed " + deletedPfManagers + " entries from WorkflPfManager table for UserIdId '"
                + userIdId + "'");

        // delete workflPfObserver
        WorkflPfObserver wflPfObserverMatching = new WorkflPfObserver();
        wflPfObserverMatching.setUserIdId( userIdId );
        long deletedPfObservers = wflPfObserverDao.deleteMatching(wflPfObserverMatching, connection);
        Logger.debug("Removed " + deletedPfObservers + " entries from WorkflPfObserver table for UserIdId '"
                + userIdId + "'");

        // keep the meta data entries, only set the user id to null
        WorkflPfMetaData wflPfMetaDataMatching = new WorkflPfMetaData();
        wflPfMetaDataMatching.setUserIdId( userIdId );
        WorkflPfMetaData wflPfMetaDataNewFields = new WorkflPfMetaData();
        // setNullAttributes marks userIdId to be written as NULL for the matching rows.
        wflPfMetaDataNewFields.setNullAttributes("userIdId");
        long updatedPfMetaData = wflPfMetaDataDao.updateMatching( wflPfMetaDataNewFields, wflPfMetaDataMatching, connection);
        Logger.debug("Set userIdId to null for " + updatedPfMetaData + " entries from WorkflPfMetaData table for UserIdId '"
                + userIdId + "'");
    }

    /**
     * Deletes extended data, contact shadows and contacts via deleteExtPersonData, then person
     * shadows for the org, then the Person row itself.
     */
    public void deletePerson(Long personId, Long orgId, Connection connection)
            throws ServiceException, SQLException {

        Logger.info("Removing person with ID " + personId);

        deleteExtPersonData(personId, orgId, connection);

        PersonMapper personDao = new PersonMapper(requestContext, daoConfig);

        PersonShadowDao personShadowDao = new PersonShadowDao(requestContext, daoConfig);
        long deletedShadows = personShadowDao.deleteShadows(personId, orgId, connection);
        Logger.debug("Removed " + deletedShadows + " entries from PersonShadow table for personId '"
                + personId + "'");

        Person person = new Person();
        person.setId(personId);
        long deletedPersons = personDao.deleteMatching(person, connection);
        Logger.debug("Removed " + deletedPersons + " entries from Person table for personId '"
                + personId + "'");
    }

    /**
     * Deletes profile shadows for the org, the profile rows, recorded profile changes and
     * signature images of the user; the counts are only logged.
     */
    public void deleteIdProfile(Long userIdId, Long orgId, Connection connection)
            throws ServiceException, SQLException {

        IdProfileDao idProfileDao = new IdProfileDao(requestContext, daoConfig);

        long deletedProfileShadows = new ProfileShadowDao(requestContext, daoConfig).deleteShadows(userIdId, orgId, connection);
        Logger.debug("Removed " + deletedProfileShadows + " entries from IdProfileShadow table for UserIdId '"
                + userIdId + "'");

        IdProfile idProfile = new IdProfile();
        idProfile.setUserIdId(userIdId);
        long deletedIdProfiles = idProfileDao.deleteMatching(idProfile, connection);
        Logger.debug("Removed " + deletedIdProfiles + " entries from IdProfile table for UserIdId '" + userIdId + "'");

        long deletedProfileChanges = new AuditLogger(requestContext, daoConfig).deleteProfileChanges(userIdId, null, connection);
        Logger.debug("Removed " + deletedProfileChanges + " entries from ProfileChange table for UserIdId "
                + userIdId + "'");

        long deletedSigImages = new SigImgMapper(requestContext, daoConfig).deleteByUserId(userIdId, connection);
        Logger.debug("Removed " + deletedSigImages + " entries from SigImg table for UserIdId '" + userIdId + "'");
    }

    /**
     * Documents are deleted portfolio by portfolio before the portfolios, since the portfolio list
     * comes from listUserPortfolios and would be empty once the user's portfolios are gone.
     */
    private final void deleteArchivePortfolios(
            Long userIdId,
            Connection connection)
            throws SQLException, ServiceException {
        if( userIdId == null )
        {
            throw new ServiceException("Cannot delete archive portfolios. UserIdId is null." );
        }
        ArchivePortfolioManager archivePortfolioManager = new ArchivePortfolioManager(requestContext, daoConfig);
        ArchDocumentDao archDocumentDao = new ArchDocumentDao( requestContext, daoConfig);

        // delete the documents of all archive portfolios of the user
        List archivePortfolios = archivePortfolioManager.listUserPortfolios(userIdId, connection);
        long deletedArchDocuments = 0L;
        for (Iterator iterator = archivePortfolios.iterator();
             iterator.hasNext(); ) {
            ArchPortfolio archPortfolio = (ArchPortfolio) iterator.next();
            ArchDocument archDocument = new ArchDocument();
            archDocument.setArchPortfolioId( archPortfolio.getId() );
            deletedArchDocuments += archDocumentDao.deleteMatching(archDocument, connection);
        }
        Logger.debug("Removed " + deletedArchDocuments + " entries from ArchDocument table for UserIdId '"
                + userIdId + "'");

        // delete the portfolios of the user
        ArchPortfolio archPortfolio = new ArchPortfolio();
        archPortfolio.setUserIdId( userIdId );
        long deletedArchPortfolios = archivePortfolioManager.deleteMatching(archPortfolio, connection);
        Logger.debug("Removed " + deletedArchPortfolios + " entries from ArchPortfolio table for UserIdId '"
                + userIdId + "'");
    }

    private final void deleteTimestampQuota(
            Long userIdId,
            Connection connection)
            throws ServiceException, SQLException {
        TimestampQuotaDao timestampQuotaDao = new TimestampQuotaDao(requestContext, daoConfig);
        TimestampQuota quota = new TimestampQuota();
        quota.setUserIdId(userIdId);
        long deletedQuotaEntries = timestampQuotaDao.deleteMatching(quota, connection);
        Logger.debug("Removed " + deletedQuotaEntries + " entries from TimestampQuota table for UserIdId '"
                + userIdId + "'");
    }

    /**
     * Blanks the personal attributes of the user's ID profile and its shadows without deleting the
     * rows, unlike deleteIdProfile; the keys and every column not listed keep their values.
     */
    public void resetIdProfile(Long userIdId, Connection connection)
            throws DatabaseException, ServiceException, SQLException
    {
        // attributes of the ID profile which are reset to null
        String[] attributeNames = new String[]{
            "language",
            "title",
            "nobilityTitle",
            "firstName",
            "middleName",
            "lastName",
            "emailAddress",
            "birthDate",
            "birthPlace",
            "birthCountry",
            "nationality",
            "mobilPhoneNr",
            "landlineNr",
            "department",
            "companyName",
            "salutation",
            "mailSalutation",
            "address1",
            "address2",
            "co",
            "city",
            "state",
            "country",
            "zipCode",
            "signatureImage",
            "annotation",
            "securityQuestion",
            "securityQuAnswer",
            "iban"
        };

        IdProfileDao idProfileDao = new IdProfileDao(requestContext, daoConfig);
        ProfileShadowDao idProfileShadowDao = new ProfileShadowDao(requestContext, daoConfig);

        IdProfileShadow updateKey1 = new IdProfileShadow();
        updateKey1.setUserIdId(userIdId);
        IdProfileShadow updateRow1 = new IdProfileShadow();
        updateRow1.setUpdateNullAttributes( attributeNames );
        long changedShadowCount = idProfileShadowDao.updateMatching(updateRow1, updateKey1, connection);
        Logger.debug("Resetted " + changedShadowCount + " entries from IdProfileShadow table for UserIdId '"
                + userIdId + "'");

        IdProfile updateKey2 = new IdProfile();
        updateKey2.setUserIdId(userIdId);
        IdProfile updateRow2 = new IdProfile();
        updateRow2.setUpdateNullAttributes( attributeNames );
        long changedProfileCount =
                idProfileDao.updateMatching(updateRow2, updateKey2, connection);
        Logger.debug("Resetted " + changedProfileCount + " entries from IdProfile table for UserIdId '"
                + userIdId + "'");
    }

    /**
     * Besides extended data, which deleteExtData removes with allocOrgId, this also removes the
     * person's contact shadows for allocOrgId and all contact rows of the person.
     */
    public void deleteExtPersonData(
            Long personId,
            Long allocOrgId,
            Connection connection)
            throws ServiceException, SQLException {

        ExtPersonDataDao extPersonDataDao = new ExtPersonDataDao(requestContext, daoConfig);
        ExtPersonData extPersonData = new ExtPersonData();
        extPersonData.setPersonId(personId);
        long deletedExtData = extPersonDataDao.deleteExtData(extPersonData, allocOrgId, connection);
        Logger.debug("Removed " + deletedExtData + " entries from ExtPersonData table for personId '"
            + personId + "'");

        long deletedShadows = new ContactShadowDao(requestContext, daoConfig).deleteShadows(personId, allocOrgId, connection);
        Logger.debug("Removed " + deletedShadows + " entries from ContactShadow table for personId '"
            + personId + "'");

        ContactDao contactDao = new ContactDao(requestContext, daoConfig);
        Contact contactEntry = new Contact();
        contactEntry.setPersonId( personId );
        long deletedContactRows = contactDao.deleteMatching(contactEntry, connection);
        Logger.debug("Removed " + deletedContactRows + " entries from Contact table for personId '"
            + personId + "'");
    }

    /**
     * Converts the contact directory entries of the given user into external contacts.
     *
     * @param userIdId id of the user
     * @throws ServiceException in case of an internal error
     */
    private static void convertContactDirectoryEntries (Long userIdId) throws ServiceException {
        // Contact directory entries survive as external contacts; a RestException becomes a
        // ServiceException naming the user id.
        try {
            ServiceLocator.getInstance().getService(ContactDirectoryService.class).convertEntriesToExternal(userIdId, (String) null);
        }
        catch (RestException e) {
            throw new ServiceException("Could not convert contact directory entries "
                + "to external contacts for userIdId " + userIdId, e);
        }
    }

    /**
     * Gets the account name of a user (SecSign ID or PIN account).
     *
     * @param userIdId
     * @param connection
     * @return the SecSign ID or the external account name of the PIN account
     * @throws SQLException
     * @throws ServiceException
     */
    public String getUserAccountName(Long userIdId, Connection connection) throws SQLException, ServiceException {

        // Types 17 and 1 are looked up as a SecSignID row by userIdId, type 4 by its Pin's
        // external account name. Any other type, or a missing row, throws.
        UserId userId = findById(userIdId, connection);

        if (userId.getUserIdTypeId().longValue() != 17L && userId.getUserIdTypeId().longValue() != 1L) {
            if (userId.getUserIdTypeId().longValue() == 4L) {
                Pin pinAcc = new PinDao(requestContext, daoConfig).getPinByUserId(connection, userIdId);
                if (pinAcc == null) {
                    throw new ServiceException("No pin found for given useridid " + userIdId);
                }
                return pinAcc.getExtAccountName();
            }
            throw new ServiceException("Unsupported type of user for given useridid " + userIdId);
        }

        SecSignID secSignId = new PasswordService(requestContext, daoConfig).findByUserId(userIdId, connection);
        if (secSignId == null) {
            throw new ServiceException("No secsignid found for given useridid " + userIdId);
        }
        return secSignId.getUserName();
    }

    /**
     * Gets all SecSign ID users which have an associated SecSign ID.
     *
     * @param connection
     * @return the users or null if there are none
     */
    public UserId[] getSecSignIdUsers(Connection connection) throws SQLException, DatabaseException, JoinException {

        // Type 17 user IDs filtered by a condition against a SecSignId subquery whose select
        // pattern names userIdId. Returns null, not an empty array, when none match.
        UserId userId = new UserId();
        userId.setUserIdTypeId(17L);

        SecSignID requestedSsi = new SecSignID();
        SecSignID requestedSsi2 = new SecSignID();
        requestedSsi2.setUserIdId(Long.valueOf(1L));
        requestedSsi.setSelectPattern(requestedSsi2);
        requestedSsi.setTableName("SecSignId");

        // only users with an associated SecSign ID
        userId.addCondition("userIdId", 13, requestedSsi);

        List userIdList = findMatching(userId, connection);
        return userIdList.isEmpty() ? null : (UserId[]) userIdList.toArray(new UserId[0]);
    }

    /**
     * Search users having a given value in their person data fields.
     *
     * @param fieldContent
     * @param field type of person data field
     * @param orgId id of organization
     * @param connection
     * @return the matching users, an empty list for street address searches
     * @throws ServiceException
     */
    @NotNull
    public List<UserId> getUserIdsForExtPersonData(String fieldContent, int field, Long orgId, Connection connection) throws ServiceException
    {
        // Field codes 1 to 8 and 10 search Person columns (1 last name, 2 birth name, 3 birth date
        // as dd.MM.yyyy, 4 birth place, 5 nationality, 6 e-mail, 7 company, 8 department, 10 first
        // name); 9 returns an empty list; any other code is used as an ExtPersonData type id. The
        // pattern becomes a subquery for person ids that user IDs of the org must match.
        Objects.requireNonNull(fieldContent, "fieldContent is null in getUserIdsForExtPersonData for type " + field);
        Objects.requireNonNull(orgId, "orgId is null in getUserIdsForExtPersonData for type " + field);

        BusinessObject dataObjectPattern;

        if (field == 1 || field == 2 || field == 3 || field == 4 || field == 5
                || field == 6 || field == 7 || field == 8 || field == 10) {
            Person personObjectPattern = new Person();
            dataObjectPattern = personObjectPattern;
            Person person = new Person();
            person.setId(1L);
            personObjectPattern.setSelectPattern(person);
            personObjectPattern.setTableName("Person");

            switch (field) {
                case 1:
                    personObjectPattern.setLastName(fieldContent);
                    break;
                case 2:
                    personObjectPattern.setBirthFamilyName(fieldContent);
                    break;
                case 3:
                    try {
                        personObjectPattern.setBirthDate(
                                new SimpleDateFormat("dd.MM.yyyy").parse(fieldContent));
                    } catch (ParseException e) {
                        throw new ServiceException(
                            "Cannot search for users having the birth date '" + fieldContent
                                + "' because that is no valid date: " + e.getMessage(), e);
                    }
                    break;
                case 4:
                    personObjectPattern.setBirthPlace(fieldContent);
                    break;
                case 5:
                    personObjectPattern.setNationality(fieldContent);
                    break;
                case 6:
                    personObjectPattern.setEmail(fieldContent);
                    break;
                case 7:
                    personObjectPattern.setOrganizationName(fieldContent);
                    break;
                case 8:
                    personObjectPattern.setOrganizationUnit(fieldContent);
                    break;
                case 10:
                    personObjectPattern.setFirstName(fieldContent);
                    break;
                default:
                    break;
            }

        } else if (field == 9) {
            Logger.warn("UserID search with street address not implemented.");
            return Collections.emptyList();

        } else {
            ExtPersonData extPersonData = new ExtPersonData();
            extPersonData.setPersonDataTypeId((long) field);
            extPersonData.setContent(fieldContent);
            dataObjectPattern = extPersonData;
            ExtPersonData personDataForSelectList = new ExtPersonData();
            // The select pattern names personId on ExtPersonData, mirroring the Person branch
            // where it names id.
            personDataForSelectList.setPersonId(-1L);
            extPersonData.setSelectPattern(personDataForSelectList);
            extPersonData.setTableName("ExtPersonData");
        }

        try {
            UserId userIdObjectPattern = new UserId();
            userIdObjectPattern.addCondition("PersonId", 12, dataObjectPattern);
            userIdObjectPattern.setOrgId(orgId);

            UserId userIdForSelectList = new UserId();
            userIdForSelectList.setId(1L);
            userIdObjectPattern.setSelectPattern(userIdForSelectList);
            userIdObjectPattern.setTableName("UserId");
            // The query runs on a new UserIdManager built from the same context and config, not on
            // this instance; database errors are wrapped with their own message.
            return new UserIdManager(requestContext, daoConfig).findMatching(userIdObjectPattern, connection);
        } catch (DatabaseException|SQLException e) {
            throw new ServiceException(e.getMessage(), e);
        }
    }

}
