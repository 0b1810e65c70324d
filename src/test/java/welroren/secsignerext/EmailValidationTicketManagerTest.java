/*
 * Tests the e-mail confirmation from sending to verification. A mail is sent through a local relay
 * socket, its link is extracted, the link is opened through the REST route, and the user's profile
 * flag is checked. setUp builds a new schema, connection and relay for each test, points the org's
 * mail admin config at the relay port, prepares the default group and a type-1 pattern, and
 * registers the connection in the ServiceLocator. tearDown undoes this in reverse order: it closes
 * the relay, resets the locator, rolls back, releases the connection and drops the schema.
 */
package welroren.secsignerext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import welroren.bo.EMailPattern;
import welroren.mobile.bo.SecSignID;
import welroren.secpki.bo.MailAdminConfig;
import welroren.user.bo.IdProfile;
import welroren.user.bo.UserId;

/**
 * The e-mail address confirmation: the link of the confirmation mail (pattern type 1), sent over the
 * admin relay into a test mailbox, opened at /rest/v1/Ticket/EmailConfirmation through the route,
 * in a schema of its own in the database "test".
 */
class EmailValidationTicketManagerTest {

    private TestDatabase database;
    private RequestContext context;
    private Connection c;
    private ServerSocket relay;
    private Long firstOrgId;

    @BeforeEach
    void setUp() throws Exception {
        database = TestDatabase.create("t_emailticket_", true);
        context = database.getContext();
        c = context.acquireConnection();
        // Port 0 lets the system choose a free port, the backlog is 1, and it binds only to
        // loopback; the chosen port goes into the mail config below.
        relay = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        firstOrgId = database.org(c, "first", null).getId();
        try (Statement stmt = c.createStatement()) {
            // Rows already stored for the org are removed first, so the config inserted next is
            // the only one for it.
            stmt.execute("DELETE FROM mailadminconfig WHERE orgid = " + firstOrgId);
        }
        MailAdminConfig config = new MailAdminConfig();
        config.setOrgId(firstOrgId);
        config.setProvider("127.0.0.1");
        // The actual port comes from the socket, since it is only known after binding.
        config.setPrvPort(relay.getLocalPort());
        config.setPrvTls(false);
        config.setPrvStartTls(false);
        config.setToAddress("admin@first.test");
        config.setFromAddress("noreply@first.test");
        config.setSendErrorMail(true);
        new MailAdminConfigMapper(context, DaoConfig.getInstance()).insert(config, c);
        // Committed so the config persists; later changes on this connection are rolled back in
        // tearDown.
        c.commit();

        OrgConfigInheritance.initConfigs();
        // Reset before registering, so no service left by an earlier test is picked up.
        ServiceLocator.getInstance().reset();
        ServiceLocator.getInstance().register(Connection.class, c);
        OrgThemeService.reloadCustomLayout(firstOrgId);
        // Makes sure the default group for pattern type 1 exists before its id is read for the
        // pattern.
        DefaultEMailGroup.getGroupForPatternType(1).checkDefaultGroup(firstOrgId, c);
        EMailPattern pattern = new EMailPattern();
        pattern.setOrgId(firstOrgId);
        pattern.setEMailPttrnTypeId(1);
        pattern.setEMailGroupId(DefaultEMailGroup.getDefaultEMailGroupId(1, firstOrgId));
        // The language id is the index of the "en" code.
        pattern.setLanguageId((long) LanguageDao.indexOfCode("en"));
        pattern.setSubject("Confirm your e-mail address");
        // The body holds the link placeholder; the regex in sendConfirmation finds the rendered
        // link in the received text.
        pattern.setEmailBody("Open <%CONFIRMATION_LINK%>".getBytes(StandardCharsets.UTF_8));
        // Anonymous subclass, because BaseDao needs newEntity to create EMailPattern instances.
        new BaseDao<EMailPattern>(context, DaoConfig.getInstance()) {
            @Override
            protected EMailPattern newEntity() {
                return new EMailPattern();
            }
        }.insert(pattern, c);
        // Constructed with the context and its auth service before any test sends mail.
        new EmailValidationTicketManager(context, context.getAuthService());
    }

