package welroren.secsignerext;

import java.sql.Connection;

/**
 * Usages of simple signatures in the licence: reserved (checked) before the signatures are made,
 * recorded (charged) once they are stored. The checks are those of {@link LicenceManager}.
 */
public final class LicenceUsageManager {

    private static final LicenceUsageManager INSTANCE = new LicenceUsageManager();

    private LicenceUsageManager() {
    }

    public static LicenceUsageManager getInstance() {
        return INSTANCE;
    }

    /**
     * Refuses when the licence or the contingent of the user cannot take the usages of the action
     * type; nothing is charged yet.
     */
    public void reserveUsage(int actionType, int usages, Long userId, Long orgId, Connection connection)
            throws LicenceException, LicenceExhaustedException {
        LicenceManager.getInstance().check(actionType, usages, userId, orgId, connection);
    }

    /**
     * Charges the usages of the action type to the user, on the connection of the current thread;
     * the reference (account or external reference) is logged with them.
     */
    public void recordUsage(int actionType, int usages, Long userId, Long orgId, String referenceId)
            throws LicenceException, LicenceExhaustedException {
        LicenceManager.getInstance().consume(actionType, usages, userId, orgId, RequestContext.getThreadConnection());
        if (referenceId != null) {
            Logger.logInfo("Usages of action type " + actionType + " recorded with reference " + referenceId);
        }
    }
}
