/*
 * Starts a one-thread HTTP proxy on a loopback port and installs a ProxyProvider that routes every
 * URL to it and supplies fixed credentials. It then sends a GET through HttpRequest.request. The
 * proxy answers 407 until the Proxy-Authorization header matches, then echoes the request line as
 * the body, so the assertion sees what the client sent on its second try.
 */
package welroren.secsignerext;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

import welroren.http.TCPHostPort;

/**
 * A plain HTTP GET through the proxy of the installed ProxyProvider: the request line carries the
 * absolute URL, and after the proxy's 407 the request is sent again with the provider's
 * credentials.
 */
class ProxyHttpTest {

	@Test
	void sendsThroughTheProxyAndAnswersItsPasswordDemand() throws Exception {
		// The JVM-wide default selector, put back in the finally block.
		ProxySelector before = ProxySelector.getDefault();
		// Port 0 takes any free port; the provider reads it back with getLocalPort.
		try (ServerSocket proxy = new ServerSocket(0)) {
			Thread serve = new Thread(() -> {
				while (!proxy.isClosed()) {
					try (Socket s = proxy.accept()) {
						InputStream in = s.getInputStream();
						String requestLine = HttpMessage.readLine(in);
						String auth = null;
						for (String l = HttpMessage.readLine(in); l != null && !l.isEmpty(); l = HttpMessage.readLine(in)) {
							if (l.startsWith("Proxy-Authorization:")) {
								// 20 is the length of "Proxy-Authorization:".
								auth = l.substring(20).trim();
							}
						}
						OutputStream out = s.getOutputStream();
						if (!"Basic dTpw".equals(auth)) {
							out.write("HTTP/1.1 407 Proxy Authentication Required\r\nProxy-Authenticate: Basic realm=\"t\"\r\nContent-Length: 0\r\n\r\n"
									.getBytes(StandardCharsets.UTF_8));
						} else {
							byte[] body = requestLine.getBytes(StandardCharsets.UTF_8);
							out.write(("HTTP/1.1 200 OK\r\nContent-Length: " + body.length + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
							out.write(body);
						}
						out.flush();
					} catch (IOException e) {
						// the closed listener
					}
				}
			});
			// A daemon thread, so the accept loop cannot keep the JVM alive; closing the socket
			// ends the loop through the caught IOException.
			serve.setDaemon(true);
			serve.start();

			ProxyResolver.install(new ProxyProvider() {
				@Override
				public TCPHostPort[] getProxies(String url) {
					return new TCPHostPort[] { new TCPHostPort("127.0.0.1", proxy.getLocalPort()) };
				}

				@Override
				public String[] getCredentials(TCPHostPort p, String prompt) {
					return new String[] { "u", "p" };
				}

				@Override
				public void clearCredentials(TCPHostPort p, String prompt) {
					// nothing cached
				}
			}, null);

			// A host under .invalid never resolves, so a response can only come through the proxy.
			HttpContent response = HttpRequest.request("http://service.example.invalid/path?q=1", "GET", null, null, null, false,
					false, new HttpClientConfig(RequestContext.getSecureRandom()), 5000, 5000, null, true);
			assertEquals("GET http://service.example.invalid/path?q=1 HTTP/1.1", new String(response.getBody(), StandardCharsets.UTF_8));
		} finally {
			ProxyResolver.install(null, null);
			ProxySelector.setDefault(before);
		}
	}
}
