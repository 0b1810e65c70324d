package welroren.secsignerext;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.InitialDirContext;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x509.Extension;

import welroren.ca.certmanage.bo.CertProfile;
import welroren.mobile.bo.MobileDevice;
import welroren.mobile.bo.SecSignID;
import welroren.mobile.bo.SecSignIDUse;
import welroren.pintan.bo.PinTanAdmin;
import welroren.secpki.bo.SoftSignUnit;
import welroren.user.bo.IdProfile;
import welroren.user.bo.SmsProvConfig;
import welroren.user.bo.UserCertificate;
import welroren.user.bo.UserIdOtp;
import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflPortfolio;

import pushservice.PushQueue;

/**
 * Authentication of SecSign IDs; so far their mobile devices, the random PINs, passwords, tokens
 * and user names the server hands out, and the check of email addresses.
 */
public class AuthService {

    private static final SecureRandom random = RequestContext.getSecureRandom();

    private static final String DIGITS = "0123456789";

    private static final String LOWER_CASE = "abcdefghijklmnopqrstuvwxyz";

    private static final String UPPER_CASE = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";

    /**
     * The special characters a PIN may contain when its policy names none.
     */
    private static final String DEFAULT_SPECIAL_CHARS = "!%&/=()?#+-$_<>*@";

    private static final String ALPHANUMERIC = DIGITS + LOWER_CASE + UPPER_CASE;

    private static final int DEFAULT_PIN_LENGTH = 8;
    /** Use case of OTPs kept by phone number: the type of the SMS OTP password policy (5). */
    private static final Long PHONE_OTP_USECASE = Long.valueOf(5L);

    /**
     * The length of a restore code; the REST resources take a code of another length as "no
     * restoration".
     */
    private static final int RESTORE_CODE_LENGTH = 8;

    /**
     * The 32 characters of restore codes: upper-case letters and digits without I, O, 0 and 1.
     */
    private static final String RESTORE_CODE_ALPHABET = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";

    /**
     * How long an expiring restore code is valid.
     */
    private static final long RESTORE_CODE_LIFETIME_MILLIS = 24 * 60 * 60 * 1000L;

    private static final Pattern EMAIL_ADDRESS = Pattern.compile(
            "[A-Za-z0-9!#$%&'*+/=?^_`{|}~-]+(\\.[A-Za-z0-9!#$%&'*+/=?^_`{|}~-]+)*@[A-Za-z0-9]([A-Za-z0-9-]*[A-Za-z0-9])?(\\.[A-Za-z0-9]([A-Za-z0-9-]*[A-Za-z0-9])?)*");

    /**
     * How long the user has to confirm an authentication session on the mobile device.
     */
    private static final long AUTH_SESSION_LIFETIME_MILLIS = 5 * 60 * 1000L;

    /**
     * The use type of a login with a SecSign ID.
     */
    private static final long LOGIN_USE_TYPE = 3L;

    /**
     * Colours and shapes of the access pass icons; the user picks the shown icon on the device.
     */
    private static final String[] PASS_COLORS = { "#c62828", "#1565c0", "#2e7d32", "#f9a825", "#6a1b9a", "#ef6c00", "#00838f", "#4e342e" };

    private static final String[] PASS_SHAPES = {
            "<circle cx=\"48\" cy=\"48\" r=\"30\" fill=\"%s\"/>",
            "<rect x=\"20\" y=\"20\" width=\"56\" height=\"56\" fill=\"%s\"/>",
            "<polygon points=\"48,14 82,78 14,78\" fill=\"%s\"/>",
            "<polygon points=\"48,12 84,48 48,84 12,48\" fill=\"%s\"/>" };

    /**
     * The authentication sessions of this server by their id. They stay here after they ended so
     * their final state can still be fetched, until a lifetime after their expiry.
     */
    private static final Map<Long, AuthSession> authSessions = new ConcurrentHashMap<>();

    /** User names reserved for an account being created, by org and lower-case name, with the end of the reservation. */
    private static final Map<String, Long> reservedUsernames = new ConcurrentHashMap<>();

    private static final long USERNAME_RESERVATION_MILLIS = 10 * 60 * 1000L;

    /** The notifications queued for the mobile apps, per push service (stand-ins, see stubs/pushservice). */
    private static final PushQueue<Object> iosPushQueue = new PushQueue<>("APNs iOS");
    private static final PushQueue<Object> osxPushQueue = new PushQueue<>("APNs OS X");
    private static final PushQueue<Object> gcmPushQueue = new PushQueue<>("GCM");

    /** The server's e-mail address confirmation, registered when it starts. */
    private static volatile EmailValidationTicketManager emailValidationTicketManager;

    /** The pending lock tickets, by lower-case SecSign ID name and org. */
    private static final Map<String, LockTicket> lockTickets = new ConcurrentHashMap<>();

    private final RequestContext requestContext;

    static void setEmailValidationTicketManager(EmailValidationTicketManager manager) {
        emailValidationTicketManager = manager;
    }

    public AuthService(RequestContext requestContext) {
        this.requestContext = requestContext;
    }

    private BaseDao<SecSignID> secSignIds() {
        return new BaseDao<SecSignID>(requestContext, DaoConfig.getInstance()) {
            @Override
            protected SecSignID newEntity() {
                return new SecSignID();
            }
        };
    }

    /**
     * The SecSign ID with the user name in the organisation.
     *
     * @param required whether a missing SecSign ID is an error, else null is returned
     * @throws EmailPatternException with code 2 if a required SecSign ID does not exist, with code
     *         10 if it cannot be read
     */
    public SecSignID findSecSignId(String userName, Long orgId, boolean required, Connection connection) throws EmailPatternException {
        SecSignID filter = new SecSignID();
        filter.setUserName(userName);
        filter.setOrgId(orgId);
        SecSignID id;
        try {
            id = userName == null ? null : secSignIds().findFirstMatching(filter, connection);
        } catch (SQLException e) {
            throw new EmailPatternException("Cannot read the SecSign ID " + userName + ": " + e.getMessage(), 10, e);
        }
        if (id == null && required) {
            throw new EmailPatternException("The SecSign ID " + userName + " does not exist.", 2);
        }
        return id;
    }

    /**
     * Checks that the user name may become a SecSign ID of the organisation: it is not empty and
     * not on the organisation's block list.
     *
     * @throws EmailPatternException with code 14 for an empty name, 44 for a blocked name and 10
     *         if the block list cannot be read
     */
    public void checkUsernameAllowed(String userName, Long orgId, Connection connection) throws EmailPatternException {
        if (userName == null || userName.trim().isEmpty()) {
            throw new EmailPatternException("The SecSign ID name is empty.", 14);
        }
        try {
            if (DaoFactory.getDao(UsernameBlockDao.class).isBlocked(userName, orgId, connection)) {
                throw new EmailPatternException("The SecSign ID name '" + userName + "' is blocked in org " + orgId + ".", 44);
            }
        } catch (SQLException e) {
            throw new EmailPatternException("Cannot check the SecSign ID name '" + userName + "': " + e.getMessage(), 10, e);
        }
    }

    /**
     * Reserves the user name for an account about to be created in the organisation, so that no
     * other creation takes it meanwhile. The reservation ends after ten minutes.
     *
     * @throws EmailPatternException as {@link #checkUsernameAllowed} for a name that is not allowed,
     *         with code 13 if a SecSign ID has the name or it is reserved already
     */
    public void reserveUsername(String userName, Long orgId, Connection connection) throws EmailPatternException {
        checkUsernameAllowed(userName, orgId, connection);
        if (findSecSignId(userName, orgId, false, connection) != null) {
            throw new EmailPatternException("The SecSign ID name '" + userName + "' is already in use in org " + orgId + ".", 13);
        }
        long now = System.currentTimeMillis();
        reservedUsernames.values().removeIf(until -> until < now);
        String key = orgId + ":" + userName.toLowerCase();
        if (reservedUsernames.putIfAbsent(key, now + USERNAME_RESERVATION_MILLIS) != null) {
            throw new EmailPatternException("The SecSign ID name '" + userName + "' is reserved already in org " + orgId + ".", 13);
        }
        Logger.logInfo("Reserved the SecSign ID name '" + userName + "' in org " + orgId + ".");
    }

