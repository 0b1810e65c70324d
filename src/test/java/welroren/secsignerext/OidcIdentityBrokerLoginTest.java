package welroren.secsignerext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.spec.RSAPublicKeySpec;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

import welroren.common.PropertyUtil;

/**
 * The login callback of an external OIDC identity provider, /OpenIDIdentityBrokerLogin/&lt;provider&gt;
 * with the authorization code, through the route: it reaches the identity broker, which without a
 * licence for OIDC identity providers ends before the code is exchanged at the provider's token
 * endpoint (a loopback server here, which counts its requests). The server's own SAML and OpenID paths
 * through the route: a service provider's AuthnRequest to SAML_Login opens the SAML login session and
 * leads to the login, the metadata path answers the identity provider metadata, and the authorization
 * request of a configured OIDC client opens the OIDC session the login completes. The login page's steps
 * go on in these sessions: after the password the SAML login answers the service provider's assertion
 * consumer URL with the signed SAML response for a member of the provider's user group, and "No access to
 * the service provider" for an ID outside it, the OIDC login the client's redirect URI with the code and state,
 * which the client redeems once, with its secret, at OpenID_Token for an ID token that verifies against OpenID_JWKS_JSON.
 */
class OidcIdentityBrokerLoginTest {

	@Test
	void theCallbackReachesTheBrokerAndEndsAtTheLicence() throws Exception {
		AtomicInteger tokenRequests = new AtomicInteger();
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/token", exchange -> {
			tokenRequests.incrementAndGet();
			exchange.sendResponseHeaders(400, -1);
			exchange.close();
		});
		server.start();
		try (TestDatabase database = TestDatabase.create("t_oidc_broker_", true)) {
			Connection conn = database.open();
			try (Statement stmt = conn.createStatement()) {
				stmt.execute("INSERT INTO oidcidentityprov (name, orgid, clientid, clientsecret, tokenurl, redirecturi, claimidentity, active) "
						+ "VALUES ('corp', 41, 'sign-client', 's3cret', 'http://127.0.0.1:" + server.getAddress().getPort()
						+ "/token', 'https://sign.example.org/OpenIDIdentityBrokerLogin/corp', 'upn', 1)");
			}
			conn.commit();

			WebServerRequest broker = TestRoute.handler("GET", "/OpenIDIdentityBrokerLogin/corp?code=good-code&state=s1", "text/plain", "",
					41L, null);
			assertTrue(broker instanceof OidcIdentityBrokerHandler, broker.getClass().getName());
			broker.dispatch();
			assertEquals(0, tokenRequests.get());
		} finally {
			server.stop(0);
		}
	}

	/** A step of the login page as it arrives at the route, in the session given. */
	private static RestRequest login(String json, Long org, ServerSession session, Connection conn) throws Exception {
		return TestRoute.route("POST", "/rest/login/v1/DashboardLogin", "application/json", json, org, session, conn);
	}

	/** An ID of the org that logs in with its password. */
	private static void passwordUser(TestDatabase database, Connection conn, Long org, String name) throws Exception {
		database.user(conn, org, name, null, null);
		PasswordService ids = new PasswordService(database.getContext(), null);
		ids.updatePassword(ids.findByUsername(name, org, true, conn), "Secret-1", false, conn);
		try (PreparedStatement stmt = conn.prepareStatement("UPDATE secsignid SET logintypeid = 2 WHERE username = ?")) {
			stmt.setString(1, name);
			stmt.execute();
		}
	}

	@Test
	void aServiceProvidersRequestOpensTheSamlLoginAndTheMetadataNamesItsAddress() throws Exception {
		try (TestDatabase database = TestDatabase.create("t_saml_login_", true)) {
			Connection conn = database.open();
			Long org = database.org(conn, "saml", null).getId();
			database.setting("baseUrl", "https://sign.example.org");
			AppUrls.refreshHostCache(database.getContext(), conn);
			KeyPair key = TestCerts.rsaKey();
			byte[] cert = TestCerts.issue("CN=IdP", key.getPublic(), "CN=IdP", key.getPrivate(), false, 1, 30);
			// the sign unit's key: a PKCS#12 key store with an empty password
			KeyStore store = KeyStore.getInstance("PKCS12");
			store.load(null, null);
			store.setKeyEntry("idp", key.getPrivate(), new char[0],
					new Certificate[] { CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(cert)) });
			ByteArrayOutputStream p12 = new ByteArrayOutputStream();
			store.store(p12, new char[0]);
			try (PreparedStatement stmt = conn.prepareStatement("INSERT INTO softsignunit (name, orgid, certificate, privatekey) VALUES ('idp', ?, ?, ?)")) {
				stmt.setLong(1, org);
				stmt.setBytes(2, cert);
				stmt.setBytes(3, p12.toByteArray());
				stmt.execute();
			}
			try (Statement stmt = conn.createStatement()) {
				stmt.execute("INSERT INTO samlserviceprov (orgid, name, issuer, assertconsumerurl, signunitid, nameidsrcattrname) VALUES (" + org
						+ ", 'Wiki', 'https://wiki.example.org/saml', 'https://wiki.example.org/acs', (SELECT MAX(softsignunitid) FROM softsignunit), 'secSignID')");
			}
			passwordUser(database, conn, org, "anna");
			passwordUser(database, conn, org, "ben");
			// the provider answers the members of its user group, anna
			try (Statement stmt = conn.createStatement()) {
				stmt.execute("INSERT INTO usergroup (name, orgid) VALUES ('wiki users', " + org + ")");
				stmt.execute("INSERT INTO samlspusergroup SELECT MAX(samlserviceprovid), (SELECT MAX(usergroupid) FROM usergroup) FROM samlserviceprov");
				stmt.execute("INSERT INTO userrole (useridid, usergroupid) SELECT useridid, (SELECT MAX(usergroupid) FROM usergroup) FROM secsignid WHERE username = 'anna'");
			}
			String request = "<samlp:AuthnRequest xmlns:samlp=\"urn:oasis:names:tc:SAML:2.0:protocol\" xmlns:saml=\"urn:oasis:names:tc:SAML:2.0:assertion\""
					+ " ID=\"_r1\" Version=\"2.0\"><saml:Issuer>https://wiki.example.org/saml</saml:Issuer></samlp:AuthnRequest>";
			ByteArrayOutputStream deflated = new ByteArrayOutputStream();
			try (DeflaterOutputStream out = new DeflaterOutputStream(deflated, new Deflater(Deflater.DEFAULT_COMPRESSION, true))) {
				out.write(request.getBytes(StandardCharsets.UTF_8));
			}
			String samlLogin = "/SAML_Login?org=" + org + "&SAMLRequest="
					+ URLEncoder.encode(Base64.getEncoder().encodeToString(deflated.toByteArray()), StandardCharsets.UTF_8) + "&RelayState=page%3C1%3E";
			RestRequest login = TestRoute.route("GET", samlLogin, org, null, conn);
			assertEquals("/rest/login/v1/DashboardLogin", login.execute(database.getContext(), conn).get("sendredirect"));
			SamlLoginSession saml = (SamlLoginSession) login.getServerSession();
			assertEquals("Wiki", saml.getUserName());
			// the login page's steps go on in the SAML login session; a wrong password keeps it
			RestRequest start = login("{\"secsignid\":\"anna\"}", org, saml, conn);
			start.execute(database.getContext(), conn);
			assertSame(saml, start.getServerSession());
			assertEquals(401, assertThrows(RestException.class, () -> login("{\"password\":\"secret-1\"}", org, saml, conn)
					.execute(database.getContext(), conn)).getStatus());
			assertTrue(saml.isActive());
			String answer = (String) login("{\"password\":\"Secret-1\"}", org, saml, conn).execute(database.getContext(), conn).get("sendredirect");
			assertTrue(answer.startsWith("SAML/login?postURL=https://wiki.example.org/acs&SamlResponse="), answer);
			String encoded = URLDecoder.decode(answer.split("SamlResponse=")[1].split("&")[0], StandardCharsets.UTF_8);
			String response = new String(Base64.getDecoder().decode(encoded), StandardCharsets.UTF_8);
			assertTrue(response.contains("InResponseTo=\"_r1\"") && response.contains(">anna</saml:NameID>"), response);
			// the answer's page posts the response and the relay state to the provider's assertion consumer URL
			OrgThemeService.reloadCustomLayout(org); // as the start loads it, for the pages
			HttpContent page = (HttpContent) TestRoute.route("GET", "/rest/login/v1/" + answer, org, null, conn).execute(database.getContext(), conn).get("page");
			String html = new String(page.getBytes(), StandardCharsets.UTF_8);
			assertTrue(html.contains("<form id=\"samlform\" method=\"post\" action=\"https://wiki.example.org/acs\">")
					&& html.contains("name=\"SAMLResponse\" value=\"" + encoded + "\"") && html.contains("name=\"RelayState\" value=\"page&lt;1&gt;\""), html);
			assertFalse(saml.isActive());
			RestRequest other = TestRoute.route("GET", samlLogin, org, null, conn);
			other.execute(database.getContext(), conn);
			SamlLoginSession outsider = (SamlLoginSession) other.getServerSession();
			login("{\"secsignid\":\"ben\"}", org, outsider, conn).execute(database.getContext(), conn);
			assertEquals("No access to the service provider", assertThrows(RestException.class,
					() -> login("{\"password\":\"Secret-1\"}", org, outsider, conn).execute(database.getContext(), conn)).getMessage());
			assertEquals(400, assertThrows(RestException.class,
					() -> TestRoute.route("GET", "/SAML_Login?org=" + org, org, null, conn).execute(database.getContext(), conn)).getStatus());

			Long provider = ServiceLocator.getInstance().getSamlServiceProvDao().findServiceProvider("https://wiki.example.org/saml", org).getId();
			Map<String, Object> metadata = TestRoute.route("GET", "/SAML_MetaData/" + provider, org, null, conn).execute(database.getContext(), conn);
			assertTrue(new String(((HttpContent) metadata.get("metadata")).getBytes(), StandardCharsets.UTF_8)
					.contains("Location=\"https://sign.example.org/SAML_Login?org=" + org + "\""));
		}
	}

	@Test
	void theAuthorizationRequestOfAConfiguredClientOpensTheOidcSession() throws Exception {
		try (TestDatabase database = TestDatabase.create("t_oidc_authorize_", true)) {
			Connection conn = database.open();
			Long org = database.org(conn, "oidc", null).getId();
			try (Statement stmt = conn.createStatement()) {
				stmt.execute("INSERT INTO oidcclient (name, orgid, clientid, clientsecret, redirecturi, active) VALUES ('Wiki', " + org
						+ ", 'wiki-app', 's3cret', 'https://wiki.example.org/callback', 1)");
			}
			RestRequest authorize = TestRoute.route("GET", "/OpenID_Authorize?response_type=code&client_id=wiki-app&state=st-1&nonce=n-1"
					+ "&redirect_uri=https%3A%2F%2Fwiki.example.org%2Fcallback", org, null, conn);
			assertEquals("/rest/login/v1/DashboardLogin", authorize.execute(database.getContext(), conn).get("sendredirect"));
			OidcSession session = (OidcSession) authorize.getServerSession();
			passwordUser(database, conn, org, "anna");
			RestRequest start = login("{\"secsignid\":\"anna\"}", org, session, conn);
			start.execute(database.getContext(), conn);
			OnboardingHandler loginSession = (OnboardingHandler) start.getServerSession();
			assertEquals(401, assertThrows(RestException.class, () -> login("{\"password\":\"secret-1\"}", org, loginSession, conn)
					.execute(database.getContext(), conn)).getStatus());
			String answer = (String) login("{\"password\":\"Secret-1\"}", org, loginSession, conn).execute(database.getContext(), conn).get("sendredirect");
			assertTrue(answer.matches("https://wiki\\.example\\.org/callback\\?code=[\\w-]+&state=st-1"), answer);
			// the token step: the client redeems the code with its secret for the ID token, signed by the key of the JWKS
			try (Statement stmt = conn.createStatement()) {
				// the org's attributes: the client's sub is the ID's name, not its e-mail address
				stmt.execute("INSERT INTO oidctokenattrib (orgid, name, srcattrname) VALUES (" + org + ", 'sub', 'email'), (" + org + ", 'sub', 'secSignID')");
				stmt.execute("INSERT INTO oidcattrclient (oidctokenattribid, oidcclientid) VALUES ((SELECT MAX(oidctokenattribid) FROM oidctokenattrib),"
						+ " (SELECT MAX(oidcclientid) FROM oidcclient))");
			}
			Path key = Files.createTempFile("oidc", ".p8");
			Files.write(key, TestCerts.rsaKey().getPrivate().getEncoded());
			Field settings = RandomBytes.class.getDeclaredField("settings");
			settings.setAccessible(true);
			((PropertyUtil) settings.get(RandomBytes.getInstance())).setProperty("oidcSigningKeyFile", key.toString());
			String form = "grant_type=authorization_code&redirect_uri=https%3A%2F%2Fwiki.example.org%2Fcallback&client_id=wiki-app&code="
					+ answer.split("code=")[1].split("&")[0] + "&client_secret=";
			Map<String, Object> tokens = TestRoute.route("POST", "/OpenID_Token", "application/x-www-form-urlencoded", form + "s3cret", org, null, conn)
					.execute(database.getContext(), conn);
			String[] jwt = ((String) tokens.get("id_token")).split("\\.");
			Map<?, ?> jwk = (Map<?, ?>) ((List<?>) TestRoute.route("GET", "/OpenID_JWKS_JSON", org, null, conn).execute(database.getContext(), conn)
					.get("keys")).get(0);
			Signature verifier = Signature.getInstance("SHA256withRSA");
			verifier.initVerify(KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(
					new BigInteger(1, Base64.getUrlDecoder().decode((String) jwk.get("n"))), new BigInteger(1, Base64.getUrlDecoder().decode((String) jwk.get("e"))))));
			verifier.update((jwt[0] + "." + jwt[1]).getBytes(StandardCharsets.US_ASCII));
			assertTrue(verifier.verify(Base64.getUrlDecoder().decode(jwt[2])));
			String claims = new String(Base64.getUrlDecoder().decode(jwt[1]), StandardCharsets.UTF_8);
			assertTrue(claims.contains("\"sub\":\"anna\"") && claims.contains("\"aud\":\"wiki-app\"") && claims.contains("\"nonce\":\"n-1\""), claims);
			RestException again = assertThrows(RestException.class, () -> TestRoute.route("POST", "/OpenID_Token", "application/x-www-form-urlencoded",
					form + "s3cret", org, null, conn).execute(database.getContext(), conn));
			assertEquals("400 invalid_grant", again.getStatus() + " " + ((OAuthException) again.getCause()).getErrorString());
			RestException wrongSecret = assertThrows(RestException.class, () -> TestRoute.route("POST", "/OpenID_Token",
					"application/x-www-form-urlencoded", form + "other", org, null, conn).execute(database.getContext(), conn));
			assertEquals("401 invalid_client", wrongSecret.getStatus() + " " + ((OAuthException) wrongSecret.getCause()).getErrorString());
			assertEquals(400, assertThrows(RestException.class, () -> TestRoute.route("GET", "/OpenID_Authorize?client_id=other&state=s", org,
					null, conn).execute(database.getContext(), conn)).getStatus());
		}
	}
}
