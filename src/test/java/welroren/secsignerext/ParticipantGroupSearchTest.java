package welroren.secsignerext;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Connection;
import java.sql.Statement;
import java.util.Set;

import org.junit.jupiter.api.Test;

import welroren.mobile.bo.SecSignID;
import welroren.user.bo.UserId;

/**
 * The user group search that the participant search (GET /rest/signatureportal/v1/SPSearch/UserGroup)
 * runs for an org with user contingents: a member of a contingent finds only the groups whose
 * members all belong to that contingent. The request is routed as it arrives, in the session of the
 * searching user; the search itself is asked of the UserSearch of that request, as the handler
 * only runs past the signature portal's licence. In a schema of its own in the database "test".
 */
class ParticipantGroupSearchTest {

    @Test
    void withUserContingentsOnlyGroupsOfTheOwnContingentAreFound() throws Exception {
        try (TestDatabase database = TestDatabase.create("t_pgsearch_", true)) {
            Connection conn = database.open();
            Long org = database.org(conn, "groups", null).getId();
            SecSignID anna = database.user(conn, org, "anna", null, null);
            SecSignID bob = database.user(conn, org, "bob", null, null);
            SecSignID eve = database.user(conn, org, "eve", null, null);
            String s = database.getSchema() + ".";
            try (Statement stmt = conn.createStatement()) {
                stmt.executeUpdate("INSERT INTO " + s + "usergroup (name, orgid) VALUES ('team-same', " + org + "), ('team-mixed', "
                        + org + ")");
                stmt.executeUpdate("INSERT INTO " + s + "userrole (useridid, usergroupid) SELECT v.u, g.usergroupid FROM " + s
                        + "usergroup g, (VALUES ('team-same', " + anna.getUserIdId() + "), ('team-same', " + bob.getUserIdId()
                        + "), ('team-mixed', " + bob.getUserIdId() + "), ('team-mixed', " + eve.getUserIdId() + ")) v(n, u) WHERE g.name = v.n");
                stmt.executeUpdate("INSERT INTO " + s + "usercontingent (orgid, admin, invitecode, confirmrequired) VALUES (" + org + ", "
                        + anna.getUserIdId() + ", 'INVITE', 0)");
                stmt.executeUpdate("INSERT INTO " + s + "usrcntngntassign (usercontingentid, useridid, confirmed) SELECT usercontingentid, v.u, 1 FROM "
                        + s + "usercontingent, (VALUES (" + anna.getUserIdId() + "), (" + bob.getUserIdId() + ")) v(u)");
            }
            UserId user = new UserId();
            user.setId(anna.getUserIdId());
            TestRoute.route("GET", "/rest/signatureportal/v1/SPSearch/UserGroup?name=team", org, new UserIdSession(user, org), conn);
            UserSearch search = ServiceLocator.getInstance().getService(UserSearch.class);
            assertEquals(Set.of("team-same", "team-mixed"), search.searchGroups("team", null, Set.of()).keySet());
            assertEquals(Set.of("team-same"), search.searchUserGroupsWithContingents("team", null, Set.of()).keySet());
        }
    }
}
