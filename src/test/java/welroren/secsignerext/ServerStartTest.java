/*
 * Starts the whole server on a separate thread through a main method found by reflection, against
 * a fresh database schema seeded with two orgs, two users, schedule rows and an email inbox. It
 * then checks the server only from outside: raw HTTP/1.1 over plain sockets, requests over TLS, a
 * length-prefixed time-stamp exchange, an SMTP dialogue, and direct JDBC queries on the schema.
 * startServer reserves four free ports, seeds the data, writes a key store, a server root and a
 * properties file, clears the RequestContext singleton and waits until the HTTP port accepts
 * connections; restore undoes each of these. The static fields carry ports, ids and paths from the
 * setup to the tests and to the cleanup. Every test talks to the one running server and shares its
 * database, so logins and mails from one test stay visible to the others.
 */
package welroren.secsignerext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Base64;
import java.util.Date;
import java.util.Locale;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampRequestGenerator;
import org.bouncycastle.tsp.TimeStampResponse;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import welroren.bo.Org;
import welroren.mobile.bo.SecSignID;
import welroren.pintan.bo.Pin;
import welroren.pintan.bo.ReqChangePin;
import welroren.user.bo.UserId;

/**
 * Starts the server through ServerMain on a free port against the database "test" (a schema of its
 * own) and asks it over a socket for the metrics, a static file, the login page, the REST ping, a REST
 * resource that needs a login, the dashboard login path and a portal page's error page; its schedule rows are an inactive one and
 * one the licence refuses. The TLS port (PKI API), the time-stamp port and the inbox port are served.
 * ServerMain is looked up by name: while the web layer is still out of the build, the test is skipped
 * instead of breaking the compilation of the other tests.
 */
class ServerStartTest {

    /**
     * Created in startServer and dropped in restore; its schema name goes into the properties file
     * and qualifies the tables in the tests' own queries.
     */
    private static TestDatabase database;

    /**
     * The plain HTTP port, and the only port whose readiness startServer waits for.
     */
    private static int port;
    private static int tlsPort;
    private static int timestampPort;
    private static int inboxPort;
    private static Long inboxId;
    /**
     * The second org, whose workflow template points at the inbox; a mail stored there must carry
     * this org's id.
     */
    private static Long inboxOrgId;
    /**
     * The first org, "start", which holds the users anna and ben.
     */
    private static Long orgId;
    private static Path configFile;
    private static Path serverRoot;
    /**
     * The RequestContext.instance value from before the test, put back by restore.
     */
    private static Object previousContext;
    private static String previousConfigProperty;
    /**
     * Written by the starter thread and read by the polling loop in startServer; volatile makes
     * the write visible to that loop.
     */
    private static volatile Throwable startFailure;

    /**
     * Reflection handle on RequestContext's private static field instance; the field is static, so
     * callers pass null as the object to get and set.
     */
    private static Field currentContext() throws Exception {
        Field field = RequestContext.class.getDeclaredField("instance");
        field.setAccessible(true);
        return field;
    }

    /**
     * Returns null when the class or its main(String[]) cannot be found, and startServer then
     * skips the whole class through assumeTrue.
     */
    private static Method serverMain() {
        try {
            return Class.forName("welroren.secsignerext.ServerMain").getMethod("main", String[].class);
        } catch (ReflectiveOperationException notBuilt) {
            return null;
        }
    }

