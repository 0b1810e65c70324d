/*
 * Registers four external users, three in org 1 and one in org 2, then checks what
 * searchExternalUsers returns for org 1: matches over the four SEARCH_FIELDS, ordered by last
 * name, with a row limit. The connection comes from the test database's context and is handed back
 * in the finally block.
 */
package welroren.secsignerext;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Connection;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import welroren.user.bo.ExternalUser;

/**
 * The participant search over the external users of an org (ExternalUserDao2.searchExternalUsers),
 * in a schema of its own in the database "test".
 */
class ExternalUserSearchTest {

    /** The fields the participant search looks in (UserSearch.CONTACT_SEARCH_FIELDS). */
    private static final String[] SEARCH_FIELDS = { "FirstName", "LastName", "EmailAddress", "MobilePhoneNr" };

    private static RequestContext context;
    private static TestDatabase database;

    @BeforeAll
    static void setUpDatabase() throws Exception {
        database = TestDatabase.create("t_extuser_search_");
        context = database.getContext();
    }

    @AfterAll
    static void dropSchema() throws Exception {
        database.drop();
    }

    @Test
    void findsExternalUsersOfTheOrgByAnySearchField() throws Exception {
        Connection conn = context.acquireConnection();
        try {
            ExternalUserDao2 dao = DaoFactory.getDaoWithContext(ExternalUserDao2.class, context);
            dao.registerExternalUser("anna.meier@example.org", null, null, "Anna", "Meier", null, true, 1L, conn);
            dao.registerExternalUser("bernd@example.org", null, null, "Bernd", "Zumeier", null, true, 1L, conn);
            dao.registerExternalUser("carla@example.org", null, null, "Carla", "Schulz", null, true, 1L, conn);
            // Dora matches the search term by last name but belongs to org 2, so she must not
            // appear in the org 1 results.
            dao.registerExternalUser("dora.meier@example.org", null, null, "Dora", "Meier", null, true, 2L, conn);

            // "MEIER" in upper case is expected to find Meier and Zumeier but not Schulz, so the
            // match ignores case and also hits part of a name; ordering by last name puts Meier
            // first.
            List<ExternalUser> found = dao.searchExternalUsers("MEIER", SEARCH_FIELDS, "lastname",
                    true, 150L, 1L, conn);
            assertEquals(List.of("anna.meier@example.org", "bernd@example.org"),
                    found.stream().map(ExternalUser::getEmailAddress).collect(Collectors.toList()));

            // "example" occurs in all three org 1 addresses. With the flag false, the single
            // expected row is bernd, whose last name Zumeier sorts last, so the flag selects
            // ascending order and 1L caps the result at one row.
            List<ExternalUser> limited = dao.searchExternalUsers("example", SEARCH_FIELDS, "lastname",
                    false, 1L, 1L, conn);
            assertEquals(List.of("bernd@example.org"),
                    limited.stream().map(ExternalUser::getEmailAddress).collect(Collectors.toList()));
        } finally {
            context.release(conn);
        }
    }
}