    /**
     * Enables or disables the restoration of the SecSign ID (the setup of the ID on a new device
     * with a restore code) and stores the outcome on its row: the restore code, the temporary
     * account flag and, for an expiring code, its start and expiry date.
     *
     * @param userName the user name of the SecSign ID
     * @param orgId the organisation the SecSign ID belongs to
     * @param enable true to enable the restoration, false to disable it (the code is removed)
     * @param expiring whether the code is valid only for {@link #RESTORE_CODE_LIFETIME_MILLIS}
     * @param createNew whether a new code replaces a code the SecSign ID already has
     * @param restoreCode the code to store, for example one sent to the user before; null to
     *        generate one of {@link #RESTORE_CODE_LENGTH} characters
     * @param clientAddress the address of the client asking, for the log; may be null
     * @return the restore code, or null when the restoration was disabled
     * @throws EmailPatternException with code 2 if the SecSign ID does not exist, with code 10 if
     *         it cannot be read or written
     */
    public String createRestoreCode(String userName, Long orgId, boolean enable, boolean expiring, boolean createNew,
            String restoreCode, InetAddress clientAddress, Connection connection) throws EmailPatternException {
        SecSignID id = findSecSignId(userName, orgId, true, connection);
        SecSignID values = new SecSignID();
        values.setSelectedAttributes("restoreCode", "isTempAccount", "restoreStartDate", "restoreExpireDate");
        String code = null;
        if (enable) {
            if (!isEmpty(restoreCode)) {
                code = restoreCode;
            } else if (!createNew && !isEmpty(id.getRestoreCode())) {
                code = id.getRestoreCode();
            } else {
                code = newRestoreCode();
            }
            values.setRestoreCode(code);
            values.setIsTempAccount(Boolean.TRUE);
            if (expiring) {
                long now = System.currentTimeMillis();
                values.setRestoreStartDate(new Date(now));
                values.setRestoreExpireDate(new Date(now + RESTORE_CODE_LIFETIME_MILLIS));
            }
        } else {
            values.setIsTempAccount(Boolean.FALSE);
        }
        SecSignID filter = new SecSignID();
        filter.setId(id.getId());
        try {
            secSignIds().updateMatching(values, filter, connection);
        } catch (SQLException | DatabaseException | ServiceException e) {
            throw new EmailPatternException("Cannot store the restoration of the SecSign ID " + userName + ": " + e.getMessage(), 10, e);
        }
        Logger.logInfo("Restoration of the SecSign ID " + userName + " is " + (enable ? "enabled" + (expiring ? " until "
                + values.getRestoreExpireDate() : "") : "disabled") + " (client "
                + (clientAddress == null ? "-" : clientAddress.getHostAddress()) + ").");
        return code;
    }

    /**
     * A new restore code: {@link #RESTORE_CODE_LENGTH} letters and digits drawn from the server's
     * random bytes, without the characters that are easily mistaken for each other.
     */
    private static String newRestoreCode() {
        byte[] bytes = RandomBytes.generate(RESTORE_CODE_LENGTH);
        StringBuilder code = new StringBuilder(RESTORE_CODE_LENGTH);
        for (byte b : bytes) {
            code.append(RESTORE_CODE_ALPHABET.charAt((b & 0xff) % RESTORE_CODE_ALPHABET.length()));
        }
        return code.toString();
    }

    /**
     * Starts an authentication session for the SecSign ID: the user confirms it on a mobile device
     * by picking the access pass icon shown in the browser. Without a matching active mobile device
     * the result holds an error message for the user instead of a session.
     *
     * @param secSignId the user name of the SecSign ID
     * @param orgId the organisation the SecSign ID belongs to
     * @param userAgent the user agent of the browser asking
     * @param browserAddress the address of the browser
     * @param serviceName the name of the service shown on the device
     * @param serviceAddress the address of the service shown on the device
     * @param serviceIpAddress the address the request came from
     * @param apiMethod the API the session was requested through
     * @param plugin the plugin that asked
     * @param showAccessPass whether the access pass icon is shown to the user
     * @param showCancel whether the user may cancel the session
     * @param persistent whether the login is kept beyond the browser session
     * @param transaction the transaction to confirm, or null for a login
     * @param deviceType the type of the device to confirm on, 0 for any
     * @param infoTags the info lines shown on the device, may be null
     * @param actions the actions to confirm with the session, may be null
     * @throws EmailPatternException with code 2 if there is no such SecSign ID
     */
    public AuthSessionResult createAuthSession(String secSignId, Long orgId, String userAgent, InetAddress browserAddress,
            String serviceName, String serviceAddress, InetAddress serviceIpAddress, String apiMethod, String plugin,
            boolean showAccessPass, boolean showCancel, boolean persistent, AuthSessionRequest transaction, int deviceType,
            List<String> infoTags, List<TwoFactorAuthAction> actions, Connection connection) throws EmailPatternException, DatabaseException {
        SecSignID id = findSecSignId(secSignId, orgId, true, connection);
        MobileDevice[] devices;
        try {
            devices = getMobileDevices(id, deviceType > 0 ? Long.valueOf(deviceType) : null, connection);
        } catch (SQLException e) {
            throw new DatabaseException("Cannot read the SecSign ID " + secSignId + ": " + e.getMessage(), e);
        }
        boolean hasDevice = false;
        for (MobileDevice device : devices) {
            hasDevice |= Boolean.TRUE.equals(device.getActive()) && !Boolean.TRUE.equals(device.getBlocked());
        }
        if (!hasDevice) {
            Logger.logWarning("No authentication session for " + secSignId + " (" + apiMethod + "): no active mobile device.");
            return new AuthSessionResult("The SecSign ID " + secSignId + " has no active mobile device to confirm the login with.");
        }

        purgeAuthSessions();
        AuthSession session = new AuthSession();
        session.setOrgId(orgId);
        session.setServerId(requestContext.getServerConfig().getHostName());
        session.setUserName(id.getUserName());
        session.setServiceName(serviceName);
        session.setServiceAddress(serviceAddress);
        session.setBrowserAddress(browserAddress);
        session.setUserAgent(userAgent);
        session.setIconData(accessPassIcon());
        session.setIconShown(showAccessPass);
        session.setPersistent(persistent);
        session.setInfoTags(infoTags);
        session.setTransactionRequest(transaction);
        if (actions != null) {
            session.getActions().addAll(actions);
        }
        session.setExpirationDate(new Date(session.getCreationDate().getTime() + AUTH_SESSION_LIFETIME_MILLIS));
        session.setState(AuthSessionStatus.PENDING);
        do {
            session.setId(Long.valueOf(random.nextLong() & Long.MAX_VALUE));
        } while (authSessions.putIfAbsent(session.getId(), session) != null);
        Logger.logInfo("Created authentication session " + session.getId() + " for " + id.getUserName() + " asked by '"
                + serviceName + "' (" + serviceAddress + ", " + serviceIpAddress + ", " + apiMethod + ", " + plugin + ").");
        return new AuthSessionResult(session);
    }

    /**
     * The authentication session with the id in the organisation; a pending one past its expiry
     * date has expired.
     *
     * @throws EmailPatternException with code 9 if there is no such session
     */
    public AuthSession getAuthSession(long authSessionId, Long orgId) throws EmailPatternException {
        AuthSession session = authSessions.get(Long.valueOf(authSessionId));
        if (session == null || (orgId != null && session.getOrgId() != null && !orgId.equals(session.getOrgId()))) {
            throw new EmailPatternException("There is no authentication session " + authSessionId + ".", 9);
        }
        if (session.getExpirationDate() != null && session.getExpirationDate().before(new Date())) {
            if (session.updateState(AuthSessionStatus.PENDING, AuthSessionStatus.EXPIRED)
                    || session.updateState(AuthSessionStatus.FETCHED, AuthSessionStatus.EXPIRED)) {
                Logger.logInfo("Authentication session " + authSessionId + " of " + session.getUserName() + " has expired.");
            }
        }
        return session;
    }

    /**
     * The authentication session with the id in the organisation, as {@link #getAuthSession}.
     *
     * @throws SessionNotFoundException if there is no such session
     */
    public AuthSession findAuthSession(long authSessionId, Long orgId) throws SessionNotFoundException {
        try {
            return getAuthSession(authSessionId, orgId);
        } catch (EmailPatternException e) {
            throw new SessionNotFoundException(e.getMessage(), e);
        }
    }

    /**
     * The authentication sessions of the organisation.
     */
    public java.util.Iterator<AuthSession> iterateSessions(Long orgId) {
        List<AuthSession> sessions = new ArrayList<>();
        for (AuthSession session : authSessions.values()) {
            if (Objects.equals(orgId, session.getOrgId())) {
                sessions.add(session);
            }
        }
        return sessions.iterator();
    }

    /**
     * The state of the authentication session, with the user who confirmed it.
     */
    public AuthSessionStatus getSessionState(long authSessionId, Long orgId) throws EmailPatternException {
        AuthSession session = getAuthSession(authSessionId, orgId);
        int state = session.getState();
        return new AuthSessionStatus(state, session.getUserName(), state == AuthSessionStatus.AUTHENTICATED ? session.getUserName() : null);
    }

