package welroren.secsignerext;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

import welroren.mobile.bo.BBSExportHstry;
import welroren.mobile.bo.SecSignID;
import welroren.pintan.bo.PinTanAdmin;
import welroren.user.bo.ExtPersonData;
import welroren.user.bo.IdProfile;
import welroren.user.bo.UserStatus;

/**
 * Status changes and life cycle of SecSign IDs: lock, unlock and irrevocable lock, the export of
 * a user's data to the BBS letter system, the check of new SecSign ID names against the org's
 * account policy and the import of SecSign IDs (CSV or LDAP).
 */
@ServiceComponent(type = ApplicationType.IDSERVER, scope = ServiceScope.REQUEST, async = false)
public class SecSignIdService {

    /** User status types (see UserStatus). */
    private static final long STATUS_ACTIVE = 1L;
    private static final long STATUS_BLOCKED = 2L;
    private static final long STATUS_LOCKED_IRREVOCABLY = 3L;

    /** BBS export failures the REST layer reports as bad requests. */
    public static final int BBS_ERROR_NO_PROFILE = 4700;
    public static final int BBS_ERROR_NOT_CONFIGURED = 4701;

    @Injected
    private RequestContext requestContext;

    /**
     * Locks (blocks) the SecSign ID: its user status becomes 2.
     *
     * @param modifiedBy the user id of the user who locks it
     * @param orgId the org the change is made in, for the log
     * @param clientAddress the address the request came from, for the log; may be null
     * @param comment the reason stored with the status
     */
    public void lockSecSignId(@NotNull SecSignID secSignId, Long modifiedBy, Long orgId, InetAddress clientAddress,
            String comment, Connection connection) throws EmailPatternException {
        changeStatus(secSignId, STATUS_BLOCKED, modifiedBy, orgId, comment, connection);
        Logger.logInfo("SecSign ID '" + secSignId.getUserName() + "' locked by " + modifiedBy
                + (clientAddress == null ? "" : " from " + clientAddress.getHostAddress()) + ".");
    }

    /**
     * Unlocks (activates) the SecSign ID: its user status becomes 1. The licence's user limit and the
     * tenant's restriction on SecSign ID users apply as for a new user.
     */
    public void unlockSecSignId(@NotNull SecSignID secSignId, Long modifiedBy, Long orgId, InetAddress clientAddress,
            String comment, Connection connection) throws EmailPatternException {
        try {
            final UserIdManager userIdManager = DaoFactory.getDao(UserIdManager.class);
            userIdManager.checkLicenceLimit(connection);
            userIdManager.checkOrgRestriction(secSignId.getOrgId(), connection);
        } catch (ServiceException e) {
            throw new EmailPatternException("Cannot unlock the SecSign ID '" + secSignId.getUserName() + "': " + e.getMessage(), 30, e);
        } catch (Exception e) {
            throw new EmailPatternException("Cannot check the user limits to unlock the SecSign ID '" + secSignId.getUserName() + "': "
                    + e.getMessage(), 10, e);
        }
        changeStatus(secSignId, STATUS_ACTIVE, modifiedBy, orgId, comment, connection);
        Logger.logInfo("SecSign ID '" + secSignId.getUserName() + "' unlocked by " + modifiedBy
                + (clientAddress == null ? "" : " from " + clientAddress.getHostAddress()) + ".");
    }

