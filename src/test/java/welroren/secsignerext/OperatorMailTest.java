/*
 * Checks that an operator alert mail goes out over the relay stored in the first organisation's
 * mail admin configuration. Setup opens a loopback socket on a free port and stores a config for
 * that org pointing at it without TLS or STARTTLS. The sending test starts TestMailbox.receive on
 * the socket, which records sender, recipients and raw message. It then sends through the
 * context's mailer using the settings SmtpConfigProvider derives from the stored row. Both tests
 * share the static context, schema and socket, which teardown closes and drops.
 */
package welroren.secsignerext;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import welroren.secpki.bo.MailAdminConfig;

/**
 * An operator alert mail (as ScheduleThread and DbAndMailLogger send it) goes over the admin relay
 * stored in the mail admin configuration; the gateway's own SMTP session plays the relay.
 */
class OperatorMailTest {

    /**
     * Set once in setUp and read by both tests.
     */
    private static RequestContext context;
    private static TestDatabase database;
    private static ServerSocket relay;

    @BeforeAll
    static void setUp() throws Exception {
        database = TestDatabase.create("t_opmail_");
        context = database.getContext();
        // Port 0 lets the system choose a free port; the backlog of 1 suits the single SMTP
        // session expected.
        relay = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        Connection c = context.acquireConnection();
        try {
            database.org(c, "ops", null);
            // The alert settings are those of the first organisation; replace any seeded ones.
            Long firstOrgId = context.getFirstOrgId(c);
            try (Statement stmt = c.createStatement()) {
                // Deleting before inserting leaves exactly one config row for that org, so the
                // provider cannot pick up seeded settings.
                stmt.execute("DELETE FROM mailadminconfig WHERE orgid = " + firstOrgId);
            }
            MailAdminConfig config = new MailAdminConfig();
            config.setOrgId(firstOrgId);
            config.setProvider("127.0.0.1");
            config.setPrvPort(relay.getLocalPort());
            config.setPrvTls(false);
            config.setPrvStartTls(false);
            config.setToAddress("admin@ops.test");
            config.setFromAddress("server@ops.test");
            config.setSendErrorMail(true);
            // The row is committed before the connection is released, so it persists beyond this
            // connection.
            new MailAdminConfigMapper(context, DaoConfig.getInstance()).insert(config, c);
            c.commit();
        } finally {
            context.release(c);
        }
    }

    @AfterAll
    static void tearDown() throws Exception {
        relay.close();
        database.drop();
    }

    @Test
    void alertMailReachesTheConfiguredAdminOverTheStoredRelay() throws Exception {
        List<Object[]> delivered = new ArrayList<>();
        // The receiving thread is started before the send so that the relay is already accepting
        // when the mailer connects.
        Thread session = TestMailbox.receive(relay, context, delivered);

        SmtpConfigTO config = context.getSmtpConfigProvider().getSmtpConfig();
        assertTrue(config.getSendEnabled());
        context.getMailer().sendMail("Schedule failed: disk full", "ERROR: nightly job", config.getMailHost(), null,
                config.getSenderEmail(), null, null, config.getSmtpHostPort(), context.getSmtpUser(),
                context.getSmtpPassword(), context.getSmtpSecurity(), false);
        // The wait is capped at ten seconds; if the session hangs, the size assertion below fails
        // instead of blocking.
        session.join(10000);

        // Each delivered entry holds the sender at index 0, the recipient array at 1 and the raw
        // message bytes at 2.
        assertEquals(1, delivered.size());
        assertEquals("server@ops.test", delivered.get(0)[0]);
        assertArrayEquals(new String[] { "admin@ops.test" }, (String[]) delivered.get(0)[1]);
        String eml = new String((byte[]) delivered.get(0)[2], StandardCharsets.UTF_8);
        // The raw message is searched for the Base64 MIME encoding of the subject, not the plain
        // text.
        assertTrue(eml.contains(Base64.getMimeEncoder().encodeToString("Schedule failed: disk full".getBytes(StandardCharsets.UTF_8))), eml);
    }

    /** The settings as the mail configuration page lists them keep the timeout flag apart from the retry count. */
    @Test
    void timeoutIsTheFlagNotTheRetryCount() throws Exception {
        // Neither flag was set on the stored config, so false and 3 are the provider's values for
        // an unset row. The map is also the form without secrets.
        Map<String, Object> listed = context.getSmtpConfigProvider().getSmtpConfig().toMapWithoutSecrets();
        assertEquals(false, listed.get("timeout"));
        assertEquals(3, listed.get("maxRetries"));
    }
}
