package welroren.secsignerext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.sql.Connection;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import secsignapp.SecSignIdApp;
import welroren.bo.Org;
import welroren.common.PropertyUtil;

/**
 * The SecSign ID app's stand-in over the mobile port: it enrols a device for an ID with the ID's
 * restore code, then confirms the authentication session of one login (ReqRequestAuthSession) and
 * denies that of another, whose states the logins' polls (ReqGetAuthSessionState) read as
 * authenticated and denied; the used restore code and a wrong device secret are refused.
 */
class MobileAppTest {

	@TempDir
	Path dir;

	private static int port;
	private static SSLSocketFactory tls;

	/** A request of the login API for the ID, as the browser sends it (its cookies kept by the default cookie handler). */
	private static String login(String request) throws IOException {
		HttpsURLConnection con = (HttpsURLConnection) new URL("https://localhost:" + port
				+ "/?secsignid=anna&json=1&request=" + request).openConnection();
		con.setSSLSocketFactory(tls);
		try (InputStream in = con.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	@Test
	void theAppEnrolsItselfAndConfirmsOrDeniesLogins() throws Exception {
		KeyPair key = TestCerts.rsaKey();
		KeyStore store = KeyStore.getInstance("PKCS12");
		store.load(null, null);
		store.setKeyEntry("key", key.getPrivate(), "pw".toCharArray(), new Certificate[] { CertificateFactory.getInstance("X.509")
				.generateCertificate(new java.io.ByteArrayInputStream(TestCerts.issue("CN=localhost", key.getPublic(), "CN=localhost",
						key.getPrivate(), false, 3, 10, "localhost"))) });
		Path keyStore = dir.resolve("tls.p12");
		try (FileOutputStream out = new FileOutputStream(keyStore.toFile())) {
			store.store(out, "pw".toCharArray());
		}
		tls = SecSignIdApp.trusting(store);
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		try (TestDatabase database = TestDatabase.create("t_mobileapp_")) {
			PropertyUtil p = new PropertyUtil();
			p.setProperty("main.JdbcUrl", "jdbc:postgresql://127.0.0.1:5432/test");
			p.setProperty("main.DbUser", "postgres");
			p.setProperty("main.Schema", database.getSchema());
			p.setProperty("keyStorePath", keyStore.toString());
			p.setProperty("keyPassword", "pw");
			p.setProperty("baseUrl", "https://localhost:" + port);
			RequestContext context = new RequestContext(new ServerConfig(p));
			java.lang.reflect.Field current = RequestContext.class.getDeclaredField("instance");
			current.setAccessible(true);
			Object previous = current.get(null);
			current.set(null, context);
			try {
				Connection conn = database.open();
				Org org = database.org(conn, "mobile", null);
				database.user(conn, org.getId(), "anna", null, null);
				String code = context.getAuthService().createRestoreCode("anna", org.getId(), true, true, true, null, null, conn);
				conn.commit();
				OrgThemeService.reloadCustomLayout(org.getId()); // as the start loads it, for the pages and the session checks
				new SessionServer(false) { // serves the mobile port's requests, its own port unbound
					@Override
					protected void bind(int port, boolean ssl) {
					}
				};
				TlsMobileServiceThread mobile = new TlsMobileServiceThread(context, new TlsConfig(3, 4, new SecureRandom()), port, 5, "127.0.0.1");
				mobile.setDaemon(true);
				mobile.start();
				SecSignIdApp app = new SecSignIdApp("https://localhost:" + port, tls, "anna", null);
				for (int i = 0; i < 50 && !mobile.isAlive(); i++) {
					Thread.sleep(100);
				}
				Thread.sleep(300); // the port is bound
				app.enrol(code);
				assertThrows(IOException.class, () -> new SecSignIdApp("https://localhost:" + port, tls, "anna", null).enrol(code));

				CookieHandler.setDefault(new CookieManager());
				login("ReqRequestAuthSession");
				assertEquals(AuthSessionStatus.AUTHENTICATED, app.answer(true));
				assertTrue(login("ReqGetAuthSessionState").contains("\"authsessionstate\":3"));
				CookieHandler.setDefault(new CookieManager());
				login("ReqRequestAuthSession");
				assertThrows(IOException.class, () -> new SecSignIdApp("https://localhost:" + port, tls, "anna", "guessed").answer(true));
				assertEquals(AuthSessionStatus.DENIED, app.answer(false));
				assertTrue(login("ReqGetAuthSessionState").contains("\"authsessionstate\":4"));
			} finally {
				current.set(null, previous);
			}
		}
	}
}
