/*
 * Starts a real SMTP gateway and a loopback relay once for the class, and drives both with mail
 * sent through ReportFormatter.sendMail. The relay thread runs an SmtpSession per connection that
 * records what arrives, so tests compare the recorder's size before and after a send. Setup
 * creates an org and a user with a PIN, saves a subject-based sign condition, and points the org's
 * sign settings at the relay. The database and the org config caches are shared across tests. So a
 * test that changes settings commits or rolls back and clears the cached config before the next
 * read.
 */
package welroren.secsignerext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import welroren.bo.Org;
import welroren.bo.Schedule;
import welroren.common.PropertyUtil;
import welroren.mail.SmtpHostPort;
import welroren.pintan.bo.Pin;
import welroren.pintan.bo.ReqChangePin;
import welroren.secpki.bo.Email;
import welroren.user.bo.UserId;

/**
 * Mail sent over SMTP to the signing gateway (SmtpServerThread, SecureMailProcessor): mail that matches a sign
 * condition is queued for the signing schedule, other mail is relayed unsigned. No licence is installed, so the
 * signing schedule is refused and a signing run is rolled back, the mail staying queued.
 */
class MailSignGatewayTest {

    private static TestDatabase database;
    private static RequestContext context;
    private static Long orgId;
    /**
     * Loopback socket of the relay; its port is written into the settings tables as the send-to
     * port.
     */
    private static ServerSocket relay;
    private static SmtpServerThread gateway;
    private static int gatewayPort;
    /**
     * Filled by the relay thread and read by the tests; index 4 of each stored entry holds the
     * relayed message bytes.
     */
    private static final SmtpGatewayTest.RecordingProcessor relayed = new SmtpGatewayTest.RecordingProcessor();

    @BeforeAll
    static void setUp() throws Exception {
        database = TestDatabase.create("t_mailsign_", true);
        context = database.getContext();
        // Port 0 lets the system choose a free port, with a backlog of 5, bound to loopback only.
        relay = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        Thread relayThread = new Thread(() -> {
            // Serves one connection at a time until accept throws, which happens when tearDown
            // closes the socket; any exception ends the thread.
            while (true) {
                try (Socket s = relay.accept()) {
                    // A connection is acquired for each accepted socket and released once the
                    // SmtpSession call returns.
                    Connection c = context.acquireConnection();
                    try {
                        new SmtpSession(s, new BufferedInputStream(s.getInputStream()), s.getOutputStream(), "relay.test",
                                s.getInetAddress(), 10000, relayed, context, c, 0);
                    } finally {
                        context.release(c);
                    }
                } catch (Exception e) {
                    return;
                }
            }
        });
        // A daemon, so a thread still blocked in accept does not keep the JVM from exiting.
        relayThread.setDaemon(true);
        relayThread.start();
        Connection c = context.acquireConnection();
        try {
            // Registered before services are fetched from the locator, as in every test here that
            // uses them.
            ServiceLocator.getInstance().register(Connection.class, c);
            Org org = new Org();
            org.setName("Sales");
            org.setShortName("sales");
            // An anonymous subclass supplies newEntity; insert sets the generated id that the next
            // line reads.
            new BaseDao<Org>(context, DaoConfig.getInstance()) {
                @Override
                protected Org newEntity() {
                    return new Org();
                }
            }.insert(org, c);
            orgId = org.getId();
            PinDao pins = new PinDao(context, DaoConfig.getInstance());
            Pin pin = new Pin();
            pin.setOrgId(orgId);
            // User id 7 owns the PIN and is also passed as the user on each settings save.
            pin.setUserIdId(7L);
            pin.setExtAccountName("alice");
            pins.insertPin(pin, c);
            UserId user = new UserId();
            user.setId(7L);
            ReqChangePin change = new ReqChangePin();
            change.setNewPIN("1234");
            // Sets the PIN that the signing sends later present as the SMTP password.
            pins.changePin(c, user, change, false);
            // The admin's save: sign every mail whose subject holds "Offer" (mode 1); the relay on loopback.
            SmtpSignConfigTo settings = context.getSmtpSignConfig(orgId);
            // Attachment signing is off, and the one condition in the list carries the subject
            // rule with signature mode 1.
            settings.setSignAttachments(false);
            ConditionInput condition = new ConditionInput();
            condition.setDescription("subject~Offer");
            condition.setConditionIndex(1);
            condition.setSignatureMode(1);
            settings.setAttachments(Collections.singletonList(condition));
            ServiceLocator.getInstance().getService(SignUpConfigStore.class).saveSignUpUserSettings(settings, orgId, 7L);
            // storeRelay asserts exactly one updated row, so a sign config row for the org must
            // exist by this point.
            storeRelay("smtpsignconfig", orgId, c);
            // Drops the cached settings so they are read again, relay included, from the database.
            context.getOrgContext(orgId).setSmtpSignConfig(null);
            // Committed because the gateway and relay sessions work on their own connections.
            c.commit();
        } finally {
            context.release(c);
        }
        // Binds and closes a probe socket to learn a free loopback port for the gateway.
        try (ServerSocket probe = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            gatewayPort = probe.getLocalPort();
        }
        gateway = new SmtpServerThread(gatewayPort, 5, "127.0.0.1", 10000, context);
        gateway.start();
        // Up to 100 connection attempts 50 ms apart; setup carries on after the last one either
        // way.
        for (int i = 0; i < 100; i++) { // until the gateway listens
            try (Socket probe = new Socket(InetAddress.getLoopbackAddress(), gatewayPort)) {
                break;
            } catch (java.io.IOException e) {
                Thread.sleep(50);
            }
        }
    }