    /**
     * The latest authentication session of the SecSign ID in the organisation, null if it has none.
     */
    public AuthSessionResult fetchSessionResult(String userName, Long orgId, Connection connection) {
        AuthSession latest = null;
        for (AuthSession session : authSessions.values()) {
            if (session.getUserName() != null && session.getUserName().equalsIgnoreCase(userName) && Objects.equals(orgId, session.getOrgId())
                    && (latest == null || session.getCreationDate().after(latest.getCreationDate()))) {
                latest = session;
            }
        }
        return latest == null ? null : new AuthSessionResult(latest);
    }

    public AuthSessionStatus fetchStateForOrg(long authSessionId, Long orgId) throws EmailPatternException {
        return getSessionState(authSessionId, orgId);
    }

    /**
     * The state of the authentication session as polled by the server session waiting for it.
     */
    public AuthSessionStatus fetchState(long authSessionId, String serverSessionId, Long orgId) throws EmailPatternException {
        AuthSessionStatus status = getSessionState(authSessionId, orgId);
        Logger.logTrace("Server session " + (serverSessionId == null ? null : serverSessionId.substring(0, Math.min(8, serverSessionId.length())))
                + " polled authentication session "
                + authSessionId + ": " + AuthSessionStatus.getName(status.getState()) + ".");
        return status;
    }

    /**
     * Cancels the authentication session while it waits for the user; an ended one keeps its state.
     */
    public void cancelAuthSession(long authSessionId, InetAddress clientAddress, String apiMethod, Long orgId, Connection connection)
            throws EmailPatternException {
        endAuthSession(authSessionId, AuthSessionStatus.CANCELED, clientAddress, apiMethod, orgId);
    }

    /**
     * Suspends the authentication session while it waits for the user, for example because its
     * access pass cannot be shown; the user can no longer confirm it.
     */
    public void suspendAuthSession(long authSessionId, InetAddress clientAddress, String apiMethod, Long orgId, Connection connection)
            throws EmailPatternException {
        endAuthSession(authSessionId, AuthSessionStatus.SUSPENDED, clientAddress, apiMethod, orgId);
    }

    /**
     * The user denied the authentication session on the mobile device.
     */
    public void denyAuthSession(long authSessionId, InetAddress mobileDeviceAddress, Long orgId) throws EmailPatternException {
        endAuthSession(authSessionId, AuthSessionStatus.DENIED, mobileDeviceAddress, "mobile app", orgId);
    }

    private void endAuthSession(long authSessionId, int newState, InetAddress clientAddress, String apiMethod, Long orgId)
            throws EmailPatternException {
        AuthSession session = getAuthSession(authSessionId, orgId);
        if (session.updateState(AuthSessionStatus.PENDING, newState) || session.updateState(AuthSessionStatus.FETCHED, newState)) {
            Logger.logInfo("Authentication session " + authSessionId + " of " + session.getUserName() + " is now "
                    + AuthSessionStatus.getName(newState) + " (" + apiMethod + ", " + clientAddress + ").");
        } else {
            Logger.logWarning("Authentication session " + authSessionId + " has already ended in state "
                    + AuthSessionStatus.getName(session.getState()) + "; it stays so.");
        }
    }

    /**
     * The mobile device has fetched the pending authentication session to show it to the user.
     */
    public void startSession(long authSessionId, Long orgId) throws EmailPatternException {
        AuthSession session = getAuthSession(authSessionId, orgId);
        if (!session.updateState(AuthSessionStatus.PENDING, AuthSessionStatus.FETCHED)) {
            throw new EmailPatternException("Authentication session " + authSessionId + " is "
                    + AuthSessionStatus.getName(session.getState()) + ", not pending.", 22);
        }
    }

    /**
     * The user confirmed the fetched authentication session with the SecSign ID (on the device, if
     * given): the session is authenticated and the login is recorded as a use of the SecSign ID.
     */
    public void authenticateSession(long authSessionId, InetAddress mobileDeviceAddress, SecSignID secSignId, MobileDevice device,
            Connection connection) throws EmailPatternException, DatabaseException {
        AuthSession session = getAuthSession(authSessionId, secSignId.getOrgId());
        if (!session.updateState(AuthSessionStatus.FETCHED, AuthSessionStatus.AUTHENTICATED)) {
            throw new EmailPatternException("Authentication session " + authSessionId + " is "
                    + AuthSessionStatus.getName(session.getState()) + ", not fetched by a device.", 22);
        }
        session.setAuthenticationDate(new Date());
        session.setMobileDeviceAddress(mobileDeviceAddress);
        session.setUserName(secSignId.getUserName());

        SecSignIDUse use = new SecSignIDUse();
        use.setCreatedDate(session.getAuthenticationDate());
        use.setSecSignIdId(secSignId.getId());
        use.setSecSignIDUseTypeId(Long.valueOf(LOGIN_USE_TYPE));
        use.setAuthSessionId(session.getId());
        use.setServiceStatedAddr(session.getServiceAddress());
        use.setMobileIpAddr(mobileDeviceAddress == null ? null : mobileDeviceAddress.getHostAddress());
        use.setBrowserIpAddr(session.getBrowserAddress() == null ? null : session.getBrowserAddress().getHostAddress());
        use.setBrowserUserAgent(session.getUserAgent());
        if (device != null && device.getIndex() != null) {
            use.setDeviceIndex(Long.valueOf(device.getIndex().longValue()));
        }
        try {
            DaoFactory.getDaoWithContext(SecSignIdUseDao.class, requestContext).insert(use, connection);
        } catch (SQLException | ServiceException e) {
            throw new DatabaseException("Cannot record the login of " + secSignId.getUserName() + ": " + e.getMessage(), e);
        }
        performConfirmedActions(session, secSignId, connection);
        Logger.logInfo("Authentication session " + authSessionId + " of " + secSignId.getUserName() + " is authenticated.");
    }

    /**
     * Carries out the actions the user has confirmed with the authentication session: a password
     * change ({@link ChangePasswordAction}) or the deletion of the SecSign ID's mobile devices with a
     * device hash ({@link DeleteMobileDeviceByHashAction}). Other actions (e.g. signing a document
     * hash) are done by the device itself.
     */
    private void performConfirmedActions(AuthSession session, SecSignID secSignId, Connection connection)
            throws EmailPatternException, DatabaseException {
        for (TwoFactorAuthAction action : session.getActions()) {
            if (action instanceof ChangePasswordAction) {
                try {
                    new PasswordService(requestContext, null).updatePassword(secSignId,
                            ((ChangePasswordAction) action).getNewPassword(), false, connection);
                } catch (ServiceException | SQLException e) {
                    throw new DatabaseException("Cannot change the password of " + secSignId.getUserName()
                            + " confirmed with authentication session " + session.getId() + ": " + e.getMessage(), e);
                }
                Logger.logInfo("Changed the password of " + secSignId.getUserName() + " as confirmed with authentication session "
                        + session.getId() + ".");
            } else if (action instanceof DeleteMobileDeviceByHashAction) {
                final String deviceHash = ((DeleteMobileDeviceByHashAction) action).getDeviceHash();
                final MobileDeviceDao devices = new MobileDeviceDao(requestContext, null);
                try {
                    for (MobileDevice device : devices.findByDeviceHash(secSignId.getId(), DeviceHashCodec.decode(deviceHash), connection)) {
                        devices.deleteMobileDevice(device.getId(), connection);
                    }
                } catch (ServiceException | SQLException e) {
                    throw new DatabaseException("Cannot delete the mobile devices with hash " + deviceHash + " of "
                            + secSignId.getUserName() + " confirmed with authentication session " + session.getId() + ": "
                            + e.getMessage(), e);
                }
                Logger.logInfo("Deleted the mobile devices with hash " + deviceHash + " of " + secSignId.getUserName()
                        + " as confirmed with authentication session " + session.getId() + ".");
            }
        }
    }

    private BaseDao<IdProfile> idProfiles() {
        return new BaseDao<IdProfile>(requestContext, DaoConfig.getInstance()) {
            @Override
            protected IdProfile newEntity() {
                return new IdProfile();
            }
        };
    }

    /**
     * The profile (name, e-mail address) of the SecSign ID's user, or null when it has none.
     */
    public IdProfile findProfile(SecSignID secSignId, Connection connection) throws ServiceException {
        IdProfile filter = new IdProfile();
        filter.setUserIdId(secSignId.getUserIdId());
        try {
            return idProfiles().findFirstMatching(filter, connection);
        } catch (SQLException e) {
            throw new ServiceException("Cannot read the profile of " + secSignId.getUserName() + ": " + e.getMessage(), e);
        }
    }

    /**
     * The profile of the SecSign ID's user, or null when it has none; a failed lookup is reported
     * like one of {@link #findSecSignId}.
     */
    public IdProfile findIdProfile(SecSignID secSignId, Connection connection) throws EmailPatternException {
        try {
            return findProfile(secSignId, connection);
        } catch (ServiceException e) {
            throw new EmailPatternException(e.getMessage(), e);
        }
    }

