package welroren.secsignerext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.Statement;
import java.text.ParseException;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

import welroren.common.PropertyUtil;

/**
 * The login through an external OIDC identity provider: the authorization code is exchanged at the
 * provider's token endpoint (a loopback server here) and the user's claims are read from the ID
 * token of the answer.
 */
class OidcIdentityBrokerLoginTest {

	private static String part(String json) {
		return Base64.getUrlEncoder().withoutPadding().encodeToString(json.getBytes(StandardCharsets.UTF_8));
	}

	private static String idToken(String audience, long exp) {
		return part("{\"alg\":\"RS256\"}") + "." + part("{\"sub\":\"4711\",\"aud\":\"" + audience + "\",\"exp\":" + exp
				+ ",\"upn\":\"alice@corp.example\",\"groups\":[\"staff\",\"signers\"]}") + "." + part("sig");
	}

	@Test
	void theCodeIsExchangedForTokensAndTheClaimsOfTheIdToken() throws Exception {
		String schema = "t_oidc_broker_" + System.currentTimeMillis();
		PropertyUtil props = new PropertyUtil();
		props.setProperty("main.JdbcUrl", "jdbc:postgresql://127.0.0.1:5432/test");
		props.setProperty("main.DbUser", "postgres");
		props.setProperty("main.Schema", schema);
		RequestContext context = new RequestContext(new ServerConfig(props));
		ConnectionSettings database = ((JdbcDatabaseOperations) context.getDatabaseOperations()).getSettings();
		database.setupDatabase(false);
		Field current = RequestContext.class.getDeclaredField("instance");
		current.setAccessible(true);
		Object previous = current.get(null);
		current.set(null, context);

		// The token endpoint answers a valid code with an access token and an ID token, whose
		// audience the form parameter "aud" of the test chooses; other codes are refused.
		Map<String, String> received = new HashMap<>();
		long exp = System.currentTimeMillis() / 1000 + 300;
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/token", exchange -> {
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			for (String pair : body.split("&")) {
				String[] kv = pair.split("=", 2);
				received.put(kv[0], URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
			}
			boolean valid = received.get("code").startsWith("good");
			String audience = received.get("code").endsWith("other") ? "other-client" : received.get("client_id");
			byte[] answer = (valid ? "{\"access_token\":\"at-1\",\"token_type\":\"Bearer\",\"id_token\":\"" + idToken(audience, exp) + "\"}"
					: "{\"error\":\"invalid_grant\"}").getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().add("Content-Type", "application/json");
			exchange.sendResponseHeaders(valid ? 200 : 400, answer.length);
			exchange.getResponseBody().write(answer);
			exchange.close();
		});
		server.start();
		String tokenUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/token";

		Connection conn = context.acquireConnection();
		try {
			try (Statement stmt = conn.createStatement()) {
				stmt.execute("INSERT INTO oidcidentityprov (name, orgid, clientid, clientsecret, tokenurl, redirecturi, claimidentity, active) "
						+ "VALUES ('corp', 41, 'sign-client', 's3cret', '" + tokenUrl + "', 'https://sign.example.org/OpenIDIdentityBrokerLogin/corp', 'upn', 1)");
			}

			OidcRequest request = new OidcRequest("corp", 41L);
			OidcTokenResponse tokens = request.requestToken("good-code", conn);
			assertEquals("at-1", tokens.getAccessToken());
			assertEquals("authorization_code", received.get("grant_type"));
			assertEquals("sign-client", received.get("client_id"));
			assertEquals("s3cret", received.get("client_secret"));
			assertEquals("https://sign.example.org/OpenIDIdentityBrokerLogin/corp", received.get("redirect_uri"));
			// "username" is the claim the provider names as the identity; arrays come comma-separated
			assertEquals("alice@corp.example", request.getClaim("username"));
			assertEquals("staff,signers", request.getClaim("groups"));
			assertEquals("4711", request.getClaim("sub"));

			assertThrows(IOException.class, () -> new OidcRequest("corp", 41L).requestToken("bad-code", conn));
			assertThrows(ParseException.class, () -> new OidcRequest("corp", 41L).requestToken("good-for-other", conn));
			assertNull(new OidcRequest("unknown", 41L).requestToken("good-code", conn));

			assertTrue(OidcRequest.isTokenInvalid(""));
			assertTrue(OidcRequest.isTokenInvalid(idToken("x", 1000)));
		} finally {
			server.stop(0);
			current.set(null, previous);
			try (Statement stmt = conn.createStatement()) {
				stmt.execute("DROP SCHEMA " + schema + " CASCADE");
				conn.commit();
			} finally {
				context.release(conn);
				ConnectionPoolManager.getInstance().closePool(RequestContext.DB_CONNECTION_ID);
			}
		}
	}
}
