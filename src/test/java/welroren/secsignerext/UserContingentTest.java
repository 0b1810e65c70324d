/*
 * Stores user contingents through UserContingentDao and reads them back by manager, by tenant and
 * by id. Each test gets a fresh connection that is rolled back afterwards, so rows from one test
 * are not seen by the next. The invite code test also checks that a regenerated code replaces the
 * stored one, so that a search by the old code matches nothing.
 */
package welroren.secsignerext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.sql.Connection;
import java.util.Date;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import welroren.mobile.bo.SecSignID;
import welroren.user.bo.UserContingent;

/**
 * User contingents: a manager's or a tenant's contingent and its invite code, through the
 * project's DAOs in a schema of their own in the database "test".
 */
class UserContingentTest {

    private static RequestContext context;
    private static TestDatabase database;

    /**
     * A new connection per test, opened in open and rolled back and released in close.
     */
    private Connection conn;

    @BeforeAll
    static void setUpDatabase() throws Exception {
        database = TestDatabase.create("t_contingent_");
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

    /**
     * Every DAO here shares the one request context, and so the one schema.
     */
    private static <D> D dao(Class<D> type) {
        return DaoFactory.getDaoWithContext(type, context);
    }

    @Test
    void managerCreatesContingentWithInviteCode() throws Exception {
        UserContingentDao contingents = dao(UserContingentDao.class);
        SecSignID manager = new SecSignID();
        manager.setUserIdId(40L);

        // No contingent exists yet for user id 40, so the lookup gives null rather than throwing.
        assertNull(contingents.findByUser(manager, conn));
        UserContingent contingent = new UserContingent();
        // findByUser finds the contingent whose admin equals the manager's user id, 40 here.
        contingent.setAdmin(40L);
        contingent.setOrgId(1L);
        contingent.setDateCreated(new Date());
        contingent.setConfirmRequired(Boolean.TRUE);
        // The code is generated before insert, using the same connection as the insert.
        contingent.setInvitecode(contingents.generateInviteCode(conn));
        contingents.insertContingent(contingent, conn);
        assertNotNull(contingent.getId());

        UserContingent found = contingents.findByUser(manager, conn);
        assertEquals(contingent.getId(), found.getId());

        // a new invite code replaces the old one, which then joins nothing
        String oldCode = found.getInvitecode();
        // Only the contingent's id is passed; the new code is read back with findById.
        contingents.regenerateInviteCode(contingent.getId(), conn);
        String newCode = contingents.findById(contingent.getId(), conn).getInvitecode();
        assertNotEquals(oldCode, newCode);
        UserContingent byOldCode = new UserContingent();
        byOldCode.setInvitecode(oldCode);
        // A probe that sets only the invite code, counted against the stored rows; zero means the
        // old code is gone.
        assertEquals(0, contingents.countMatching(byOldCode, conn));
        // An id with no contingent fails with a ServiceException rather than changing nothing.
        assertThrows(ServiceException.class, () -> contingents.regenerateInviteCode(-1L, conn));
    }

    @Test
    void tenantContingentIsFoundByTenant() throws Exception {
        UserContingentDao contingents = dao(UserContingentDao.class);
        UserContingent contingent = new UserContingent();
        contingent.setOrgId(1L);
        // A tenant contingent has no admin set; it is found by its tenant id alone.
        contingent.setTenantId(7L);
        contingent.setInvitecode(contingents.generateInviteCode(conn));
        contingents.insertContingent(contingent, conn);

        assertEquals(contingent.getId(), contingents.findByTenantId(7L, conn).getId());
        // Another tenant id gives null.
        assertNull(contingents.findByTenantId(8L, conn));
    }
}
