/*
 * Each test opens a connection, creates the org "contacts" and its user anna, and sends requests
 * through TestRoute as anna or another user on that same connection, so handlers see rows the test
 * inserted with SQL. Results are read from the maps the handlers return and from direct queries on
 * contactdirectory, contactdirentry, contactdirgroup and contactdirgrpent. The AfterEach release
 * ends each test's connection; the schema is created once and dropped after all tests.
 */
package welroren.secsignerext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import welroren.user.bo.UserId;

/**
 * Contact directories and their entries as a user's requests reach their handlers through the route, with the data
 * posted as JSON or form, and a rights check against the default groups, after the start has
 * registered the configurations, in a schema of their own in the database "test".
 */
class ContactDirectoryRestTest {

    /**
     * Shared by all tests: the context and the test database with its schema.
     */
    private static RequestContext context;
    private static TestDatabase database;

    /**
     * Set anew in each BeforeEach for the test that follows.
     */
    private Connection conn;
    private Long orgId;
    private Long userId;

    @BeforeAll
    static void setUpDatabase() throws Exception {
        database = TestDatabase.create("t_contactrest_", true);
        context = database.getContext();
        // Runs once for all tests, before any request is routed.
        OrgConfigInheritance.initConfigs();
    }

    @AfterAll
    static void dropSchema() throws Exception {
        database.drop();
    }

    @BeforeEach
    void open() throws Exception {
        conn = database.open();
        // The org id and anna's user id are the ones rest() puts into each session.
        orgId = database.org(conn, "contacts", null).getId();
        userId = database.user(conn, orgId, "anna", null, null).getUserIdId();
    }

    @AfterEach
    void close() throws Exception {
        database.release();
    }