    /**
     * The address letters to the SecSign ID's user go to: the shipping address (contact type 2) of
     * the user's person when there is one, else the postal address of the given profile, or of the
     * stored profile when none is given. The keys are those of a contact map (co, address1,
     * address2, zip, city, state, countryid or country); empty when no address is known.
     */
    public Map<String, Object> getShippingAddress(SecSignID secSignId, IdProfile profile, Connection connection)
            throws ServiceException {
        final Map<String, Object> address = new HashMap<>();
        try {
            final welroren.user.bo.UserId userId = DaoFactory.getDaoWithContext(UserIdManager.class, requestContext)
                    .getUserIdById(secSignId.getUserIdId(), connection);
            if (userId.getPersonId() != null) {
                for (welroren.bo.Contact contact : DaoFactory.getDaoWithContext(ContactDao.class, requestContext)
                        .findByPersonId(userId.getPersonId(), connection)) {
                    if (welroren.bo.ContactType.typeIdTwo.equals(contact.getContactTypeId())) {
                        address.put("co", contact.getCo());
                        address.put("address1", contact.getAddress1());
                        address.put("address2", contact.getAddress2());
                        address.put("zip", contact.getZipCode());
                        address.put("city", contact.getCity());
                        address.put("state", contact.getState());
                        address.put("countryid", contact.getCountryId());
                        return address;
                    }
                }
            }
        } catch (SQLException e) {
            throw new ServiceException("Cannot read the contacts of " + secSignId.getUserName() + ": " + e.getMessage(), e);
        }
        final IdProfile source = profile != null ? profile : findProfile(secSignId, connection);
        if (source != null) {
            address.put("co", source.getCo());
            address.put("address1", source.getAddress1());
            address.put("address2", source.getAddress2());
            address.put("zip", source.getZipCode());
            address.put("city", source.getCity());
            address.put("state", source.getState());
            address.put("country", source.getCountry());
        }
        return address;
    }

    /**
     * Sends a ticket by e-mail for the owner of the SecSign ID to confirm the given e-mail address,
     * or the address of the SecSign ID's profile when none is given.
     *
     * @return whether a ticket for the address is pending
     */
    public boolean sendMailConfirmation(String userName, Long orgId, String emailAddress, Connection connection)
            throws EmailPatternException {
        SecSignID secSignId = findSecSignId(userName, orgId, true, connection);
        if (emailAddress == null) {
            IdProfile profile = findIdProfile(secSignId, connection);
            emailAddress = profile == null ? null : profile.getEmailAddress();
        }
        if (isEmpty(emailAddress)) {
            throw new EmailPatternException("No e-mail address is known for the SecSign ID " + userName + ".", 39);
        }
        EmailValidationTicketManager manager = emailValidationTicketManager;
        if (manager == null) {
            throw new EmailPatternException("The e-mail address confirmation is not running.", 10);
        }
        try {
            return manager.sendConfirmationTicket(emailAddress, secSignId, connection);
        } catch (ServiceException e) {
            throw new EmailPatternException("Cannot send the e-mail address confirmation to " + userName + ": " + e.getMessage(), 10, e);
        }
    }

    /**
     * Confirms the e-mail address with the ticket the owner of the SecSign ID received by e-mail
     * (see {@link #sendMailConfirmation}).
     *
     * @param ticket the ticket from the confirmation link
     * @param clientInfo the client that opened the link, for the log
     * @throws ServiceException if there is no valid unconfirmed ticket
     */
    public void confirmEmail(String ticket, Long orgId, MobileUserAgent clientInfo, InetAddress clientAddr, InetAddress serverAddr,
            Connection connection) throws ServiceException, EmailPatternException {
        EmailValidationTicketManager manager = emailValidationTicketManager;
        if (manager == null) {
            throw new EmailPatternException("The e-mail address confirmation is not running.", 10);
        }
        manager.checkConfirmationTicket(ticket, orgId, clientAddr, clientInfo == null ? null : clientInfo.getUserAgent(), serverAddr,
                connection);
    }

    /**
     * Sends the owner of the SecSign ID a ticket by e-mail (pattern type 2, "lock SecSign ID") with
     * which the SecSign ID can be locked irrevocably. A new ticket replaces an earlier one.
     *
     * @throws EmailPatternException with code 2 if the SecSign ID does not exist and 39 if no
     *         e-mail address is known for it
     * @throws ServiceException if the e-mail cannot be sent
     */
    public void sendLockTicket(String userName, Long orgId, MobileUserAgent clientInfo, InetAddress clientAddr,
            Connection connection) throws EmailPatternException, ServiceException {
        SecSignID secSignId = findSecSignId(userName, orgId, true, connection);
        IdProfile profile = findIdProfile(secSignId, connection);
        String emailAddress = profile == null ? null : profile.getEmailAddress();
        if (isEmpty(emailAddress)) {
            throw new EmailPatternException("No e-mail address is known for the SecSign ID " + userName + ".", 39);
        }
        int lifetimeSeconds = requestContext.getServerConfig().getEmailTicketLifetime();
        // The link carries the ID and the ticket as path parameters (".../Lock/SecSignId/<id>/V/<ticket>"),
        // so the ticket uses only letters and digits.
        String secret = randomToken("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789", 44);
        String link = UrlBuilder.forOrg(orgId).path("/rest/v1/Ticket").path("Lock")
                .path("SecSignId").path(StringUtil.urlEncode(secSignId.getUserName())).path("V").path(secret).build();

        Map<String, String> vars = new HashMap<>();
        vars.put("EMAIL_ADDRESS", emailAddress);
        vars.put("SECSIGNID", secSignId.getUserName());
        vars.put("USER_NAME", secSignId.getUserName());
        vars.put("LOCK_TICKET_LINK", link);
        vars.put("LOCK_TICKET_TIMEOUT_SECONDS", Integer.toString(lifetimeSeconds));
        boolean sent;
        try {
            InviteMailData recipient = InviteMailData.ofSecSign(secSignId);
            recipient.setEmailAddress(emailAddress);
            sent = EmailPatternUtils.createBuilder(2, orgId)
                    .addRecipient(recipient)
                    .addPatterns(vars)
                    .send(connection);
        } catch (Exception e) {
            throw new ServiceException("Cannot send the lock ticket for the SecSign ID " + userName + ": " + e.getMessage(), e);
        }
        if (!sent) {
            throw new ServiceException("The lock ticket for the SecSign ID " + userName + " could not be sent.");
        }
        lockTickets.put(lockTicketKey(secSignId.getUserName(), orgId),
                new LockTicket(secret, System.currentTimeMillis() + lifetimeSeconds * 1000L));
        Logger.logInfo("Sent a lock ticket for SecSign ID '" + secSignId.getUserName() + "' to '" + emailAddress + "' (client "
                + (clientAddr == null ? "-" : clientAddr.getHostAddress()) + ", "
                + (clientInfo == null ? null : clientInfo.getUserAgent()) + ").");
    }

    /**
     * Checks the lock ticket of the SecSign ID. The final check, right before the lock, uses the
     * ticket up.
     *
     * @param finalCheck true to drop the ticket once it has passed
     * @throws EmailPatternException with code 6 if the ticket has expired and 5 if there is no such
     *         ticket
     */
    public void checkLockTicket(String userName, Long orgId, String ticket, boolean finalCheck) throws EmailPatternException {
        String key = lockTicketKey(userName, orgId);
        LockTicket lockTicket = lockTickets.get(key);
        if (lockTicket == null || ticket == null || !MessageDigest.isEqual(lockTicket.secret.getBytes(StandardCharsets.UTF_8),
                ticket.getBytes(StandardCharsets.UTF_8))) {
            throw new EmailPatternException("There is no lock ticket " + ticket + " for the SecSign ID " + userName + ".", 5);
        }
        if (lockTicket.expiry < System.currentTimeMillis()) {
            lockTickets.remove(key, lockTicket);
            throw new EmailPatternException("The lock ticket for the SecSign ID " + userName + " has expired.", 6);
        }
        if (finalCheck) {
            lockTickets.remove(key, lockTicket);
        }
    }

    private static String lockTicketKey(String userName, Long orgId) {
        return (userName == null ? "" : userName.toLowerCase()) + "@" + orgId;
    }

    /** A pending lock ticket: its secret and when it expires (epoch millis). */
    private static final class LockTicket {
        private final String secret;
        private final long expiry;

        private LockTicket(String secret, long expiry) {
            this.secret = secret;
            this.expiry = expiry;
        }
    }

