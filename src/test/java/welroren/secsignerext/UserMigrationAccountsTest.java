/*
 * Checks that migrating a user's remote signature accounts moves all of them, internal and
 * external, to the user's new id and org, and leaves another user's accounts alone. The second
 * test checks how BaseUrl builds a tenant URL from a parent URL and a short name. One schema is
 * created for the class, and the migration test rolls its rows back.
 */
package welroren.secsignerext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.sql.Connection;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;


/**
 * A user migrated to a tenant takes along his remote signature accounts (UserMigrationService.migrateUserData
 * through RemSigProvAccntDao.migrateAccounts), and the tenant's base URL is the parent's with the short name in
 * front of the host.
 */
class UserMigrationAccountsTest {

    private static RequestContext context;
    private static TestDatabase database;

    @BeforeAll
    static void setUpDatabase() throws Exception {
        database = TestDatabase.create("t_usermig_");
        context = database.getContext();
    }

    @AfterAll
    static void dropSchema() throws Exception {
        database.drop();
    }

    @Test
    void movesTheAccountsOfTheMigratedUserOnly() throws Exception {
        Connection conn = context.acquireConnection();
        try {
            RemSigProvAccntDao dao = DaoFactory.getDaoWithContext(RemSigProvAccntDao.class, context);
            // Two accounts of user 11, one internal and one external, and one internal account of
            // user 12, all in org 1.
            dao.createInternal(11L, "identity-a", 1L, 1L, conn);
            dao.createExternal(11L, "user-a", 2L, 1L, conn);
            dao.createInternal(12L, "identity-b", 1L, 1L, conn);

            // Moves from org 1 and user 11 to org 5 and user 21, returning how many accounts
            // moved.
            assertEquals(2, dao.migrateAccounts(1L, 11L, 5L, 21L, conn));
            assertEquals(0, dao.listUserAccounts(11L, 1L, conn).size());
            // Both accounts now list under user 21 in org 5, and user 11 has none left in org 1.
            assertEquals(2, dao.listUserAccounts(21L, 5L, conn).size());
            // The other user's account stays where it was.
            assertEquals(1, dao.listUserAccounts(12L, 1L, conn).size());
            // A null source user id is refused with an exception rather than moving every account
            // of the org.
            assertThrows(ServiceException.class, () -> dao.migrateAccounts(1L, null, 5L, 21L, conn));
            // The rollback runs only when every assertion passes; release in finally runs either
            // way.
            conn.rollback();
        } finally {
            context.release(conn);
        }
    }

    @Test
    void tenantBaseUrlPutsTheShortNameInFrontOfTheHost() throws Exception {
        BaseUrl baseUrl = new BaseUrl("https://id.example.com:8443/");
        baseUrl.addShortName("abcdefgh");
        // The short name becomes the first label of the host, the port is kept and the trailing
        // slash of the parent URL is dropped.
        assertEquals("https://abcdefgh.id.example.com:8443", baseUrl.toUrlString());
        // Text that is not a URL fails in the constructor.
        assertThrows(java.net.MalformedURLException.class, () -> new BaseUrl("no url"));
    }
}
