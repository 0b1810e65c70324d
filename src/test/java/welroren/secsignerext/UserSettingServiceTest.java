/*
 * Stores a user's delegate and absence through the user settings route and reads them back the
 * same way. A helper sends each request as a JSON body under a session logged in as the given
 * user. The stored absence is also checked through UserSettingService, which maps each absent
 * user's id to the delegate's name. The schema is made once for the class and dropped after it.
 */
package welroren.secsignerext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.sql.Connection;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import welroren.mobile.bo.SecSignID;

/**
 * A user's delegate and absence stored and read back through the route of the user settings
 * (/rest/v1/UserSettings), and the absent user found with the delegate, in a schema of its own in
 * the database "test".
 */
class UserSettingServiceTest {

    private static TestDatabase database;

    @BeforeAll
    static void setUpDatabase() throws Exception {
        // The second argument is passed as true, as in the other route tests that log users in.
        database = TestDatabase.create("t_usersetting_", true);
    }

    @AfterAll
    static void dropSchema() throws Exception {
        database.drop();
    }

    /**
     * Builds and runs one request as the given user; the GET call passes an empty body.
     */
    private static Map<String, Object> settings(String method, String json, SecSignID id, Long orgId, Connection conn) throws Exception {
        return TestRoute.route(method, "/rest/v1/UserSettings", "application/json", json, orgId,
                ContingentUsersTest.loggedIn(id, orgId), conn).execute(database.getContext(), conn);
    }

    @Test
    @SuppressWarnings("unchecked")
    void aUsersDelegateAndAbsenceAreStoredAndTheAbsentUserFoundWithTheDelegate() throws Exception {
        Connection conn = database.open();
        try {
            Long orgId = database.org(conn, "settings", null).getId();
            SecSignID anna = database.user(conn, orgId, "anna", null, null);
            database.user(conn, orgId, "ben", null, null);
            // The absence runs from one day before now to one day after, so the user counts as
            // absent when the service is asked.
            long now = System.currentTimeMillis();
            settings("PUT", "{\"delegate_secsignid\":\"ben\",\"absence_from_date\":" + (now - 86_400_000L)
                    + ",\"absence_to_date\":" + (now + 86_400_000L) + "}", anna, orgId, conn);
            // Naming oneself as delegate is refused with a RestException.
            assertThrows(RestException.class, () -> settings("PUT", "{\"delegate_secsignid\":\"anna\"}", anna, orgId, conn));
            Map<String, Object> stored = settings("GET", "", anna, orgId, conn);
            // The GET answer holds each setting as a nested map, with the delegate's name under
            // the key value.
            assertEquals("ben", ((Map<String, Object>) stored.get("delegate_secsignid")).get("value"));
            // The service gives one entry: the absent user's id mapped to the delegate's name.
            assertEquals(Map.of(anna.getUserIdId(), "ben"),
                    ServiceLocator.getInstance().getService(UserSettingService.class).getAbsentUsersWithDelegates(orgId));
        } finally {
            // The connection is released in the finally block without a rollback here.
            database.release();
        }
    }
}
