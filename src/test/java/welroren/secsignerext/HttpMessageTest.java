package welroren.secsignerext;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class HttpMessageTest {

	private static InputStream bytes(String s) {
		return new ByteArrayInputStream(s.getBytes(StandardCharsets.UTF_8));
	}

	@Test
	void parsesAResponseWithHeadersAndAChunkedBody() throws Exception {
		InputStream in = bytes("HTTP/1.1 200 OK\r\n"
				+ "Content-Type: application/json; charset=ISO-8859-1\r\n"
				+ "Transfer-Encoding: chunked\r\n"
				+ "X-Folded: first\r\n"
				+ "  second\r\n"
				+ "\r\n"
				+ "5\r\nhello\r\n6;ext=1\r\n world\r\n0\r\n\r\n");
		HttpResponse response = new HttpResponse(in);
		assertEquals(200, response.getStatusCode());
		assertEquals("OK", response.getReasonPhrase().trim());
		assertEquals("ISO-8859-1", response.getCharsetName());
		assertEquals("application/json", HttpMessage.getMimeType(response.getContentType()));
		assertEquals("first second", response.getHeaderValue("x-folded"));
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		response.readBody(in, body, true);
		assertEquals("hello world", body.toString(StandardCharsets.UTF_8));
	}

	@Test
	void readsTheContentLengthAndFailsOnAShortBody() throws Exception {
		InputStream in = bytes("HTTP/1.0 404 Not Found\nContent-Length: 10\n\n12345");
		HttpResponse response = new HttpResponse(in);
		assertEquals(404, response.getStatusCode());
		assertEquals(10, response.getContentLength());
		assertThrows(IOException.class, () -> response.readBody(in, new ByteArrayOutputStream(), true));
	}

	@Test
	void withoutLengthAResponseBodyRunsToTheEndOfTheStream() throws Exception {
		InputStream in = bytes("HTTP/1.1 200 OK\r\nConnection: close\r\n\r\nall the rest");
		HttpResponse response = new HttpResponse(in);
		assertTrue(response.isConnectionClose());
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		response.readBody(in, body, true);
		assertEquals("all the rest", body.toString(StandardCharsets.UTF_8));
		assertArrayEquals(new String[] { "HTTP/1.1 200 OK", "Connection: close" }, response.getHeaderLines());
	}

	@Test
	void readsAuthorizationCookiesAndForwardedAddressesFromTheHeaders() throws Exception {
		HttpResponse message = new HttpResponse(bytes("HTTP/1.1 200 OK\r\n"
				+ "Authorization: Basic dXNlcjpwYXNzOndvcmQ=\r\n"
				+ "Cookie: a=1; session=\"abc\"\r\n"
				+ "X-Forwarded-For: 10.0.0.1, 10.0.0.2\r\n"
				+ "If-Modified-Since: Tue, 15 Nov 1994 08:12:31 GMT\r\n"
				+ "Host: example.org:8443\r\n\r\n"));
		assertEquals("Basic", message.getAuthType());
		assertEquals("user", message.getAuthUser());
		assertEquals("pass:word", message.getAuthPassword());
		assertNull(message.getBearerToken());
		assertEquals("abc", message.getCookieValue("session"));
		assertNull(message.getCookieValue("missing"));
		assertArrayEquals(new String[] { "10.0.0.1", "10.0.0.2" }, message.getXForwardedFor());
		assertEquals(784887151000L, message.getIfModifiedSince().getTime());
		assertEquals("example.org", message.getHost());
	}

	@Test
	void givesARedirectsLocationsAndTheSuggestedFileName() throws Exception {
		HttpResponse response = new HttpResponse(bytes("HTTP/1.1 302 Found\r\n"
				+ "Location: https://example.org/a\r\n"
				+ "location: https://example.org/b\r\n"
				+ "Content-Disposition: attachment; filename=\"report.pdf\"\r\n\r\n"));
		assertArrayEquals(new String[] { "https://example.org/a", "https://example.org/b" }, response.getHeaders("LOCATION"));
		assertNull(response.getHeaders("Proxy-Authenticate"));
		assertEquals("report.pdf", response.getSuggestedFilename());
		assertNull(response.getCharset());
		assertEquals(-1, response.getContentLength());
	}

	@Test
	void contentTypeHelpers() {
		assertEquals("multipart/form-data", HttpMessage.getBaseContentType("Multipart/Form-Data; boundary=x"));
		assertEquals("", HttpMessage.getBaseContentType(null));
		assertNull(HttpMessage.getMimeType(""));
		assertEquals("UTF-8", HttpMessage.getCharsetFromContentType("text/html; charset=\"UTF-8\""));
		assertEquals("r\u00e9sum\u00e9.pdf",
				HttpMessage.getFilenameFromContentDisposition("attachment; filename=\"x.pdf\"; filename*=UTF-8''r%C3%A9sum%C3%A9.pdf"));
		assertEquals("x.pdf", HttpMessage.getFilenameFromContentDisposition("attachment; filename=\"x.pdf\""));
	}

	@Test
	void extendedFilenameWithALanguageTag() {
		assertEquals("r\u00e9sum\u00e9.pdf", HttpMessage.getFilenameFromContentDisposition("attachment; filename*=UTF-8'en'r%C3%A9sum%C3%A9.pdf"));
	}
}