    /**
     * Marks the e-mail address in the SecSign ID's profile as confirmed (or not) by its owner.
     */
    public void confirmEmail(SecSignID secSignId, boolean confirmed, InetAddress clientAddr, String userAgent,
            InetAddress serverAddr, Connection connection) throws ServiceException {
        IdProfile profile = findProfile(secSignId, connection);
        if (profile == null) {
            throw new ServiceException("The SecSign ID " + secSignId.getUserName() + " has no profile.");
        }
        profile.setEmailAddressVerifd(confirmed);
        try {
            idProfiles().update(profile, connection);
        } catch (SQLException | DatabaseException e) {
            throw new ServiceException("Cannot store the e-mail confirmation of " + secSignId.getUserName() + ": "
                    + e.getMessage(), e);
        }
        Logger.logInfo("E-mail address " + profile.getEmailAddress() + " of " + secSignId.getUserName() + " is "
                + (confirmed ? "confirmed" : "unconfirmed") + " (client " + (clientAddr == null ? "-" : clientAddr.getHostAddress())
                + ", " + userAgent + ", server " + (serverAddr == null ? "-" : serverAddr.getHostAddress()) + ").");
    }

    /**
     * Drops the authentication sessions that expired more than a lifetime ago.
     */
    private static void purgeAuthSessions() {
        long limit = System.currentTimeMillis() - AUTH_SESSION_LIFETIME_MILLIS;
        authSessions.values().removeIf(s -> s.getExpirationDate() != null && s.getExpirationDate().getTime() < limit);
    }

    /**
     * A random access pass icon (SVG): one of the shapes in one of the colours.
     */
    private static byte[] accessPassIcon() {
        String color = PASS_COLORS[random.nextInt(PASS_COLORS.length)];
        String shape = String.format(PASS_SHAPES[random.nextInt(PASS_SHAPES.length)], color);
        return ("<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"96\" height=\"96\" viewBox=\"0 0 96 96\">"
                + "<rect width=\"96\" height=\"96\" rx=\"12\" fill=\"#ffffff\"/>" + shape + "</svg>").getBytes(StandardCharsets.UTF_8);
    }

    private BaseDao<MobileDevice> mobileDevices() {
        return new BaseDao<MobileDevice>(requestContext, DaoConfig.getInstance()) {
            @Override
            protected MobileDevice newEntity() {
                return new MobileDevice();
            }
        };
    }

    /**
     * The mobile devices registered for the SecSign ID, only those of the device type if one is
     * given.
     */
    public MobileDevice[] getMobileDevices(SecSignID secSignId, Long deviceType, Connection connection) throws SQLException {
        MobileDevice filter = new MobileDevice();
        filter.setSecSignIdId(secSignId.getId());
        filter.setDeviceType(deviceType);
        return mobileDevices().findMatching(filter, connection).toArray(new MobileDevice[0]);
    }

    /**
     * Whether the SecSign ID has an active, not blocked mobile device to confirm actions with.
     */
    public boolean hasMobileDevices(SecSignID secSignId, Connection connection) throws DatabaseException, EmailPatternException {
        try {
            for (MobileDevice device : getMobileDevices(secSignId, null, connection)) {
                if (Boolean.TRUE.equals(device.getActive()) && !Boolean.TRUE.equals(device.getBlocked())) {
                    return true;
                }
            }
            return false;
        } catch (SQLException e) {
            throw new DatabaseException("Cannot read the mobile devices of " + secSignId.getUserName() + ": " + e.getMessage(), e);
        }
    }

    public PushQueue<Object> getIosPushQueue() {
        return iosPushQueue;
    }

    public PushQueue<Object> getOsxPushQueue() {
        return osxPushQueue;
    }

    public PushQueue<Object> getGcmPushQueue() {
        return gcmPushQueue;
    }

    /**
     * The org's password policy of the given type for SMS one-time passwords (length, characters,
     * validity); a policy without rules when the org has stored none.
     */
    public PinTanAdmin findSmsPolicy(Long orgId, int policyTypeId, Connection connection) throws EmailPatternException {
        try {
            return DaoFactory.getDao(PinTanAdminFactory.class).getPinTanAdmin(connection, policyTypeId, orgId);
        } catch (SQLException e) {
            throw new EmailPatternException("Cannot read the password policy " + policyTypeId + " of org " + orgId + ": " + e.getMessage(), 10, e);
        }
    }

    /**
     * Sends a one-time password by SMS to the SecSign ID's mobile phone number (or to the given
     * number). The OTP follows the org's SMS password policy and is kept for the user under the SMS
     * pattern type; the text is the org's SMS pattern of that type with the OTP filled in. Unless a
     * renewal is asked for, an OTP of the user that is still valid is sent again. Each attempt is
     * written to the SMS history.
     *
     * @return the OTP sent
     */
    public String sendOtpSms(SecSignID secSignId, boolean renewOtp, String mobileNumber, String clientAddress,
            String language, Long orgId, Integer patternTypeId, Connection connection) throws EmailPatternException {
        requireSms(orgId);
        if (mobileNumber == null) {
            IdProfile profile = findIdProfile(secSignId, connection);
            mobileNumber = profile == null ? null : profile.getMobilPhoneNr();
        }
        if (isEmpty(mobileNumber)) {
            throw new EmailPatternException("No mobile phone number is known for the SecSign ID " + secSignId.getUserName() + ".", 39);
        }
        PinTanAdmin policy = findSmsPolicy(orgId, 5, connection);
        UserIdOtpDao otpDao = new UserIdOtpDao(requestContext, null);
        String otp = null;
        try {
            UserIdOtp filter = new UserIdOtp();
            filter.setUserIdId(secSignId.getUserIdId());
            filter.setOrgId(orgId);
            filter.setUsecase(Long.valueOf(patternTypeId.longValue()));
            for (UserIdOtp stored : otpDao.findMatching(filter, connection)) {
                if (!renewOtp && otp == null && !isExpired(stored, policy)) {
                    otp = stored.getOtp();
                } else {
                    otpDao.delete(stored, connection);
                }
            }
            if (otp == null) {
                UserIdOtp created = new UserIdOtp();
                created.setUserIdId(secSignId.getUserIdId());
                created.setOrgId(orgId);
                created.setUsecase(Long.valueOf(patternTypeId.longValue()));
                created.setOtp(generatePin(policy));
                created.setDateCreated(new Date());
                otpDao.save(created, connection);
                otp = created.getOtp();
            }
        } catch (SQLException | ServiceException | DatabaseException e) {
            throw new EmailPatternException("Cannot store the SMS OTP of " + secSignId.getUserName() + ": " + e.getMessage(), 10, e);
        }

        SmsMessage message;
        try {
            SignerFlagsTO flags = new SignerFlagsTO();
            flags.setLabel(language);
            Map<String, String> tags = new HashMap<>();
            tags.put("OTP", otp);
            SignatureFieldTO text = EmailPatternUtils.buildEmail(InviteMailData.ofSecSignWithLanguage(secSignId, language),
                    patternTypeId.intValue(), flags, tags, null, orgId, requestContext, connection);
            message = new SmsMessage(mobileNumber, text.getSubtitle());
        } catch (ServiceException e) {
            throw new EmailPatternException("Cannot prepare the SMS OTP for " + secSignId.getUserName() + ": " + e.getMessage(), 10, e);
        }

        String error = sendAndRecordSms(message, orgId, secSignId.getUserIdId(), secSignId.getUserName(), connection);
        if (error != null) {
            throw new EmailPatternException("Cannot send the SMS OTP to " + secSignId.getUserName() + " (client " + clientAddress + "): " + error, 10);
        }
        Logger.logInfo("SMS OTP sent to SecSign ID " + secSignId.getUserName() + " on request of client " + clientAddress + ".");
        return otp;
    }

    /**
     * Checks an OTP that was sent to the SecSign ID by SMS. A valid OTP is used up.
     */
    public boolean verifyOtp(SecSignID secSignId, String otp, String clientAddress, String language, Long orgId,
            Connection connection) throws EmailPatternException {
        PinTanAdmin policy = findSmsPolicy(orgId, 5, connection);
        UserIdOtpDao otpDao = new UserIdOtpDao(requestContext, null);
        try {
            UserIdOtp filter = new UserIdOtp();
            filter.setUserIdId(secSignId.getUserIdId());
            filter.setOrgId(orgId);
            filter.setOtp(otp);
            for (UserIdOtp stored : otpDao.findMatching(filter, connection)) {
                if (stored.getUsecase() == null || !DefaultEMailGroup.isSmsPatternType(Integer.valueOf(stored.getUsecase().intValue()))) {
                    continue;
                }
                if (isExpired(stored, policy)) {
                    otpDao.delete(stored, connection);
                    continue;
                }
                otpDao.delete(stored, connection);
                return true;
            }
        } catch (SQLException | ServiceException e) {
            throw new EmailPatternException("Cannot check the SMS OTP of " + secSignId.getUserName() + ": " + e.getMessage(), 10, e);
        }
        Logger.logWarning("Invalid SMS OTP for SecSign ID " + secSignId.getUserName() + " from client " + clientAddress + ".");
        return false;
    }

