package welroren.secsignerext;

import java.sql.Connection;

/**
 * Credits for identity verifications: the licence must include remote signatures (the providers
 * that verify identities), and when the organisation works with user contingents, the
 * identifications are taken from the contingent of the charged user.
 */
public final class LicenceCounter {

    private static final LicenceCounter INSTANCE = new LicenceCounter();

    private LicenceCounter() {
    }

    public static LicenceCounter getInstance() {
        return INSTANCE;
    }

    /**
     * Refuses when the licence or the contingent of the user has no room for count identity
     * verifications; nothing is charged yet.
     */
    public void checkCredit(int count, Long userId, Long orgId, Connection connection)
            throws LicenceCheckException, LicenceExhaustedException {
        checkLicence();
        if (contingentsEnabled(orgId)) {
            requireConnection(connection);
            try {
                SignerActionService.checkIdentContingent(userId, count, orgId, connection);
            } catch (SignerActionException e) {
                throw new LicenceCheckException(LicenceManager.IDENT_CONTINGENT_EXHAUSTED, e.getMessage());
            }
        }
    }

    /**
     * Charges count identity verifications to the user, on the connection of the current thread;
     * the external user they were made for is logged with them.
     */
    public void countUsage(int count, Long userId, Long orgId, String externalUsername)
            throws LicenceCheckException, LicenceExhaustedException {
        checkLicence();
        if (contingentsEnabled(orgId)) {
            final Connection connection = RequestContext.getThreadConnection();
            requireConnection(connection);
            try {
                SignerActionService.consumeIdentContingent(userId, count, orgId, connection);
            } catch (SignerActionException e) {
                throw new LicenceCheckException(LicenceManager.IDENT_CONTINGENT_EXHAUSTED, e.getMessage());
            }
        }
        Logger.logInfo("Licence charged with " + count + " identity verifications for user " + userId + " in org " + orgId
                + (externalUsername == null ? "" : " (external user " + externalUsername + ")"));
    }

    private static void checkLicence() throws LicenceExhaustedException {
        if (!LicenceManager.validLicence().isRemoteSignatureEnabled()) {
            throw new LicenceExhaustedException("The licence does not include identity verification.");
        }
    }

    private static boolean contingentsEnabled(Long orgId) throws LicenceCheckException {
        try {
            return LicenceManager.contingentsEnabled(orgId);
        } catch (LicenceException e) {
            throw new LicenceCheckException(e.getCode(), e.getMessage());
        }
    }

    private static void requireConnection(Connection connection) throws LicenceCheckException {
        if (connection == null) {
            throw new LicenceCheckException(0, "No database connection to charge the contingent with");
        }
    }
}