    /** Runs a request as it arrives, through the route, in a session of the user, with the body of the given type. */
    private Map<String, Object> rest(String method, String path, String contentType, String body) throws Exception {
        UserId user = new UserId();
        user.setId(userId);
        // The same connection goes to the route and to execute, so the request works in the test's
        // transaction.
        return TestRoute.route(method, path, contentType, body, orgId, new UserIdSession(user, orgId), conn).execute(context, conn);
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> directory(String name) throws Exception {
        // Lists the directories with a GET in anna's session and returns the first whose name
        // matches, or null if none does.
        for (Object dir : rest("GET", "/rest/v1/ContactDirectory", "text/plain", "").values()) {
            if (name.equals(((Map<String, Object>) dir).get("name"))) {
                return (Map<String, Object>) dir;
            }
        }
        return null;
    }

    @Test
    @SuppressWarnings("unchecked")
    void aDirectoryAndItsEntriesAreStoredFromThePostedDataAndListed() throws Exception {
        rest("POST", "/rest/v1/ContactDirectory", "application/json", "{\"name\":\"Team\"}");
        // The form-encoded body fills the same name field as the JSON one.
        rest("POST", "/rest/v1/ContactDirectory", "application/x-www-form-urlencoded", "name=Clients");
        // An empty name is refused with status 400.
        assertEquals(400, assertThrows(RestException.class, () -> rest("POST",
                "/rest/v1/ContactDirectory", "application/json", "{\"name\":\"\"}")).getStatus());
        Object clients = directory("Clients").get("id");
        Object team = directory("Team").get("id");

        // The directory id goes into the path; the body holds only entry fields.
        rest("POST", "/rest/v1/ContactDirEntry/ContactDirectory/" + team, "application/json",
                "{\"emailAddress\":\"bert@example.test\",\"lastName\":\"Brown\"}");
        Map<String, Object> entries = rest("GET", "/rest/v1/ContactDirEntry/ContactDirectory/" + team,
                "text/plain", "");
        // The listing may hold values that are not maps, so those are skipped before matching on
        // the last name.
        Map<String, Object> bert = (Map<String, Object>) entries.values().stream()
                .filter(e -> e instanceof Map && "Brown".equals(((Map<String, Object>) e).get("lastName"))).findFirst().orElseThrow();
        assertEquals("bert@example.test", bert.get("emailAddress"));
        // The entry also comes back with the name of its directory.
        assertEquals("Team", bert.get("contactDirectoryName"));
        // Adding an entry to Team leaves the Clients directory with its id.
        assertEquals(clients, directory("Clients").get("id"));

        // every field of an entry is stored under its own name
        rest("POST", "/rest/v1/ContactDirEntry/ContactDirectory/" + team, "application/json",
                "{\"emailAddress\":\"gina@example.test\",\"firstName\":\"Gina\",\"lastName\":\"Green\",\"title\":\"Dr.\","
                + "\"department\":\"Sales\",\"companyName\":\"Acme\",\"position\":\"Lead\",\"mobilephonenr\":\"+49 170 1234567\","
                + "\"extMerchant\":\"M-7\",\"extContact\":\"C-9\",\"birthdate\":\"1980-02-03\"}");
        // a birthdate that is no date is left out, the entry is stored
        rest("POST", "/rest/v1/ContactDirEntry/ContactDirectory/" + team, "application/json",
                "{\"emailAddress\":\"hal@example.test\",\"lastName\":\"Hill\",\"birthdate\":\"soon\"}");
        // Returns one row: Green's columns and, from the subquery, whether Hill's birthdate is
        // null.
        try (java.sql.PreparedStatement ps = conn.prepareStatement("SELECT firstname, title, department, companyname, position,"
                + " mobilephonenr, extmerchant, extcontact, birthdate, (SELECT birthdate IS NULL FROM contactdirentry"
                + " WHERE lastname = 'Hill') FROM contactdirentry WHERE lastname = 'Green'");
                java.sql.ResultSet rs = ps.executeQuery()) {
            rs.next();
            // Columns 1 to 5, 7 and 8 are joined by spaces; column 6, the phone number, is checked
            // below on its digits.
            assertEquals("Gina Dr. Sales Acme Lead M-7 C-9", String.join(" ", rs.getString(1), rs.getString(2),
                    rs.getString(3), rs.getString(4), rs.getString(5), rs.getString(7), rs.getString(8)));
            // Only digits are compared: the posted number gives twelve digits, and dropping the
            // first two, the country code, leaves the rest, so how the stored number is formatted
            // does not matter.
            assertEquals("1701234567", rs.getString(6).replaceAll("\\D", "").substring(2));
            // A java.sql.Date prints as year-month-day; true means Hill's birthdate was stored as
            // null.
            assertEquals("1980-02-03 true", rs.getDate(9) + " " + rs.getBoolean(10));
        }
    }

    @Test
    void theParticipantSearchGivesTheTitleOfAnAddressBookEntry() throws Exception {
        // Bob must exist as a user, since the entry below names him by secSignId.
        database.user(conn, orgId, "bob", null, null);
        rest("POST", "/rest/v1/ContactDirectory", "application/json", "{\"name\":\"Team\"}");
        rest("POST", "/rest/v1/ContactDirEntry/ContactDirectory/" + directory("Team").get("id"), "application/json",
                "{\"emailAddress\":\"bob@example.test\",\"secSignId\":\"bob\",\"title\":\"Dr.\",\"firstName\":\"Bob\",\"lastName\":\"Brown\"}");
        UserSearch search = ServiceLocator.getInstance().getService(UserSearch.class);
        // The address book search by last name returns results keyed by SecSign ID; the title
        // checked comes from the entry.
        Map<String, Object> bob = search.searchSecSignIds("Brown", null, java.util.Set.of(SearchScope.ADDRESSBOOK)).get("bob");
        assertEquals("Dr. Bob", bob.get("title") + " " + bob.get("firstname"));
    }

    @Test
    void aGroupIsDeletedOnlyByAUserWhoMayEditItsDirectory() throws Exception {
        rest("POST", "/rest/v1/ContactDirectory", "application/json", "{\"name\":\"Friends\"}");
        long group;
        // The group is inserted with SQL, and RETURNING gives its id for the requests below.
        try (java.sql.PreparedStatement ps = conn.prepareStatement("INSERT INTO contactdirgroup (contactdirectoryid, name)"
                + " VALUES (?, 'Neighbours') RETURNING contactdirgroupid")) {
            ps.setLong(1, ((Number) directory("Friends").get("id")).longValue());
            try (java.sql.ResultSet rs = ps.executeQuery()) {
                rs.next();
                group = rs.getLong(1);
            }
        }
        // bert holds no share of anna's directory
        UserId bert = new UserId();
        bert.setId(database.user(conn, orgId, "bert", null, null).getUserIdId());
        // Any RestException will do here; the count below shows the group was kept.
        assertThrows(RestException.class, () -> TestRoute.route("DELETE", "/rest/v1/ContactDirGroup/" + group, orgId,
                new UserIdSession(bert, orgId), conn).execute(context, conn));
        String count = "SELECT COUNT(*) FROM contactdirgroup WHERE contactdirgroupid = " + group;
        try (java.sql.Statement st = conn.createStatement(); java.sql.ResultSet rs = st.executeQuery(count)) {
            rs.next();
            assertEquals(1, rs.getInt(1));
        }
        // As owner of the directory, anna can delete the group.
        rest("DELETE", "/rest/v1/ContactDirGroup/" + group, "text/plain", "");
        try (java.sql.Statement st = conn.createStatement(); java.sql.ResultSet rs = st.executeQuery(count)) {
            rs.next();
            assertEquals(0, rs.getInt(1));
        }
    }

    @Test
    void deletingEntriesThroughOneDirectoryLeavesTheEntriesAndGroupsOfAnotherDirectory() throws Exception {
        rest("POST", "/rest/v1/ContactDirectory", "application/json", "{\"name\":\"Mine\"}");
        Object mine = directory("Mine").get("id");
        // bert keeps a directory of his own, with an entry in one of its groups
        UserId bert = new UserId();
        bert.setId(database.user(conn, orgId, "bert2", null, null).getUserIdId());
        // Bert's directory is created through the route in his session, so he owns it.
        TestRoute.route("POST", "/rest/v1/ContactDirectory", "application/json", "{\"name\":\"Berts\"}", orgId,
                new UserIdSession(bert, orgId), conn).execute(context, conn);
        long entry;
        // The id comes from SQL because directory() lists directories through anna's session.
        try (java.sql.Statement st = conn.createStatement(); java.sql.ResultSet rs = st.executeQuery(
                "SELECT contactdirectoryid FROM contactdirectory WHERE name = 'Berts'")) {
            rs.next();
            TestRoute.route("POST", "/rest/v1/ContactDirEntry/ContactDirectory/" + rs.getLong(1), "application/json",
                    "{\"emailAddress\":\"carl@example.test\",\"lastName\":\"Clark\"}", orgId,
                    new UserIdSession(bert, orgId), conn).execute(context, conn);
        }
        try (java.sql.Statement st = conn.createStatement(); java.sql.ResultSet rs = st.executeQuery(
                "SELECT contactdirentryid FROM contactdirentry WHERE lastname = 'Clark'")) {
            rs.next();
            entry = rs.getLong(1);
        }
        try (java.sql.Statement st = conn.createStatement()) {
            // The group and its membership are inserted with SQL, since no request in this test
            // creates them.
            st.executeUpdate("INSERT INTO contactdirgroup (contactdirectoryid, name) SELECT contactdirectoryid, 'Clients'"
                    + " FROM contactdirectory WHERE name = 'Berts'");
            st.executeUpdate("INSERT INTO contactdirgrpent (contactdirgroupid, contactdirentryid) SELECT contactdirgroupid, "
                    + entry + " FROM contactdirgroup WHERE name = 'Clients'");
        }
        // Through her own directory Mine, anna deletes an entry that belongs to Berts.
        rest("DELETE", "/rest/v1/ContactDirEntry/ContactDirectory/" + mine + "/" + entry, "text/plain", "");
        try (java.sql.Statement st = conn.createStatement(); java.sql.ResultSet rs = st.executeQuery(
                "SELECT (SELECT COUNT(*) FROM contactdirentry WHERE contactdirentryid = " + entry + "),"
                + " (SELECT COUNT(*) FROM contactdirgrpent WHERE contactdirentryid = " + entry + ")")) {
            rs.next();
            // Both counts stay 1: the entry and its group membership survive.
            assertEquals("1 1", rs.getInt(1) + " " + rs.getInt(2));
        }
    }

    @Test
    void theRightsOfAUserAreCheckedAgainstTheDefaultGroupsAfterTheStart() throws Exception {
        // The default groups are checked before any rights are tested.
        DefaultUserGroup.checkDefaultUserGroups(context, conn);
        // the rights ApiMethodNames names are data processes a group can hold, also those of no default group
        assertNotNull(new DataProcessBl(context, null).findDataProcess("welroren.secsignid.rest.v1.ConfigExchange.exchangeConfigurations", conn));
        // anna is in no group that may list the generic user groups
        assertEquals(403, assertThrows(RestException.class, () -> rest("GET",
                "/rest/v1/GenericUserGroup", "text/plain", "")).getStatus());
        // revokeRights: a message after a failure that is not rethrown lets the request go on; rights she holds none of refuse it
        UserId user = new UserId();
        user.setId(userId);
        // The request is routed but not yet run, so its rights can be revoked first.
        RestRequest tasks = TestRoute.route("GET", "/rest/v1/Task", orgId, new UserIdSession(user, orgId), conn);
        tasks.revokeRights("Cannot send email to SecSign ID 'anna'. Wrong email address in users profile? (Original error message: relay down).");
        RestException refused = assertThrows(RestException.class, () -> tasks.execute(context, conn));
        assertEquals(403, refused.getStatus());
        // The refusal names the Task rights anna lacks; the message also serves as the failure
        // text.
        assertTrue(refused.getMessage().contains("has none of the data access rights 'Task.getTaskList, Task.getTaskListForDashboard'"), refused.getMessage());
    }
}