    /**
     * Locks the SecSign ID irrevocably: its user status becomes 3, which no later status change
     * undoes, and its restoration is disabled.
     *
     * @param clientInfo further information on the client (the user agent), for the log
     */
    public void lockIrrevocably(@NotNull SecSignID secSignId, String comment, Long modifiedBy, Long orgId, String serverSessionId,
            InetAddress originIpAddress, String clientInfo, Connection connection) throws EmailPatternException {
        changeStatus(secSignId, STATUS_LOCKED_IRREVOCABLY, modifiedBy, orgId, comment, connection);
        try {
            requestContext.getAuthService().createRestoreCode(secSignId.getUserName(), secSignId.getOrgId(), false, false, true, null,
                    originIpAddress, connection);
        } catch (EmailPatternException e) {
            Logger.logStackTraceWithMessage(e, "Cannot disable the restoration of the irrevocably locked SecSign ID '"
                    + secSignId.getUserName() + "'");
        }
        Logger.logInfo("SecSign ID '" + secSignId.getUserName() + "' locked irrevocably by " + modifiedBy
                + (originIpAddress == null ? "" : " from " + originIpAddress.getHostAddress())
                + (clientInfo == null ? "" : " (" + clientInfo + ")") + ".");
    }

    private void changeStatus(SecSignID secSignId, long statusTypeId, Long modifiedBy, Long orgId, String comment,
            Connection connection) throws EmailPatternException {
        final SecSignIdLockRequest request = new SecSignIdLockRequest();
        request.setUserIdId(secSignId.getUserIdId());
        request.setStatusTypeId((int) statusTypeId);
        request.setReason(comment);
        request.setCreatedBy(modifiedBy);
        request.setOrgId(orgId);
        final LockResult result;
        try {
            result = DaoFactory.getDao(UserStatusService.class).changeStatus(request, connection);
        } catch (Exception e) {
            throw new EmailPatternException("Cannot set the status of the SecSign ID '" + secSignId.getUserName() + "' to "
                    + UserStatus.getUserStatusAsString((int) statusTypeId) + ": " + e.getMessage(), 10, e);
        }
        if (result.getStatusCode() != 0) {
            throw new EmailPatternException("Cannot set the status of the SecSign ID '" + secSignId.getUserName() + "' to "
                    + UserStatus.getUserStatusAsString((int) statusTypeId) + ": " + result.getStatusMsg(), result.getStatusCode());
        }
    }

    /**
     * Exports the user's profile to the BBS letter system configured in the server properties
     * (bbsSystemName; bbsReactivationUrl or bbsPasswordLetterUrl).
     *
     * @param reactivation true to send the data to the reactivation address, false to the password
     *        letter address
     * @param storeExportDate true to note the export in the profile's export dates and the export
     *        history
     * @throws ServiceException 4700 if the user has no profile, 4701 if no BBS system is configured
     * @throws EmailPatternException if the BBS system does not take the letter
     */
    public void exportToBbs(@NotNull SecSignID secSignId, Long exportedBy, Long orgId, boolean reactivation, boolean storeExportDate,
            Connection connection) throws ServiceException, EmailPatternException {
        final ServerConfig serverConfig = requestContext.getServerConfig();
        final String url = reactivation ? serverConfig.getBbsReactivationUrl() : serverConfig.getBbsPasswordLetterUrl();
        if (serverConfig.getBbsSystemName() == null || url == null) {
            throw new ServiceException(BBS_ERROR_NOT_CONFIGURED, "Cannot export the data of SecSign ID '" + secSignId.getUserName()
                    + "': no BBS system is configured.");
        }
        final IdProfileDao idProfileDao = DaoFactory.getDao(IdProfileDao.class);
        final IdProfile profile;
        try {
            profile = idProfileDao.findByUserIdId(secSignId.getUserIdId(), connection);
        } catch (SQLException e) {
            throw new ServiceException("Cannot read the profile of SecSign ID '" + secSignId.getUserName() + "'", e);
        }
        if (profile == null) {
            throw new ServiceException(BBS_ERROR_NO_PROFILE, "Cannot export the data of SecSign ID '" + secSignId.getUserName()
                    + "' to BBS: the user has no profile.");
        }

        final Map<String, String> data = new LinkedHashMap<String, String>();
        data.put("secsignid", secSignId.getUserName());
        data.put("salutation", profile.getSalutation());
        data.put("title", profile.getTitle());
        data.put("firstname", profile.getFirstName());
        data.put("lastname", profile.getLastName());
        data.put("address1", profile.getAddress1());
        data.put("address2", profile.getAddress2());
        data.put("zipcode", profile.getZipCode());
        data.put("city", profile.getCity());
        data.put("country", profile.getCountry());
        data.put("email", profile.getEmailAddress());
        data.put("reactivation", Boolean.toString(reactivation));
        postToBbs(url, data, secSignId);

        if (storeExportDate) {
            storeExportDate(secSignId, profile, reactivation, idProfileDao, connection);
        }
        Logger.logInfo("Exported the data of SecSign ID '" + secSignId.getUserName() + "' to BBS system '"
                + serverConfig.getBbsSystemName() + "' (by " + exportedBy + " in org " + orgId + ").");
    }