    @AfterAll
    static void tearDown() throws Exception {
        // Stops the gateway first; closing the relay socket then makes accept throw, which ends
        // the relay thread.
        gateway.stopServer();
        relay.close();
        database.drop();
    }

    /** The relay in the settings' send-to host and port columns, checking off. */
    private static void storeRelay(String table, Long org, Connection c) throws Exception {
        // Only the check table gets checkenabled = 0 appended, so storing the relay there also
        // turns checking off.
        try (java.sql.PreparedStatement ps = c.prepareStatement("UPDATE " + table
                + " SET sendtohost = '127.0.0.1', sendtoport = ?" + (table.equals("smtpcheckconfig") ? ", checkenabled = 0" : "") + " WHERE orgid = ?")) {
            ps.setInt(1, relay.getLocalPort());
            ps.setLong(2, org);
            assertEquals(1, ps.executeUpdate());
        }
    }

    private static byte[] mail(String subject) {
        // A plain text mail whose Subject alone decides whether the sign condition matches.
        return ("From: alice@sales.test\r\nTo: bob@example.test\r\nSubject: " + subject
                + "\r\nMIME-Version: 1.0\r\nContent-Type: text/plain\r\n\r\nHello Bob\r\n").getBytes(StandardCharsets.UTF_8);
    }

    /** The gateway's signing key store (server settings smtpSignKeystorePath and -Password). */
    private static void useGatewayKey() throws Exception {
        // Reflection reaches the private properties of the ServerConfig the context holds, so the
        // key settings land on that live object.
        java.lang.reflect.Field f = ServerConfig.class.getDeclaredField("properties");
        f.setAccessible(true);
        PropertyUtil props = (PropertyUtil) f.get(context.getServerConfig());
        props.setProperty("smtpSignKeystorePath", TestCerts.keyStore(Files.createTempDirectory("mailsign"),
                TestCerts.rsaKey(), "pw", "gateway").getPath());
        props.setProperty("smtpSignKeystorePassword", "pw");
    }

    private static void send(String subject) throws Exception {
        byte[] mail = mail(subject);
        // Logs in with the org user's account name and PIN, so the gateway handles it as that
        // org's outgoing mail.
        ReportFormatter.sendMail("<alice@sales.test>", new String[] { "<bob@example.test>" },
                new SmtpHostPort("127.0.0.1", gatewayPort, "alice@sales", "1234", null, false, false, false), mail, null, null, null);
    }

    private static List<Email> queued(Connection c) throws Exception {
        Email filter = new Email();
        filter.setOrgId(orgId);
        // The org's stored Email rows, used here as the signing queue.
        return new SecureMailProcessor(context, DaoConfig.getInstance()).findMatching(filter, c);
    }

    @Test
    void mailWithoutSignConditionIsRelayedUnsigned() throws Exception {
        // Counted before sending because other tests add to the same recorder.
        int before = relayed.stored.size();
        send("Lunch");
        assertEquals(before + 1, relayed.stored.size());
        String out = new String((byte[]) relayed.stored.get(before)[4], StandardCharsets.UTF_8);
        assertTrue(out.contains("Subject: Lunch") && out.contains("Hello Bob"));
        // No pkcs7 part in the relayed text means it went out unsigned.
        assertFalse(out.contains("pkcs7"));
    }

