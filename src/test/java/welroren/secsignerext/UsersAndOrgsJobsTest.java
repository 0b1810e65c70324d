/*
 * Drives user, SecSign ID and organisation jobs through DAOs, services and REST routes, with a new
 * connection from TestDatabase opened before each test and released after it. Helpers create orgs
 * and users through TestDatabase and register a fixed admin session in the ServiceLocator. Another
 * helper plays an invite's sign-up as two route calls that share one server session. Several tests
 * first show that a route or service call fails with a RestException carrying a status and
 * message. They then exercise the layer below that check directly.
 */
package welroren.secsignerext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import welroren.bo.Org;
import welroren.mobile.bo.SecSignID;
import welroren.mobile.bo.SignUpInvite;
import welroren.user.bo.UserId;

/**
 * Users, SecSign IDs and organisations through UserIdManager, SecSignIdService and OrgService, in a
 * schema of their own in the database "test". This build has no licence: it permits one user ID and
 * one organisation.
 */
class UsersAndOrgsJobsTest {

    private static RequestContext context;
    private static TestDatabase database;

    /**
     * The per-test connection, set in open and passed to every DAO, route and helper call.
     */
    private Connection conn;

    @BeforeAll
    static void setUpDatabase() throws Exception {
        database = TestDatabase.create("t_usersjobs_", true);
        context = database.getContext();
    }

    @AfterAll
    static void dropSchema() throws Exception {
        database.drop();
    }

    @BeforeEach
    void open() throws Exception {
        // Each test gets its own connection, and release in close ends it.
        conn = database.open();
    }

    @AfterEach
    void close() throws Exception {
        database.release();
    }

    /**
     * Creates an org with the given short name and no parent org.
     */
    private Org org(String shortName) throws Exception {
        return database.org(conn, shortName, null);
    }

    /**
     * Creates a user in the given org with no TOTP secret and no BBS date, the two nulls passed to
     * TestDatabase.user.
     */
    private SecSignID user(String userName, Long orgId) throws Exception {
        return database.user(conn, orgId, userName, null, null);
    }

    /** The session of an admin of the org, registered as a request registers it (also as its client, LDAP directory and feature flags). */
    private static void adminSession(Long orgId) {
        // A single local object implements all four interfaces, so the same instance can be
        // registered under each of them. Its getters return fixed values: session "admin-session",
        // user 1, login and user name "admin", session type 0, and the captured org ID.
        class AdminSession implements SessionContext, ClientInfo, ExtLdapDirProvider, SignFeatureFlags {
            public String getSessionId() { return "admin-session"; }
            public Long getOrgId() { return orgId; }
            public Long getUserId() { return 1L; }
            public String getLoginIdentifier() { return "admin"; }
            public String getUserName() { return "admin"; }
            public int getSessionType() { return 0; }
        }
        AdminSession session = new AdminSession();
        // Registered under each interface type, so a lookup by any of them finds this one session.
        ServiceLocator.getInstance().register(SessionContext.class, session);
        ServiceLocator.getInstance().register(ClientInfo.class, session);
        ServiceLocator.getInstance().register(ExtLdapDirProvider.class, session);
        ServiceLocator.getInstance().register(SignFeatureFlags.class, session);
    }

