/*
 * Creates a throwaway database and points the first org's mail admin config at a loopback socket
 * that TestMailbox reads. Four pattern mails are then sent over it, one after another, and each
 * arrives as an entry of the mailbox list whose second element holds the recipients and whose
 * third holds the raw message. The OTP mail is split into its MIME parts to find the OTP, which
 * verifyEmailOtp then accepts once. The later mails check which address and which pattern language
 * the builder picks for a SecSign ID, for an ID added with a language, and for a user. The finally
 * block clears the ServiceLocator, rolls back, releases the connection and drops the database.
 */
package welroren.secsignerext;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import welroren.bo.EMailPattern;
import welroren.bo.Org;
import welroren.secpki.bo.MailAdminConfig;
import welroren.user.bo.UserId;

/**
 * A one-time password mail built from the org's e-mail pattern (EmailPatternUtils, EmailBuilder)
 * goes over the admin relay into a test mailbox, here the gateway's own SMTP session on loopback;
 * the OTP it carries is accepted once. A mail to a SecSign ID goes to its profile's address.
 */
class NotificationMailTest {

    @Test
    void otpMailFromPatternReachesTheMailbox() throws Exception {
        TestDatabase database = TestDatabase.create("t_notifmail_", true);
        RequestContext context = database.getContext();
        Connection c = context.acquireConnection();
        // Filled by the receiving threads, one entry per delivered mail, so indexes 0 to 3 follow
        // the send order.
        List<Object[]> mailbox = new ArrayList<>();
        // Port 0 lets the system pick a free port; the socket is bound to the loopback address
        // only.
        try (ServerSocket relay = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Org org = new Org();
            org.setName("Notices");
            org.setShortName("notices");
            // The anonymous subclass only supplies newEntity; insert stores the org on the
            // connection c.
            new BaseDao<Org>(context, DaoConfig.getInstance()) {
                @Override
                protected Org newEntity() {
                    return new Org();
                }
            }.insert(org, c);
            Long firstOrgId = context.getFirstOrgId(c);
            try (Statement stmt = c.createStatement()) {
                // Removes any earlier mail config of the first org, so only the one inserted below
                // is left for it.
                stmt.execute("DELETE FROM mailadminconfig WHERE orgid = " + firstOrgId);
            }
            MailAdminConfig config = new MailAdminConfig();
            config.setOrgId(firstOrgId);
            config.setProvider("127.0.0.1");
            config.setPrvPort(relay.getLocalPort());
            config.setPrvTls(false);
            // Plain SMTP, with neither implicit TLS nor STARTTLS, matching the bare socket that
            // TestMailbox reads.
            config.setPrvStartTls(false);
            config.setToAddress("admin@notices.test");
            config.setFromAddress("noreply@notices.test");
            config.setSendErrorMail(true);
            new MailAdminConfigMapper(context, DaoConfig.getInstance()).insert(config, c);
            // Commits the org and the mail config, so connections other than c can read them.
            c.commit();

            // The receiving thread is started before the mail is sent; the join below waits for
            // it.
            Thread session = TestMailbox.receive(relay, context, mailbox);

            OrgConfigInheritance.initConfigs();
            ServiceLocator.getInstance().reset();
            // Clears the locator and then registers c, so code that looks up a Connection gets
            // this test's connection and its uncommitted rows.
            ServiceLocator.getInstance().register(Connection.class, c);
            // as at the start of the org: its theme with the default images
            OrgThemeService.reloadCustomLayout(firstOrgId);
            // the org's default e-mail group of the OTP mail (type 22) with an English pattern
            DefaultEMailGroup.getGroupForPatternType(22).checkDefaultGroup(firstOrgId, c);
            EMailPattern pattern = new EMailPattern();
            pattern.setOrgId(firstOrgId);
            pattern.setEMailPttrnTypeId(22);
            pattern.setEMailGroupId(DefaultEMailGroup.getDefaultEMailGroupId(22, firstOrgId));
            // The language id is the index of the language code in LanguageDao.
            pattern.setLanguageId((long) LanguageDao.indexOfCode("en"));
            pattern.setSubject("Your one-time password");
            pattern.setEmailBody("Hello %FIRSTNAME%, your one-time password is %OTP%.".getBytes(StandardCharsets.UTF_8));
            BaseDao<EMailPattern> patterns = new BaseDao<EMailPattern>(context, DaoConfig.getInstance()) {
                @Override
                protected EMailPattern newEntity() {
                    return new EMailPattern();
                }
            };
            patterns.insert(pattern, c);
            AuthService auth = new AuthService(context);
            // The returned OTP must later appear in the received text, so the %OTP% placeholder of
            // the body is filled with it, and FIRSTNAME fills %FIRSTNAME%.
            String otp = auth.createEmailOtp("bob@example.test", 22, Map.of("FIRSTNAME", "Bob"), firstOrgId, c);
            // Waits at most ten seconds for the receiving thread to finish.
            session.join(10000);

            assertEquals(1, mailbox.size(), () -> String.valueOf(mailbox.get(0)[0]));
            assertArrayEquals(new String[] { "bob@example.test" }, (String[]) mailbox.get(0)[1]);
            StringBuilder text = new StringBuilder();
            // Walks every MIME part in preorder and joins the decoded content of the parts that
            // have any, so the OTP is found whatever the part nesting or transfer encoding.
            for (Enumeration<?> parts = MimePart2.parseBytes(null, (byte[]) mailbox.get(0)[2]).preorderEnumeration(); parts.hasMoreElements();) {
                byte[] content = ((MimePart2) parts.nextElement()).getDecodedContent();
                if (content != null) {
                    text.append(new String(content, StandardCharsets.UTF_8));
                }
            }
            assertTrue(text.toString().contains(otp), text::toString);
            // The first check uses up the OTP, so the same value is refused on the second call.
            assertTrue(auth.verifyEmailOtp("bob@example.test", otp, firstOrgId, c));
            assertFalse(auth.verifyEmailOtp("bob@example.test", otp, firstOrgId, c));

            // a mail to a SecSign ID goes to the address of the ID's profile
            Thread second = TestMailbox.receive(relay, context, mailbox);
            InviteMailData carl = InviteMailData.ofSecSign(database.user(c, firstOrgId, "carl", null, null));
            assertTrue(EmailPatternUtils.createBuilder(22, firstOrgId).addRecipient(carl).addPatterns(Map.of("OTP", "1234")).send(c));
            second.join(10000);
            // Index 1 is the second mail, sent to carl.
            assertArrayEquals(new String[] { "carl@example.test" }, (String[]) mailbox.get(1)[1]);

            // a recipient added with a language gets the pattern in that language, not in the default one (de)
            pattern.setId(null);
            pattern.setLanguageId((long) LanguageDao.indexOfCode("de"));
            pattern.setSubject("Ihr Einmalpasswort");
            patterns.insert(pattern, c);
            Thread third = TestMailbox.receive(relay, context, mailbox);
            assertTrue(EmailPatternUtils.createBuilder(22, firstOrgId).addSecSignRecipientWithLanguage(database.user(c, firstOrgId, "dora", null, null), "en")
                    .addPatterns(Map.of("OTP", "5678")).send(c));
            third.join(10000);
            // Finding the Base64 form of the English subject in the raw message shows that the en
            // pattern was used for dora, even though a de pattern now exists.
            assertTrue(new String((byte[]) mailbox.get(2)[2], StandardCharsets.UTF_8)
                    .contains(Base64.getEncoder().encodeToString("Your one-time password".getBytes(StandardCharsets.UTF_8))));

            // a mail to a user goes to the address of the user's profile
            Thread fourth = TestMailbox.receive(relay, context, mailbox);
            // The UserId is reloaded by the id of the created user, so addUserRecipient gets the
            // stored record.
            UserId eve = DaoFactory.getDaoWithContext(UserIdManager.class, context).findById(database.user(c, firstOrgId, "eve", null, null).getUserIdId(), c);
            assertTrue(EmailPatternUtils.createBuilder(22, firstOrgId).addUserRecipient(eve).addPatterns(Map.of("OTP", "9012")).send(c));
            fourth.join(10000);
            assertArrayEquals(new String[] { "eve@example.test" }, (String[]) mailbox.get(3)[1]);
        } finally {
            // Runs even after a failure: clears the locator so c is no longer handed out, rolls
            // back whatever was not committed, releases c and drops the schema.
            ServiceLocator.getInstance().reset();
            c.rollback();
            context.release(c);
            database.drop();
        }
    }
}
