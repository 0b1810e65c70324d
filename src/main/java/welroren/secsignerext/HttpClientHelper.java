package welroren.secsignerext;

import java.io.IOException;
import java.util.Map;

/**
 * Sends HTTP requests whose TLS connections offer only a range of TLS versions.
 */
final class HttpClientHelper {

	private HttpClientHelper() {
	}

	/**
	 * Makes a request as {@link HttpRequest#request} does, without timeouts, over TLS connections
	 * offering the versions from tlsMinVersionMinor to tlsMaxVersionMinor (the minor numbers of
	 * record version 3.x, e.g. 3 for TLS 1.2). The JDK client (useJdkUrlConnection) offers the
	 * versions of the runtime.
	 *
	 * @throws HttpStatusException when the status code is not 2xx.
	 */
	static HttpContent sendRequest(String url, String method, Map<String, String> headers, byte[] body,
			String contentType, boolean normalizeLineBreaks, boolean useJdkUrlConnection, HttpClientConfig config,
			int tlsMinVersionMinor, int tlsMaxVersionMinor, TrustValidator validator, boolean followRedirect)
			throws IOException, ServiceException {
		final String[] protocols = new TlsConfig(tlsMinVersionMinor, tlsMaxVersionMinor, null).getProtocols();
		return HttpRequest.request(url, method, headers, body, contentType, normalizeLineBreaks, useJdkUrlConnection,
				null == config ? null : config.withProtocols(protocols), 0, 0, validator, followRedirect);
	}
}
