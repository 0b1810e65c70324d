/*
 * Runs a one-connection SMTP server on a loopback port in a background thread, where SmtpSession
 * serves the test's client with its own database connection and a RecordingProcessor. The client
 * is either ReportFormatter.sendMail through an SmtpHostPort relay or raw protocol lines over a
 * socket. The processor accepts only alice@sales with PIN 1234. It records each delivered mail as
 * an array of org id, operation, sender, recipients and raw bytes, which the tests then inspect.
 * The Sales org is inserted and committed once before the tests, and the schema is dropped after
 * them.
 */
package welroren.secsignerext;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import welroren.bo.Org;
import welroren.mail.SmtpHostPort;

/**
 * The outgoing SMTP client (ReportFormatter) hands mails over loopback to the gateway's SMTP
 * session, which logs the sender in and passes the mail to its MailProcessor.
 */
class SmtpGatewayTest {

    private static RequestContext context;
    private static TestDatabase database;
    /**
     * This is set once the Sales org is committed, and the logged-in mail is expected under this
     * org.
     */
    private static Long salesOrgId;

    /** Records what the session delivers; "alice@sales" with PIN 1234 is user 7. */
    static class RecordingProcessor implements MailProcessor {
        final List<Object[]> stored = new ArrayList<>();

        @Override
        public void storeMail(Long orgId, int operation, String sender, String[] recipients, byte[] eml, Connection connection) {
            stored.add(new Object[] { orgId, operation, sender, recipients, eml });
        }

        @Override
        public Long checkSmtpLogin(String smtpUserName, String smtpPin, Connection connection) {
            // Any other name or PIN gives null, which the session answers with a 535 reply.
            return "alice@sales".equals(smtpUserName) && "1234".equals(smtpPin) ? 7L : null;
        }
    }

    @BeforeAll
    static void setUpDatabase() throws Exception {
        database = TestDatabase.create("t_smtp_");
        context = database.getContext();
        Connection c = context.acquireConnection();
        try {
            BaseDao<Org> orgs = new BaseDao<Org>(context, DaoConfig.getInstance()) {
                @Override
                protected Org newEntity() {
                    return new Org();
                }
            };
            Org org = new Org();
            org.setName("Sales");
            org.setShortName("sales");
            orgs.insert(org, c);
            // The commit is needed because the session thread reads with its own connection, which
            // does not see uncommitted rows.
            c.commit();
            salesOrgId = org.getId();
        } finally {
            context.release(c);
        }
    }

    @AfterAll
    static void dropSchema() throws Exception {
        database.drop();
    }