    @BeforeAll
    static void startServer() throws Exception {
        Method main = serverMain();
        // A failed assumption in @BeforeAll marks every test as skipped, and @AfterAll still runs;
        // configFile is still null at that point, so restore returns at once.
        assumeTrue(main != null, "ServerMain is not in the build yet");
        // Binding port 0 lets the operating system choose a free port, and holding all four
        // sockets open together keeps the four numbers distinct; the try block closes them so the
        // server can bind the same ports.
        try (ServerSocket probe = new ServerSocket(0); ServerSocket tls = new ServerSocket(0);
                ServerSocket tsp = new ServerSocket(0); ServerSocket smtp = new ServerSocket(0)) {
            port = probe.getLocalPort();
            tlsPort = tls.getLocalPort();
            timestampPort = tsp.getLocalPort();
            inboxPort = smtp.getLocalPort();
        }
        // the schema with one org, whose theme defaults the start loads, an inbox, and schedule rows:
        // an inactive one (its process method is no "class.method") and one the licence refuses
        database = TestDatabase.create("t_start_");
        Connection con = database.open();
        Org org = database.org(con, "start", null);
        orgId = org.getId();
        // a PIN account whose Basic credentials give the requests a session
        SecSignID anna = database.user(con, org.getId(), "anna", null, null);
        PinDao pins = new PinDao(database.getContext(), DaoConfig.getInstance());
        Pin pin = new Pin();
        pin.setOrgId(org.getId());
        pin.setUserIdId(anna.getUserIdId());
        pin.setExtAccountName("anna");
        // The PIN row is inserted first; changePin then gives it the value "Secret-1234".
        pins.insertPin(pin, con);
        UserId user = new UserId();
        user.setId(anna.getUserIdId());
        ReqChangePin change = new ReqChangePin();
        change.setNewPIN("Secret-1234");
        pins.changePin(con, user, change, false);
        // ben logs in with his password
        PasswordService ids = new PasswordService(database.getContext(), null);
        database.user(con, org.getId(), "ben", null, null);
        // ben's password "Secret-2" is the one the dashboard login steps in the tests send.
        ids.updatePassword(ids.findByUsername("ben", org.getId(), true, con), "Secret-2", false, con);
        // One INSERT of two rows takes six placeholders, filled in order from values: index 0 to 2
        // go to parameters 1 to 3 (the first row), and index 3, the active flag 1, goes to
        // parameter 4 of the second row.
        try (PreparedStatement rows = con.prepareStatement("INSERT INTO schedule (active, name, processmethod) VALUES (?, ?, ?), (?, ?, ?)");
                PreparedStatement inbox = con.prepareStatement("INSERT INTO emailinbox (emailaddress) VALUES (?) RETURNING emailinboxid")) {
            // The first row has active 0 and a process method without a dot; the second is active
            // and names the method that the setup comment says the licence refuses.
            Object[] values = {0, "inactive", "nodot", 1, "refused", "welroren.secsignerext.SecureMailProcessor.signEmails"};
            for (int i = 0; i < values.length; i++) {
                rows.setObject(i + 1, values[i]);
            }
            rows.executeUpdate();
            inbox.setString(1, "inbox@start.test");
            try (ResultSet rs = inbox.executeQuery()) {
                // RETURNING yields exactly one row for the one inserted address, and that row
                // holds its generated id.
                rs.next();
                inboxId = rs.getLong(1);
            }
        }
        // the inbox belongs to a workflow template of a second org
        inboxOrgId = database.org(con, "second", null).getId();
        try (PreparedStatement template = con.prepareStatement("INSERT INTO workflowtemplate (orgid, shortname, emailinboxid) VALUES (?, ?, ?)")) {
            template.setLong(1, inboxOrgId);
            template.setString(2, "intake");
            template.setLong(3, inboxId);
            template.executeUpdate();
        }
        // The seed rows are committed before the server starts, because the server reads them over
        // its own connections and cannot see uncommitted data.
        con.commit();
        database.release();
        // one key for TLS and time stamps: its certificate has the timeStamping extended key usage
        KeyPair key = TestCerts.rsaKey();
        // The certificate is valid from TestCerts.DAY before now until TestCerts.DAY after now.
        JcaX509v3CertificateBuilder cert = new JcaX509v3CertificateBuilder(new X500Name("CN=localhost"), BigInteger.ONE,
                new Date(System.currentTimeMillis() - TestCerts.DAY), new Date(System.currentTimeMillis() + TestCerts.DAY),
                new X500Name("CN=localhost"), key.getPublic());
        // The extended key usage extension is marked critical (true) and lists only timeStamping.
        cert.addExtension(Extension.extendedKeyUsage, true, new ExtendedKeyUsage(KeyPurposeId.id_kp_timeStamping));
        // The PKCS#12 file goes into a temporary file; the properties give "pw" as its password
        // for both the TLS key and the time-stamp key.
        String keyStore = TimestampServiceTest.pkcs12(Files.createTempFile("welroren-start", ".p12").toFile(), key,
                cert.build(new JcaContentSignerBuilder("SHA256withRSA").build(key.getPrivate())).getEncoded()).getPath();
        // a server root with a script template whose tag translates to a text of the same length
        serverRoot = Files.createTempDirectory("welroren-root");
        Files.createDirectories(serverRoot.resolve("js"));
        // The quoted tag and the text the test expects in its place, "Conflict", are both eight
        // characters long, which is the same-length case the translation test covers.
        Files.writeString(serverRoot.resolve("js/secsignid_tags.js"), "var conflictLabel = \"72000409\";\n");
        configFile = Files.createTempFile("welroren-start", ".properties");
        // The lines are joined with "\n", and the trailing empty string gives the file a final
        // newline. The serverRoot value has "/" appended so it ends with a separator. smtpHost,
        // smtpPort, infoSender and adminEmail are the values that
        // theStartTakesOverTheMailSettingsForEachOrg expects in each org's mail row. The metrics
        // credentials are set here, but the metrics request in the tests sends none.
        Files.writeString(configFile, String.join("\n",
                "port=" + port,
                "hostName=localhost",
                "hstsMaxAgeSeconds=-1",
                "language=en",
                "metrics.http.username=metrics",
                "metrics.http.password=start-test",
                "main.JdbcUrl=jdbc:postgresql://127.0.0.1:5432/test",
                "main.DbUser=postgres",
                "main.DbPassword=",
                "main.Schema=" + database.getSchema(),
                "logStdoutActive=true",
                "logFileActive=false",
                "logMaxLogType=40",
                "debugEnabled=true",
                "keyStorePath=" + keyStore, "keyPassword=pw", "tlsPort=" + tlsPort,
                "timestampKeyStorePath=" + keyStore, "timestampKeyStorePassword=pw", "timestampPort=" + timestampPort,
                "inboxHost=127.0.0.1", "inboxPort=" + inboxPort,
                "smtpHost=relay.start.test", "smtpPort=2525", "infoSender=noreply@start.test", "adminEmail=operator@start.test",
                "serverRootEnabled=true", "serverRoot=" + serverRoot + "/", ""));
        // Both the system property and the singleton are saved first so that restore can put back
        // exactly what was there before.
        previousConfigProperty = System.getProperty(RequestContext.CONFIG_FILE_PROPERTY);
        previousContext = currentContext().get(null);
        // ServerMain reads its context through RequestContext.current(), built from the file given.
        currentContext().set(null, null);

        // main runs on its own thread so that setup can poll the port. Any throwable lands in
        // startFailure, including an InvocationTargetException that wraps the server's own
        // exception. The thread is a daemon so it does not keep the JVM alive after the tests.
        Thread starter = new Thread(() -> {
            try {
                main.invoke(null, (Object) new String[]{configFile.toString()});
            } catch (Throwable t) {
                startFailure = t;
            }
        }, "ServerMain");
        starter.setDaemon(true);
        starter.start();

        // Polls for up to 120 s. Each pass first rethrows a start failure, then tries to connect
        // with a 500 ms timeout, and sleeps 200 ms after a refusal. The first accepted connection
        // ends setup; the TLS, time-stamp and inbox ports are not checked here.
        long deadline = System.currentTimeMillis() + 120_000;
        while (System.currentTimeMillis() < deadline) {
            if (startFailure != null) {
                throw new AssertionError("The server did not start", startFailure);
            }
            try (Socket s = new Socket()) {
                s.connect(new InetSocketAddress("127.0.0.1", port), 500);
                return;
            } catch (IOException notYet) {
                Thread.sleep(200);
            }
        }
        throw new AssertionError("The server does not listen on port " + port);
    }

