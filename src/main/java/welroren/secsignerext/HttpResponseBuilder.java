/*
 * Each setter stores one field and returns the builder, so calls chain; forContent fills the
 * content fields from an HttpContent. Nothing is written until build(), which emits the headers in
 * a fixed order and reads the fields only at that moment. Whether the connection stays open
 * depends on both the request and the content length.
 */
package welroren.secsignerext;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;

/**
 * Builds the status line and header lines of an HTTP response, ending with the empty line.
 */
public class HttpResponseBuilder {

    /**
     * Codes without a case in reasonPhrase still work; for example, 418 gives the status line
     * "HTTP/1.1 418 Status 418".
     */
    private int status = 200;
    private String server;
    private String mimeType;
    private String charset;
    private String fileName;
    /**
     * A boxed Long is used so that null can mean "no Last-Modified header". The value is in epoch
     * milliseconds, as httpDate reads it with Instant.ofEpochMilli.
     */
    private Long lastModified;
    /**
     * A value of -1 means the length is unknown. In that case build() writes no Content-Length and
     * always sends "Connection: close".
     */
    private long contentLength = -1;
    private String encoding;
    private String etag;
    private boolean cacheable;
    /**
     * A value of -1 means no Strict-Transport-Security header is sent, while 0 is still written as
     * "max-age=0".
     */
    private int hstsMaxAge = -1;
    private boolean attachment;
    /**
     * Holds the WWW-Authenticate value set through reason(). It is only written when it is not
     * blank.
     */
    private String extraLine;
    private IncomingHttpRequest request;
    private List<HttpHeader> cspHeaders = Collections.emptyList();
    private List<SessionCookie> cookies = Collections.emptyList();
    /**
     * The supplier is called on every build(), so these headers are computed at build time. A null
     * list from it is treated as empty.
     */
    private Supplier<List<HttpHeader>> extraHeaders = Collections::emptyList;

    /** A builder for sending the content: its type, length, name and modification time. */
    public static HttpResponseBuilder forContent(HttpContent content) {
        HttpResponseBuilder b = new HttpResponseBuilder();
        b.mimeType = content.getMimeType();
        b.charset = content.getCharset();
        b.fileName = content.getFileName();
        b.lastModified = content.getLastModified();
        b.contentLength = content.getLength();
        return b;
    }

    public HttpResponseBuilder status(int status) {
        this.status = status;
        return this;
    }

    public HttpResponseBuilder server(String server) {
        this.server = server;
        return this;
    }

    public HttpResponseBuilder mimeType(String mimeType) {
        this.mimeType = mimeType;
        return this;
    }

    public HttpResponseBuilder contentLength(long contentLength) {
        this.contentLength = contentLength;
        return this;
    }

    public HttpResponseBuilder encoding(String encoding) {
        this.encoding = encoding;
        return this;
    }

    public HttpResponseBuilder etag(String etag) {
        this.etag = etag;
        return this;
    }

    public HttpResponseBuilder cacheable(boolean cacheable) {
        this.cacheable = cacheable;
        return this;
    }

    public HttpResponseBuilder hsts(int maxAgeSeconds) {
        this.hstsMaxAge = maxAgeSeconds;
        return this;
    }

    /** With true, the content is offered as a download under its file name. */
    public HttpResponseBuilder withBody(boolean attachment) {
        this.attachment = attachment;
        return this;
    }

    /** The value of the WWW-Authenticate header (the authentication a 401 asks for); null for none. */
    public HttpResponseBuilder reason(String headerLine) {
        this.extraLine = headerLine;
        return this;
    }

    /** The request answered; it decides whether the connection stays open. */
    public HttpResponseBuilder request(IncomingHttpRequest request) {
        this.request = request;
        return this;
    }

    public HttpResponseBuilder cspHeaders(List<HttpHeader> cspHeaders) {
        // A null argument is replaced by an empty list, so build() can loop over these without
        // checking for null.
        this.cspHeaders = cspHeaders == null ? Collections.emptyList() : cspHeaders;
        return this;
    }

    public HttpResponseBuilder cookies(List<SessionCookie> cookies) {
        this.cookies = cookies == null ? Collections.emptyList() : cookies;
        return this;
    }

    public HttpResponseBuilder extraHeaders(Supplier<List<HttpHeader>> extraHeaders) {
        this.extraHeaders = extraHeaders;
        return this;
    }

    public boolean isFile() {
        return fileName != null;
    }

    public String getFileName() {
        return fileName;
    }

    public String getMimeType() {
        // When no type is set, MimeUtil.DEFAULT_TYPE is used instead, so build() always has a
        // Content-Type to write.
        return mimeType == null ? MimeUtil.DEFAULT_TYPE : mimeType;
    }

