/*
 * Sends a mail built from an HTML body, an inline logo and a PDF attachment through
 * RequestContext.sendMail, and checks what arrives at a loopback server socket that TestMailbox
 * serves. setUp must run first, because the socket's port is written into the organisation's admin
 * mail configuration that sendMail reads. tearDown closes the socket and drops the test database.
 * The captured sender, recipients and raw message bytes are checked both as text and through
 * MailParser.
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

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import welroren.secpki.bo.MailAdminConfig;

/**
 * A mail built from an e-mail pattern (HTML body, inline logo, document attachment) goes over the
 * admin relay through RequestContext.sendMail; the gateway's own SMTP session plays the relay.
 */
class PatternMailTest {

    private static RequestContext context;
    private static TestDatabase database;
    private static ServerSocket relay;

    @BeforeAll
    static void setUp() throws Exception {
        database = TestDatabase.create("t_patmail_");
        context = database.getContext();
        // Port 0 lets the operating system pick a free port, which is read back for the
        // configuration below; the backlog of 1 fits the single session the test expects.
        relay = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        // The connection is released in the finally block even when the delete, insert or commit
        // throws.
        Connection c = context.acquireConnection();
        try {
            database.org(c, "mails", null);
            Long firstOrgId = context.getFirstOrgId(c);
            try (Statement stmt = c.createStatement()) {
                // Removing any earlier configuration for this org leaves the row inserted below as
                // the only one for it.
                stmt.execute("DELETE FROM mailadminconfig WHERE orgid = " + firstOrgId);
            }
            MailAdminConfig config = new MailAdminConfig();
            config.setOrgId(firstOrgId);
            config.setProvider("127.0.0.1");
            config.setPrvPort(relay.getLocalPort());
            // With TLS and STARTTLS both off, the session on the relay socket is plain SMTP.
            config.setPrvTls(false);
            config.setPrvStartTls(false);
            config.setToAddress("admin@mails.test");
            config.setFromAddress("noreply@mails.test");
            config.setSendErrorMail(true);
            new MailAdminConfigMapper(context, DaoConfig.getInstance()).insert(config, c);
            // The insert is committed so that the row is visible outside this connection.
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
    void patternMailWithLogoAndDocumentReachesTheRecipient() throws Exception {
        List<Object[]> delivered = new ArrayList<>();
        // From the reads below, each entry of delivered holds the envelope sender, the recipient
        // array and the raw message bytes.
        Thread session = TestMailbox.receive(relay, context, delivered);

        SigningInput logo = new SigningInput("logo.png", new byte[] { (byte) 0x89, 'P', 'N', 'G' });
        // Only the logo gets the id that the cid: reference in the HTML points to and is marked
        // compact; the parsed mail below counts a single attachment, the PDF.
        logo.setKid("logo.abc");
        logo.setAlg("image/png");
        logo.setCompact(true);
        SigningInput document = new SigningInput("contract.pdf", "%PDF-1.4\n".getBytes(StandardCharsets.US_ASCII));
        document.setAlg("application/pdf");
        String html = "<html><body><img src=\"cid:logo.abc\">Please sign</body></html>";
        assertTrue(context.sendMail("bob@example.test", "Invitation", html, null, new SigningInput[] { logo, document }));
        // The ten-second timeout keeps a stalled session from blocking the test forever.
        session.join(10000);

        assertEquals(1, delivered.size());
        assertEquals("noreply@mails.test", delivered.get(0)[0]);
        assertArrayEquals(new String[] { "bob@example.test" }, (String[]) delivered.get(0)[1]);
        byte[] eml = (byte[]) delivered.get(0)[2];
        String text = new String(eml, StandardCharsets.UTF_8);
        assertTrue(text.contains("Content-ID: <logo.abc>"), text);
        // The HTML part is expected in MIME base64, so the body is matched in that encoded form.
        assertTrue(text.contains(Base64.getMimeEncoder().encodeToString(html.getBytes(StandardCharsets.UTF_8))), text);
        ParsedMail parsed = new MailParser().parseMail(eml);
        assertEquals(1, parsed.getAttachments().size());
        assertEquals("contract.pdf", parsed.getAttachments().get(0).getFilename());
        assertArrayEquals("%PDF-1.4\n".getBytes(StandardCharsets.US_ASCII), parsed.getAttachments().get(0).getContent());
    }
}