    /**
     * Creates a one-time password for the e-mail address and sends it with the org's e-mail pattern
     * of the given type; the OTP is filled in as tag OTP next to the additional data. An earlier OTP
     * of the address for the same pattern type is replaced. The OTP is kept under the pattern type
     * until {@link #verifyEmailOtp} uses it up.
     *
     * @return the OTP sent
     */
    public String createEmailOtp(String emailAddress, int patternTypeId, Map<String, Object> additionalData, Long orgId,
            Connection connection) throws EmailPatternException {
        if (isEmpty(emailAddress)) {
            throw new EmailPatternException("No e-mail address is given to send the OTP to.", 39);
        }
        UserIdOtpDao otpDao = new UserIdOtpDao(requestContext, null);
        String otp = generatePin(DEFAULT_PIN_LENGTH);
        try {
            UserIdOtp filter = new UserIdOtp();
            filter.setEmail(emailAddress);
            filter.setOrgId(orgId);
            filter.setUsecase(Long.valueOf(patternTypeId));
            for (UserIdOtp stored : otpDao.findMatching(filter, connection)) {
                otpDao.delete(stored, connection);
            }
            UserIdOtp created = new UserIdOtp();
            created.setEmail(emailAddress);
            created.setOrgId(orgId);
            created.setUsecase(Long.valueOf(patternTypeId));
            created.setOtp(otp);
            created.setDateCreated(new Date());
            otpDao.save(created, connection);
        } catch (SQLException | ServiceException | DatabaseException e) {
            throw new EmailPatternException("Cannot store the e-mail OTP for " + emailAddress + ": " + e.getMessage(), 10, e);
        }

        Map<String, String> tags = new HashMap<>();
        if (additionalData != null) {
            for (Map.Entry<String, Object> entry : additionalData.entrySet()) {
                tags.put(entry.getKey(), entry.getValue() == null ? null : String.valueOf(entry.getValue()));
            }
        }
        tags.put("OTP", otp);
        try {
            if (!EmailPatternUtils.createBuilderWithAddress(patternTypeId, emailAddress, orgId).addPatterns(tags).send(connection)) {
                throw new EmailPatternException("Cannot send the e-mail OTP to " + emailAddress + ".", 10);
            }
        } catch (ServiceException e) {
            throw new EmailPatternException("Cannot send the e-mail OTP to " + emailAddress + ": " + e.getMessage(), 10, e);
        }
        Logger.logInfo("E-mail OTP of pattern type " + patternTypeId + " sent to " + emailAddress + ".");
        return otp;
    }

    /**
     * Checks an OTP that was sent to the e-mail address by {@link #createEmailOtp}. A valid OTP is
     * used up.
     */
    public boolean verifyEmailOtp(String emailAddress, String otp, Long orgId, Connection connection)
            throws EmailPatternException {
        if (isEmpty(emailAddress) || isEmpty(otp)) {
            return false;
        }
        UserIdOtpDao otpDao = new UserIdOtpDao(requestContext, null);
        try {
            UserIdOtp filter = new UserIdOtp();
            filter.setEmail(emailAddress);
            filter.setOrgId(orgId);
            filter.setOtp(otp);
            for (UserIdOtp stored : otpDao.findMatching(filter, connection)) {
                otpDao.delete(stored, connection);
                return true;
            }
        } catch (SQLException | ServiceException e) {
            throw new EmailPatternException("Cannot check the e-mail OTP of " + emailAddress + ": " + e.getMessage(), 10, e);
        }
        Logger.logWarning("Invalid e-mail OTP for " + emailAddress + ".");
        return false;
    }

    /**
     * Refuses when no SMS can be sent for the org: the licence has SMS off, or no gateway or provider is set.
     */
    private static void requireSms(Long orgId) throws EmailPatternException {
        if (!SmsProviders.isAvailable(orgId)) {
            throw new EmailPatternException("No SMS can be sent for org " + orgId + ": the licence has SMS off or no SMS provider is configured.", 10);
        }
    }

    /**
     * Sends the SMS through the org's SMS provider and the gateway of the server settings and writes
     * the attempt to the SMS history.
     *
     * @return the gateway's error, null when the SMS was sent
     */
    private String sendAndRecordSms(SmsMessage message, Long orgId, Long userId, String recipient, Connection connection)
            throws EmailPatternException {
        SmsSender sender;
        try {
            SmsProvConfig config = ServiceLocator.getInstance().getService(SmsProvConfigService.class).loadSmsProvConfig(orgId);
            String gatewayUrl = requestContext.getServerConfig().getSmsGatewayUrl();
            if (config == null || isEmpty(gatewayUrl)) {
                throw new EmailPatternException("No SMS provider is configured for org " + orgId + ".", 10);
            }
            sender = new SmsSender(config, gatewayUrl, orgId, userId, requestContext.getServerConfig().getConnectTimeout());
        } catch (ServiceException | SQLException | RestException e) {
            throw new EmailPatternException("Cannot prepare the SMS OTP for " + recipient + ": " + e.getMessage(), 10, e);
        }

        String error = null;
        try {
            sender.send(message);
        } catch (ServiceException e) {
            error = e.getMessage();
        }
        try {
            new SmsHistoryDao(requestContext, null).recordSmsHistory(message, sender, null, error, connection);
        } catch (ServiceException | SQLException | DatabaseException e) {
            Logger.logStackTrace(e);
        }
        return error;
    }

    /**
     * Sends a one-time password by SMS to the (normalized) phone number. The OTP follows the org's
     * SMS password policy and replaces the placeholder in the given text; it is kept for the phone
     * number, replacing an earlier one, until {@link #verifySmsOtp} uses it up. The attempt is
     * written to the SMS history.
     *
     * @return the OTP sent
     */
    public String sendSmsOtp(String phoneNumber, String smsText, String otpPlaceholder, Long userId, String loginName,
            WorkflPortfolio portfolio, WorkflPfStep pfStep, Long orgId, Connection connection) throws EmailPatternException {
        requireSms(orgId);
        if (isEmpty(phoneNumber)) {
            throw new EmailPatternException("No mobile phone number is given to send the OTP to.", 39);
        }
        PinTanAdmin policy = findSmsPolicy(orgId, 5, connection);
        UserIdOtpDao otpDao = new UserIdOtpDao(requestContext, null);
        String otp = generatePin(policy);
        try {
            UserIdOtp filter = new UserIdOtp();
            filter.setPhoneNumber(phoneNumber);
            filter.setOrgId(orgId);
            filter.setUsecase(PHONE_OTP_USECASE);
            for (UserIdOtp stored : otpDao.findMatching(filter, connection)) {
                otpDao.delete(stored, connection);
            }
            UserIdOtp created = new UserIdOtp();
            created.setPhoneNumber(phoneNumber);
            created.setUserIdId(userId);
            created.setOrgId(orgId);
            created.setUsecase(PHONE_OTP_USECASE);
            created.setOtp(otp);
            created.setDateCreated(new Date());
            otpDao.save(created, connection);
        } catch (SQLException | ServiceException | DatabaseException e) {
            throw new EmailPatternException("Cannot store the SMS OTP for " + phoneNumber + ": " + e.getMessage(), 10, e);
        }

        SmsMessage message = new SmsMessage(phoneNumber, smsText.replace(otpPlaceholder, otp));
        String error = sendAndRecordSms(message, orgId, userId, phoneNumber, connection);
        String target = (loginName != null ? loginName : "user " + userId) + " for portfolio "
                + (portfolio == null ? null : portfolio.getId()) + " step " + (pfStep == null ? null : pfStep.getId());
        if (error != null) {
            throw new EmailPatternException("Cannot send the SMS OTP to " + target + ": " + error, 10);
        }
        Logger.logInfo("SMS OTP sent to " + target + ".");
        return otp;
    }

    /**
     * Checks an OTP that was sent to the (normalized) phone number by {@link #sendSmsOtp}. A valid
     * OTP is used up; an expired one is removed.
     */
    public boolean verifySmsOtp(String phoneNumber, String otp, Long orgId, Connection connection)
            throws EmailPatternException {
        if (isEmpty(phoneNumber) || isEmpty(otp)) {
            return false;
        }
        PinTanAdmin policy = findSmsPolicy(orgId, 5, connection);
        UserIdOtpDao otpDao = new UserIdOtpDao(requestContext, null);
        try {
            UserIdOtp filter = new UserIdOtp();
            filter.setPhoneNumber(phoneNumber);
            filter.setOrgId(orgId);
            filter.setUsecase(PHONE_OTP_USECASE);
            filter.setOtp(otp);
            for (UserIdOtp stored : otpDao.findMatching(filter, connection)) {
                otpDao.delete(stored, connection);
                if (!isExpired(stored, policy)) {
                    return true;
                }
            }
        } catch (SQLException | ServiceException e) {
            throw new EmailPatternException("Cannot check the SMS OTP of " + phoneNumber + ": " + e.getMessage(), 10, e);
        }
        Logger.logWarning("Invalid SMS OTP for phone number " + phoneNumber + ".");
        return false;
    }