    @AfterAll
    static void restore() throws Exception {
        // configFile is only set after the assumption and the seeding have passed, so a skipped or
        // early-failed setup leaves nothing to undo.
        if (configFile == null) {
            return;
        }
        // Puts back the context saved before the start, or null if none existed.
        currentContext().set(null, previousContext);
        if (previousConfigProperty == null) {
            System.clearProperty(RequestContext.CONFIG_FILE_PROPERTY);
        } else {
            System.setProperty(RequestContext.CONFIG_FILE_PROPERTY, previousConfigProperty);
        }
        // Deletes the file, then the js directory, then the root, because deleteIfExists throws on
        // a directory that is not empty.
        Files.deleteIfExists(configFile);
        Files.deleteIfExists(serverRoot.resolve("js/secsignid_tags.js"));
        Files.deleteIfExists(serverRoot.resolve("js"));
        Files.deleteIfExists(serverRoot);
        // Drops the test schema, together with all rows the server and the tests wrote into it.
        database.drop();
    }

    /** One request over a fresh socket; the answer as status line, headers and body. */
    private static Response get(String path, String accept) throws IOException {
        // An empty header string and a null body mean the request has no Content-Type or
        // Content-Length line.
        return send("GET", path, accept, "", null);
    }

    /** One request with extra header lines (each ending in CRLF) and a JSON body (none if null). */
    private static Response send(String method, String path, String accept, String headers, String json) throws IOException {
        try (Socket socket = new Socket("127.0.0.1", port)) {
            // A 60 s read timeout makes a silent server fail the test instead of hanging it.
            socket.setSoTimeout(60_000);
            OutputStream out = socket.getOutputStream();
            // Content-Length must count UTF-8 bytes, which differ from the character count for
            // non-ASCII text, so the body is encoded before the head is built.
            byte[] body = json == null ? new byte[0] : json.getBytes(StandardCharsets.UTF_8);
            // Every request ends its head with Connection: close, so the server closes the stream
            // and Response.read can fall back to reading until EOF when there is no
            // Content-Length.
            String request = method + " " + path + " HTTP/1.1\r\n"
                    + "Host: localhost:" + port + "\r\n"
                    + "Accept: " + accept + "\r\n" + headers
                    + (json == null ? "" : "Content-Type: application/json\r\nContent-Length: " + body.length + "\r\n")
                    + "Connection: close\r\n\r\n";
            // The head is written in ISO-8859-1 and the body in UTF-8, as two separate writes.
            out.write(request.getBytes(StandardCharsets.ISO_8859_1));
            out.write(body);
            out.flush();
            return Response.read(socket.getInputStream());
        }
    }

