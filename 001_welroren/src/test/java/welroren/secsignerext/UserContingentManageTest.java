package welroren.secsignerext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.util.Date;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import welroren.mobile.bo.SecSignID;
import welroren.user.bo.UserContingent;
import welroren.user.bo.UsrCntngntAssign;

/**
 * Managing a user contingent (/rest/v2/UserContingent/Manage): the manager switches whether joining
 * needs a confirmation, and the page counts confirmed and unconfirmed users without changing them.
 */
class UserContingentManageTest {

    private static RequestContext context;
    private static TestDatabase database;

    private Connection conn;

    @BeforeAll
    static void setUpDatabase() throws Exception {
        database = TestDatabase.create("t_contingent_manage_");
        context = database.getContext();
    }

    @AfterAll
    static void dropSchema() throws Exception {
        database.drop();
    }

    @BeforeEach
    void open() throws Exception {
        conn = context.acquireConnection();
    }

    @AfterEach
    void close() throws Exception {
        conn.rollback();
        context.release(conn);
    }

    private static <D> D dao(Class<D> type) {
        return DaoFactory.getDaoWithContext(type, context);
    }

    @Test
    void managerSwitchesConfirmationAndCountsUsers() throws Exception {
        UserContingentDao contingents = dao(UserContingentDao.class);
        UsrCntngntAssignDao assignments = dao(UsrCntngntAssignDao.class);
        SecSignID manager = new SecSignID();
        manager.setUserIdId(50L);
        manager.setUserName("manager");

        UserContingent contingent = new UserContingent();
        contingent.setAdmin(50L);
        contingent.setOrgId(1L);
        contingent.setDateCreated(new Date());
        contingent.setConfirmRequired(Boolean.TRUE);
        contingent.setInvitecode(contingents.generateInviteCode(conn));
        contingents.insertContingent(contingent, conn);

        for (long user = 51L; user <= 53L; user++) {
            UsrCntngntAssign assign = new UsrCntngntAssign();
            assign.setUserIdID(user);
            assign.setUserContingentId(contingent.getId());
            assign.setConfirmed(user == 51L);
            assignments.insertAssignment(assign, conn, false);
        }

        // counting twice gives the same numbers: the counts change no assignment
        assertEquals(1L, assignments.countConfirmed(contingent.getId(), Boolean.TRUE, conn));
        assertEquals(2L, assignments.countConfirmed(contingent.getId(), Boolean.FALSE, conn));
        assertEquals(1L, assignments.countConfirmed(contingent.getId(), Boolean.TRUE, conn));

        contingents.confirmSwitch(manager, conn);
        assertFalse(contingents.findById(contingent.getId(), conn).getConfirmRequired());
        contingents.confirmSwitch(manager, conn);
        assertTrue(contingents.findById(contingent.getId(), conn).getConfirmRequired());

        SecSignID noManager = new SecSignID();
        noManager.setUserIdId(99L);
        noManager.setUserName("nomanager");
        assertThrows(ServiceException.class, () -> contingents.confirmSwitch(noManager, conn));
    }
}