    @Test
    void findsShowsAndDeletesAUser() throws Exception {
        UserIdManager users = DaoFactory.getDaoWithContext(UserIdManager.class, context);
        Org org = org("main");
        adminSession(org.getId());
        SecSignID id = user("jane", org.getId());
        // Searches the org's users by the attribute "Nachname" with value "Doe" and expects
        // exactly jane's ID back.
        UserId[] found = users.searchUserIds(org.getId(), new UserAttribute[] { new UserAttribute("Nachname", "Doe") }, conn);
        assertEquals(1, found.length);
        assertEquals(id.getUserIdId(), found[0].getId());
        UserId shown = users.loadUserId(id.getUserIdId(), true, conn);
        assertEquals(org.getId(), shown.getOrgId());
        assertEquals("Doe", shown.getPerson().getLastName());
        assertEquals("jane@example.test", users.getUserEmail(id.getUserIdId(), conn));
        // the DELETE reaches UserResource through the route and ends at the rights check: no right without a licence
        UserId admin = new UserId();
        admin.setId(1L);
        // The admin has user ID 1. The DELETE passes through TestRoute and must fail with status
        // 403 and the rights message before anything is deleted.
        RestException refused = assertThrows(RestException.class, () -> TestRoute.route("DELETE", "/rest/v1/User/" + id.getUserIdId(),
                org.getId(), new UserIdSession(admin, org.getId()), conn).execute(context, conn));
        assertEquals(403, refused.getStatus());
        assertTrue(refused.getMessage().contains("not allowed to delete an user"), refused.getMessage());
        // below that check, as UserResource deletes a user
        UserIdDeleteParams params = new UserIdDeleteParams();
        params.setUserIdId(id.getUserIdId().intValue());
        // Status code 0 marks success; afterwards neither the user ID nor its status row can be
        // found.
        assertEquals(0, users.deleteUserId(params, conn).getStatusCode());
        assertNull(users.findById(id.getUserIdId(), conn));
        assertNull(DaoFactory.getDaoWithContext(UserStatusService.class, context).getUserStatus(conn, id.getUserIdId()));
    }

    @Test
    void searchesUsersByTheStatusNotActive() throws Exception {
        UserIdManager users = DaoFactory.getDaoWithContext(UserIdManager.class, context);
        Org org = org("status");
        adminSession(org.getId());
        user("active", org.getId());
        assertEquals(1, users.searchUserIds(org.getId(), new UserAttribute[] { new UserAttribute("Status", "active") }, conn).length);
        // No user matches not_active here, and the search may answer either with null or with an
        // empty array, so both count as no hits.
        UserId[] inactive = users.searchUserIds(org.getId(), new UserAttribute[] { new UserAttribute("Status", "not_active") }, conn);
        assertTrue(null == inactive || 0 == inactive.length);
    }

    /** An invite's sign-up, posted in the session its link opens. */
    private RestRequest signUp(SignUpInvite invite, Long orgId) throws Exception {
        // The GET with the invite's one-time secret opens a server session. The POST reuses that
        // session, and its JSON body carries only the invite's e-mail address.
        RestRequest link = TestRoute.route("GET", "/rest/onboarding/v1/Signup?secret=" + invite.getOtp(), orgId, null, conn);
        link.execute(context, conn);
        RestRequest post = TestRoute.route("POST", "/rest/onboarding/v1/Signup", "application/json",
                "{\"email\":\"" + invite.getEmailAddress() + "\"}", orgId, link.getServerSession(), conn);
        post.execute(context, conn);
        return post;
    }

    @Test
    void anInvitedSignUpVerifiesTheAddressAndTheLicenceLimitRefusesMoreIds() throws Exception {
        // Initialised before this test reads any org configuration, as UsersMoreJobsTest does once
        // for its class.
        OrgConfigInheritance.initConfigs();
        Long orgId = org("main").getId();
        // Inserts sign-up configuration 902 for the org with one item. That item is the email
        // column, marked mandatory and used for the user name.
        try (PreparedStatement conf = conn.prepareStatement("INSERT INTO signupconf (signupconfid, orgid, name, usecase, pubsignuppath, "
                + "languagecode, inviteduration, logintypeids, usergroupids, enableidreuse, enablediffmail, eididentactive, modifiedby) "
                + "VALUES (902, ?, 'invite', 0, 2, 'en', 12, '', '', 0, 0, 0, 0)");
                PreparedStatement item = conn.prepareStatement("INSERT INTO signupitem (signupconfid, columnname, columnalias, columnindex, "
                        + "mandatorycolumn, forusername, immutable) VALUES (902, 'email', 'E-mail', 0, 1, 1, 0)")) {
            // Only the configuration statement takes a parameter, the org ID; the item statement
            // has none.
            conf.setLong(1, orgId);
            conf.executeUpdate();
            item.executeUpdate();
        }
        // Finds or creates one invite for each of the two addresses under configuration 902 in
        // this org, returned in list order.
        List<SignUpInvite> invites = DaoFactory.getDaoWithContext(SignUpInviteDao.class, context).findOrCreateInvites(Arrays.asList(
                new AddressTO("new@example.test", "New", "One", null), new AddressTO("more@example.test", "More", "One", null)), 20, null, 902L, orgId, conn);
        // The new ID's name is the e-mail, because the email item is the one marked for the user
        // name.
        assertEquals("new@example.test", signUp(invites.get(0), orgId).getResult().get("secsignid"));
        // The created ID is found by the e-mail as user name. Its profile's verified flag shows
        // that signing up through the invite link verified the address.
        SecSignID created = DaoFactory.getDaoWithContext(PasswordService.class, context).findByUsername("new@example.test", orgId, true, conn);
        assertEquals(Boolean.TRUE, DaoFactory.getDaoWithContext(IdProfileDao.class, context)
                .findByUserIdId(created.getUserIdId(), conn).getEmailAddressVerifd());
        // the signed-up ID waits locked; with two active IDs the licence's one is exceeded
        user("active1", orgId);
        user("active2", orgId);
        // The second invite's sign-up fails on the licence count, and its message names the
        // permitted number.
        RestException refused = assertThrows(RestException.class, () -> signUp(invites.get(1), orgId));
        assertTrue(refused.getMessage().contains("The licence file permits 1"), refused.getMessage());
    }

