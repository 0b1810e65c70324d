/*
 * Builds, on one connection, a contingent of org 1 with admin 50, a confirmed assignment of user
 * 51, and one package of 3 simple signatures that is valid around now. It then charges and checks
 * through the static SignerActionService methods for that user and org. The second argument of
 * each call is the number of units, so 3 - 2 = 1 and then 1 - 1 = 0. The rows are rolled back at
 * the end, and the schema is dropped after all tests.
 */
package welroren.secsignerext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.sql.Connection;
import java.util.Date;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import welroren.user.bo.UserContingent;
import welroren.user.bo.UsrCntngntAssign;
import welroren.user.bo.UsrCntngntPckg;

/**
 * Charging signatures to a user contingent: each charge takes units from the valid package, and
 * once the package is used up the check and the charge are refused.
 */
class SignerActionContingentTest {

    private static RequestContext context;
    private static TestDatabase database;

    @BeforeAll
    static void setUpDatabase() throws Exception {
        // The DAOs of SignerActionService are built for RequestContext.current(), so it is this test's context meanwhile.
        database = TestDatabase.create("t_signer_contingent_", true);
        context = database.getContext();
    }

    @AfterAll
    static void dropSchema() throws Exception {
        database.drop();
    }

    @Test
    void chargesTakeUnitsUntilThePackageIsUsedUp() throws Exception {
        Connection conn = context.acquireConnection();
        try {
            UserContingent contingent = new UserContingent();
            contingent.setAdmin(50L);
            contingent.setOrgId(1L);
            contingent.setDateCreated(new Date());
            contingent.setConfirmRequired(Boolean.FALSE);
            contingent.setInvitecode("signer-contingent");
            DaoFactory.getDao(UserContingentDao.class).insertContingent(contingent, conn);
            UsrCntngntAssign assign = new UsrCntngntAssign();
            assign.setUserIdID(51L);
            assign.setUserContingentId(contingent.getId());
            assign.setConfirmed(true);
            // User 51, whom the charges below name, is assigned to the contingent.
            DaoFactory.getDao(UsrCntngntAssignDao.class).insertAssignment(assign, conn, false);

            long now = System.currentTimeMillis();
            UsrCntngntPckg pckg = new UsrCntngntPckg();
            pckg.setName("simple signatures");
            // 86_400_000 ms is one day, so the package is valid from a day ago to a day ahead
            // whenever the test runs.
            pckg.setNotValidBefore(new Date(now - 86_400_000L));
            pckg.setNotValidAfter(new Date(now + 86_400_000L));
            pckg.setDeactivated(Boolean.FALSE);
            pckg.setUlSimpleSig(Boolean.FALSE);
            pckg.setSimpleSig(3L);
            ContingentPackageDao packages = DaoFactory.getDao(ContingentPackageDao.class);
            packages.addCustomPackage(pckg, contingent.getId(), 50L, 1L, conn);

            SignerActionService.consumeActionContingent(2, 2, 51L, 1L, conn);
            // The count is read back from the database, so the charge was written and not only
            // checked.
            assertEquals(1L, packages.findById(pckg.getId(), conn).getSimpleSig().longValue());
            // two more do not fit into the one left, and the refused charge takes nothing
            assertThrows(SignerActionException.class, () -> SignerActionService.consumeActionContingent(2, 2, 51L, 1L, conn));
            SignerActionService.consumeActionContingent(2, 1, 51L, 1L, conn);
            assertEquals(0L, packages.findById(pckg.getId(), conn).getSimpleSig().longValue());
            // With nothing left, even a check for a single unit fails before any charge is tried.
            assertThrows(SignerActionException.class, () -> SignerActionService.checkActionContingent(2, 1, 51L, 1L, conn));
        } finally {
            // Rolling back discards the contingent, the assignment and the package before the
            // connection goes back to the context.
            conn.rollback();
            context.release(conn);
        }
    }
}