    /** Serves one SMTP session on a loopback port while the client sends. */
    private static void withGateway(RecordingProcessor processor, SmtpClientCall call) throws Exception {
        // Port 0 lets the system pick a free port, and the socket is bound before the thread
        // starts, so the client can connect at once.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // Collects what the session thread throws, since an exception there would not fail the
            // test by itself.
            List<Throwable> failures = new ArrayList<>();
            Thread thread = new Thread(() -> {
                Connection c = null;
                // Only one connection is accepted, so each call serves exactly one client session.
                try (Socket socket = server.accept()) {
                    c = context.acquireConnection();
                    // The whole session runs inside this constructor call, and when it returns the
                    // thread releases its connection.
                    new SmtpSession(socket, new BufferedInputStream(socket.getInputStream()), socket.getOutputStream(),
                            "gateway.test", socket.getInetAddress(), 10000, processor, context, c, 0);
                } catch (Throwable t) {
                    failures.add(t);
                } finally {
                    context.release(c);
                }
            });
            thread.start();
            try {
                call.send(server.getLocalPort());
            } finally {
                // The join waits at most 10 seconds, and the failures are checked after it either
                // way.
                thread.join(10000);
            }
            assertTrue(failures.isEmpty(), () -> "session failed: " + failures);
        }
    }

    interface SmtpClientCall {
        void send(int port) throws Exception;
    }

    /**
     * A null user and PIN give a relay without login, as in the test of the first org.
     */
    private static SmtpHostPort relay(int port, String user, String pin) {
        return new SmtpHostPort("127.0.0.1", port, user, pin, null, false, false, false);
    }

    @Test
    void loggedInSenderMailReachesTheSigningQueueOfItsOrg() throws Exception {
        RecordingProcessor processor = new RecordingProcessor();
        // The bare newlines and the line starting with a dot are there because the stored bytes
        // must equal formatText of this text, so the transport adds nothing beyond that
        // formatting.
        String mail = "From: alice@sales.test\nTo: bob@example.test\nSubject: Offer\n\nHello Bob,\n.leading dot\n";
        withGateway(processor, port -> ReportFormatter.sendMail("<alice@sales.test>",
                new String[] { "<bob@example.test>", "<carol@example.test>" }, relay(port, "alice@sales", "1234"),
                mail.getBytes(StandardCharsets.UTF_8), null, null, null));

        assertEquals(1, processor.stored.size());
        Object[] stored = processor.stored.get(0);
        // A logged-in mail goes to the Sales org with operation 1, and the sender and recipients
        // arrive without angle brackets.
        assertEquals(salesOrgId, stored[0]);
        assertEquals(1, stored[1]);
        assertEquals("alice@sales.test", stored[2]);
        assertArrayEquals(new String[] { "bob@example.test", "carol@example.test" }, (String[]) stored[3]);
        assertEquals(ReportFormatter.formatText(mail), new String((byte[]) stored[4], StandardCharsets.UTF_8));
    }

    @Test
    void wrongPinIsRefusedPermanentlyAndNothingIsStored() throws Exception {
        RecordingProcessor processor = new RecordingProcessor();
        withGateway(processor, port -> {
            MailTransportException e = assertThrows(MailTransportException.class, () -> ReportFormatter.sendMail(
                    "<alice@sales.test>", new String[] { "<bob@example.test>" }, relay(port, "alice@sales", "9999"),
                    "Subject: x\r\n\r\nx\r\n".getBytes(StandardCharsets.UTF_8), null, null, null));
            // The 535 reply to the wrong PIN ends in a permanent error, and storeMail is never
            // called.
            assertTrue(e.isPermanent());
            assertTrue(e.getMessage().contains("535"));
        });
        assertTrue(processor.stored.isEmpty());
    }

    @Test
    void mailWithoutLoginGoesToTheSignatureCheckOfTheFirstOrg() throws Exception {
        RecordingProcessor processor = new RecordingProcessor();
        withGateway(processor, port -> ReportFormatter.sendMail("<x@partner.test>", new String[] { "<alice@sales.test>" },
                relay(port, null, null), "Subject: signed?\r\n\r\nbody\r\n".getBytes(StandardCharsets.UTF_8), null, null, null));
        assertEquals(1, processor.stored.size());
        Connection c = context.acquireConnection();
        try {
            // Without login the mail is stored for the first org of the context, with operation 2
            // checked below.
            assertEquals(context.getFirstOrgId(c), processor.stored.get(0)[0]);
        } finally {
            context.release(c);
        }
        assertEquals(2, processor.stored.get(0)[1]);
    }

    @Test
    void failedMailLeavesNothingForTheNextMailToCommit() throws Exception {
        // Each delivery writes an org row through the session's connection, "Half" for the first
        // mail and "Whole" for the second, and the first delivery then throws after its write.
        RecordingProcessor processor = new RecordingProcessor() {
            @Override
            public void storeMail(Long orgId, int operation, String sender, String[] recipients, byte[] eml, Connection connection) {
                Org org = new Org();
                org.setName(stored.isEmpty() ? "Half" : "Whole");
                try {
                    orgs().insert(org, connection);
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
                stored.add(new Object[] { orgId });
                if (stored.size() == 1) {
                    throw new IllegalStateException("first mail fails after a write");
                }
            }
        };
        withGateway(processor, port -> {
            try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), port)) {
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.US_ASCII));
                Writer out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.US_ASCII);
                // The greeting line is read and dropped.
                in.readLine();
                String[] replies = new String[2];
                // Two mail transactions run on one connection, and each command gets a single
                // reply line, which is not checked.
                for (int i = 0; i < 2; i++) {
                    for (String command : new String[] { "MAIL FROM:<x@partner.test>", "RCPT TO:<alice@sales.test>", "DATA" }) {
                        out.write(command + "\r\n");
                        out.flush();
                        in.readLine();
                    }
                    // The body ends with the lone dot line that closes DATA, so the reply read
                    // next is the delivery result.
                    out.write("Subject: " + i + "\r\n\r\nbody\r\n.\r\n");
                    out.flush();
                    replies[i] = in.readLine();
                }
                out.write("QUIT\r\n");
                out.flush();
                in.readLine();
                // The first mail gets 451, a transient failure, and the second gets 250,
                // acceptance.
                assertTrue(replies[0].startsWith("451"), replies[0]);
                assertTrue(replies[1].startsWith("250"), replies[1]);
            }
        });
        Connection c = context.acquireConnection();
        try {
            Org filter = new Org();
            filter.setName("Half");
            // No "Half" row is found from a separate connection, so the first mail's write was not
            // committed along with the second mail.
            assertTrue(orgs().findMatching(filter, c).isEmpty());
        } finally {
            context.release(c);
        }
    }

    /**
     * Builds a fresh anonymous BaseDao for orgs on each call, used both inside the session and by
     * the test.
     */
    private static BaseDao<Org> orgs() {
        return new BaseDao<Org>(context, DaoConfig.getInstance()) {
            @Override
            protected Org newEntity() {
                return new Org();
            }
        };
    }

    @Test
    void parsesCommandsAndUnknownLines() {
        // Parsing ignores case, so the lower-case line gives MAIL_FROM.
        assertEquals(SmtpCommand.MAIL_FROM, SmtpCommand.parse("mail from:<a@b>"));
        assertEquals(SmtpCommand.DATA, SmtpCommand.parse("DATA"));
        // A word that only begins with DATA is not a command and gives null.
        assertNull(SmtpCommand.parse("DATAX"));
    }
}
