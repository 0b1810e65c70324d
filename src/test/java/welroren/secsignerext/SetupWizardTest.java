package welroren.secsignerext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

import welroren.common.PropertyUtil;

/**
 * The setup wizard of a start without database: its page with the JDBC driver information filled
 * in, its script, and the connection test its page calls, which reaches its REST resource.
 */
class SetupWizardTest {

	private static int port;

	private static String get(String path, int status) throws IOException {
		HttpURLConnection con = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
		con.setRequestProperty("Accept", path.startsWith("/rest") ? "application/json" : "text/html");
		con.setReadTimeout(30_000);
		assertEquals(status, con.getResponseCode(), path);
		try (InputStream in = status < 400 ? con.getInputStream() : con.getErrorStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	@Test
	void showsItsPageAndRunsTheConnectionTest() throws Exception {
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		PropertyUtil p = new PropertyUtil();
		p.setProperty("port", String.valueOf(port));
		Field current = RequestContext.class.getDeclaredField("instance");
		current.setAccessible(true);
		Object previous = current.get(null);
		current.set(null, new RequestContext(new ServerConfig(p)));
		try {
			new SetupWizardWebServer().start();
			String page = get("/", 200);
			assertTrue(page.contains("Setup wizard"), page);
			assertTrue(page.contains("\"postgresql\": {\"jars\":["), page);
			assertFalse(page.contains("%jdbc-driver-info"), page);
			assertTrue(get("/js/secsignid_installer.js", 200).contains("rest/v2/ConnectionTest/internet"));
			assertEquals("{\"connectionSuccess\":true}", get("/rest/v2/ConnectionTest/internet", 200));
			assertTrue(get("/rest/v2/ConnectionTest/nosuchtest", 403).contains("Parameter Unknown"));
			// the test of the incoming connection without a base URL answers that the URL is invalid
			assertTrue(get("/rest/v2/ConnectionTest/internetpingback", 200).contains("\"error\":\"Invalid Base URL"));
		} finally {
			current.set(null, previous);
		}
	}
}