    public long getContentLength() {
        return contentLength;
    }

    /** The modification time as an HTTP date, or null. */
    public String getLastModified() {
        return lastModified == null ? null : httpDate(lastModified.longValue());
    }

    private static String httpDate(long millis) {
        // Dates are always formatted in UTC; for example, 0 becomes "Thu, 1 Jan 1970 00:00:00
        // GMT".
        return DateTimeFormatter.RFC_1123_DATE_TIME.format(Instant.ofEpochMilli(millis).atOffset(ZoneOffset.UTC));
    }

    private static String reasonPhrase(int status) {
        switch (status) {
            case 200: return "OK";
            case 201: return "Created";
            case 204: return "No Content";
            case 301: return "Moved Permanently";
            case 302: return "Found";
            case 303: return "See Other";
            case 304: return "Not Modified";
            case 307: return "Temporary Redirect";
            case 400: return "Bad Request";
            case 401: return "Unauthorized";
            case 403: return "Forbidden";
            case 404: return "Not Found";
            case 405: return "Method Not Allowed";
            case 409: return "Conflict";
            case 413: return "Payload Too Large";
            case 429: return "Too Many Requests";
            case 500: return "Internal Server Error";
            case 503: return "Service Unavailable";
            default: return "Status " + status;
        }
    }

    private static void line(StringBuilder sb, String name, String value) {
        // Every header value passes through StringUtil.stripLineBreaks before its CRLF, while the
        // name is written as given.
        sb.append(name).append(": ").append(StringUtil.stripLineBreaks(value)).append("\r\n");
    }

    /** The status line and the header lines, ending with the empty line. */
    public String build() {
        StringBuilder sb = new StringBuilder("HTTP/1.1 ").append(status).append(' ').append(reasonPhrase(status)).append("\r\n");
        line(sb, "Date", httpDate(System.currentTimeMillis()));
        if (server != null) {
            line(sb, "Server", server);
        }
        // Responses with status 304 or 204 have no body, so they get no Content-Type.
        if (status != 304 && status != 204) {
            String type = getMimeType();
            // Only text types get a charset added. For example, "text/html" with no charset
            // becomes "text/html; charset=UTF-8", while "application/json" and "text/plain;
            // charset=ISO-8859-1" are left unchanged.
            if (type.startsWith("text/") && !type.contains("charset")) {
                type += "; charset=" + (charset == null ? "UTF-8" : charset);
            }
            line(sb, "Content-Type", type);
        }
        // This header is skipped for 304, but a 204 still gets it when a length has been set.
        if (contentLength >= 0 && status != 304) {
            line(sb, "Content-Length", Long.toString(contentLength));
        }
        if (encoding != null) {
            line(sb, "Content-Encoding", encoding);
        }
        if (attachment && fileName != null) {
            // URLEncoder turns a space into '+', which the filename* form would read as a literal
            // plus sign. Replacing it with %20 means "my file.pdf" is sent as my%20file.pdf.
            line(sb, "Content-Disposition", "attachment; filename*=UTF-8''" + URLEncoder.encode(fileName, StandardCharsets.UTF_8).replace("+", "%20"));
        }
        if (lastModified != null) {
            line(sb, "Last-Modified", getLastModified());
        }
        if (etag != null) {
            line(sb, "ETag", etag);
        }
        // A cacheable response may be stored by the client but must be revalidated before each
        // use. Any other response may not be stored at all.
        line(sb, "Cache-Control", cacheable ? "private, no-cache" : "no-store");
        line(sb, "X-Content-Type-Options", "nosniff");
        if (hstsMaxAge >= 0) {
            line(sb, "Strict-Transport-Security", "max-age=" + hstsMaxAge);
        }
        for (HttpHeader h : cspHeaders) {
            line(sb, h.getName(), h.getValue());
        }
        List<HttpHeader> extra = extraHeaders.get();
        for (HttpHeader h : extra == null ? Collections.<HttpHeader>emptyList() : extra) {
            line(sb, h.getName(), h.getValue());
        }
        for (SessionCookie c : cookies) {
            line(sb, "Set-Cookie", c.getHeaderValue());
        }
        if (extraLine != null && !extraLine.isBlank()) {
            line(sb, "WWW-Authenticate", extraLine.trim());
        }
        // For example, a keep-alive request with contentLength -1 still gets "close", because the
        // client can only find the end of the body when the connection closes. A null request
        // gives "close" as well.
        boolean keepAlive = request != null && request.isKeepAlive() && contentLength >= 0;
        line(sb, "Connection", keepAlive ? "keep-alive" : "close");
        return sb.append("\r\n").toString();
    }
}
