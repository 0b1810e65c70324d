/*
 * ServerConfig.load reads a properties file and exposes its values through typed getters. The test
 * covers spaced "key = value" lines, a comment line, per-pool keys prefixed with the pool name
 * such as main.JdbcUrl, an indexed key smtpSignClient.0 and a comma list with blanks in it.
 * Missing or unparsable values fall back to defaults, and a missing file throws IOException.
 * Metrics sums request counts and durations per path and method and writes them out as OpenMetrics
 * text.
 */
package welroren.secsignerext;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ServerConfigTest {

	@TempDir
	Path dir;

	@Test
	void readsTheServerSettingsFromAPropertiesFile() throws Exception {
		Path file = dir.resolve("server.properties");
		Files.write(file, String.join("\n",
				"# web server",
				"port = 8443",
				"serverRootEnabled = yes",
				"serverRoot = /srv/www/",
				"metrics.http.username = monitor",
				"main.JdbcUrl = jdbc:postgresql://127.0.0.1:5432/test",
				"main.MaxRetries = 5",
				"main.RetryDelay = 250",
				"hostNames = id.example.org, sign.example.org,",
				"smtpSignClient.0 = 10.0.0.1",
				"socketTimeout = soon").getBytes(StandardCharsets.ISO_8859_1));

		ServerConfig config = ServerConfig.load(file.toFile());

		assertEquals(8443, config.getPort());
		// The value "yes" counts as true.
		assertTrue(config.isServerRootEnabled());
		assertEquals("/srv/www/", config.getServerRoot());
		assertEquals("monitor", config.getMetricsHttpUsername());
		assertEquals("jdbc:postgresql://127.0.0.1:5432/test", config.getJdbcUrl("main"));
		assertEquals(5, config.getMaxRetries("main"));
		assertEquals(250L, config.getRetryDelay("main"));
		// Entries are trimmed and the empty one after the trailing comma is dropped, leaving two
		// names.
		assertArrayEquals(new String[] { "id.example.org", "sign.example.org" }, config.getHostNames());
		assertEquals("10.0.0.1", config.getSmtpSignClient(0));
		// Only index 0 is given, so index 1 yields null.
		assertNull(config.getSmtpSignClient(1));
		// Missing, blank or malformed values give the defaults.
		assertEquals(60000, config.getSocketTimeout());
		assertEquals("1.0", config.getPoolVersion("main"));
		// A name with no alias defined maps to itself.
		assertEquals("archive", config.getAlias("archive"));
		assertNull(config.getMetricsHttpPassword());
		assertFalse(config.isMaintenanceMode());
		assertEquals(0, config.getLetsEncryptDomains().length);
	}

	@Test
	void aMissingFileIsAnError() {
		assertThrows(IOException.class, () -> ServerConfig.load(new File(dir.toFile(), "none.properties")));
	}

	@Test
	void metricsCountRequestsPerPathAndMethod() {
		Metrics metrics = new Metrics();
		// Two GET calls to one path make one series: count 2, sum 12 + 30 = 42.
		metrics.record("/rest/v1/Ping", "GET", 12);
		metrics.record("/rest/v1/Ping", "GET", 30);
		metrics.record("/say\"hi\"", "POST", 5);
		String text = metrics.toOpenMetricsText();
		assertTrue(text.contains("http_request_duration_milliseconds_count{path=\"/rest/v1/Ping\",method=\"GET\"} 2\n"), text);
		assertTrue(text.contains("http_request_duration_milliseconds_sum{path=\"/rest/v1/Ping\",method=\"GET\"} 42\n"), text);
		// Double quotes inside a label value are escaped with a backslash, so /say"hi" is written
		// as /say\"hi\".
		assertTrue(text.contains("path=\"/say\\\"hi\\\"\",method=\"POST\"} 1\n"), text);
		// OpenMetrics text must end with the "# EOF" line.
		assertTrue(text.endsWith("# EOF\n"));
	}
}