    /** A POST of the JSON body with the PIN account's Basic credentials over a fresh socket. */
    private static Response post(String path, String json) throws IOException {
        try (Socket socket = new Socket("127.0.0.1", port)) {
            socket.setSoTimeout(60_000);
            byte[] body = json.getBytes(StandardCharsets.UTF_8);
            // The same raw request that send builds, but with Accept fixed to JSON and anna's PIN
            // as Basic credentials.
            String request = "POST " + path + " HTTP/1.1\r\nHost: localhost:" + port + "\r\nAccept: application/json\r\n"
                    + "Authorization: Basic " + Base64.getEncoder().encodeToString("anna@start:Secret-1234".getBytes(StandardCharsets.UTF_8))
                    + "\r\nContent-Type: application/json\r\nContent-Length: " + body.length + "\r\nConnection: close\r\n\r\n";
            OutputStream out = socket.getOutputStream();
            out.write(request.getBytes(StandardCharsets.ISO_8859_1));
            out.write(body);
            out.flush();
            return Response.read(socket.getInputStream());
        }
    }

    /** One request over TLS to the TLS port; the answer. */
    private static Response tls(String request) throws Exception {
        // The caller's string is written unchanged, so it must hold the whole request, including
        // its own Host, Content-Length and Connection lines.
        TlsSocket socket = new TlsSocket(new HttpClientConfig(new SecureRandom()), 2000, 60_000, "127.0.0.1", tlsPort, false, null);
        try {
            socket.getOutputStream().write(request.getBytes(StandardCharsets.ISO_8859_1));
            socket.getOutputStream().flush();
            return Response.read(socket.getInputStream());
        } finally {
            // Closed in finally so that a failed read or parse does not leave the TLS connection
            // open.
            socket.close();
        }
    }

    /**
     * A parsed HTTP answer: numeric status, the raw head (status line, header lines and the blank
     * line that ends them) and the body decoded as UTF-8.
     */
    private static final class Response {
        final int status;
        final String headers;
        final String body;

        private Response(int status, String headers, String body) {
            this.status = status;
            this.headers = headers;
            this.body = body;
        }

        /**
         * Reads one byte at a time so that no body byte is consumed with the head. matched counts
         * consecutive CR or LF bytes and resets on any other byte; "OK\r\n\r\n" takes it through
         * 1, 2, 3, 4, which ends the loop. EOF also ends the loop.
         */
        static Response read(InputStream in) throws IOException {
            ByteArrayOutputStream head = new ByteArrayOutputStream();
            int b;
            int matched = 0;
            while (matched < 4 && (b = in.read()) >= 0) {
                head.write(b);
                matched = (b == '\r' || b == '\n') ? (matched + 1) : 0;
            }
            String headers = head.toString(StandardCharsets.ISO_8859_1);
            int length = -1;
            // If Content-Length appears more than once, the last line wins; 15 is the length of
            // "content-length:".
            for (String line : headers.split("\r\n")) {
                if (line.toLowerCase(Locale.ROOT).startsWith("content-length:")) {
                    length = Integer.parseInt(line.substring(15).trim());
                }
            }
            // readNBytes stops early if the stream ends first. With no length given, the body runs
            // to EOF, which relies on the Connection: close sent by the callers.
            byte[] body = length >= 0 ? in.readNBytes(length) : in.readAllBytes();
            // The status is the second token of the status line: "HTTP/1.1 404 Not Found" split
            // into at most three parts gives "404".
            int status = Integer.parseInt(headers.split(" ", 3)[1]);
            return new Response(status, headers, new String(body, StandardCharsets.UTF_8));
        }

        /** The value of the cookie the answer sets, or null. */
        String cookie(String name) {
            for (String line : headers.split("\r\n")) {
                if (line.toLowerCase(Locale.ROOT).startsWith("set-cookie: " + name.toLowerCase(Locale.ROOT) + "=")) {
                    // 12 is the length of "set-cookie: ", so the value starts after that prefix,
                    // the name and "=", and ends at the first ';'. For "Set-Cookie: sid=abc;
                    // Path=/" the substring starts at 16 and gives "abc". A match needs exactly
                    // one space after the colon.
                    return line.substring(12 + name.length() + 1).split(";")[0];
                }
            }
            return null;
        }

        String header(String name) {
            for (String line : headers.split("\r\n")) {
                // The first header whose name matches, ignoring case, wins. For "Location: /x" the
                // substring after "location:" is trimmed to "/x".
                if (line.toLowerCase(Locale.ROOT).startsWith(name.toLowerCase(Locale.ROOT) + ":")) {
                    return line.substring(name.length() + 1).trim();
                }
            }
            return null;
        }
    }