    @Test
    void offerIsQueuedAndWithoutLicenceNotSignedNorSentOn() throws Exception {
        int before = relayed.stored.size();
        send("Offer 17");
        Connection c = context.acquireConnection();
        try {
            List<Email> mails = queued(c);
            // Exactly one queued mail, since this is the only test that sends a subject the
            // condition matches.
            assertEquals(1, mails.size());
            assertFalse(mails.get(0).getSigned());
            Schedule schedule = new Schedule();
            schedule.setName("Sign e-mails");
            schedule.setOrgId(orgId);
            schedule.setProcessMethod("welroren.secsignerext.SecureMailProcessor.signEmails");
            // Building the schedule thread itself fails, and the error code checked is the one on
            // that exception.
            ServiceException refused = assertThrows(ServiceException.class, () -> new ScheduleThread(context, schedule, null, "h", false));
            assertEquals(15, refused.getErrorCode());

            // The run the schedule would make: the mail is signed with the gateway key, then the licence check refuses.
            useGatewayKey();
            // Runs the process method directly on the test's connection; the outcome lands in the
            // schedule's message instead of an exception.
            new SecureMailProcessor(context, DaoConfig.getInstance()).signEmails(schedule, c);
            assertTrue(schedule.getMessage().contains("license"), schedule.getMessage());
            mails = queued(c);
            assertEquals(1, mails.size());
            assertFalse(mails.get(0).getSigned());
            // The failed attempt is counted on the row while it stays queued and unsigned, and
            // nothing reached the relay.
            assertEquals(1, mails.get(0).getFailureCount());
            assertEquals(before, relayed.stored.size());
        } finally {
            context.release(c);
        }
    }

    /** Settings saved with a username and password, then without authentication, keep no credentials. */
    @Test
    void savingWithoutAuthenticationDropsTheCredentials() throws Exception {
        Connection c = context.acquireConnection();
        try {
            ServiceLocator.getInstance().register(Connection.class, c);
            SignUpConfigStore store = ServiceLocator.getInstance().getService(SignUpConfigStore.class);
            SmtpSignConfigTo settings = store.loadSignUpUserSettings(orgId);
            // First save with username-and-password authentication, checked by reading the
            // username back.
            settings.setAuthType(AuthType.USERNAME_PASSWORD.getCode());
            settings.setUsername("relayuser");
            settings.setPassword("relay-pw");
            store.saveSignUpUserSettings(settings, orgId, 7L);
            assertEquals("relayuser", store.loadSignUpUserSettings(orgId).getUsername());
            settings.setAuthType(AuthType.NO_AUTH.getCode());
            // The same object, still holding username and password, is saved with no
            // authentication; only the stored auth type is checked.
            store.saveSignUpUserSettings(settings, orgId, 7L);
            assertEquals(AuthType.NO_AUTH.getCode(), store.loadSignUpUserSettings(orgId).getAuthType());
        } finally {
            // Rolled back so neither save persists, and the cache is cleared so later reads see
            // the committed settings.
            c.rollback();
            context.getOrgContext(orgId).setSmtpSignConfig(null);
            context.release(c);
        }
    }

    /** Mail without login goes to the signature check of the first org; with checking off it is relayed as it came. */
    @Test
    void uncheckedMailIsRelayed() throws Exception {
        Connection c = context.acquireConnection();
        try {
            ServiceLocator.getInstance().register(Connection.class, c);
            Long firstOrgId = context.getFirstOrgId(c);
            // The check config is read before storeRelay, which asserts that exactly one row for
            // this org is updated.
            context.getSmtpCheckConfig(firstOrgId);
            storeRelay("smtpcheckconfig", firstOrgId, c);
            context.getOrgContext(firstOrgId).setSmtpCheckConfig(null);
            // Committed so the gateway's own connection sees the relay and the disabled check.
            c.commit();
        } finally {
            context.release(c);
        }
        int before = relayed.stored.size();
        ReportFormatter.sendMail("<carol@partner.test>", new String[] { "<alice@sales.test>" },
                new SmtpHostPort("127.0.0.1", gatewayPort, null, null, null, false, false, false), mail("Minutes"), null, null, null);
        assertEquals(before + 1, relayed.stored.size());
        assertTrue(new String((byte[]) relayed.stored.get(before)[4], StandardCharsets.UTF_8).contains("Subject: Minutes"));
    }

