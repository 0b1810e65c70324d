package welroren.secsignerext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.ParseException;

import org.junit.jupiter.api.Test;

import welroren.common.PropertyUtil;

/**
 * An ACME order of this server's ACME client against this server's own ACME server (/acme/...):
 * without an ACME licence the server answers 404, so the order stops at the directory and no
 * certificate is stored.
 */
class AcmeServerLicenceTest {

	@Test
	void theOwnAcmeServerRefusesAnOrderWithoutLicence() throws Exception {
		int port;
		try (ServerSocket probe = new ServerSocket(0)) {
			port = probe.getLocalPort();
		}
		Path dir = Files.createTempDirectory("acme-own");
		PropertyUtil props = new PropertyUtil();
		props.setProperty("port", String.valueOf(port));
		props.setProperty("hostName", "localhost");
		props.setProperty("storageDirectory", dir.toString());
		props.setProperty("keyPassword", "acme-key-password");
		props.setProperty("directoryUrl", "http://127.0.0.1:" + port + "/acme/directory");
		props.setProperty("termsOfServiceUrl", "http://127.0.0.1:" + port + "/terms");
		props.setProperty("letsEncryptContact", "admin@example.test");
		props.setProperty("hostNames", "localhost");
		ServerConfig config = new ServerConfig(props);
		Field instance = RequestContext.class.getDeclaredField("instance");
		instance.setAccessible(true);
		Object previous = instance.get(null);
		instance.set(null, new RequestContext(config));
		try {
			new SessionServer(false).start();
			AcmeCertificateRequestor requestor = new AcmeCertificateRequestor(config);
			ParseException refused = assertThrows(ParseException.class, () -> requestor.requestCertificate(null, null));
			assertEquals("Could not read the directory endpoint of the trustcenter's ACME server at http://127.0.0.1:" + port
					+ "/acme/directory", refused.getMessage());
			assertFalse(dir.resolve("acmeTlsCert.der").toFile().exists());
			// The licence check holds before any ACME work; the handler answers nothing, the route a 404,
			// also on a connection kept open.
			try (Socket socket = new Socket("127.0.0.1", port)) {
				socket.setSoTimeout(30_000);
				socket.getOutputStream().write(("GET /acme/directory HTTP/1.1\r\nHost: localhost\r\n\r\n")
						.getBytes(StandardCharsets.ISO_8859_1));
				String status = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1)).readLine();
				assertEquals("HTTP/1.1 404 Not Found", status);
			}
		} finally {
			instance.set(null, previous);
		}
	}
}