    @Test
    void servesMetricsStaticFilesLoginPageAndGuardsRest() throws Exception {
        // No credentials are sent, so the answer must be neither 200 nor the metrics text, whose
        // end marker is "# EOF".
        Response metrics = get("/metrics", "text/plain");
        assertNotEquals(200, metrics.status, metrics.headers);
        assertFalse(metrics.body.contains("# EOF"), metrics.body);

        Response script = get("/js/login.js", "*/*");
        assertEquals(200, script.status, script.headers);
        assertTrue(script.body.contains("loginform"), script.body);

        // The login page must come back as HTML with its %dashboardname% placeholder replaced.
        Response login = get("/?request=reqLogin", "text/html");
        assertEquals(200, login.status, login.headers);
        assertTrue(String.valueOf(login.header("Content-Type")).startsWith("text/html"), login.headers);
        assertTrue(login.body.contains("<form id=\"loginform\""), login.body);
        assertFalse(login.body.contains("%dashboardname%"), login.body);

        Response ping = get("/rest/v1/Ping", "application/json");
        assertEquals(200, ping.status, ping.headers + ping.body);
        assertTrue(ping.body.contains("\"ping\":1"), ping.body);

        Response rest = get("/rest/v1/RemoteSignatureProvider", "application/json");
        // Either refusal status is accepted for a resource that needs a login and gets none.
        assertTrue(rest.status == 401 || rest.status == 403, rest.status + " " + rest.headers + rest.body);

        Response dashboardLogin = get("/rest/login/v1/DashboardLogin", "text/html");
        assertEquals(200, dashboardLogin.status, dashboardLogin.headers);
        assertTrue(dashboardLogin.body.contains("<form id=\"loginform\""), dashboardLogin.body);

        Response portal = get("/rest/portal/v1/ui/Portal/Accepted/17", "text/html");
        // Only checks that the footer placeholder of the page template was filled in; the status
        // is not checked.
        assertFalse(portal.body.contains("%template_footer"), portal.body);
    }

    /** A tag translated to a text of the same length is translated again on the next request. */
    @Test
    void translatesTheTagsOfAScriptTemplateOnEveryRequest() throws Exception {
        // The same request is made twice, and both answers must show the translated text, so the
        // first translation must not affect the second.
        for (int i = 0; i < 2; i++) {
            Response script = get("/js/secsignid_tags.js", "*/*");
            assertEquals(200, script.status, script.headers);
            assertEquals("var conflictLabel = \"Conflict\";\n", script.body);
        }
    }

    /**
     * The login form's steps over the socket: the ID opens the login session, the password ends it
     * in the dashboard session, whose cookie (or bearer token) reaches a REST handler, the dashboard and the error page titled by its status until the logout;
     * the pending login session does not pass the login gate. A PIN account's Basic credentials reach the handler, a wrong password
     * is asked again with the WWW-Authenticate header.
     */
    @Test
    void logsInFromTheLoginFormAndRequestsCarryTheirSession() throws Exception {
        String json = "application/json";
        // The first step sends only the ID. The answer reports the LOGIN state and authmethod 2,
        // and sets the pending login cookie.
        Response start = send("POST", "/rest/login/v1/DashboardLogin", json, "", "{\"secsignid\":\"ben\"}");
        assertEquals(200, start.status, start.headers + start.body);
        assertTrue(start.body.contains("\"loginstate\":\"LOGIN\"") && start.body.contains("\"authmethod\":2"), start.body);
        String login = start.cookie("secsign-server-login-onboarding");
        assertTrue(login != null && !login.isEmpty(), start.headers);
        // The pending login session's id, given as a query parameter, is refused with 401 and does
        // not count as a login.
        assertEquals(401, get("/rest/v2/TwoStepAuth?secsign-sessionid=" + login, json).status);

        String loginCookie = "Cookie: secsign-server-login-onboarding=" + login + "\r\n";
        // A wrong password is refused with 401, and the same login cookie still works for the
        // right password on the next request.
        assertEquals(401, send("POST", "/rest/login/v1/DashboardLogin", json, loginCookie, "{\"password\":\"wrong\"}").status);
        Response done = send("POST", "/rest/login/v1/DashboardLogin", json, loginCookie, "{\"password\":\"Secret-2\"}");
        assertEquals(200, done.status, done.headers + done.body);
        assertTrue(done.body.contains("\"sendredirect\":\"/\""), done.body);
        String session = done.cookie("secsign-server-session-id");
        assertTrue(session != null && !session.isEmpty(), done.headers);
        String cookie = "Cookie: secsign-server-session-id=" + session + "\r\n";
        Response rest = send("GET", "/rest/v2/TwoStepAuth", json, cookie, null);
        assertEquals(200, rest.status, rest.headers + rest.body);
        assertTrue(rest.body.contains("\"login\":true"), rest.body);
        // The session id sent as a Bearer token reaches the handler just as the cookie does.
        Response bearer = send("GET", "/rest/v2/TwoStepAuth", json, "Authorization: Bearer " + session + "\r\n", null);
        assertEquals(200, bearer.status, bearer.headers + bearer.body);
        // the dashboard of the session, without one the way to the login page; the logout ends the session and shows that page
        Response dashboard = send("GET", "/", "text/html", cookie, null);
        assertEquals(200, dashboard.status, dashboard.headers);
        assertFalse(dashboard.body.contains("<form id=\"loginform\""), dashboard.body);
        // With a session, a portal page that is not found gives a 404 error page whose title
        // carries the status.
        Response missing = send("GET", "/rest/portal/v1/ui/Portal/Accepted/17", "text/html", cookie, null);
        assertTrue(missing.status == 404 && missing.body.contains("<title>404 Not found</title>"), missing.body);
        // Without a cookie, the dashboard answers 303 with a Location that points to the login
        // path.
        Response none = get("/", "text/html");
        assertEquals(303, none.status, none.headers);
        assertEquals("/rest/login/v1/DashboardLogin", none.header("Location"), none.headers);
        Response logout = send("GET", "/rest/login/v1/DashboardLogout", "text/html", cookie, null);
        assertEquals(200, logout.status, logout.headers);
        assertTrue(logout.body.contains("<form id=\"loginform\""), logout.body);
        // After the logout, the old session cookie is refused with 401.
        assertEquals(401, send("GET", "/rest/v2/TwoStepAuth", json, cookie, null).status);

        String basic = "Authorization: Basic " + Base64.getEncoder().encodeToString("anna@start:Secret-1234".getBytes(StandardCharsets.UTF_8)) + "\r\n";
        // The Basic header carries the Base64 of "anna@start:Secret-1234", the PIN account set up
        // in startServer.
        assertEquals(200, send("GET", "/rest/v2/TwoStepAuth", json, basic, null).status);
        Response wrong = send("GET", "/rest/v2/TwoStepAuth", json,
                "Authorization: Basic " + Base64.getEncoder().encodeToString("anna@start:wrong".getBytes(StandardCharsets.UTF_8)) + "\r\n", null);
        assertEquals(401, wrong.status, wrong.headers);
        // A wrong PIN gives 401 with the challenge realm SecPKI.
        assertEquals("Basic realm=SecPKI", wrong.header("WWW-Authenticate"), wrong.headers);
    }

