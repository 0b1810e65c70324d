/*
 * Wraps a message, passed through StringUtil.escapeXmlUmlauts, in a bare html and body pair, and
 * optionally puts an HTTP header from HttpResponseBuilder in front of it.
 */
package welroren.secsignerext;

import java.nio.charset.StandardCharsets;

/**
 * Building response in pure HTML.
 */
class HtmlResponseBuilder extends LocalizedPages {

	private String htmlPrefix = "<html><body>";
	private String htmlSuffix = "</body></html>";

	public String buildResponse(String message, boolean htmlErrorContentType) {
		byte[] body = (htmlPrefix + StringUtil.escapeXmlUmlauts(message) + htmlSuffix).getBytes(StandardCharsets.UTF_8);
		String header = "";
		if (htmlErrorContentType) {
			// Content-Length counts UTF-8 bytes, not chars: one '€' is one char but adds three
			// bytes. Without the flag the header stays empty and only the markup is returned.
			header = new HttpResponseBuilder().mimeType("text/html").contentLength(body.length).server("SecRouter").build();
		}
		return header + new String(body, StandardCharsets.UTF_8);
	}
}
