package welroren.secsignerext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

/**
 * The login callback of an external OIDC identity provider, /OpenIDIdentityBrokerLogin/&lt;provider&gt;
 * with the authorization code, through the route: it reaches the identity broker, which without a
 * licence for OIDC identity providers ends before the code is exchanged at the provider's token
 * endpoint (a loopback server here, which counts its requests). The server's own SAML and OpenID paths
 * through the route: a service provider's AuthnRequest to SAML_Login opens the SAML login session and
 * leads to the login, the metadata path answers the identity provider metadata, and the authorization
 * request of a configured OIDC client opens the OIDC session the login completes.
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

	@Test
	void aServiceProvidersRequestOpensTheSamlLoginAndTheMetadataNamesItsAddress() throws Exception {
		try (TestDatabase database = TestDatabase.create("t_saml_login_", true)) {
			Connection conn = database.open();
			Long org = database.org(conn, "saml", null).getId();
			database.setting("baseUrl", "https://sign.example.org");
			AppUrls.refreshHostCache(database.getContext(), conn);
			KeyPair key = TestCerts.rsaKey();
			try (PreparedStatement stmt = conn.prepareStatement("INSERT INTO softsignunit (name, orgid, certificate) VALUES ('idp', ?, ?)")) {
				stmt.setLong(1, org);
				stmt.setBytes(2, TestCerts.issue("CN=IdP", key.getPublic(), "CN=IdP", key.getPrivate(), false, 1, 30));
				stmt.execute();
			}
			try (Statement stmt = conn.createStatement()) {
				stmt.execute("INSERT INTO samlserviceprov (orgid, name, issuer, assertconsumerurl, signunitid) VALUES (" + org
						+ ", 'Wiki', 'https://wiki.example.org/saml', 'https://wiki.example.org/acs', (SELECT MAX(softsignunitid) FROM softsignunit))");
			}
			String request = "<samlp:AuthnRequest xmlns:samlp=\"urn:oasis:names:tc:SAML:2.0:protocol\" xmlns:saml=\"urn:oasis:names:tc:SAML:2.0:assertion\""
					+ " ID=\"_r1\" Version=\"2.0\"><saml:Issuer>https://wiki.example.org/saml</saml:Issuer></samlp:AuthnRequest>";
			ByteArrayOutputStream deflated = new ByteArrayOutputStream();
			try (DeflaterOutputStream out = new DeflaterOutputStream(deflated, new Deflater(Deflater.DEFAULT_COMPRESSION, true))) {
				out.write(request.getBytes(StandardCharsets.UTF_8));
			}
			RestRequest login = TestRoute.route("GET", "/SAML_Login?org=" + org + "&SAMLRequest="
					+ URLEncoder.encode(Base64.getEncoder().encodeToString(deflated.toByteArray()), StandardCharsets.UTF_8), org, null, conn);
			assertEquals("/rest/login/v1/DashboardLogin", login.execute(database.getContext(), conn).get("sendredirect"));
			assertEquals("Wiki", ((SamlLoginSession) login.getServerSession()).getUserName());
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
			assertEquals("wiki-app st-1 n-1", session.getOidcClient().getClientId() + " " + session.getState() + " " + session.getNonce());
			assertEquals(400, assertThrows(RestException.class, () -> TestRoute.route("GET", "/OpenID_Authorize?client_id=other&state=s", org,
					null, conn).execute(database.getContext(), conn)).getStatus());
		}
	}
}
