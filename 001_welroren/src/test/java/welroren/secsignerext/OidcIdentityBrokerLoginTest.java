package welroren.secsignerext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.sql.Connection;
import java.sql.Statement;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

/**
 * The login callback of an external OIDC identity provider, /OpenIDIdentityBrokerLogin/&lt;provider&gt;
 * with the authorization code, through the route: it reaches the identity broker, which without a
 * licence for OIDC identity providers ends before the code is exchanged at the provider's token
 * endpoint (a loopback server here, which counts its requests).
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
}
