/*
 * Saves a person, a user id pointing to it and a status of that user id through their DAOs, reads
 * them back, and checks validation and key-based equality. The schema and RequestContext are
 * shared by all tests of the class. Each test gets its own connection, whose changes are rolled
 * back after it.
 */
package welroren.user.bo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import welroren.secsignerext.PersonMapper;
import welroren.secsignerext.RequestContext;
import welroren.secsignerext.ServiceException;
import welroren.secsignerext.TestDatabase;
import welroren.secsignerext.UserIdManager;
import welroren.secsignerext.UserStatusService;
import welroren.secsignerext.UsrCntngntAssignDao;

/**
 * A user id with its person and status stored and read back through DAOs, in a schema of its own
 * that the setup step creates in the database "test".
 */
class UserIdStoreTest {

    /**
     * These are static because the BeforeAll and AfterAll methods that set and drop them are
     * static.
     */
    private static RequestContext context;
    private static TestDatabase database;

    private Connection conn;

    @BeforeAll
    static void setUpDatabase() throws Exception {
        // The prefix names a schema for this class alone.
        database = TestDatabase.create("t_user_bo_");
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
        // Rollback comes before release, so the connection goes back without this test's pending
        // writes.
        conn.rollback();
        context.release(conn);
    }

    @Test
    void storesAndReadsBackAUserIdWithItsPersonAndStatus() throws Exception {
        PersonMapper persons = new PersonMapper(context, null);
        UserIdManager userIds = new UserIdManager(context, null);
        UserStatusService statuses = new UserStatusService(context, null);

        Person person = new Person();
        person.setFirstName("Ada");
        person.setLastName("Lovelace");
        person.setEmail("ada@example.org");
        persons.save(person, conn);
        // save writes the generated id into the object passed in, and the user id below refers to
        // that id.
        assertNotNull(person.getId());

        UserId userId = new UserId();
        userId.setOrgId(7L);
        userId.setUserIdTypeId(1L);
        userId.setPersonId(person.getId());
        userIds.save(userId, conn);
        assertNotNull(userId.getId());

        UserStatus status = new UserStatus();
        status.setUserIdId(userId.getId());
        status.setUserStatusTypeId(UserStatus.ACTIVE);
        status.setStatusChangeDate(new Date());
        statuses.save(status, conn);

        UserId loaded = userIds.findById(userId.getId(), conn);
        assertEquals(Long.valueOf(7L), loaded.getOrgId());
        // The loaded object equals the saved one and has an equal hash code, so equality goes by
        // stored values rather than identity.
        assertEquals(userId, loaded);
        assertEquals(userId.hashCode(), loaded.hashCode());

        Person loadedPerson = persons.findById(loaded.getPersonId(), conn);
        assertEquals("Lovelace", loadedPerson.getLastName());
        // The value set through setEmail comes back through getEmailAddress, and the full name
        // joins first and last name with a space.
        assertEquals("ada@example.org", loadedPerson.getEmailAddress());
        assertEquals("Ada Lovelace", loadedPerson.getFullName());

        UserStatus filter = new UserStatus();
        filter.setUserIdId(loaded.getId());
        // Only userIdId is set, so the example matches every status row of this user id.
        List<UserStatus> found = statuses.findMatching(filter, conn);
        assertEquals(1, found.size());
        // The ACTIVE type code is rendered as "active".
        assertEquals("active", UserStatus.getUserStatusAsString(found.get(0)));
    }

    @Test
    void rejectsObjectsWithoutTheirRequiredAttributes() throws Exception {
        UserIdManager userIds = new UserIdManager(context, null);
        UserId noOrg = new UserId();
        noOrg.setUserIdTypeId(1L);
        assertThrows(ServiceException.class, () -> userIds.save(noOrg, conn));
        // An empty example matches every user id row, so 0 shows that the rejected save stored
        // nothing.
        assertEquals(0, userIds.countMatching(new UserId(), conn));

        Person tooLong = new Person();
        // 101 characters is over the length the mapper accepts for a last name.
        tooLong.setLastName("x".repeat(101));
        assertThrows(ServiceException.class, () -> new PersonMapper(context, null).save(tooLong, conn));

        UserStatus noType = new UserStatus();
        noType.setUserIdId(1L);
        assertThrows(ServiceException.class, () -> new UserStatusService(context, null).save(noType, conn));
    }

    @Test
    void objectsWithoutIdAreTheSameByTheirPrimaryKey() throws Exception {
        UsrCntngntAssign a = assign(3L, 4L, true);
        UsrCntngntAssign b = assign(3L, 4L, false);
        // Without ids, equality and hash code rest on contingent id and user id id alone;
        // confirmed is not part of them.
        assertEquals(a, b);
        assertEquals(a.hashCode(), b.hashCode());
        assertNotEquals(a, assign(3L, 5L, true));

        UsrCntngntAssignDao assigns = new UsrCntngntAssignDao(context, null);
        assigns.save(a, conn);
        // The second save with the same key leaves one row, and that row holds b's confirmed value
        // false, so b's save replaced a's true.
        assigns.save(b, conn);
        // A null confirmed in the example leaves that column unconstrained.
        List<UsrCntngntAssign> rows = assigns.findMatching(assign(3L, 4L, null), conn);
        assertEquals(1, rows.size());
        assertTrue(Boolean.FALSE.equals(rows.get(0).getConfirmed()));
    }

    private static UsrCntngntAssign assign(Long contingentId, Long userIdId, Boolean confirmed) {
        UsrCntngntAssign assign = new UsrCntngntAssign();
        assign.setUserContingentId(contingentId);
        assign.setUserIdID(userIdId);
        assign.setConfirmed(confirmed);
        return assign;
    }
}