    @AfterEach
    void tearDown() throws Exception {
        relay.close();
        ServiceLocator.getInstance().reset();
        c.rollback();
        context.release(c);
        database.drop();
    }

    /** Sends the confirmation mail to the user of the first org and returns the path of its link. */
    private String sendConfirmation(String userName) throws Exception {
        List<Object[]> mailbox = new ArrayList<>();
        // The mailbox thread reads one session from the relay into the list; slot 2 of the first
        // entry is read below as the raw message bytes.
        Thread session = TestMailbox.receive(relay, context, mailbox);
        assertTrue(context.getAuthService().sendMailConfirmation(userName, firstOrgId, userName + "@example.test", c));
        // Waits at most 10 seconds for the mail session to end before parsing.
        session.join(10000);
        StringBuilder text = new StringBuilder();
        // Walks every MIME part in preorder and joins the decoded content of those that have any,
        // so the link is found whichever part carries it.
        for (Enumeration<?> parts = MimePart2.parseBytes(null, (byte[]) mailbox.get(0)[2]).preorderEnumeration(); parts.hasMoreElements();) {
            byte[] content = ((MimePart2) parts.nextElement()).getDecodedContent();
            if (content != null) {
                text.append(new String(content, StandardCharsets.UTF_8));
            }
        }
        // The path stops at '>' or whitespace, so text around the link is not included.
        Matcher link = Pattern.compile("/rest/v1/Ticket/EmailConfirmation/V/[^>\\s]+").matcher(text);
        // On a miss, the supplier puts the whole mail text into the failure message.
        assertTrue(link.find(), text::toString);
        return link.group();
    }

    private void confirm(String path, Long orgId) throws Exception {
        UserId user = new UserId();
        user.setId(99L);
        // The link is opened as user 99 in the given org, so the org can differ from the one the
        // mail was sent for.
        TestRoute.route("GET", path, orgId, new UserIdSession(user, orgId), c).execute(context, c);
    }

    private Boolean verified(SecSignID id) throws Exception {
        IdProfile criteria = new IdProfile();
        criteria.setUserIdId(id.getUserIdId());
        // Reads the first profile of the user's id and returns its verified flag, which stays null
        // until it is set.
        return ((IdProfile) new IdProfileDao(context, null).findMatching(criteria, c).get(0)).getEmailAddressVerifd();
    }

    @Test
    void theLinkOfTheMailConfirmsTheAddress() throws Exception {
        // three mails, so that tickets with any letters of their alphabet are opened
        for (String name : new String[] { "anna", "bert", "cora" }) {
            // Each name gets its own user, mail and link, and is checked on its own.
            SecSignID id = database.user(c, firstOrgId, name, null, null);
            confirm(sendConfirmation(name), firstOrgId);
            assertEquals(Boolean.TRUE, verified(id), name);
        }
    }

    @Test
    void theLinkOpenedInAnotherOrgConfirmsNoAddressThere() throws Exception {
        Long otherOrgId = database.org(c, "other", null).getId();
        // the same name in both orgs, with the same address
        SecSignID anna = database.user(c, firstOrgId, "anna", null, null);
        SecSignID otherAnna = database.user(c, otherOrgId, "anna", null, null);
        String link = sendConfirmation("anna");
        // Opening the link in the other org is refused, and that org's user with the same name
        // stays unverified.
        assertThrows(RestException.class, () -> confirm(link, otherOrgId));
        assertEquals(null, verified(otherAnna));
        // The same link still works afterwards in the right org, so the refused attempt did not
        // use it up.
        confirm(link, firstOrgId);
        assertEquals(Boolean.TRUE, verified(anna));
    }
}