    /** An OTP is valid for the policy's OTP validity; without one it stays valid until used. */
    private static boolean isExpired(UserIdOtp otp, PinTanAdmin policy) {
        Long validity = policy.getOtpValiditySeconds();
        return validity != null && otp.getDateCreated() != null
                && otp.getDateCreated().getTime() + validity.longValue() * 1000L < System.currentTimeMillis();
    }

    /**
     * A random PIN of the given number of digits.
     */
    public static String generatePin(int length) {
        return randomString(DIGITS, length);
    }

    /**
     * A random PIN that meets the policy: its minimum length and its minimum numbers of digits,
     * lower-case, upper-case and special characters, drawn only from the allowed classes and never
     * containing a forbidden character.
     */
    public static String generatePin(PinTanAdmin policy) {
        String forbidden = policy.getForbiddenChars() == null ? "" : policy.getForbiddenChars();
        boolean numeric = Boolean.TRUE.equals(policy.getNumericPIN());
        String specials = isEmpty(policy.getAllowedCharacters()) ? DEFAULT_SPECIAL_CHARS : policy.getAllowedCharacters();
        String digits = allowed(DIGITS, true, forbidden);
        String lower = allowed(LOWER_CASE, !numeric && !Boolean.FALSE.equals(policy.getAllowLowerCase()), forbidden);
        String upper = allowed(UPPER_CASE, !numeric && !Boolean.FALSE.equals(policy.getAllowUpperCase()), forbidden);
        String special = allowed(specials, !numeric && !Boolean.FALSE.equals(policy.getAllowSpecialChars()), forbidden);
        if (!numeric && Boolean.FALSE.equals(policy.getAllowDigits())) {
            digits = "";
        }

        List<Character> chars = new ArrayList<>();
        addRandom(chars, digits, count(policy.getMinNumDigits()));
        addRandom(chars, lower, count(policy.getMinNumLowerCase()));
        addRandom(chars, upper, count(policy.getMinNumUpperCase()));
        addRandom(chars, special, count(policy.getMinNumCharacters()));
        String all = digits + lower + upper + special;
        if (all.isEmpty()) {
            throw new IllegalArgumentException("The PIN policy allows no characters");
        }
        int length = Math.max(policy.getMinPinLength() == null ? DEFAULT_PIN_LENGTH : policy.getMinPinLength(), chars.size());
        addRandom(chars, all, length - chars.size());
        Collections.shuffle(chars, random);

        StringBuilder pin = new StringBuilder(length);
        chars.forEach(pin::append);
        return pin.toString();
    }

    /**
     * A random string of the given length from the alphabet, by default letters and digits.
     */
    public static String generateRandomString(String alphabet, int length) {
        return randomString(isEmpty(alphabet) ? ALPHANUMERIC : alphabet, length);
    }

    /**
     * A random token, for example of a session, of the given length.
     */
    public static String randomToken(String alphabet, int length) {
        return generateRandomString(alphabet, length);
    }

    /**
     * A random user name of the given length, in lower case, behind the prefix if one is given.
     */
    public static String buildUserName(String prefix, int length) {
        return (prefix == null ? "" : prefix) + randomString(LOWER_CASE + DIGITS, length);
    }