    @Test
    void locksASecSignIdAndUnlocksIt() throws Exception {
        SecSignID id = user("lockme", org("main").getId());
        SecSignIdService service = ServiceLocator.getInstance().getService(SecSignIdService.class);
        UserStatusService statuses = DaoFactory.getDaoWithContext(UserStatusService.class, context);
        // Admin 1 locks the ID with a reason, which sets status type 2. Unlocking then sets it
        // back to type 1.
        service.lockSecSignId(id, 1L, id.getOrgId(), null, "lost phone", conn);
        assertEquals(Long.valueOf(2L), statuses.getUserStatus(conn, id.getUserIdId()).getUserStatusTypeId());
        service.unlockSecSignId(id, 1L, id.getOrgId(), null, "found phone", conn);
        assertEquals(Long.valueOf(1L), statuses.getUserStatus(conn, id.getUserIdId()).getUserStatusTypeId());
    }

    @Test
    void createsOrgsWithAUniqueShortNameOnlyWithinTheLicence() throws Exception {
        Org existing = org("taken");
        OrgService orgs = ServiceLocator.getInstance().getService(OrgService.class);
        // With the existing org as parent, a taken short name gives 409, while "1234" and
        // "tenant1" are refused with 400.
        assertEquals(409, assertThrows(RestException.class, () -> orgs.createOrg(null, "taken", "T", null, existing.getId())).getStatus());
        assertEquals(400, assertThrows(RestException.class, () -> orgs.createOrg(null, "1234", "T", null, existing.getId())).getStatus());
        assertEquals(400, assertThrows(RestException.class, () -> orgs.createOrg(null, "tenant1", "T", null, existing.getId())).getStatus());
        // Without a parent, a second org would exceed the licence's one org, and the message says
        // so.
        RestException second = assertThrows(RestException.class, () -> orgs.createOrg(null, "second", "S", null, null));
        assertTrue(second.getMessage().contains("The licence file permits 1"), second.getMessage());
    }

    @Test
    void licenceReportNeedsItsRequestAndCountsTheLicensedOrgs() throws Exception {
        org("main");
        org("second");
        UserIdManager users = DaoFactory.getDaoWithContext(UserIdManager.class, context);
        // A null request yields status 105 and no org count instead of an exception.
        LicenceInformation missing = users.getLicenceInformation(conn, null);
        assertEquals(105, missing.getStatusCode().intValue());
        assertNull(missing.getLicensedOrgCount());
        // An empty request succeeds with status 0 and reports the org count. With no licence
        // installed, it also returns the no-licence text and a false archive option.
        LicenceInformation report = users.getLicenceInformation(conn, new LicenceRequest());
        assertEquals(0, report.getStatusCode().intValue());
        assertEquals(Long.valueOf(2L), report.getLicensedOrgCount());
        assertEquals("No valid licence installed", report.getLicenceInfo());
        assertEquals(Boolean.FALSE, report.getLicenceArchiveOption());
    }
}
