/*
 * Guards and charges per-user usage contingents for signer actions. Each public entry point picks
 * two package getters, one for the unlimited flag and one for the units left, plus a detail text.
 * It hands them to check, which only verifies, or to consume, which verifies and then subtracts.
 * Both go through find, which loads the user's contingent assignment and walks its valid packages
 * for the first one that is unlimited or holds enough units. Portfolio-based checks first resolve
 * the portfolio's starter and then run the user check for that person; every refusal or read
 * failure surfaces as SignerActionException.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.function.Function;

import welroren.user.bo.UsrCntngntAssign;
import welroren.user.bo.UsrCntngntPckg;
import welroren.workflow.bo.WorkflPortfolio;

/**
 * Checks before a signer action that the contingent of the charged user (or of the starter of the
 * portfolio) still holds enough units in one of its valid packages. Refusal: SignerActionException.
 */
public final class SignerActionService {

    /**
     * Only static methods are offered, so no instance is ever made.
     */
    private SignerActionService() {
    }

    /** SMS contingent of the user (messages 30000808). */
    public static void checkSignContingent(Long userIdId, Long orgId, Connection connection) throws SignerActionException {
        // One unit is required; "sms" becomes the detail of the exhausted-contingent refusal, so
        // the message ends in "(sms)".
        check(userIdId, 1, "sms", UsrCntngntPckg::getUlSms, UsrCntngntPckg::getSms, connection);
    }

    /** Identification contingent of the user. */
    public static void checkIdentContingent(Long userIdId, Long orgId, Connection connection) throws SignerActionException {
        check(userIdId, 1, "identification", UsrCntngntPckg::getUlIdentification, UsrCntngntPckg::getIdentification, connection);
    }

    /** SMS contingent of the starter of the portfolio. */
    public static void checkAccessContingent(Long portfolioId, Long orgId, Connection connection) throws SignerActionException {
        // The units are counted against the portfolio's starter, not the acting user; a missing
        // portfolio or a failed read is refused before any contingent is read.
        checkSignContingent(starterOf(portfolioId, connection), orgId, connection);
    }

    /** Identification contingent of the starter of the portfolio. */
    public static void checkRemoteSignatureContingent(Long portfolioId, Long orgId, Connection connection) throws SignerActionException {
        checkIdentContingent(starterOf(portfolioId, connection), orgId, connection);
    }

    /** Contingent of the action type (signature and seal types; other types use none). */
    public static void checkActionContingent(int actionType, int count, Long userIdId, Long orgId, Connection connection) throws SignerActionException {
        // The detail is the type number as text, so a refusal for type 4 carries "4" both in the
        // message and in getErrorDetail.
        final String detail = String.valueOf(actionType);
        switch (actionType) {
        case 2: check(userIdId, count, detail, UsrCntngntPckg::getUlSimpleSig, UsrCntngntPckg::getSimpleSig, connection); break;
        case 3: check(userIdId, count, detail, UsrCntngntPckg::getUlAdvancedSig, UsrCntngntPckg::getAdvancedSig, connection); break;
        case 4: check(userIdId, count, detail, UsrCntngntPckg::getUlQualifiedSig, UsrCntngntPckg::getQualifiedSig, connection); break;
        case 5: check(userIdId, count, detail, UsrCntngntPckg::getUlAdvancedSeal, UsrCntngntPckg::getAdvancedSeal, connection); break;
        case 18: check(userIdId, count, detail, UsrCntngntPckg::getUlSimpleRmtSig, UsrCntngntPckg::getSimpleRmtSig, connection); break;
        case 8: check(userIdId, count, detail, UsrCntngntPckg::getUlAdvancedRmtSig, UsrCntngntPckg::getAdvancedRmtSig, connection); break;
        case 9: check(userIdId, count, detail, UsrCntngntPckg::getUlQualifiedRmtSig, UsrCntngntPckg::getQualifiedRmtSig, connection); break;
        case 17: check(userIdId, count, detail, UsrCntngntPckg::getUlQualifiedRmtSeal, UsrCntngntPckg::getQualifiedRmtSeal, connection); break;
        // Types without a case pass without reading any contingent and never throw.
        default: break;
        }
    }

    /** Identification contingent of the user, for count identifications. */
    public static void checkIdentContingent(Long userIdId, int count, Long orgId, Connection connection) throws SignerActionException {
        check(userIdId, count, "identification", UsrCntngntPckg::getUlIdentification, UsrCntngntPckg::getIdentification, connection);
    }

    /** Takes count identifications from the contingent of the user. */
    public static void consumeIdentContingent(Long userIdId, int count, Long orgId, Connection connection) throws SignerActionException {
        // The fourth argument names the counter that subtractUnits lowers; it has to match the
        // getters passed after it, or the check and the charge would concern different counters.
        consume(userIdId, count, "identification", "identification", UsrCntngntPckg::getUlIdentification, UsrCntngntPckg::getIdentification, connection);
    }

