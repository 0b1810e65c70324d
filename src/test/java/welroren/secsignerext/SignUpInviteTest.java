/*
 * Exercises SignUpInviteDao, obtained from DaoFactory, in a schema created once for the class and
 * dropped after it. Each test gets its own connection, which is rolled back before it is released,
 * so the rows one test inserts never reach the other. In findOrCreateInvites the third number is
 * the config id and the fourth the org id, as the deletes by config and the counts per org show.
 */
package welroren.secsignerext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.sql.Connection;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import welroren.mobile.bo.SignUpInvite;

/**
 * Sign-up invitations and requests (/rest/v1/SignUp): inviting addresses, approving requests,
 * counting and deleting open invitations, through the project's DAO in a schema of its own.
 */
class SignUpInviteTest {

    private static RequestContext context;
    private static TestDatabase database;

    private Connection conn;

    @BeforeAll
    static void setUpDatabase() throws Exception {
        database = TestDatabase.create("t_signup_invite_");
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
        // Rolling back before release discards every row the test wrote, so the counts in each
        // test start from the empty schema.
        conn.rollback();
        context.release(conn);
    }

    @Test
    void invitesRequestsAndTheirCount() throws Exception {
        SignUpInviteDao invites = DaoFactory.getDaoWithContext(SignUpInviteDao.class, context);

        // the same address twice gets one invitation, which is found again on a second call
        List<SignUpInvite> sent = invites.findOrCreateInvites(Arrays.asList(new AddressTO("a@example.org", "Ann", "Lee", null),
                new AddressTO("b@example.org", "Bob", "Roe", null)), 21, 7L, 3L, 1L, conn);
        // Two distinct addresses give two invites, each with an otp of the requested length 21.
        assertEquals(2, sent.size());
        assertEquals(21, sent.get(0).getOtp().length());
        assertEquals("Ann", sent.get(0).getGivenName());
        List<SignUpInvite> again = invites.findOrCreateInvites(Collections.singletonList(new AddressTO("a@example.org", "Ann", "Lee", null)),
                21, 7L, 3L, 1L, conn);
        // Asking again for an address already invited returns the existing row, not a second
        // invite.
        assertEquals(sent.get(0).getId(), again.get(0).getId());
        // countInvites counts only the two invites of org 1.
        assertEquals(2L, invites.countInvites(1L, conn));

        // a public sign-up request has no secret until it is approved
        SignUpInvite request = new SignUpInvite();
        request.setOrgId(1L);
        request.setEmailAddress("c@example.org");
        request.setCreatedDate(new Date());
        // Inserted without an otp, the row is a request: it is counted among the active requests
        // and not among the two active invites.
        invites.insert(request, conn);
        assertEquals(1, invites.findActiveRequests(1L, conn).size());
        assertEquals(2, invites.findActiveInvites(1L, conn).size());

        // The id -5 matches no request and is skipped, so only the one real request is approved.
        List<SignUpInvite> approved = invites.createInvitesForRequests(Arrays.asList(request.getId(), -5L), 21, 3L, 7L, 1L, conn);
        assertEquals(1, approved.size());
        assertNotNull(invites.findById(request.getId(), conn).getOtp());
        // Approval gives the request an otp, which moves it from the requests (now 0) to the
        // invites (now 3).
        assertEquals(0, invites.findActiveRequests(1L, conn).size());
        assertEquals(3, invites.findActiveInvites(1L, conn).size());

        // deleting is limited to the org
        assertThrows(ServiceException.class, () -> invites.deleteByIdAndOrg(request.getId(), 2L, conn));
        invites.deleteByIdAndOrg(request.getId(), 1L, conn);
        assertNull(invites.findById(request.getId(), conn));
        // Deleting an id that is already gone throws ServiceException, and the count falls back to
        // the original 2.
        assertThrows(ServiceException.class, () -> invites.deleteById(request.getId(), conn));
        assertEquals(2L, invites.countInvites(1L, conn));
    }

    @Test
    void deletingByConfigRemovesTheInvitesOfThatConfig() throws Exception {
        SignUpInviteDao invites = DaoFactory.getDaoWithContext(SignUpInviteDao.class, context);
        // Two invites in org 4 that differ only in config id, 3 and 9.
        invites.findOrCreateInvites(Arrays.asList(new AddressTO("d@example.org", "Dan", "Poe", null)), 21, 7L, 3L, 4L, conn);
        invites.findOrCreateInvites(Arrays.asList(new AddressTO("e@example.org", "Eve", "Ray", null)), 21, 7L, 9L, 4L, conn);

        // deleteByConfigId returns how many rows it removed, here the one invite of config 3; the
        // invite of config 9 is left.
        assertEquals(1L, invites.deleteByConfigId(3L, conn));
        assertEquals(1, invites.findActiveInvites(4L, conn).size());
        assertEquals("e@example.org", invites.findActiveInvites(4L, conn).get(0).getEmailAddress());
    }
}
