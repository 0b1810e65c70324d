/*
 * Starts a real session server on a free loopback port under a swapped-in request context. It
 * sends a hand-built HTTP POST carrying a serialized ping and reads the whole reply until the
 * socket closes. The reply must open with a 200 status, and the bytes after the first blank line
 * must deserialize to a ping response with code 0 and message "OK". The previous context singleton
 * is put back in the finally block, so tests that run later see it again.
 */
package welroren.secsignerext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

import welroren.common.PropertyUtil;

/**
 * A PKI API request (J1): a serialized ping POSTed to /SecPkiApi of this server's session server on
 * loopback is routed to SecPkiApiRequestHandler, run by SecPKIServerSession and answered serialized.
 */
class SecPkiApiHandlerTest {

	@Test
	void theHandlerAnswersAPing() throws Exception {
		int port;
		// Port 0 lets the system pick a free port; the probe is closed right away so the session
		// server can bind the same number.
		try (ServerSocket probe = new ServerSocket(0)) {
			port = probe.getLocalPort();
		}
		PropertyUtil props = new PropertyUtil();
		props.setProperty("port", String.valueOf(port));
		props.setProperty("hostName", "localhost");
		props.setProperty("serializedObjectClients", "127.0.0.1");
		// RequestContext keeps its current instance in a private static field; reflection reads it
		// so it can be restored, and then replaces it with a context built from these properties.
		Field instance = RequestContext.class.getDeclaredField("instance");
		instance.setAccessible(true);
		Object previous = instance.get(null);
		instance.set(null, new RequestContext(new ServerConfig(props)));
		try {
			new SessionServer(false).start();
			byte[] body = ObjectUtils.serialize(new PingServerRequest());
			byte[] answer;
			try (Socket socket = new Socket("127.0.0.1", port)) {
				// A 30-second read timeout makes a stalled server fail the test instead of hanging
				// it.
				socket.setSoTimeout(30_000);
				OutputStream out = socket.getOutputStream();
				// "Connection: close" makes the server end the stream after its reply, which is
				// what lets transferTo below return; Content-Length marks where the serialized
				// body ends.
				out.write(("POST /SecPkiApi HTTP/1.1\r\nHost: localhost:" + port
						+ "\r\nContent-Type: application/java-serialized-object\r\nContent-Length: " + body.length
						+ "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
				out.write(body);
				out.flush();
				InputStream in = socket.getInputStream();
				ByteArrayOutputStream all = new ByteArrayOutputStream();
				in.transferTo(all);
				answer = all.toByteArray();
			}
			String text = new String(answer, StandardCharsets.ISO_8859_1);
			assertTrue(text.startsWith("HTTP/1.1 200"), text);
			// ISO-8859-1 decodes one byte to one char, so this text index is also the byte offset
			// into answer; the + 4 skips the CRLF CRLF separator.
			int start = text.indexOf("\r\n\r\n") + 4;
			PingServerResponse response = (PingServerResponse) ObjectUtils.deserialize(java.util.Arrays.copyOfRange(answer, start, answer.length));
			assertEquals(0, response.getStatusCode(), response.getStatusMsg());
			assertEquals("OK", response.getStatusMsg());
		} finally {
			instance.set(null, previous);
		}
	}
}