    /** Takes count units of the action type's contingent (the types of checkActionContingent; other types use none). */
    public static void consumeActionContingent(int actionType, int count, Long userIdId, Long orgId, Connection connection) throws SignerActionException {
        // Same type-to-getter mapping as checkActionContingent, plus a counter name for each type;
        // e.g. type 4 with count 2 finds a package with at least 2 qualified signatures left and
        // lowers its "qualifiedSig" by 2.
        final String detail = String.valueOf(actionType);
        switch (actionType) {
        case 2: consume(userIdId, count, detail, "simpleSig", UsrCntngntPckg::getUlSimpleSig, UsrCntngntPckg::getSimpleSig, connection); break;
        case 3: consume(userIdId, count, detail, "advancedSig", UsrCntngntPckg::getUlAdvancedSig, UsrCntngntPckg::getAdvancedSig, connection); break;
        case 4: consume(userIdId, count, detail, "qualifiedSig", UsrCntngntPckg::getUlQualifiedSig, UsrCntngntPckg::getQualifiedSig, connection); break;
        case 5: consume(userIdId, count, detail, "advancedSeal", UsrCntngntPckg::getUlAdvancedSeal, UsrCntngntPckg::getAdvancedSeal, connection); break;
        case 18: consume(userIdId, count, detail, "simpleRmtSig", UsrCntngntPckg::getUlSimpleRmtSig, UsrCntngntPckg::getSimpleRmtSig, connection); break;
        case 8: consume(userIdId, count, detail, "advancedRmtSig", UsrCntngntPckg::getUlAdvancedRmtSig, UsrCntngntPckg::getAdvancedRmtSig, connection); break;
        case 9: consume(userIdId, count, detail, "qualifiedRmtSig", UsrCntngntPckg::getUlQualifiedRmtSig, UsrCntngntPckg::getQualifiedRmtSig, connection); break;
        case 17: consume(userIdId, count, detail, "qualifiedRmtSeal", UsrCntngntPckg::getUlQualifiedRmtSeal, UsrCntngntPckg::getQualifiedRmtSeal, connection); break;
        default: break;
        }
    }

    private static Long starterOf(Long portfolioId, Connection connection) throws SignerActionException {
        try {
            final WorkflPortfolio portfolio = DaoFactory.getDao(PortfolioMapper.class).findById(portfolioId, connection);
            if (portfolio == null) {
                throw new SignerActionException("Portfolio " + portfolioId + " not found");
            }
            // The starter is returned as stored; a null starter makes find skip the assignment
            // lookup and refuse with the exhausted-contingent error.
            return portfolio.getStartedBy();
        } catch (SQLException e) {
            // The message-only constructor leaves the error detail null, so callers can tell a
            // read failure from a real shortfall.
            throw new SignerActionException("Cannot load portfolio " + portfolioId + ": " + e.getMessage());
        }
    }

    private static void check(Long userIdId, int count, String detail, Function<UsrCntngntPckg, Boolean> unlimited,
            Function<UsrCntngntPckg, Long> units, Connection connection) throws SignerActionException {
        // The package that find returns is dropped; only its exception matters here.
        find(userIdId, count, detail, unlimited, units, connection);
    }

    /**
     * Takes count units from the package that {@link #find} gives; an unlimited package keeps its
     * counter.
     */
    private static void consume(Long userIdId, int count, String detail, String column, Function<UsrCntngntPckg, Boolean> unlimited,
            Function<UsrCntngntPckg, Long> units, Connection connection) throws SignerActionException {
        // find throws first if no package qualifies, so the subtraction below runs only on a
        // package already shown to hold count units or to be unlimited.
        final UsrCntngntPckg pckg = find(userIdId, count, detail, unlimited, units, connection);
        // A null flag counts as limited, since only Boolean.TRUE skips the charge.
        if (Boolean.TRUE.equals(unlimited.apply(pckg))) {
            return;
        }
        try {
            DaoFactory.getDao(ContingentPackageDao.class).subtractUnits(pckg.getId(), column, count, connection);
        } catch (SQLException | ServiceException e) {
            throw new SignerActionException("Cannot charge the contingent of user " + userIdId + ": " + e.getMessage());
        }
    }

    /**
     * The first valid package of the user's contingent (the one ending earliest) that is unlimited
     * or still holds count units.
     */
    private static UsrCntngntPckg find(Long userIdId, int count, String detail, Function<UsrCntngntPckg, Boolean> unlimited,
            Function<UsrCntngntPckg, Long> units, Connection connection) throws SignerActionException {
        try {
            // A null user id skips the lookup and, like a user without an assignment, falls
            // through to the exhausted refusal below.
            final UsrCntngntAssign assign = userIdId == null ? null : DaoFactory.getDao(UsrCntngntAssignDao.class).getAssignByUserId(userIdId, connection);
            if (assign != null) {
                // Packages are tried in the order the DAO returns them and the first match wins,
                // so that order decides which package gets charged.
                for (UsrCntngntPckg pckg : DaoFactory.getDao(ContingentPackageDao.class).findValidByUserContingent(assign.getUserContingentId(), connection)) {
                    final Long left = units.apply(pckg);
                    // A null unit count is never enough. With count 2, a limited package with 1
                    // left is skipped and a next one with 5 left is returned; an unlimited package
                    // is returned whatever its count.
                    if (Boolean.TRUE.equals(unlimited.apply(pckg)) || (left != null && left >= count)) {
                        return pckg;
                    }
                }
            }
        } catch (SQLException e) {
            throw new SignerActionException("Cannot read the contingent of user " + userIdId + ": " + e.getMessage());
        }
        // Reached with no user id, no assignment, no valid package, or no package with enough
        // units; error code 0 and the detail tell the caller which contingent ran out.
        throw new SignerActionException(0, "Contingent exhausted for user " + userIdId + " (" + detail + ")", detail);
    }
}