    /** Each dashboard login's thread commits its work: the portal Home folder of the ID's first login stays the one of the next. */
    @Test
    void theLoginThreadKeepsTheHomeFolderOfTheId() throws Exception {
        long home = logInAndFindHomeFolder();
        // logInAndFindHomeFolder fails if it finds two Home rows, so a second login that created
        // another folder would fail here as well as with a different id.
        assertEquals(home, logInAndFindHomeFolder());
    }

    /**
     * The dashboard shows the org's own dashboard name also where the org's theme loads first in the
     * session lookup of a request with a login cookie, before its handler has a connection.
     */
    @Test
    void theDashboardShowsTheDashboardNameOfTheOrg() throws Exception {
        String schema = database.getSchema();
        // This connection uses JDBC's default auto-commit, so the server sees the update at once.
        try (Connection con = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/test", "postgres", "");
                PreparedStatement name = con.prepareStatement("UPDATE " + schema + ".sectranslation SET text = ? WHERE textid = (SELECT textid FROM "
                        + schema + ".orgthemetext WHERE orgid = ? AND name = 'dashboardName')")) {
            name.setString(1, "Start Desk");
            name.setLong(2, orgId);
            // A count above zero proves the org has a dashboardName text row to change.
            assertTrue(name.executeUpdate() > 0);
        }
        // the theme loads anew on its next use, as after a start
        Field themes = OrgThemeService.class.getDeclaredField("themeCache");
        themes.setAccessible(true);
        ((OrgObjectCache<?>) themes.get(null)).remove(orgId);
        String json = "application/json";
        Response start = send("POST", "/rest/login/v1/DashboardLogin", json, "", "{\"secsignid\":\"ben\"}");
        String loginCookie = "Cookie: secsign-server-login-onboarding=" + start.cookie("secsign-server-login-onboarding") + "\r\n";
        Response done = send("POST", "/rest/login/v1/DashboardLogin", json, loginCookie, "{\"password\":\"Secret-2\"}");
        // The session cookie comes from the password step just above, so the dashboard is shown
        // for ben's org.
        Response dashboard = send("GET", "/", "text/html", "Cookie: secsign-server-session-id=" + done.cookie("secsign-server-session-id") + "\r\n", null);
        assertTrue(dashboard.body.contains("<h1>Start Desk</h1>"), dashboard.body);
    }

    /** Logs ben in with the login form's steps and gives his one portal Home folder once his login thread has run. */
    private static long logInAndFindHomeFolder() throws Exception {
        String json = "application/json";
        Response start = send("POST", "/rest/login/v1/DashboardLogin", json, "", "{\"secsignid\":\"ben\"}");
        String loginCookie = "Cookie: secsign-server-login-onboarding=" + start.cookie("secsign-server-login-onboarding") + "\r\n";
        // The Home folder is created by the login thread after this answer, hence the polling
        // below.
        assertEquals(200, send("POST", "/rest/login/v1/DashboardLogin", json, loginCookie, "{\"password\":\"Secret-2\"}").status);
        String schema = database.getSchema();
        try (Connection con = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/test", "postgres", "");
                PreparedStatement homes = con.prepareStatement("SELECT f.portalfolderid FROM " + schema + ".portalfolder f JOIN " + schema
                        + ".secsignid i ON f.owner = i.useridid WHERE i.username = 'ben' AND f.name = 'Home'")) {
            // Up to 50 queries, each after a 200 ms pause, about 10 s in all, before giving up.
            for (int tries = 0; tries < 50; tries++) {
                Thread.sleep(200);
                try (ResultSet rs = homes.executeQuery()) {
                    if (rs.next()) {
                        long id = rs.getLong(1);
                        // A second row would mean a duplicate Home folder for ben.
                        assertFalse(rs.next());
                        return id;
                    }
                }
            }
        }
        throw new AssertionError("The login thread made no portal Home folder for ben");
    }

