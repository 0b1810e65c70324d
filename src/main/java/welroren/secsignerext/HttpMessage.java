package welroren.secsignerext;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * An HTTP message as read from a stream: the start line and the header lines in
 * {@link #headerLines}, and the body, which {@link #readBody(InputStream, OutputStream, boolean)}
 * copies out of the stream. Subclasses read the start line, add it to {@link #headerLines} and then
 * call {@link #readMessage(InputStream)}.
 */
public class HttpMessage {

    /** The start line followed by the header lines, without line ends. */
    protected final List<String> headerLines = new ArrayList<>();

    /** Whether the message may have a body. */
    protected boolean hasBody;

    /** The thread that read the message, if it is a request source, e.g. the connection. */
    private final HttpRequestSource origin =
            Thread.currentThread() instanceof HttpRequestSource ? (HttpRequestSource) Thread.currentThread() : null;

    // ------------------------------------------------------------------ reading

    /**
     * Reads one line, decoded as UTF-8, without its line end (LF or CRLF).
     *
     * @return the line, or null when the stream ends before any byte
     */
    public static String readLine(InputStream in) throws IOException {
        return readLine(in, false, true);
    }

    /**
     * Reads one line up to and including its LF.
     *
     * @param keepLineEnd whether the returned line keeps its CRLF or LF
     * @param utf8 whether the bytes are decoded as UTF-8, else as ISO-8859-1 (one char a byte)
     * @return the line, or null when the stream ends before any byte
     */
    public static String readLine(InputStream in, boolean keepLineEnd, boolean utf8) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream(128);
        int b = in.read();
        if (b < 0) {
            return null;
        }
        while (b >= 0) {
            line.write(b);
            if (b == '\n') {
                break;
            }
            b = in.read();
        }
        byte[] bytes = line.toByteArray();
        int end = bytes.length;
        if (!keepLineEnd) {
            if (end > 0 && bytes[end - 1] == '\n') {
                end--;
            }
            if (end > 0 && bytes[end - 1] == '\r') {
                end--;
            }
        }
        return new String(bytes, 0, end, utf8 ? StandardCharsets.UTF_8 : StandardCharsets.ISO_8859_1);
    }

    /**
     * Reads the header lines up to the empty line that ends them, or to the end of the stream. A
     * line starting with a space or tab continues the header before it. The body stays in the
     * stream for {@link #readBody(InputStream, OutputStream, boolean)}.
     */
    public void readMessage(InputStream in) throws IOException {
        String line = readLine(in);
        while (line != null && !line.isEmpty()) {
            int last = headerLines.size() - 1;
            if ((line.startsWith(" ") || line.startsWith("\t")) && last > 0) {
                headerLines.set(last, headerLines.get(last) + " " + line.trim());
            } else {
                headerLines.add(line);
            }
            line = readLine(in);
        }
    }

    /**
     * Copies the body from the stream to out: chunked bodies are decoded, else Content-Length
     * bytes are copied. Without either, the rest of the stream is copied when untilEof is set (a
     * response ended by closing the connection), else nothing.
     *
     * @throws IOException when the stream ends before the body does
     */
    public void readBody(InputStream in, OutputStream out, boolean untilEof) throws IOException {
        if (isChunked()) {
            long size = readChunkSize(in);
            while (size > 0) {
                copy(in, out, size);
                readLine(in); // the CRLF after the chunk
                size = readChunkSize(in);
            }
            // trailer lines up to the empty line
            String trailer = readLine(in);
            while (trailer != null && !trailer.isEmpty()) {
                trailer = readLine(in);
            }
        } else if (getContentLength() >= 0) {
            copy(in, out, getContentLength());
        } else if (untilEof) {
            in.transferTo(out);
        }
        out.flush();
    }

    private static long readChunkSize(InputStream in) throws IOException {
        String line = readLine(in);
        if (line == null) {
            throw new IOException("The stream ended before the last chunk of the HTTP body.");
        }
        int ext = line.indexOf(';');
        try {
            return Long.parseLong((ext < 0 ? line : line.substring(0, ext)).trim(), 16);
        } catch (NumberFormatException e) {
            throw new IOException("Invalid chunk size line in HTTP body: '" + line + "'");
        }
    }

    private static void copy(InputStream in, OutputStream out, long length) throws IOException {
        byte[] buf = new byte[8192];
        long left = length;
        while (left > 0) {
            int n = in.read(buf, 0, (int) Math.min(buf.length, left));
            if (n < 0) {
                throw new IOException("The stream ended " + left + " bytes before the end of the HTTP body.");
            }
            out.write(buf, 0, n);
            left -= n;
        }
    }

    // ------------------------------------------------------------------ headers

    /**
     * The start line and the header lines.
     */
    public String[] getHeaderLines() {
        return headerLines.toArray(new String[0]);
    }

    /**
     * The start line and the header lines as sent, each ended by CRLF, with the empty line that
     * ends them.
     */
    public byte[] getHeaders() {
        StringBuilder sb = new StringBuilder();
        for (String line : headerLines) {
            sb.append(line).append("\r\n");
        }
        return sb.append("\r\n").toString().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * The values of all headers with this name (any case), trimmed, in their order.
     */
    private List<String> getHeaderValueList(String name) {
        List<String> values = new ArrayList<>();
        for (int i = 1; i < headerLines.size(); i++) {
            String line = headerLines.get(i);
            int colon = line.indexOf(':');
            if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase(name)) {
                values.add(line.substring(colon + 1).trim());
            }
        }
        return values;
    }

    /**
     * The value of the first header with this name (any case), trimmed, or null.
     */
    public String getHeaderValue(String name) {
        List<String> values = getHeaderValueList(name);
        return values.isEmpty() ? null : values.get(0);
    }

    private boolean hasHeader(String name) {
        return getHeaderValue(name) != null;
    }

    /**
     * The values of all headers with this name (any case), or null when there is none.
     */
    public String[] getHeaders(String name) {
        List<String> values = getHeaderValueList(name);
        return values.isEmpty() ? null : values.toArray(new String[0]);
    }

    public String getContentType() {
        return getHeaderValue("Content-Type");
    }

    /**
     * The charset of the Content-Type, or null when none is given.
     */
    public String getCharset() {
        return getCharsetFromContentType(getContentType());
    }

    /**
     * The file name the Content-Disposition header suggests, or null.
     */
    public String getSuggestedFilename() {
        return getFilenameFromContentDisposition(getHeaderValue("Content-Disposition"));
    }

    /**
     * The Content-Length, or -1 when none or no number is given.
     */
    public long getContentLength() {
        String value = getHeaderValue("Content-Length");
        try {
            return value == null ? -1 : Long.parseLong(value);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    public boolean isChunked() {
        String value = getHeaderValue("Transfer-Encoding");
        return value != null && value.toLowerCase(Locale.ROOT).contains("chunked");
    }

    public boolean isConnectionClose() {
        String value = getHeaderValue("Connection");
        return value != null && value.equalsIgnoreCase("close");
    }

    /**
     * The charset of the Content-Type, else UTF-8.
     */
    public String getCharsetName() {
        String charset = getCharsetFromContentType(getContentType());
        return charset != null ? charset : StandardCharsets.UTF_8.name();
    }

    /**
     * The SOAPAction header without quotes, else the action parameter of the Content-Type (SOAP
     * 1.2), else null.
     */
    public String getSoapAction() {
        String action = getHeaderValue("SOAPAction");
        if (action == null) {
            action = getContentTypeParameter(getContentType(), "action");
        }
        return action == null ? null : unquote(action);
    }

    public String getUserAgent() {
        return getHeaderValue("User-Agent");
    }

    /**
     * The browser a User-Agent value names, e.g. "Edge" or "Firefox", else "unknown". Tokens are
     * tested in order because browsers add the names of others: Edge and Opera send "Chrome",
     * Chrome sends "Safari".
     */
    public static String detectBrowser(String userAgent) {
        if (userAgent == null) {
            return "unknown";
        }
        String[][] tokens = {
            {"Edg/", "Edge"}, {"Edge/", "Edge"}, {"OPR/", "Opera"}, {"Opera", "Opera"},
            {"SamsungBrowser/", "Samsung Internet"}, {"Firefox/", "Firefox"}, {"FxiOS/", "Firefox"},
            {"CriOS/", "Chrome"}, {"Chrome/", "Chrome"}, {"Safari/", "Safari"},
            {"MSIE ", "Internet Explorer"}, {"Trident/", "Internet Explorer"}
        };
        for (String[] token : tokens) {
            if (userAgent.contains(token[0])) {
                return token[1];
            }
        }
        return "unknown";
    }

    public String getAccept() {
        return getHeaderValue("Accept");
    }

    public String getAcceptLanguage() {
        return getHeaderValue("Accept-Language");
    }

    /**
     * Whether the Accept-Encoding header accepts gzip.
     */
    public boolean supportsGzip() {
        String value = getHeaderValue("Accept-Encoding");
        return value != null && value.toLowerCase(Locale.ROOT).contains("gzip");
    }

    public String getReferer() {
        return getHeaderValue("Referer");
    }

    /**
     * The host name of the Host header, without port, or null.
     */
    public String getHost() {
        String host = getHeaderValue("Host");
        if (host == null) {
            return null;
        }
        int end = host.startsWith("[") ? host.indexOf(']') + 1 : host.indexOf(':');
        return end > 0 ? host.substring(0, end) : host;
    }

    /**
     * The addresses of the X-Forwarded-For headers, or null when there is none.
     */
    public String[] getXForwardedFor() {
        List<String> addresses = new ArrayList<>();
        for (String value : getHeaderValueList("X-Forwarded-For")) {
            for (String address : value.split(",")) {
                if (!address.trim().isEmpty()) {
                    addresses.add(address.trim());
                }
            }
        }
        return addresses.isEmpty() ? null : addresses.toArray(new String[0]);
    }

    public String getCsrfHeader() {
        return getHeaderValue("X-CSRF-Token");
    }

    public boolean hasIfNoneMatch() {
        return hasHeader("If-None-Match");
    }

    public String getIfNoneMatch() {
        return getHeaderValue("If-None-Match");
    }

    public boolean hasIfModifiedSince() {
        return getIfModifiedSince() != null;
    }

    /**
     * The date of the If-Modified-Since header, or null when there is none or it is no HTTP date.
     */
    public Date getIfModifiedSince() {
        String value = getHeaderValue("If-Modified-Since");
        try {
            return value == null ? null
                    : Date.from(ZonedDateTime.parse(value, DateTimeFormatter.RFC_1123_DATE_TIME).toInstant());
        } catch (DateTimeParseException e) {
            return null;
        }
    }

    /**
     * The value of the cookie with this name, or null.
     */
    public String getCookieValue(String name) {
        for (String header : getHeaderValueList("Cookie")) {
            for (String cookie : header.split(";")) {
                int eq = cookie.indexOf('=');
                if (eq > 0 && cookie.substring(0, eq).trim().equals(name)) {
                    return unquote(cookie.substring(eq + 1).trim());
                }
            }
        }
        return null;
    }

    // ------------------------------------------------------------------ authorization

    public boolean hasAuthorizationHeader() {
        return hasHeader("Authorization");
    }

    /**
     * The scheme of the Authorization header, e.g. "Basic" or "Bearer", or null.
     */
    public String getAuthType() {
        String value = getHeaderValue("Authorization");
        if (value == null) {
            return null;
        }
        int space = value.indexOf(' ');
        return space < 0 ? value : value.substring(0, space);
    }

    private String getAuthCredentials(String scheme) {
        String value = getHeaderValue("Authorization");
        if (value == null || !value.regionMatches(true, 0, scheme + " ", 0, scheme.length() + 1)) {
            return null;
        }
        return value.substring(scheme.length() + 1).trim();
    }

    /**
     * The decoded "user:password" of Basic authorization, or null.
     */
    private String getBasicCredentials() {
        String encoded = getAuthCredentials("Basic");
        if (encoded == null) {
            return null;
        }
        try {
            return new String(Base64.getDecoder().decode(encoded), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * The user of Basic authorization, or null.
     */
    public String getAuthUser() {
        String credentials = getBasicCredentials();
        if (credentials == null) {
            return null;
        }
        int colon = credentials.indexOf(':');
        return colon < 0 ? credentials : credentials.substring(0, colon);
    }

    /**
     * The password of Basic authorization, or null.
     */
    public String getAuthPassword() {
        String credentials = getBasicCredentials();
        int colon = credentials == null ? -1 : credentials.indexOf(':');
        return colon < 0 ? null : credentials.substring(colon + 1);
    }

    /**
     * The token of Bearer authorization, or null.
     */
    public String getBearerToken() {
        String token = getAuthCredentials("Bearer");
        return token == null || token.isEmpty() ? null : token;
    }

    // ------------------------------------------------------------------ origin

    /**
     * The address of the client that sent the message, when the thread that read it knows it.
     */
    public InetAddress getRemoteAddress() {
        return origin == null ? null : origin.getRemoteAddress();
    }

    public String getRequestorName() {
        return origin == null ? Thread.currentThread().getName() : origin.getRequestorName();
    }

    // ------------------------------------------------------------------ content type helpers

    /**
     * The media type of a Content-Type value in lower case, without parameters; "" for null.
     */
    public static String getBaseContentType(String contentType) {
        if (contentType == null) {
            return "";
        }
        int semi = contentType.indexOf(';');
        return (semi < 0 ? contentType : contentType.substring(0, semi)).trim().toLowerCase(Locale.ROOT);
    }

    /**
     * The media type of a Content-Type value in lower case, or null when none is given.
     */
    public static String getMimeType(String contentType) {
        String type = getBaseContentType(contentType);
        return type.isEmpty() ? null : type;
    }

    public static String getCharsetFromContentType(String contentType) {
        String charset = getContentTypeParameter(contentType, "charset");
        return charset == null ? null : unquote(charset);
    }

    /**
     * The file name of a Content-Disposition value (filename*=UTF-8''... preferred), or null.
     */
    public static String getFilenameFromContentDisposition(String disposition) {
        String extended = getContentTypeParameter(disposition, "filename*");
        if (extended != null) {
            int quote = extended.indexOf('\'');
            int end = quote < 0 ? -1 : extended.indexOf('\'', quote + 1);
            try {
                return java.net.URLDecoder.decode(end < 0 ? extended : extended.substring(end + 1),
                        quote > 0 && end >= 0 ? extended.substring(0, quote) : "UTF-8");
            } catch (java.io.UnsupportedEncodingException | IllegalArgumentException e) {
                // fall back to the plain filename parameter
            }
        }
        String name = getContentTypeParameter(disposition, "filename");
        return name == null ? null : unquote(name);
    }

    private static String getContentTypeParameter(String value, String name) {
        if (value == null) {
            return null;
        }
        for (String part : value.split(";")) {
            int eq = part.indexOf('=');
            if (eq > 0 && part.substring(0, eq).trim().equalsIgnoreCase(name)) {
                return part.substring(eq + 1).trim();
            }
        }
        return null;
    }

    private static String unquote(String s) {
        return s.length() >= 2 && s.startsWith("\"") && s.endsWith("\"") ? s.substring(1, s.length() - 1) : s;
    }
}
