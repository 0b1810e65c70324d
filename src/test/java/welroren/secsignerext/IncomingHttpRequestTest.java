/*
 * Feeds raw HTTP request bytes to IncomingHttpRequest from an in-memory stream and checks what it
 * parses from the request line and headers. The form body is only read by a separate readPostBody
 * call on the same stream. RequestPath is built from the parsed request to check how the path is
 * normalised, and malformed or unsupported request lines must throw ServiceException.
 */
package welroren.secsignerext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class IncomingHttpRequestTest {

	private static InputStream bytes(String s) {
		return new ByteArrayInputStream(s.getBytes(StandardCharsets.UTF_8));
	}

	@Test
	void parsesRequestLineHeadersQueryAndFormBody() throws Exception {
		// Content-Length 7 matches the 7 bytes of a=b&c=d, which stay in the stream after the
		// constructor for readPostBody.
		InputStream in = bytes("POST /rest//v1/Ping/?x=1&y=2 HTTP/1.1\r\n"
				+ "Host: example.org:8443\r\n"
				+ "User-Agent: Mozilla/5.0 (iPhone)\r\n"
				+ "Content-Type: application/x-www-form-urlencoded\r\n"
				+ "Content-Length: 7\r\n\r\n"
				+ "a=b&c=d");
		IncomingHttpRequest request = new IncomingHttpRequest(in);
		// Method codes seen here are GET = 1 and POST = 3.
		assertEquals(3, request.getMethodCode());
		assertEquals("POST", request.getMethodName());
		// The raw path keeps its doubled and trailing slashes; only RequestPath below drops them,
		// along with the leading slash.
		assertEquals("/rest//v1/Ping/", request.getPath());
		assertEquals("x=1&y=2", request.getQueryString());
		// The port 8443 is stripped from the Host value.
		assertEquals("example.org", request.getHost());
		assertTrue(request.isKeepAlive());
		// The iPhone token in User-Agent marks the request as coming from a mobile client.
		assertTrue(request.isMobileClient());
		assertEquals("1", request.getStringParam("x"));

		request.readPostBody(in);
		assertEquals("a=b&c=d", request.getFormBody());
		// Once the body is read, its form fields are available as parameters next to the query
		// ones.
		assertEquals("d", request.getStringParam("c"));

		RequestPath path = new RequestPath(request);
		assertEquals("rest/v1/Ping", path.getPath());
		assertTrue(path.isRestPath());
	}

	@Test
	void http10AndConnectionCloseEndKeepAlive() throws Exception {
		assertFalse(new IncomingHttpRequest(bytes("GET / HTTP/1.0\r\n\r\n")).isKeepAlive());
		IncomingHttpRequest close = new IncomingHttpRequest(bytes("GET /a.css HTTP/1.1\r\nConnection: close\r\n\r\n"));
		assertFalse(close.isKeepAlive());
		assertEquals(1, close.getMethodCode());
		assertTrue(new RequestPath(close).isSafePath());
	}

	@Test
	void rejectsBadRequestLines() {
		// An empty stream gives status 423; the other cases (an unknown method, HTTP/2.0, a line
		// with no path or version) only need to throw.
		assertEquals(423, assertThrows(ServiceException.class, () -> new IncomingHttpRequest(bytes(""))).getStatusCode());
		assertThrows(ServiceException.class, () -> new IncomingHttpRequest(bytes("BREW /pot HTTP/1.1\r\n\r\n")));
		assertThrows(ServiceException.class, () -> new IncomingHttpRequest(bytes("GET / HTTP/2.0\r\n\r\n")));
		assertThrows(ServiceException.class, () -> new IncomingHttpRequest(bytes("GARBAGE\r\n\r\n")));
	}
}
