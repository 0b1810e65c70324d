/*
 * Assembles an HTML page that redirects twice: a meta refresh goes to the target URL, and a script
 * sends the browser to a second URL after a delay. It also puts an HTTP header with the session
 * cookies in front of the page. The five localized page parts are interleaved with the generated
 * tags. The URLs are escaped for HTML or for a JavaScript string.
 */
package welroren.secsignerext;

import java.nio.charset.StandardCharsets;

/**
 * Builds HTML page for redirects.
 */
class RedirectPageBuilder extends LocalizedPages {

	/**
	 * Delay of the meta refresh. A positive value survives only calls that also carry a client
	 * error text; otherwise buildRedirectPage sets it to 0 on this instance.
	 */
	private int refreshSeconds;
	/**
	 * Delay before the script redirect, in seconds; 3 gives setTimeout a delay of 3000
	 * milliseconds.
	 */
	private int redirectDelaySeconds;

	public String buildRedirectPage(String pageName, String targetUrl, String redirectUrlAfterDelay, SessionCookie[] sessionCookies, String htmlClientError) {
		// getPage must return at least five strings, used in order as prefix, infix, two text
		// parts and suffix.
		String[] pageStrings = super.getPage(pageName);
		String prefix = pageStrings[0];
		String infix = pageStrings[1];
		String text1 = pageStrings[2];
		String text2 = pageStrings[3];		
		String suffix = pageStrings[4];
		boolean html = refreshSeconds > 0 && htmlClientError != null && !htmlClientError.isEmpty();
		StringBuilder sb = new StringBuilder();
		sb.append("<HTML>");
		sb.append(prefix);
		if (!html) {
			// The field itself is reset, so later calls on the same builder also refresh at once.
			refreshSeconds = 0;
		}
		sb.append("<meta http-equiv=\"refresh\" content=\"" + refreshSeconds + "; URL=" + escapeHtml(targetUrl) + "\">");
		sb.append(infix);
		if (html) {
			// The client error text is inserted as given, without escaping.
			sb.append(htmlClientError);
		}		
		sb.append(text1);
		sb.append(escapeHtml(targetUrl));
		sb.append(text2);
		sb.append("<script type=\"text/javascript\" language=\"JavaScript\">"
				+ "function secondRedirect() {"
				+ "window.location = \"" + escapeJs(redirectUrlAfterDelay) + "\";"
				+ "} "
				+ "window.onload = function() { setTimeout(\"secondRedirect()\"," + (redirectDelaySeconds * 1000) + "); }"
						+ "</script>");
		sb.append(suffix);		
		byte[] body = sb.toString().getBytes(StandardCharsets.UTF_8);
		// Content-Length is the page's UTF-8 byte length, and a null cookie array is passed on as
		// null.
		String header = new HttpResponseBuilder().mimeType("text/html").contentLength(body.length)
				.cookies(sessionCookies == null ? null : java.util.Arrays.asList(sessionCookies)).server("SecRouter").build();
		return header + new String(body, StandardCharsets.UTF_8);		
	}

	private static String escapeHtml(String value) {
		// String.valueOf turns null into the text 'null'. The five HTML-significant characters
		// become entities, so '<' turns into '&lt;'.
		String s = String.valueOf(value);
		StringBuilder out = new StringBuilder(s.length() + 16);
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '&': out.append("&amp;"); break;
			case '<': out.append("&lt;"); break;
			case '>': out.append("&gt;"); break;
			case '"': out.append("&quot;"); break;
			case '\'': out.append("&#39;"); break;
			default: out.append(c);
			}
		}
		return out.toString();
	}

	private static String escapeJs(String value) {
		String s = String.valueOf(value);
		StringBuilder out = new StringBuilder(s.length() + 16);
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c < 0x20 || c == '\\' || c == '"' || c == '\'' || c == '<' || c == '>' || c == '&'
					|| c == '\u2028' || c == '\u2029') {
				out.append(String.format("\\u%04x", (int) c));
			} else {
				out.append(c);
			}
		}
		return out.toString();
	}
}
