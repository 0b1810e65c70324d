/*
 * Runs a JSSE server socket on a system-chosen port with a self-signed localhost certificate from
 * an in-memory PKCS#12 keystore. A helper thread answers one line with "echo " plus that line. A
 * TlsSocket connects, and the chain it receives must start with the issued certificate byte for
 * byte. A validator holding exactly that certificate accepts the chain for localhost, while
 * MozillaCaListLoader rejects it with an IOException. The echo exchange then shows the connection
 * carries data.
 */
package welroren.secsignerext;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.IOException;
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
 * An outgoing TLS connection to a loopback server with a pinned self-signed certificate: the
 * chain the server presents is checked by the caller's validator, not by the public root CAs.
 */
class TlsSocketTest {

	@Test
	void connectsAndLeavesTheTrustToTheValidator() throws Exception {
		KeyPair key = TestCerts.rsaKey();
		byte[] der = TestCerts.issue("CN=localhost", key.getPublic(), "CN=localhost", key.getPrivate(), false, 3, 10, "localhost");
		KeyStore ks = KeyStore.getInstance("PKCS12");
		ks.load(null, null);
		ks.setKeyEntry("tls", key.getPrivate(), "pw".toCharArray(), new Certificate[] {
			CertificateFactory.getInstance("X.509").generateCertificate(new java.io.ByteArrayInputStream(der)) });
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, "pw".toCharArray());
		SSLContext server = SSLContext.getInstance("TLS");
		// Only key managers are set; the null trust managers and random leave the defaults, and
		// the server asks for no client certificate.
		server.init(kmf.getKeyManagers(), null, null);

		try (SSLServerSocket listener = (SSLServerSocket) server.getServerSocketFactory().createServerSocket(0)) {
			Thread echo = new Thread(() -> {
				// accept blocks until the TlsSocket below connects; the handshake completes on the
				// first read.
				try (SSLSocket s = (SSLSocket) listener.accept()) {
					String line = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8)).readLine();
					s.getOutputStream().write(("echo " + line + "\n").getBytes(StandardCharsets.UTF_8));
					s.getOutputStream().flush();
				} catch (IOException e) {
					// the client's failure shows the problem
				}
			});
			echo.start();

			// The connection and handshake happen in the constructor, which is why the server
			// chain can be read on the very next line.
			TlsSocket socket = new TlsSocket(new HttpClientConfig(RequestContext.getSecureRandom()), 5000, 5000, "localhost",
					listener.getLocalPort(), true, "localhost");
			X509Cert[] chain = socket.getServerCertificates();
			// Element 0 is the server's own certificate, compared with the issued DER.
			assertArrayEquals(der, chain[0].getEncoded());
			// Passing means no exception: the pinned certificate is accepted for the host
			// "localhost".
			new TrustedCertValidator(Collections.singletonList(der)).checkServerCertificates(chain, "localhost");
			// A self-signed certificate chains to no root in that list, so the check throws.
			assertThrows(IOException.class, () -> new MozillaCaListLoader().checkServerCertificates(chain, "localhost"));

			OutputStream out = socket.getOutputStream();
			out.write("ping\n".getBytes(StandardCharsets.UTF_8));
			out.flush();
			// readLine strips the trailing newline that the echo thread appends.
			assertEquals("echo ping", new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8)).readLine());
			socket.close();
			// The join is limited to 5 seconds so a stuck echo thread cannot hang the test.
			echo.join(5000);
		}
	}
}
