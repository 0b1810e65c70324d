package welroren.secsignerext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.io.InputStream;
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
 * HTTPS GETs through HttpRequest.request against a loopback TLS server: with the own TLS client
 * (SecTlsHttpClient, following a relative redirect) and with the JDK client
 * (UrlConnectionHttpClient); a server the trust validator does not accept is refused.
 */
class HttpsRequestTest {

	@Test
	void getsThroughBothClientsAndRefusesAnUntrustedServer() throws Exception {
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
			Thread serve = new Thread(() -> {
				while (!listener.isClosed()) {
					try (SSLSocket s = (SSLSocket) listener.accept()) {
						InputStream in = s.getInputStream();
						String requestLine = HttpMessage.readLine(in);
						for (String l = HttpMessage.readLine(in); l != null && !l.isEmpty(); l = HttpMessage.readLine(in)) {
							// skip the headers
						}
						OutputStream out = s.getOutputStream();
						if (requestLine.contains("/old ")) {
							out.write("HTTP/1.1 302 Found\r\nLocation: new\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.UTF_8));
						} else {
							byte[] body = ("got " + requestLine.split(" ")[1]).getBytes(StandardCharsets.UTF_8);
							out.write(("HTTP/1.1 200 OK\r\nContent-Type: text/plain; charset=UTF-8\r\nContent-Length: " + body.length
									+ "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
							out.write(body);
						}
						out.flush();
					} catch (IOException e) {
						// a refused handshake or the closed listener
					}
				}
			});
			serve.setDaemon(true);
			serve.start();

			String base = "https://localhost:" + listener.getLocalPort();
			HttpClientConfig config = new HttpClientConfig(RequestContext.getSecureRandom());
			TrustValidator pinned = new TrustedCertValidator(Collections.singletonList(der));

			HttpContent own = HttpRequest.request(base + "/dir/old", "GET", null, null, null, false, false, config, 5000, 5000, pinned, true);
			assertEquals("got /dir/new", new String(own.getBody(), own.getCharset()));

			HttpContent jdk = HttpRequest.request(base + "/x?a=1", "GET", null, null, null, false, true, config, 5000, 5000, pinned, false);
			assertEquals("got /x?a=1", new String(jdk.getBody(), StandardCharsets.UTF_8));

			KeyPair other = TestCerts.rsaKey();
			TrustValidator wrongPin = new TrustedCertValidator(Collections.singletonList(
					TestCerts.issue("CN=localhost", other.getPublic(), "CN=localhost", other.getPrivate(), false, 8, 10, "localhost")));
			assertThrows(IOException.class,
					() -> HttpRequest.request(base + "/y", "GET", null, null, null, false, false, config, 5000, 5000, wrongPin, true));
		}
	}
}
