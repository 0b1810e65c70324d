package welroren.secsignerext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * A user's settings stored and read back through UserSettingService, and the absent users with
 * their delegates found, in a schema of its own in the database "test".
 */
class UserSettingServiceTest {

    private static TestDatabase database;

    @BeforeAll
    static void setUpDatabase() throws Exception {
        database = TestDatabase.create("t_usersetting_", true);
    }

    @AfterAll
    static void dropSchema() throws Exception {
        database.drop();
    }

    private static NamedValue delegate(String name) {
        NamedValue value = new NamedValue();
        value.setLabel(UserSettingService.StringSetting.delegate_secsignid.name());
        value.setKey("string");
        value.setValue(name);
        return value;
    }

    @Test
    void aUsersDelegateIsStoredAndReadAndTheAbsentUserFoundWithIt() throws Exception {
        Connection conn = database.open();
        try {
            Long orgId = database.org(conn, "settings", null).getId();
            Long anna = database.user(conn, orgId, "anna", null, null).getUserIdId();
            Long ben = database.user(conn, orgId, "ben", null, null).getUserIdId();
            UserSettingService settings = ServiceLocator.getInstance().getService(UserSettingService.class);

            settings.updateUserSettings(orgId, List.of(delegate("ben")), anna);
            assertThrows(RestException.class, () -> settings.updateUserSettings(orgId, List.of(delegate("anna")), anna));
            assertEquals("ben", settings.getStringSetting(UserSettingService.StringSetting.delegate_secsignid, anna));
            assertEquals("", settings.getStringSetting(UserSettingService.StringSetting.delegate_secsignid, ben));
            try (Statement stmt = conn.createStatement();
                    ResultSet rs = stmt.executeQuery("SELECT useridid, stringvalue FROM usersetting")) {
                rs.next();
                assertEquals(anna, rs.getLong(1));
                assertEquals("ben", rs.getString(2));
            }

            // the absence query matches the settings by name; anna is absent from yesterday to tomorrow
            try (Statement stmt = conn.createStatement()) {
                stmt.execute("UPDATE usersetting SET name = label, status = 1");
                stmt.execute("INSERT INTO usersetting (useridid, name, label, datatypeid, datevalue, status) VALUES ("
                        + anna + ", 'absence_from_date', 'absence_from_date', 4, now() - interval '1 day', 1), ("
                        + anna + ", 'absence_to_date', 'absence_to_date', 4, now() + interval '1 day', 1)");
            }
            assertEquals(Map.of(anna, "ben"), settings.getAbsentUsersWithDelegates(orgId));
        } finally {
            database.release();
        }
    }
}
