package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.time.Instant;

/**
 * Charges signatures to the installed licence. A signature type must be included in a valid,
 * unexpired licence; when the organisation works with user contingents, the signatures are also
 * taken from the contingent of the charged user. Refusals: LicenceExhaustedException from the
 * licence, LicenceException from the contingent.
 */
public final class LicenceManager {

    /** Message code: the contingent of the action type is exhausted (detail: the action type). */
    static final int ACTION_CONTINGENT_EXHAUSTED = 30000806;

    /** Message code: the identification contingent is exhausted. */
    static final int IDENT_CONTINGENT_EXHAUSTED = 30000807;

    private static final LicenceManager INSTANCE = new LicenceManager();

    private LicenceManager() {
    }

    public static LicenceManager getInstance() {
        return INSTANCE;
    }

    /**
     * Charges count signatures of the action type to the user.
     */
    public void consume(int actionType, int count, Long userId, Long orgId, Connection connection)
            throws LicenceException, LicenceExhaustedException {
        checkActionType(actionType);
        if (contingentsEnabled(orgId)) {
            requireConnection(connection, String.valueOf(actionType));
            try {
                SignerActionService.consumeActionContingent(actionType, count, userId, orgId, connection);
            } catch (SignerActionException e) {
                throw new LicenceException(ACTION_CONTINGENT_EXHAUSTED, e.getMessage(), String.valueOf(actionType));
            }
        }
        Logger.logInfo("Licence charged with " + count + " signatures of action type " + actionType + " for user " + userId
                + " in org " + orgId);
    }

    /**
     * Charges the signatures of a signed e-mail, one a signer of its signed data, as seals (action
     * type 20): e-mails are signed with the organisation's key, so no user contingent is charged.
     */
    public void consume(AtsSignedData ats) throws LicenceExhaustedException {
        checkActionType(20);
        Logger.logInfo("Licence charged with " + (ats == null ? 1 : ats.getSignerInfoCount()) + " e-mail seals");
    }

    /**
     * Charges count local signatures of the action type to the user, as {@link #consume}.
     */
    public void consumeLocalSignatures(int actionType, int count, Long userId, Long orgId, Connection connection)
            throws LicenceException, LicenceExhaustedException {
        consume(actionType, count, userId, orgId, connection);
    }

    /**
     * Charges one remote signature of the action type to the user, on the connection of the current
     * thread; the signature class and the organisation name the signature was made for are logged
     * with it.
     */
    public void consumeRemoteSignatures(int actionType, int signatureClass, Long userId, Long orgId, String organizationName)
            throws LicenceException, LicenceExhaustedException {
        consume(actionType, 1, userId, orgId, RequestContext.getThreadConnection());
        Logger.logInfo("Remote signature of class " + signatureClass + " charged"
                + (organizationName == null ? "" : " for organisation " + organizationName));
    }

    /**
     * Refuses when the user cannot be charged count signatures of the action type, without charging
     * them.
     */
    void check(int actionType, int count, Long userId, Long orgId, Connection connection)
            throws LicenceException, LicenceExhaustedException {
        checkActionType(actionType);
        if (contingentsEnabled(orgId)) {
            requireConnection(connection, String.valueOf(actionType));
            try {
                SignerActionService.checkActionContingent(actionType, count, userId, orgId, connection);
            } catch (SignerActionException e) {
                throw new LicenceException(ACTION_CONTINGENT_EXHAUSTED, e.getMessage(), String.valueOf(actionType));
            }
        }
    }

    /**
     * Refuses an action that needs the licence (e.g. approving a login) when no valid, unexpired
     * licence is installed.
     */
    public void checkOption() throws LicenceException {
        try {
            validLicence();
        } catch (LicenceExhaustedException e) {
            throw new LicenceException(0, e.getMessage(), null);
        }
    }

    /**
     * Refuses a password log-in (e.g. against an LDAP directory) when no valid, unexpired licence
     * is installed.
     */
    public void checkPasswordLoginLicense() throws LicenceException {
        checkOption();
    }

    /**
     * The number of organisations the installed licence permits, a value above 0 being a limit.
     */
    public long getMaxOrgNumber() {
        return RequestContext.current().getLicence().getMaxOrgCount();
    }

    /**
     * The licence with a valid, unexpired licence installed; otherwise refuses.
     */
    static License validLicence() throws LicenceExhaustedException {
        final License licence = RequestContext.current().getLicence();
        if (!licence.isLicenceSet()) {
            throw new LicenceExhaustedException("No valid licence installed.");
        }
        if (licence.getExpiryDate().map(expiry -> expiry.isBefore(Instant.now())).orElse(Boolean.FALSE).booleanValue()) {
            throw new LicenceExhaustedException("The licence expired on " + licence.getExpiryDate().get() + ".");
        }
        return licence;
    }

    /**
     * Refuses when the licence does not include the action type. The types follow the licence
     * options of the action types in the workflow: remote signatures (8, 9, 17, 18) need signatures,
     * 20 seals, 22 remote signing and 23 timestamps to be allowed; unknown types are not licensed.
     */
    private static void checkActionType(int actionType) throws LicenceExhaustedException {
        final License licence = validLicence();
        final boolean licensed;
        switch (actionType) {
        case 1:
        case 2:
        case 3:
        case 4:
        case 5:
        case 19:
        case 21:
        case 24:
        case 25:
        case 26:
            licensed = true;
            break;
        case 8:
        case 9:
        case 17:
        case 18:
            licensed = licence.isSignatureAllowed();
            break;
        case 20:
            licensed = licence.isSealAllowed();
            break;
        case 22:
            licensed = licence.isRemoteAllowed();
            break;
        case 23:
            licensed = licence.isTimestampAllowed();
            break;
        default:
            licensed = false;
            break;
        }
        if (!licensed) {
            throw new LicenceExhaustedException("The licence does not include action type " + actionType + ".");
        }
    }

    /**
     * Whether the organisation works with user contingents; when that cannot be read, the charge is
     * refused.
     */
    static boolean contingentsEnabled(Long orgId) throws LicenceException {
        try {
            return ServiceLocator.getInstance().getService(ContingentService.class).isUserContingentsEnabled(orgId);
        } catch (SQLException | ServiceException | RestException e) {
            throw new LicenceException(0, "Cannot read whether org " + orgId + " uses user contingents: " + e.getMessage(), null);
        }
    }

    /**
     * Refuses a contingent charge without a database connection.
     */
    static void requireConnection(Connection connection, String detail) throws LicenceException {
        if (connection == null) {
            throw new LicenceException(0, "No database connection to charge the contingent with", detail);
        }
    }
}