    @Test
    void sessionRequestsMeetLicenceRightsAndSmsChecks() throws Exception {
        // the start registered the rights the default groups are given and assigned them
        try (Connection con = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/test", "postgres", "");
                Statement stmt = con.createStatement();
                ResultSet rs = stmt.executeQuery("SELECT COUNT(*) FROM " + database.getSchema() + ".processaccess")) {
            // A non-empty processaccess table shows that the start registered and assigned rights.
            assertTrue(rs.next() && rs.getInt(1) > 0);
        }
        Response start = post("/rest/signatureportal/v1/SPWorkflow/Start", "{\"steps\":[{\"signers\":[\"anna\"]}]}");
        // Made with anna's PIN credentials; the workflow start answers 404 with its not-found
        // message.
        assertEquals(404, start.status, start.body);
        assertTrue(start.body.contains("SPWorkflow/Start not found."), start.body);

        Response message = post("/rest/portal/v1/Message", "{\"chatId\":1,\"content\":\"Hello\"}");
        assertTrue(message.body.contains("Message not found."), message.body);

        Response export = post("/rest/v1/ConfigExchange/Export", "{\"checks\":\"11\",\"password\":\"secret\"}");
        // anna lacks the right, so the export answers 403 with a body that names the right it
        // needs.
        assertEquals(403, export.status, export.body);
        assertTrue(export.body.contains("ConfigExchange.exchangeConfigurations"), export.body);

        Response sms = post("/rest/v1/SecSignId/anna", "{\"update\":\"sendconfirmsms\"}");
        // The request to send a confirmation SMS is refused with the reason that the licence has
        // SMS off.
        assertTrue(sms.body.contains("the licence has SMS off"), sms.body);
    }

    /** The start writes the mail settings of the configuration file into the mail admin configuration row of each org. */
    @Test
    void theStartTakesOverTheMailSettingsForEachOrg() throws Exception {
        try (Connection con = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/test", "postgres", "");
                Statement stmt = con.createStatement();
                ResultSet rs = stmt.executeQuery("SELECT orgid, provider, prvport, prvportprop, fromaddress, toaddress, senderrormail FROM "
                        + database.getSchema() + ".mailadminconfig ORDER BY orgid")) {
            // Expects exactly two rows, in the order orgId, inboxOrgId, from the ORDER BY orgid
            // query.
            for (Long org : new Long[] {orgId, inboxOrgId}) {
                assertTrue(rs.next());
                // The row's columns are joined into one string for a single comparison: provider
                // equals smtpHost, both port columns equal smtpPort 2525, the from address is
                // infoSender, the to address is adminEmail, and senderrormail is 0.
                assertEquals(org + " relay.start.test 2525 2525 noreply@start.test operator@start.test 0", rs.getLong(1) + " " + rs.getString(2) + " "
                        + rs.getInt(3) + " " + rs.getInt(4) + " " + rs.getString(5) + " " + rs.getString(6) + " " + rs.getInt(7));
            }
            assertFalse(rs.next());
        }
    }

    @Test
    void answersThePkiApiOverTls() throws Exception {
        // this client is not among the serializedObjectClients: refused, with the reason
        Response refused = tls("POST /SecPkiApi HTTP/1.1\r\nHost: localhost\r\nContent-Type: application/java-serialized-object\r\n"
                + "Content-Length: 4\r\nConnection: close\r\n\r\njunk");
        assertEquals(500, refused.status, refused.headers);
        assertTrue(refused.body.contains("not allowed to send us serialized Java objects"), refused.body);
        String soap = "<Envelope xmlns=\"http://schemas.xmlsoap.org/soap/envelope/\"><Body><noSuchRequest/></Body></Envelope>";
        // The envelope is all ASCII, so soap.length() equals its byte count and serves as
        // Content-Length.
        Response unknown = tls("POST /SOAP HTTP/1.1\r\nHost: localhost\r\nContent-Type: text/xml\r\nContent-Length: " + soap.length()
                + "\r\nConnection: close\r\n\r\n" + soap);
        assertEquals(500, unknown.status, unknown.headers);
        assertTrue(unknown.body.contains("no known SecPKI-API request"), unknown.body);
    }

