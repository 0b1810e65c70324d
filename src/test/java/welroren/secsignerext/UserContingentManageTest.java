/*
 * Drives the user contingent routes through handlers built for a logged-in session, against a
 * database that is made per test and closed by try-with-resources. The first test inserts a
 * contingent for its manager and three assignments directly through the DAOs. It then reads the
 * manager's page before and after a switch request to see the flag change and the user counts. The
 * second test joins a user to a second contingent by invite code and checks through the assignment
 * DAO that his one assignment now points there.
 */
package welroren.secsignerext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.sql.Connection;
import java.util.Map;

import org.junit.jupiter.api.Test;

import welroren.mobile.bo.SecSignID;
import welroren.user.bo.UserContingent;
import welroren.user.bo.UsrCntngntAssign;

/**
 * Managing a user contingent through the route: /rest/v2/UserContingent/Manage/Confirmswitch switches
 * whether joining needs a confirmation, the manager's page /rest/v2/UserContingent/managedcontingent
 * counts confirmed and unconfirmed users without changing them; a user who manages no contingent is
 * refused. A user who joins another contingent by its invite code leaves his former one.
 */
class UserContingentManageTest {

    @Test
    void managerSwitchesConfirmationAndCountsUsers() throws Exception {
        // TestDatabase is closed when the try block ends, so each test gets its own schema.
        try (TestDatabase database = TestDatabase.create("t_contingent_manage_", true)) {
            RequestContext context = database.getContext();
            Connection conn = database.open();
            Long org = database.org(conn, "manage", null).getId();
            SecSignID mia = database.user(conn, org, "mia", null, null);
            // The contingent is created with this user as its manager; the other tests in this
            // class depend on that to reach the manager routes.
            UserContingent contingent = ContingentUsersTest.contingent(mia, org, DaoFactory.getDaoWithContext(UserContingentDao.class, context), conn);
            UsrCntngntAssignDao assignments = DaoFactory.getDaoWithContext(UsrCntngntAssignDao.class, context);
            // The user ids 51 to 53 are plain numbers; no users are created for them, only
            // assignment rows.
            for (long user = 51L; user <= 53L; user++) {
                UsrCntngntAssign assign = new UsrCntngntAssign();
                assign.setUserIdID(user);
                assign.setUserContingentId(contingent.getId());
                // Only id 51 is confirmed, so the counts later read 1 confirmed and 2 unconfirmed.
                assign.setConfirmed(user == 51L);
                assignments.insertAssignment(assign, conn, false);
            }
            ServerSession manager = ContingentUsersTest.loggedIn(mia, org);
            String page = "/rest/v2/UserContingent/managedcontingent";

            // The page is read as a map of strings, so flags and counts are compared as text.
            Map<String, Object> before = ContingentUsersTest.handler("GET", page, manager, org, conn).execute(context, conn);
            assertEquals("true", before.get("confirmrequired"));
            // Each POST toggles the flag, so one call turns the initial true into false.
            ContingentUsersTest.handler("POST", "/rest/v2/UserContingent/Manage/Confirmswitch", manager, org, conn).execute(context, conn);
            Map<String, Object> after = ContingentUsersTest.handler("GET", page, manager, org, conn).execute(context, conn);
            assertEquals("false", after.get("confirmrequired"));
            // The counts are unchanged by the switch: reading the page and toggling the flag leave
            // the assignments as inserted.
            assertEquals("1", after.get("numberofusers"));
            assertEquals("2", after.get("numberofunconfirmedusers"));

            // A second user in the same org who manages no contingent is refused with HTTP status
            // 403 on the same route.
            ServerSession other = ContingentUsersTest.loggedIn(database.user(conn, org, "noah", null, null), org);
            assertEquals(403, assertThrows(RestException.class, () -> ContingentUsersTest.handler("POST",
                    "/rest/v2/UserContingent/Manage/Confirmswitch", other, org, conn).execute(context, conn)).getStatus());
        }
    }

    @Test
    void joiningByInviteCodeReplacesTheFormerAssignment() throws Exception {
        try (TestDatabase database = TestDatabase.create("t_contingent_join_", true)) {
            RequestContext context = database.getContext();
            Connection conn = database.open();
            Long org = database.org(conn, "join", null).getId();
            UserContingentDao contingents = DaoFactory.getDaoWithContext(UserContingentDao.class, context);
            // Two contingents with two different managers in one org, each with its own invite
            // code.
            UserContingent first = ContingentUsersTest.contingent(database.user(conn, org, "mia", null, null), org, contingents, conn);
            UserContingent second = ContingentUsersTest.contingent(database.user(conn, org, "eve", null, null), org, contingents, conn);
            SecSignID bob = database.user(conn, org, "bob", null, null);
            UsrCntngntAssign assign = new UsrCntngntAssign();
            assign.setUserIdID(bob.getUserIdId());
            assign.setUserContingentId(first.getId());
            assign.setConfirmed(Boolean.TRUE);
            UsrCntngntAssignDao assignments = DaoFactory.getDaoWithContext(UsrCntngntAssignDao.class, context);
            // The user starts out confirmed in the first contingent.
            assignments.insertAssignment(assign, conn, false);
            ServerSession session = ContingentUsersTest.loggedIn(bob, org);

            // The body is form-encoded with the second contingent's invite code.
            TestRoute.route("POST", "/rest/v2/UserContingent", "application/x-www-form-urlencoded",
                    "invitecode=" + second.getInvitecode(), org, session, conn).execute(context, conn);
            // getAssignByUserId returns one assignment, and it now names the second contingent, so
            // the old one was replaced rather than kept next to it.
            assertEquals(second.getId(), assignments.getAssignByUserId(bob.getUserIdId(), conn).getUserContingentId());
            // Leaving afterwards is only run; no assertion follows, so the call must just not
            // throw.
            TestRoute.route("POST", "/rest/v2/UserContingent", "application/x-www-form-urlencoded", "leave=true", org, session, conn)
                    .execute(context, conn);
        }
    }
}
