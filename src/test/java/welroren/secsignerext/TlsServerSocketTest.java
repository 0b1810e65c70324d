/*
 * Serves a TlsServerSocket on a system-chosen port with a self-signed localhost certificate from
 * an in-memory PKCS#12 keystore. Each accept runs on a CompletableFuture worker while the test
 * thread acts as the client. Each result is read with a 10-second limit, so a server stuck in
 * accept or in the handshake fails the test instead of hanging it. The first round exchanges
 * "ping" for "pong ping" and reports that no client certificate was sent. The second round sends
 * plain HTTP and expects the handshake exception back. The server is closed in finally.
 */
package welroren.secsignerext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * The TLS server port: a connection accepted by TlsServerSocket runs its handshake in the serving
 * thread and talks to the own TLS client; a client that speaks no TLS fails the handshake with a
 * TlsHandshakeException.
 */
class TlsServerSocketTest {

	@Test
	void servesATlsClientAndReportsAFailedHandshake() throws Exception {
		KeyPair key = TestCerts.rsaKey();
		byte[] der = TestCerts.issue("CN=localhost", key.getPublic(), "CN=localhost", key.getPrivate(), false, 9, 10, "localhost");
		KeyStore ks = KeyStore.getInstance("PKCS12");
		ks.load(null, null);
		ks.setKeyEntry("tls", key.getPrivate(), "pw".toCharArray(), new Certificate[] {
			CertificateFactory.getInstance("X.509").generateCertificate(new java.io.ByteArrayInputStream(der)) });

		// Port 0 lets the system pick the port, which is read back on the next line.
		TlsServerSocket server = new TlsServerSocket(new TlsConfig(3, 4, new SecureRandom()), 0, 5);
		int port = server.getServerSocket().getLocalPort();
		try {
			CompletableFuture<String> served = CompletableFuture.supplyAsync(() -> {
				try (TlsSocket s = (TlsSocket) server.accept(ks, "pw", true)) {
					s.handshake();
					// getPeerCertificates is null when the client presents no certificate, which
					// is what the test expects here.
					String peer = null == s.getPeerCertificates() ? "no client certificate" : "client certificate";
					byte[] buf = new byte[4];
					// readNBytes blocks until 4 bytes or end of stream; n is used so a shorter
					// read is echoed back unchanged.
					int n = s.getInputStream().readNBytes(buf, 0, 4);
					s.getOutputStream().write(("pong " + new String(buf, 0, n, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8));
					s.getOutputStream().flush();
					return peer;
				} catch (Exception e) {
					// A supplier cannot throw checked exceptions, so any failure completes the
					// future exceptionally and the get call below rethrows it.
					throw new IllegalStateException(e);
				}
			});
			// The client connects by the name "localhost", which is the certificate's CN.
			try (TlsSocket client = new TlsSocket(new HttpClientConfig(new SecureRandom()), 5000, 5000, "localhost", port, true, "localhost")) {
				assertEquals("CN=localhost", client.getServerCertificates()[0].getSubject().getName());
				client.getOutputStream().write("ping".getBytes(StandardCharsets.UTF_8));
				client.getOutputStream().flush();
				// "pong " plus "ping" is 5 + 4 = 9 bytes, so reading exactly 9 takes the whole
				// answer.
				assertEquals("pong ping", new String(client.getInputStream().readNBytes(9), StandardCharsets.UTF_8));
			}
			// Checked after the client is closed; get waits at most 10 seconds for the serving
			// thread.
			assertEquals("no client certificate", served.get(10, TimeUnit.SECONDS));

			CompletableFuture<TlsHandshakeException> failed = CompletableFuture.supplyAsync(() -> {
				try (TlsSocket s = (TlsSocket) server.accept(ks, "pw", false)) {
					s.handshake();
					return null;
				} catch (TlsHandshakeException e) {
					return e;
				} catch (Exception e) {
					throw new IllegalStateException(e);
				}
			});
			// A plain socket sends HTTP text instead of a TLS ClientHello, so the server's
			// handshake must fail.
			try (Socket plain = new Socket("localhost", port)) {
				OutputStream out = plain.getOutputStream();
				out.write("GET / HTTP/1.1\r\nHost: localhost\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
				out.flush();
				TlsHandshakeException e = failed.get(10, TimeUnit.SECONDS);
				assertNotNull(e);
				// No TLS alert level is recorded for this failure.
				assertNull(e.getAlertLevel());
				// The remote host is the loopback IPv4 address that the plain socket connected
				// from.
				assertEquals("127.0.0.1", e.getRemoteHost());
			}
		} finally {
			// Closing in finally frees the port even when an assertion fails.
			server.close();
		}
	}
}