    @Test
    void grantsATimeStampOverItsPort() throws Exception {
        TimeStampRequestGenerator gen = new TimeStampRequestGenerator();
        gen.setCertReq(true);
        // Asks for the signer's certificate, with a SHA-256 imprint of 32 zero bytes and the nonce
        // 10.
        TimeStampRequest request = gen.generate(TSPAlgorithms.SHA256, new byte[32], BigInteger.TEN);
        byte[] der = request.getEncoded();
        TlsSocket socket = new TlsSocket(new HttpClientConfig(new SecureRandom()), 2000, 60_000, "127.0.0.1", timestampPort, false, null);
        try {
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            // The frame is a four-byte big-endian length that counts one type byte plus the DER; a
            // 60-byte request is sent as length 61, type 0, then the 60 bytes.
            out.writeInt(der.length + 1);
            out.writeByte(0);
            out.write(der);
            out.flush();
            DataInputStream in = new DataInputStream(socket.getInputStream());
            // The answer's length minus its type byte gives the DER size, and the type byte must
            // be 5.
            byte[] answer = new byte[in.readInt() - 1];
            assertEquals(5, in.readUnsignedByte());
            in.readFully(answer);
            TimeStampResponse response = new TimeStampResponse(answer);
            // validate checks the response against the request's imprint, nonce and certificate
            // request, and throws on any mismatch.
            response.validate(request);
            assertEquals(0, response.getStatus());
        } finally {
            socket.close();
        }
        // without an uploaded key, tokens are made with the key of timestampKeyStorePath
        assertEquals(TimestampFactory.POLICY_OID, TimestampFactory.generate("document".getBytes(StandardCharsets.UTF_8),
                HashAlgorithmRegistry.lookupHashAlgorithm("SHA-256"), null, null, null).getPolicyOid());
    }

    @Test
    void storesAMailToTheInboxPortInTheInbox() throws Exception {
        try (Socket socket = new Socket("127.0.0.1", inboxPort)) {
            socket.setSoTimeout(60_000);
            OutputStream out = socket.getOutputStream();
            // The whole SMTP dialogue is sent at once. readAllBytes then collects the server's
            // replies until it closes the connection after QUIT.
            out.write(("HELO client\r\nMAIL FROM:<a@client.test>\r\nRCPT TO:<inbox@start.test>\r\nDATA\r\n"
                    + "To: inbox@start.test\r\nSubject: hello\r\n\r\nA mail.\r\n.\r\nQUIT\r\n").getBytes(StandardCharsets.ISO_8859_1));
            out.flush();
            String replies = new String(socket.getInputStream().readAllBytes(), StandardCharsets.ISO_8859_1);
            assertTrue(replies.contains("250 OK: queued"), replies);
        }
        try (Connection con = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/test", "postgres", "");
                PreparedStatement count = con.prepareStatement("SELECT orgid FROM " + database.getSchema() + ".email WHERE emailinboxid = ?")) {
            count.setLong(1, inboxId);
            try (ResultSet rs = count.executeQuery()) {
                assertTrue(rs.next());
                // The stored mail carries the org of the template that uses the inbox, not the
                // first org.
                assertEquals(inboxOrgId, rs.getLong(1));
                assertFalse(rs.next());
            }
        }
    }

    @Test
    void storesAMailInTheInboxOfALaterRecipient() throws Exception {
        Long laterInboxId;
        // The inbox is created after the start, so the server must look up recipients when a mail
        // arrives.
        try (Connection con = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/test", "postgres", "");
                PreparedStatement inbox = con.prepareStatement("INSERT INTO " + database.getSchema()
                        + ".emailinbox (emailaddress) VALUES (?) RETURNING emailinboxid")) {
            inbox.setString(1, "later@start.test");
            try (ResultSet rs = inbox.executeQuery()) {
                assertTrue(rs.next());
                laterInboxId = rs.getLong(1);
            }
        }
        try (Socket socket = new Socket("127.0.0.1", inboxPort)) {
            socket.setSoTimeout(60_000);
            OutputStream out = socket.getOutputStream();
            // The first recipient has no inbox; the mail must still be stored for the second one.
            out.write(("HELO client\r\nMAIL FROM:<a@client.test>\r\nRCPT TO:<nobox@start.test>\r\nRCPT TO:<later@start.test>\r\nDATA\r\n"
                    + "To: nobox@start.test, later@start.test\r\nSubject: hello\r\n\r\nA mail.\r\n.\r\nQUIT\r\n").getBytes(StandardCharsets.ISO_8859_1));
            out.flush();
            String replies = new String(socket.getInputStream().readAllBytes(), StandardCharsets.ISO_8859_1);
            assertTrue(replies.contains("250 OK: queued"), replies);
        }
        try (Connection con = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/test", "postgres", "");
                PreparedStatement count = con.prepareStatement("SELECT COUNT(*) FROM " + database.getSchema() + ".email WHERE emailinboxid = ?")) {
            count.setLong(1, laterInboxId);
            try (ResultSet rs = count.executeQuery()) {
                assertTrue(rs.next());
                // Exactly one email row points at the new inbox.
                assertEquals(1, rs.getInt(1));
            }
        }
    }
}