    /**
     * The first length hex digits of the SHA-256 digest over the sorted keys.
     */
    public static String digest(Set<String> keys, int length) {
        try {
            MessageDigest sha = MessageDigest.getInstance("SHA-256");
            for (String key : new TreeSet<>(keys)) {
                sha.update(key.getBytes(StandardCharsets.UTF_8));
                sha.update((byte) '\n');
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : sha.digest()) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.substring(0, Math.min(length, hex.length()));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Whether the address is a syntactically valid email address (local part @ domain). When
     * requireTopLevelDomain is set the domain must have at least two labels; with checkMx its
     * domain must also have an MX (or, as the mail standard allows, an A) record in the DNS.
     */
    public static boolean isValidEmailAddress(String address, boolean checkMx, boolean requireTopLevelDomain) {
        if (address == null || address.length() > 254 || !EMAIL_ADDRESS.matcher(address).matches()) {
            return false;
        }
        String domain = address.substring(address.lastIndexOf('@') + 1);
        if (requireTopLevelDomain && domain.indexOf('.') < 0) {
            return false;
        }
        return !checkMx || hasMailServer(domain);
    }

    /**
     * Issues a certificate with the certificate profile for the key of a CSR, by the org's CA. The
     * subject is made of the given name parts, or taken from the CSR when all are empty.
     * keyAlias, extendCertServer, rsaKeyLength, eccCurve, keyPassword, softSignUnitId, userIdId,
     * description and keepOldCert are for a key generated by the server, which a CSR excludes.
     *
     * @param extensions DER encoded X.509 extensions to add, or null.
     * @param notBefore the start of the validity, or null for now.
     * @param notAfter the end of the validity, or null for a year after its start.
     * @throws ServiceException 404 for an unknown profile, 422 without a CSR or for a bad one.
     */
    public CertificateIssueResult generateCertificate(long certProfileId, String keyAlias, byte[] csr, boolean extendCertServer,
            String commonName, String givenName, String surname, String title, String organization, String organizationalUnit,
            String email, String country, String state, String locality, String postalCode, String street, String pseudonym,
            String serialNumber, byte[][] extensions, Date notBefore, Date notAfter, Long rsaKeyLength, String eccCurve,
            String keyPassword, Long softSignUnitId, Long userIdId, String description, boolean keepOldCert, Long orgId,
            Connection connection) throws ServiceException, SQLException {
        if (csr == null) {
            throw new ServiceException(422, "A certificate of profile " + certProfileId + " needs a CSR.");
        }
        CertProfile profile = new CertProfileDao(requestContext, null).findById(certProfileId, connection);
        if (profile == null) {
            throw new ServiceException(404, "No certificate profile with ID " + certProfileId + ".");
        }
        ASN1ObjectIdentifier[] types = { BCStyle.C, BCStyle.ST, BCStyle.L, BCStyle.POSTAL_CODE, BCStyle.STREET, BCStyle.O,
                BCStyle.OU, BCStyle.T, BCStyle.SURNAME, BCStyle.GIVENNAME, BCStyle.PSEUDONYM, BCStyle.SERIALNUMBER, BCStyle.E,
                BCStyle.CN };
        String[] values = { country, state, locality, postalCode, street, organization, organizationalUnit, title, surname,
                givenName, pseudonym, serialNumber, email, commonName };
        X500NameBuilder subject = new X500NameBuilder(BCStyle.INSTANCE);
        boolean named = false;
        for (int i = 0; i < types.length; i++) {
            if (!isEmpty(values[i])) {
                subject.addRDN(types[i], values[i]);
                named = true;
            }
        }
        Extension[] extra = null;
        if (extensions != null) {
            extra = new Extension[extensions.length];
            for (int i = 0; i < extensions.length; i++) {
                extra[i] = Extension.getInstance(extensions[i]);
            }
        }
        byte[] certificate = new CaCertificateIssuer(requestContext).issue(profile, csr, named ? subject.build() : null, extra,
                notBefore, notAfter, orgId, connection);
        return new CertificateIssueResult(null, certificate);
    }

    /**
     * Stores a certificate of the user with its profile, sign unit, trusted CA, source and
     * revocation date. Unless validateCertificate is FALSE it must be valid now. replaceOld,
     * privateKey, keyPassword, certName, holderName, description, sealOnly, activationDate and
     * alias are for a sign unit of a key generated by the server and not used here.
     */
    public void saveCertificate(Long certProfileId, Long softSignUnitId, Long trustedCAId, Long userCertSourceId,
            Date revocationDate, byte[] certificate, Long orgId, Long userIdId, boolean replaceOld,
            Boolean validateCertificate, int certificateTypeId, byte[] privateKey, String keyPassword, String certName,
            String holderName, String description, Boolean sealOnly, Date activationDate, String alias, String pin,
            Connection connection) throws ServiceException, SQLException, DatabaseException {
        UserCertificate userCertificate = new UserCertificate();
        userCertificate.setCertProfileId(certProfileId);
        userCertificate.setSoftSignUnitId(softSignUnitId);
        userCertificate.setTrustedCAId(trustedCAId);
        userCertificate.setUserCertSourceId(userCertSourceId);
        userCertificate.setRevocationDate(revocationDate);
        userCertificate.setCertificate(certificate);
        userCertificate.setUserIdId(userIdId);
        userCertificate.setCertificateTypeId((long) certificateTypeId);
        new UserCertificateBL(requestContext, null).insertCertificate(userCertificate,
                !Boolean.FALSE.equals(validateCertificate), connection);
        Logger.logInfo("Stored the certificate " + userCertificate.getSerialNumber() + " of user " + userIdId + " in org "
                + orgId + ".");
    }

    /**
     * A new random password for a key generated for the user, following the org's policy of the
     * given type (3: soft key passwords), see {@link SecSignIdService#generatePassword}.
     *
     * @throws ServiceException when the policy cannot be read or no password can be made with it.
     */
    public String generateKeyPassword(String userName, int policyTypeId, Long orgId, Connection connection)
            throws ServiceException {
        try {
            return ServiceLocator.getInstance().getService(SecSignIdService.class).generatePassword(userName, policyTypeId,
                    orgId, connection);
        } catch (RestException e) {
            throw new ServiceException(e.getStatus(), "Cannot generate a key password for '" + userName + "' in org " + orgId
                    + ": " + e.getMessage(), e);
        }
    }

    /**
     * Issues a certificate with the certificate profile for a key generated here (a soft key): an
     * RSA key of rsaKeyLength bits (null: the profile's), a CSR for it signed with the key, with the
     * email as subject alternative name, the certificate for it by the org's CA (see
     * {@link #generateCertificate}), and key and certificate put into a PKCS#12 key store under
     * keyAlias (null: "key"), protected with keyPassword. The other parameters are those of
     * generateCertificate; csr and eccCurve are for a certificate of a CSR or of an EC key, which
     * a generated RSA key excludes.
     *
     * @return the key password and the PKCS#12 key store.
     * @throws ServiceException 404 for an unknown profile, or when the CA cannot issue.
     * @throws EmailPatternException when neither rsaKeyLength nor the profile give an RSA key length.
     * @throws CryptoException when the key, the CSR or the key store cannot be made.
     * @throws ParseException when the issued certificate cannot be read.
     */
    public CertificateIssueResult createSoftKeyCertificate(long certProfileId, String keyAlias, byte[] csr, boolean extendCertServer,
            String commonName, String givenName, String surname, String title, String organization, String organizationalUnit,
            String email, String country, String state, String locality, String postalCode, String street, String pseudonym,
            String serialNumber, byte[][] extensions, Date notBefore, Date notAfter, Long rsaKeyLength, String eccCurve,
            String keyPassword, Long userIdId, String description, boolean keepOldCert, Long orgId, Connection connection)
            throws ServiceException, SQLException, ParseException, CryptoException, EmailPatternException {
        CertProfile profile = new CertProfileDao(requestContext, null).findById(certProfileId, connection);
        if (profile == null) {
            throw new ServiceException(404, "No certificate profile with ID " + certProfileId + ".");
        }
        Long keyLength = rsaKeyLength != null ? rsaKeyLength : profile.getRsaKeyLength();
        if (keyLength == null) {
            throw new EmailPatternException("CertProfile with ID " + certProfileId
                    + " does not contain an RSA key length. Hence, no soft key can be created with it.", 14);
        }
        RsaKeyPair keyPair = new RsaKeyGenerator(keyLength.intValue(), random).generate();
        PrivateKeyHolder privateKey = keyPair.getPrivateKey();
        int modulusLength = (keyPair.getPublicKey().getModulus().bitLength() + 7) / 8;

        DistinguishedName subject = new DistinguishedName();
        if (!isEmpty(commonName)) {
            subject.setCommonName(commonName);
        }
        CertificationRequestBuilder csrBuilder = new CertificationRequestBuilder(subject, new HashUtils(),
                keyPair.getPublicKey().getModulus().toByteArray(), keyPair.getPublicKey().getExponent().toByteArray(), null);
        if (!isEmpty(email)) {
            csrBuilder.setSubjectAltNames(new SubjectAltNames(null, (byte[][]) null, new String[] { email }, null));
        }
        // PKCS#1 v1.5: the DigestInfo padded with block type 1 to the modulus length, through the
        // raw RSA private operation.
        csrBuilder.setSignature(ArrayUtils.padTo(privateKey.sign(DigestEncoder.pkcs1Pad(
                DigestEncoder.encodeDigestInfo(csrBuilder.getDigest()), modulusLength, (byte) 1)), modulusLength));
        byte[] request = csrBuilder.build();

        CertificateIssueResult issued = generateCertificate(certProfileId, keyAlias, request, extendCertServer, commonName,
                givenName, surname, title, organization, organizationalUnit, email, country, state, locality, postalCode, street,
                pseudonym, serialNumber, extensions, notBefore, notAfter, keyLength, null, keyPassword, null, userIdId,
                description, keepOldCert, orgId, connection);
        X509Cert certificate = new X509Cert(issued.getCertificate());
        byte[] softKey = new Pkcs12Reader(new X509Cert[] { certificate }, null, keyAlias, privateKey, null, null)
                .toPkcs12(keyPassword);
        Logger.logInfo("Created a soft key of " + keyLength + " bits with a certificate of profile " + certProfileId + " for "
                + certificate.getSubject() + " in org " + orgId + ".");
        return new CertificateIssueResult(keyPassword, softKey);
    }

    /**
     * Stores a generated key with its certificate (a PKCS#12 key store protected with the key
     * password of the result) as soft sign unit of the user, and the certificate for the user, see
     * {@link SoftSignUnitService#importSoftKey}. The certificate is stored as type 1 with the profile
     * it was issued with.
     *
     * @param alias the alias of the key in the key store, or null for its first key.
     * @param name the name of the unit, or null for the common name of the certificate.
     * @param description the description of the unit, or null.
     * @param activationDate the date the unit is active from, or null for now.
     * @param holderName the holder of the unit (e.g. the user's e-mail address), or null for the
     *          subject of the certificate.
     * @param certName the name of the certificate, or null for its common name.
     * @throws CryptoException when the result holds no generated key (a certificate for a CSR).
     * @throws ServiceException when the key store cannot be opened with the password, or the unit
     *           cannot be stored.
     */
    public SoftSignUnit addSoftSignUnit(Long certProfileId, CertificateIssueResult result, Long orgId, Long userIdId,
            boolean sealOnly, String alias, String name, String description, Date activationDate, String holderName,
            String certName, Connection connection)
            throws ServiceException, SQLException, IOException, ParseException, CryptoException {
        if (result.getKeyPassword() == null) {
            throw new CryptoException("The certificate of profile " + certProfileId + " for user " + userIdId
                    + " was not issued for a key generated here, so there is no soft key to store.");
        }
        try {
            return ServiceLocator.getInstance().getService(SoftSignUnitService.class).importSoftKey(alias,
                    result.getCertificate(), null, result.getKeyPassword(), null, name, orgId, userIdId, sealOnly, description,
                    1, null, certProfileId, holderName, certName, activationDate, null, null, null, null, connection);
        } catch (RestException | DatabaseException e) {
            throw new ServiceException("Cannot store the soft sign unit of user " + userIdId + " in org " + orgId + ": "
                    + e.getMessage(), e);
        }
    }

    private static boolean hasMailServer(String domain) {
        Hashtable<String, String> env = new Hashtable<>();
        env.put("java.naming.factory.initial", "com.sun.jndi.dns.DnsContextFactory");
        try {
            InitialDirContext dns = new InitialDirContext(env);
            try {
                for (String type : new String[] { "MX", "A" }) {
                    Attribute records = dns.getAttributes(domain, new String[] { type }).get(type);
                    if (records != null && records.size() > 0) {
                        return true;
                    }
                }
                return false;
            } finally {
                dns.close();
            }
        } catch (NamingException e) {
            Logger.logWarning("DNS lookup of the mail server of " + domain + " failed: " + e.getMessage());
            return false;
        }
    }

    private static String randomString(String alphabet, int length) {
        StringBuilder result = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            result.append(alphabet.charAt(random.nextInt(alphabet.length())));
        }
        return result.toString();
    }

    private static void addRandom(List<Character> chars, String alphabet, int count) {
        if (count > 0 && alphabet.isEmpty()) {
            throw new IllegalArgumentException("The PIN policy requires characters it does not allow");
        }
        for (int i = 0; i < count; i++) {
            chars.add(alphabet.charAt(random.nextInt(alphabet.length())));
        }
    }

    private static String allowed(String alphabet, boolean enabled, String forbidden) {
        if (!enabled) {
            return "";
        }
        StringBuilder result = new StringBuilder();
        for (char c : alphabet.toCharArray()) {
            if (forbidden.indexOf(c) < 0) {
                result.append(c);
            }
        }
        return result.toString();
    }

    private static int count(Integer value) {
        return value == null ? 0 : value;
    }

    private static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }
}