    private static void storeExportDate(SecSignID secSignId, IdProfile profile, boolean reactivation, IdProfileDao idProfileDao,
            Connection connection) throws ServiceException {
        try {
            final Date now = new Date();
            final IdProfile values = new IdProfile();
            if (profile.getBbsExportDate1() == null)
                values.setBbsExportDate1(now);
            else
                values.setBbsExportDate2(now);
            final IdProfile filter = new IdProfile();
            filter.setUserIdId(secSignId.getUserIdId());
            idProfileDao.update(values, filter, connection);

            final BBSExportHstry history = new BBSExportHstry();
            history.setUserIdId(secSignId.getUserIdId());
            history.setExportDate(now);
            history.setExportTypeId(reactivation ? 2L : 1L);
            DaoFactory.getDao(BbsExportHstryDao.class).insert(history, connection);
        } catch (SQLException | DatabaseException e) {
            throw new ServiceException("Cannot store the BBS export date of SecSign ID '" + secSignId.getUserName() + "'", e);
        }
    }

    private static void postToBbs(String url, Map<String, String> data, SecSignID secSignId) throws EmailPatternException {
        final StringBuilder body = new StringBuilder();
        for (Map.Entry<String, String> entry : data.entrySet()) {
            if (entry.getValue() == null)
                continue;
            if (body.length() > 0)
                body.append('&');
            body.append(URLEncoder.encode(entry.getKey(), StandardCharsets.UTF_8)).append('=')
                    .append(URLEncoder.encode(entry.getValue(), StandardCharsets.UTF_8));
        }
        HttpURLConnection http = null;
        try {
            http = (HttpURLConnection) new URL(url).openConnection();
            http.setRequestMethod("POST");
            http.setDoOutput(true);
            http.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            try (OutputStream out = http.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            final int code = http.getResponseCode();
            if (code < 200 || code >= 300) {
                throw new EmailPatternException("The BBS system answered " + code + " to the export of SecSign ID '"
                        + secSignId.getUserName() + "'.", 10);
            }
        } catch (IOException e) {
            throw new EmailPatternException("Cannot send the data of SecSign ID '" + secSignId.getUserName() + "' to the BBS system: "
                    + e.getMessage(), 10, e);
        } finally {
            if (http != null)
                http.disconnect();
        }
    }

    /**
     * The org's policy of the given type (4: SecSign ID names).
     */
    @NotNull
    public PinTanAdmin loadPinTanAdmin(Long orgId, int policyTypeId, Connection connection) throws RestException {
        try {
            return DaoFactory.getDao(PinTanAdminFactory.class).getPinTanAdmin(connection, policyTypeId, orgId);
        } catch (SQLException e) {
            throw new RestException("Cannot load the policy " + policyTypeId + " of org " + orgId + ": " + e.getMessage(), 500, e);
        }
    }

    /**
     * The service name of the org in its default language, or defaultName when the org names none.
     */
    public String getServiceName(Long orgId, String defaultName, Connection connection) {
        return OrgThemeService.getOrgTheme(orgId).getConfiguredValue(connection, defaultName);
    }

    /**
     * A new random password for the SecSign ID that follows the org's policy of the given type
     * (2: passwords); a policy that forbids the name gives a password that does not contain it.
     */
    public String generatePassword(String userName, int policyTypeId, Long orgId, Connection connection) throws RestException {
        final PinTanAdmin policy = loadPinTanAdmin(orgId, policyTypeId, connection);
        final boolean forbidName = Boolean.TRUE.equals(policy.getForbidName()) && userName != null && !userName.isEmpty();
        for (int attempt = 0; attempt < 100; attempt++) {
            final String password = AuthService.generatePin(policy);
            if (!forbidName || !password.toLowerCase().contains(userName.toLowerCase()))
                return password;
        }
        throw new RestException("Cannot generate a password for '" + userName + "' that does not contain the name.", 500);
    }

    /**
     * Whether the new password follows the org's policy of the given type (2: passwords): its
     * length, the allowed character classes and their minimum numbers, the forbidden characters,
     * not containing the user name if the policy forbids it, and differing from the old password.
     *
     * @param oldPassword the current password, or null if unknown
     * @param userIdId the user id of the SecSign ID, for the log; may be null
     */
    public boolean isPasswordAllowed(String password, String oldPassword, String userName, Long userIdId, int policyTypeId, Long orgId,
            Connection connection) throws RestException {
        if (password == null || password.isEmpty())
            return false;
        final PinTanAdmin policy = loadPinTanAdmin(orgId, policyTypeId, connection);
        String reason = null;
        int digits = 0, lower = 0, upper = 0, special = 0;
        for (char c : password.toCharArray()) {
            if (Character.isDigit(c))
                digits++;
            else if (Character.isLowerCase(c))
                lower++;
            else if (Character.isUpperCase(c))
                upper++;
            else
                special++;
            if (policy.getForbiddenChars() != null && policy.getForbiddenChars().indexOf(c) >= 0)
                reason = "it contains the forbidden character '" + c + "'";
        }
        if (policy.getMinPinLength() != null && password.length() < policy.getMinPinLength())
            reason = "it is shorter than " + policy.getMinPinLength() + " characters";
        else if (policy.getMaxPinLength() != null && policy.getMaxPinLength() > 0 && password.length() > policy.getMaxPinLength())
            reason = "it is longer than " + policy.getMaxPinLength() + " characters";
        else if (Boolean.TRUE.equals(policy.getNumericPIN()) && digits != password.length())
            reason = "it must consist of digits only";
        else if (Boolean.FALSE.equals(policy.getAllowDigits()) && digits > 0 && !Boolean.TRUE.equals(policy.getNumericPIN()))
            reason = "it must not contain digits";
        else if (Boolean.FALSE.equals(policy.getAllowLowerCase()) && lower > 0)
            reason = "it must not contain lower case letters";
        else if (Boolean.FALSE.equals(policy.getAllowUpperCase()) && upper > 0)
            reason = "it must not contain upper case letters";
        else if (Boolean.FALSE.equals(policy.getAllowSpecialChars()) && special > 0)
            reason = "it must not contain special characters";
        else if (digits < count(policy.getMinNumDigits()) || lower < count(policy.getMinNumLowerCase())
                || upper < count(policy.getMinNumUpperCase()) || special < count(policy.getMinNumCharacters()))
            reason = "it has too few digits, lower case, upper case or special characters";
        else if (Boolean.TRUE.equals(policy.getForbidName()) && userName != null && !userName.isEmpty()
                && password.toLowerCase().contains(userName.toLowerCase()))
            reason = "it contains the user name";
        else if (password.equals(oldPassword))
            reason = "it equals the old password";
        if (reason != null) {
            Logger.logInfo("The new password of '" + userName + "' (user id " + userIdId + ") is not allowed: " + reason + ".");
            return false;
        }
        return true;
    }

    private static int count(Integer minimum) {
        return minimum == null ? 0 : minimum.intValue();
    }

    /**
     * Checks a new SecSign ID name against the account rules of the policy (length, allowed and
     * forbidden characters) and against the names blocked or used in the org.
     */
    public void checkUserName(String userName, PinTanAdmin policy, Long orgId, Connection connection) throws EmailPatternException {
        requestContext.getAuthService().checkUsernameAllowed(userName, orgId, connection);
        if (policy == null)
            return;
        if (policy.getAccountMinLength() != null && userName.length() < policy.getAccountMinLength()) {
            throw new EmailPatternException("The SecSign ID name '" + userName + "' is shorter than " + policy.getAccountMinLength()
                    + " characters.", 15);
        }
        if (policy.getAccountMaxLength() != null && policy.getAccountMaxLength() > 0 && userName.length() > policy.getAccountMaxLength()) {
            throw new EmailPatternException("The SecSign ID name '" + userName + "' is longer than " + policy.getAccountMaxLength()
                    + " characters.", 16);
        }
        for (char c : userName.toCharArray()) {
            if (policy.getForbiddenChars() != null && policy.getForbiddenChars().indexOf(c) >= 0) {
                throw new EmailPatternException("The SecSign ID name '" + userName + "' contains the forbidden character '" + c + "'.", 17);
            }
            if (policy.getAllowedCharacters() != null && !policy.getAllowedCharacters().isEmpty()
                    && policy.getAllowedCharacters().indexOf(c) < 0) {
                throw new EmailPatternException("The SecSign ID name '" + userName + "' contains the character '" + c
                        + "', which is not allowed.", 17);
            }
        }
        try {
            if (DaoFactory.getDao(PasswordService.class).checkSecSignIdExists(userName, orgId, connection)) {
                throw new EmailPatternException("The SecSign ID name '" + userName + "' is already in use in org " + orgId + ".", 13);
            }
        } catch (DatabaseException e) {
            throw new EmailPatternException("Cannot check the SecSign ID name '" + userName + "': " + e.getMessage(), 10, e);
        }
    }

    /**
     * Creates an imported SecSign ID with its user id, person and profile (the licence and tenant
     * limits apply), stores the additional person data and activates it if asked.
     *
     * @param origin the origin stored with the SecSign ID (who imported it from where)
     */
    public SecSignID importSecSignId(String userName, String password, IdProfile profile, ExtPersonData[] additionalPersonData,
            boolean activate, String sourceLocation, boolean isLDAP, Long creatorId, NamedNumber origin, Long orgId, Connection connection)
            throws EmailPatternException, RestException {
        final SecSignID secSignId;
        final PasswordService secSignIdBl = DaoFactory.getDao(PasswordService.class);
        try {
            secSignId = DaoFactory.getDao(UserIdManager.class).createSecSignIdUser(userName, password, orgId, profile, false, null, null,
                    origin, connection);
            if (additionalPersonData != null) {
                for (ExtPersonData data : additionalPersonData) {
                    if (data == null || data.getPersonDataTypeId() == null)
                        continue;
                    secSignIdBl.setExtPersonDataValues(userName, orgId, data.getPersonDataTypeId().intValue(),
                            new String[] { data.getContent() }, connection);
                }
            }
        } catch (ServiceException e) {
            throw new RestException("Cannot import SecSign ID '" + userName + "' from " + sourceLocation + ": " + e.getMessage(), 400, e);
        } catch (Exception e) {
            throw new RestException("Cannot import SecSign ID '" + userName + "' from " + sourceLocation + ": " + e.getMessage(), 500, e);
        }
        if (activate) {
            changeStatus(secSignId, STATUS_ACTIVE, creatorId, orgId, origin == null ? null : origin.getName(), connection);
        }
        Logger.logInfo("Imported SecSign ID '" + userName + "' from " + (isLDAP ? "LDAP " : "") + sourceLocation + " in org " + orgId
                + (activate ? ", active." : "."));
        return secSignId;
    }
}
