package welroren.secsignerext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Collections;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

import org.junit.jupiter.api.Test;

/**
 * A POST through HttpClientHelper.sendRequest (as the SecPKI client sends its serialized requests)
 * to a loopback server that speaks TLS 1.3 only: it goes through when the versions include 1.3 and
 * fails when they end at TLS 1.2.
 */
class HttpClientHelperTest {

	@Test
	void offersOnlyTheGivenTlsVersions() throws Exception {
		KeyPair key = TestCerts.rsaKey();
		byte[] der = TestCerts.issue("CN=localhost", key.getPublic(), "CN=localhost", key.getPrivate(), false, 7, 10, "localhost");
		KeyStore ks = KeyStore.getInstance("PKCS12");
		ks.load(null, null);
		ks.setKeyEntry("tls", key.getPrivate(), "pw".toCharArray(), new Certificate[] {
			CertificateFactory.getInstance("X.509").generateCertificate(new java.io.ByteArrayInputStream(der)) });
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, "pw".toCharArray());
		SSLContext server = SSLContext.getInstance("TLS");
		server.init(kmf.getKeyManagers(), null, null);

		try (SSLServerSocket listener = (SSLServerSocket) server.getServerSocketFactory().createServerSocket(0)) {
			listener.setEnabledProtocols(new String[] { "TLSv1.3" });
			Thread serve = new Thread(() -> {
				while (!listener.isClosed()) {
					try (SSLSocket s = (SSLSocket) listener.accept()) {
						for (String l = HttpMessage.readLine(s.getInputStream()); l != null && !l.isEmpty();
								l = HttpMessage.readLine(s.getInputStream())) {
							// skip the request line and headers
						}
						OutputStream out = s.getOutputStream();
						out.write(("HTTP/1.1 200 OK\r\nContent-Type: text/plain\r\nContent-Length: 2\r\n\r\nok")
								.getBytes(StandardCharsets.UTF_8));
						out.flush();
					} catch (IOException e) {
						// a refused handshake or the closed listener
					}
				}
			});
			serve.setDaemon(true);
			serve.start();

			String url = "https://localhost:" + listener.getLocalPort() + "/SecPkiApi";
			HttpClientConfig config = new HttpClientConfig(RequestContext.getSecureRandom());
			DocumentWriter pinned = new TrustedCertValidator(Collections.singletonList(der));
			byte[] body = { 1, 2, 3 };

			HttpContent answer = HttpClientHelper.sendRequest(url, "POST", null, body, "application/java-serialized-object",
					false, false, config, 3, 4, pinned, false);
			assertEquals("ok", new String(answer.getBody(), StandardCharsets.UTF_8));

			assertThrows(IOException.class, () -> HttpClientHelper.sendRequest(url, "POST", null, body,
					"application/java-serialized-object", false, false, config, 1, 3, pinned, false));
		}
	}
}