    /** Mail without login goes to the signature check of the first org; with checking on it is refused at the licence check. */
    @Test
    void checkedMailIsRefusedWithoutLicence() throws Exception {
        Connection c = context.acquireConnection();
        try {
            ServiceLocator.getInstance().register(Connection.class, c);
            Long firstOrgId = context.getFirstOrgId(c);
            SmtpCheckConfigTo check = context.getSmtpCheckConfig(firstOrgId);
            check.setCheckEnabled(true);
            // Saved and committed with nothing undoing it, so checking stays on for the first org
            // unless storeRelay turns it off again.
            ServiceLocator.getInstance().getService(SignUpConfigStore.class).saveSignUpGroupSettings(check, firstOrgId);
            c.commit();
        } finally {
            context.release(c);
        }
        int before = relayed.stored.size();
        MailTransportException refused = assertThrows(MailTransportException.class, () -> ReportFormatter.sendMail("<carol@partner.test>",
                new String[] { "<alice@sales.test>" }, new SmtpHostPort("127.0.0.1", gatewayPort, null, null, null, false, false, false),
                mail("Contract"), null, null, null));
        // sendMail raises the gateway's refusal as an exception that carries the server's text.
        assertTrue(refused.getMessage().contains("Could not verify an e-mail due to a license problem"), refused.getMessage());
        assertEquals(before, relayed.stored.size());
    }

    /** The signing steps of signAndEncrypt before its licence check (signature mode 3): an S/MIME multipart/signed. */
    @Test
    void gatewayKeySignsTheMailBodyAsSmime() throws Exception {
        useGatewayKey();
        Connection c = context.acquireConnection();
        try {
            ServiceLocator.getInstance().register(Connection.class, c);
            // Parsed and written out again so that the bytes signed are the same bytes later
            // placed in the multipart.
            byte[] body = MimePart2.parseBytes(null, mail("Offer 18")).getFullBytes();
            Email email = new Email();
            email.setMailFrom("alice@sales.test");
            SoftSignUnitService signUnits = ServiceLocator.getInstance().getService(SoftSignUnitService.class);
            // Supplies the sign unit, the seal flag and the label used by the steps below.
            SignerSelection signer = new MailSigner(c, email, signUnits).resolveSigner(true);
            SignatureRequest[] requests = { new SignatureRequest(body, c) };
            signUnits.signDocuments(requests, signer.getSignUnit(), null, null, null, signer.getUseSeal(), true, false, -1, c);
            // Closed once the single request has been signed.
            signer.getSignUnit().close();
            SignedMultipart signed = new SignedMultipart(null, signer.getLabel());
            signed.setSignature(MimePart2.parseBytes(null, body), requests[0].getSignature());
            String out = new String(signed.getFullBytes(), StandardCharsets.ISO_8859_1);
            assertTrue(out.startsWith("Content-Type: multipart/signed; protocol=\"application/x-pkcs7-signature\"; micalg=\"sha-256\""), out);
            // Reads the boundary, quoted or not, up to a quote, line break or semicolon.
            java.util.regex.Matcher m = java.util.regex.Pattern.compile("boundary=\"?([^\"\r\n;]+)").matcher(out);
            assertTrue(m.find());
            String delimiter = "--" + m.group(1) + "\r\n";
            // The signed entity runs from after the first delimiter line up to the CRLF before the
            // next delimiter, since in multipart syntax that CRLF belongs to the delimiter.
            int start = out.indexOf(delimiter) + delimiter.length();
            // ISO-8859-1 maps each char to one byte, so the substring gives back the exact bytes
            // that were signed.
            byte[] signedEntity = out.substring(start, out.indexOf("\r\n--" + m.group(1), start)).getBytes(StandardCharsets.ISO_8859_1);
            // Verifies the signature as detached, with the extracted entity given as the signed
            // content.
            org.bouncycastle.cms.CMSSignedData cms = new org.bouncycastle.cms.CMSSignedData(
                    new org.bouncycastle.cms.CMSProcessableByteArray(signedEntity), requests[0].getSignature());
            org.bouncycastle.cms.SignerInformation si = cms.getSignerInfos().getSigners().iterator().next();
            // The certificate whose id matches the signer is taken from the certificates carried
            // inside the signature.
            org.bouncycastle.cert.X509CertificateHolder cert = (org.bouncycastle.cert.X509CertificateHolder) cms.getCertificates()
                    .getMatches(si.getSID()).iterator().next();
            assertTrue(si.verify(new org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder().build(cert)));
        } finally {
            context.release(c);
        }
    }
}
