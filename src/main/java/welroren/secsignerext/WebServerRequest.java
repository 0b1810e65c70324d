/*
 * Wraps one HTTP exchange on a WebServerConnection. parseRequest reads the request header from the
 * stream, resolves the org id from the Host header and decodes the path, and reads the body only
 * for POST and PATCH; dispatch then routes by method to file serving or an error answer. Answers
 * are written to the connection as raw bytes by sendContent, sendErrorMessage or redirect, and
 * each of these sets the answered flag; the text and byte helpers all end in sendContent. MIME
 * types, error page form and caching follow a response type detected lazily from the parsed path
 * and Accept header, so parseRequest must run before dispatch or any send method. Cookies, cached
 * parameters and timing are kept in fields, and hooks such as readBody, getCspPolicy and
 * getExtraHeaders can be overridden by a subclass.
 */
package welroren.secsignerext;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.jetbrains.annotations.NotNull;

/**
 * Represents an incoming HTTP request to the web server. A request object is responsible for enclosing all logic for
 * parsing and dispatching the request.
 */
public class WebServerRequest implements HttpRequestSource {
    /**
     * Fixed for the life of the request; the constructor rejects null with a NullPointerException,
     * and every response byte is written through it.
     */
    @NotNull
    private final WebServerConnection connection;
    /**
     * Set by parseRequest and null until then, so dispatch, the send methods and getResponseType
     * all need parseRequest to have run first.
     */
    protected IncomingHttpRequest request;
    /**
     * Looked up from the Host header in parseRequest and may be null; getOriginHost falls back to
     * the master org id in that case.
     */
    protected Long requestId;
    protected RequestPath requestPath;
    /**
     * -1 means not yet detected; getResponseType fills it in on first use and keeps that value
     * afterwards.
     */
    protected int responseType = -1;
    /**
     * Set only by markClosed; isClosed reports it, and getWebServer throws once it is set.
     */
    private boolean closed;
    protected long startTime;
    private final long createdTime;
    /**
     * bytesDone and bytesTotal are only read in this class, by getProgressPercent and the getters.
     */
    protected long bytesDone;
    protected long bytesTotal;
    protected String label;
    /**
     * Set by stopProcessing as a request to stop the work on this request.
     */
    protected boolean stopRequested;
    /**
     * Becomes true as soon as redirect, sendContent or sendErrorMessage starts an answer, before
     * any byte is written, so it stays true even when the write fails.
     */
    private boolean answered;

    /**
     * Cache for getParameters; null means not yet built.
     */
    protected Map<String, Object> parameters;
    /**
     * Cookies to send, grouped by cookie key; each key keeps its cookies in the order they were
     * added, and collectCookies flattens them for the header builder.
     */
    protected Map<String, List<SessionCookie>> cookies = new HashMap<>();

    public WebServerRequest(@NotNull WebServerConnection webConnection) {
        this.connection = Objects.requireNonNull(webConnection, "Cannot create webserver request. Connection is null.");
        this.createdTime = System.currentTimeMillis();
    }

    public void markClosed() {
        closed = true;
    }

    /**
     * Order matters here: the header must be parsed before the Host lookup and the path decoding,
     * and the body is read last from the same stream.
     */
    protected void parseRequest(final InputStream iStream) throws IOException, ServiceException {
        request = new IncomingHttpRequest(iStream);
        // The Host header selects the org id; an unknown host leaves it null, which getOriginHost
        // handles.
        requestId= AppUrls.getOrgIdByHostname(request.getHost());
        try {
            requestPath = new RequestPath(request);
        } catch (final IllegalArgumentException iae) {
            throw new IOException("Cannot decode path in url " + request.getPath(), iae);
        }

        // Path and User-Agent are cut to 2048 characters to keep log lines bounded.
        Logger.logSevere("HTTP requested path: " + StringUtil.truncateWithEllipsis(request.getPath(), 2048));
        Logger.logSevere("HTTP client User-Agent: " + StringUtil.truncateWithEllipsis(request.getUserAgent(), 2048));

        if (request.hasAuthorizationHeader()){
            final String authUser = request.getAuthUser();
            // With an Authorization header but no user, only the auth type is logged.
            Logger.logSevere("HTTP auth: " +request.getAuthType()+ (authUser==null?"":" for user '"+request.getAuthUser()+"'"));
        } else {
            Logger.logSevere("HTTP no auth in header");
        }
        readBody(request, iStream);
        // Header and parameter logging is skipped unless the server config enables request
        // logging.
        if (RequestContext.current().getServerConfig().isLogRequests()) {
            logHeaders();
            logParameters();
        }
    }

    /**
     * Writes every parameter name with its value at notice level, values as they are.
     */
    private final void logParameters() {
        Logger.logNotice("Request parameters (begin):");
        for (final String param : request.getParamNames()) {
            final Object value = request.getParam(param);
            Logger.logNotice(param + ": " + value);
        }

        Logger.logNotice("Request parameters (end)");
    }

    private final void logHeaders() {
        // Only the header lines of POST requests are logged; other methods return at once.
        if (!request.isPost()) {
            return;
        }

        Logger.logNotice("Request header lines (begin):");
        final String[] headers = request.getHeaderLines();
        for (final String header : headers) {
            Logger.logNotice(header);
        }
        Logger.logNotice("Request header lines (end)");
    }

    /**
     * Nothing is read from the stream here for methods other than POST and PATCH, PUT included; a
     * subclass can override this to read more.
     */
    protected void readBody(final IncomingHttpRequest request, final InputStream iStream) throws IOException, ServiceException {
        if (request.isPost() || request.isPatch()) {
            request.readPostBody(iStream);
        }
    }

    public IncomingHttpRequest getRequest() {
        return request;
    }

    /**
     * Builds a new MobileUserAgent from the User-Agent header on every call, so it needs a parsed
     * request.
     */
    public MobileUserAgent getClientInfo() {
        return new MobileUserAgent(getRequest().getUserAgent());
    }

    public RequestPath getRequestPath() {
        return requestPath;
    }

    @NotNull
    protected Map<String, Object> getParameters(){
        // Built once and cached: when the request has a JSON body its toMap result is used,
        // otherwise the map from getParamsWithPrefix with a null prefix. Every later call returns
        // the same map object, so a caller's change to it is seen by all later callers.
        if (parameters!=null) {
            return parameters;
        }

        final IncomingHttpRequest request = getRequest();
        final JsonObject json = request.getJsonBody();
        if (json!=null) {
            parameters = json.toMap();
        }
        else {
            parameters = request.getParamsWithPrefix(null);
        }
        return parameters;
    }

    /**
     * Joins the hex of the file name's hash code, the last-modified time when known, and the
     * content length; e.g. a name hashing to 255, modified at 4096 and 16 bytes long gives
     * "ff-1000-10". Returns null when there is no file name, which isCacheable rules out before
     * sendContent calls this.
     */
    private static String buildEtag(final HttpContent content) {
        if (content.getFileName() == null) {
            return null;
        }

        final String name = Long.toHexString(Math.abs(content.getFileName().hashCode()));

        final Long lastModified = content.getLastModified();

        if (null != lastModified) {
            return name + "-" + Long.toHexString(lastModified) + "-" + Long.toHexString(content.getLength());
        }

        return name + "-" + Long.toHexString(content.getLength());
    }

    /**
     * Takes X-Forwarded-For into account only when the server config trusts that header.
     */
    protected InetAddress getClientAddress() {
        return resolveClientAddress(true);
    }

    /**
     * With checkXForward false the header is read whatever the server config says; with true, an
     * untrusting config returns the socket's remote address at once.
     */
    protected InetAddress resolveClientAddress(final boolean checkXForward) {

        if (checkXForward && !RequestContext.current().getServerConfig().isTrustXForwardedFor()) {
            Logger.logSevere("A possible X-Forwarded-For header in the webserver request will be ignored.");
            return getRemoteAddress();
        }

        final String[] addresses = getRequest().getXForwardedFor();
        // Without the header, the socket's remote address is used.
        if (addresses == null || addresses.length < 1) {
            return getRemoteAddress();
        }

        Logger.logSevere("Request contains X-Forwarded-For header: " + Arrays.toString(addresses));

        // A header naming more than one address, as a chain of proxies would, is not used at all.
        if (addresses.length > 1) {
            Logger.logWarning("The HTTP request contains an X-Forwarded-For header with more than one address.");
            return getRemoteAddress();
        }

        String value = addresses[0];
        final int close = value.indexOf(']');
        // A bracketed IPv6 literal keeps everything up to and including ']', so "[::1]:8443"
        // becomes "[::1]".
        if (0 < close) {
            value = value.substring(0, close + 1);
        } else {
            final int colon = value.indexOf(':');
            if (0 < colon && colon == value.lastIndexOf(':')) {
                value = value.substring(0, colon);
            }
        }
        try {
            // InetAddress.getByName parses a literal address directly but performs a DNS lookup
            // when the value is a host name.
            return InetAddress.getByName(value);
        } catch (final UnknownHostException ue) {
            Logger.logWarning(
                    "The HTTP request contains an X-Forwarded-For header with an invalid address '" + addresses[0] + "': " + ue.getMessage());
            Logger.logStackTrace(ue);
            Logger.logSevere("X-Forwarded-For header not read from request. Using client address.");
            return getRemoteAddress();
        }
    }

    /**
     * Returns null, with a warning, when no connection is available.
     */
    public InetAddress getRemoteAddress() {
        final WebServerConnection conn = getConnection();
        if (conn == null) {
            Logger.logWarning("Underlying webserver connection was already closed. Cannot get client address.");
            return null;
        }
        return conn.getRemoteAddress();
    }

    protected InetAddress getLocalAddress() {
        final WebServerConnection conn = getConnection();
        if (conn == null) {
            Logger.logWarning("Underlying webserver connection was already closed. Cannot get local address.");
            return null;
        }
        return conn.getLocalAddress();
    }


    /**
     * Routes a parsed request by method; a path ending in '/' names a directory and is refused
     * with 403 before the method is looked at.
     */
    protected void dispatch() {

        final String requestedFile = requestPath.getPath();

        if (requestedFile.endsWith("/")) {
            Logger.logInfo("Requested file '" + requestedFile + "' is a path which cannot be requested directly.");
            sendError(403, requestedFile, false);
            return;
        }

        // The codes are those of IncomingHttpRequest: GET (1), POST (3), PUT (4) and PATCH (7). Every
        // other code, including HEAD (2), gets a 400.
        switch (request.getMethodCode()) {
            case 1:
                // GET serves files but refuses scripts; POST, PUT and PATCH go through
                // serveScriptOrFile, which applies the same script check.
                serveStaticFile(requestedFile);
                break;

            case 3:
                serveResource(requestedFile);
                break;

            case 4:
            case 7:
                serveScriptOrFile(requestedFile);
                break;

            default:
                Logger.logError("BAD_REQUEST 400");
                sendError(400, "bad request: 400", true);
                break;
        }
    }

    /**
     * Script paths, as FileNameUtils judges them, get 403; any other path is served as a file.
     */
    protected void serveScriptOrFile(String requestedFile) {
        if (FileNameUtils.isScript(requestedFile)) {
            sendError(403,
                    "requesting scripts are not allowed.", true);

        } else {
            serveFile(requestedFile);
        }
    }

    /**
     * Writes a complete redirect answer directly on the connection and then closes it. 301, 303
     * and 307 get their own status line; any other value, 308 included, is sent as 302 Found.
     */
    public void redirect(final String url, final int redirectStatusCode,
                         final List<SessionCookie> cookies) {
        final String statusMessage;
        switch (redirectStatusCode) {
            case 301:
                statusMessage = "HTTP/1.1 301 Moved Permanently";
                break;

            case 307:
                statusMessage = "HTTP/1.1 307 Temporary Redirect";
                break;

            case 303:
                statusMessage = "HTTP/1.1 303 See Other";
                break;

            default:
                statusMessage = "HTTP/1.1 302 Found";
        }

        Logger.logSevere("Web server redirects to '" + url +"' with " + statusMessage);
        answered = true;

        // The body is encoded once up front so that Content-Length below is its exact byte count
        // in the same charset used for the header.
        final byte[] bodyBytes = ("<html><head></head><body>" + statusMessage + "</body></html>").getBytes(getCharset());


        final StringBuilder b = new StringBuilder(statusMessage);
        b.append("\r\n");
        if (getWebServer()!=null) {
            b.append("Server: ");
            // Values placed in header lines are stripped of line breaks so that none of them can
            // end a header line early or add a header of its own.
            b.append(StringUtil.stripLineBreaks(getWebServer().getServerName()));
        }
        else {
            Logger.logSevere("WebServerRequest.getWebServer() returned null");
        }
        b.append("\r\n");

        if (CollectionUtils.isNotEmpty(cookies)) {
            for(final SessionCookie cookie:cookies){
                b.append("Set-Cookie:").append(StringUtil.stripLineBreaks(cookie.getHeaderValue()));
                b.append("\r\n");
                // Each cookie gets its own Set-Cookie line.
                Logger.logSevere((cookie.isDeleting()?"Deleting":"Setting")+" cookie: "+cookie.getHeaderValue());
            }
        }

        b.append("Location: ");
        b.append(StringUtil.stripLineBreaks(url));
        b.append("\r\n");

        b.append("Content-Type: ").append("text/html");
        b.append("\r\n");
        b.append("Content-Length: ")
                .append(bodyBytes.length);
        b.append("\r\n\r\n"); // empty line finishes header fields

        final String headerLines = b.toString();

        try {
            // The connection is closed afterwards in every case, even when a write failed, so a
            // redirect never keeps the connection alive.
            connection.write(headerLines.getBytes(getCharset()), false);
            connection.write(bodyBytes);
        } catch (final IOException e) {
            Logger.logStackTraceWithMessage(e, "Could not send redirect to "
                    + "'" + url + "'");
        }

        connection.close();
    }

    protected void serveStaticFile(final String url) {
        if (FileNameUtils.isScript(url)) {
            sendError(403,
                    "requesting scripts are not allowed.", true);
            return;
        }

        serveFile(url);
    }

    protected void serveResource(final String url) {
        serveScriptOrFile(url);
    }

    /**
     * Loads the file for this request's org and sends it as a conditional 200, so ETag and
     * If-Modified-Since checks apply. Any exception while loading, whatever its cause, is answered
     * with 404 and a false return.
     */
    protected boolean serveFile(final String url) {
        try {

            final HttpContent content = WebServer.loadHttpFile(url, requestId,true);
            sendContent(200, content, true, false);

            return true;
        } catch (final Exception e) {
            Logger.logWarning("Could not load file '"+url+"' requested by HTTP client: "+e.getMessage());
            sendError(404, "file/resource '" + url + "' could not be found.", false);
        }

        return false;
    }


    /**
     * Sends generated content as an unconditional 200, with the body flag false for mobile
     * clients. The content is released only after sendContent returns, so a caller must not
     * release it beforehand.
     */
    protected void sendResponse(final HttpContent content) {
        sendContent(200, content, false, !getRequest().isMobileClient());

        // we only release the content when the response was sent.
        content.release();
    }

    protected void sendText(final StringBuilder sb) {
        sendTextStatus(200, sb);
    }

    /**
     * A null builder sends an empty body with the given status; otherwise the text is encoded in
     * UTF-8.
     */
    protected void sendTextStatus(final int httpStatus, final StringBuilder sb) {
        final byte[] bytes;
        if (sb == null) {
            bytes = new byte[0];
        }
        else {
            bytes = sb.toString().getBytes(getCharset());
        }
        sendBytes(httpStatus, bytes);
    }

    protected void sendHtml(final String html) {
        sendString(200, html);
    }

    /**
     * Same as sendTextStatus for a String: null gives an empty body.
     */
    protected void sendString(final int httpStatus, final String str) {
        final byte[] bytes;
        if (str == null) {
            bytes = new byte[0];
        }
        else {
            bytes = str.getBytes(getCharset());
        }
        sendBytes(httpStatus, bytes);
    }

    /**
     * Wraps raw bytes in HttpContent and picks the MIME type from the response type; the first
     * matching check wins. A SAML metadata path only gets its own type when the response type is
     * none of XML, JSON or plain text, so such a path requested with Accept: application/json is
     * sent as application/json.
     */
    protected void sendBytes(final int httpStatus, final byte[] bytes) {
        final boolean conditional = false;
        final boolean includeBody = false;

        final boolean isXml = isXml();
        final boolean isJson = isJson();
        final boolean isPlain = isPlainText();
        final boolean isSamlMetaData = requestPath.isSamlMetaData();
        final boolean isGzip = isGzip();
        final boolean isSerialized = isSerialized();
        final boolean isSoap = isSoap();

        final HttpContent content = new HttpContent(bytes, null, null);
        if (isXml) {
            // For XML the exact type is derived from the Accept header by MimeUtil.
            content.setMimeType(MimeUtil.fromAccept(getRequest().getAccept()));
        }
        else if (isJson) {
            content.setMimeType("application/json");
        }
        else if (isPlain) {
            content.setMimeType("text/plain");
        }
        else if (isSamlMetaData) {
            content.setMimeType("application/samlmetadata+xml");
        }
        else if (isGzip) {
            content.setMimeType("application/gzip;secsignmobile=v1");
        }
        else if (isSerialized) {
            content.setMimeType("application/java-serialized-object");
        }
        else if (isSoap) {
            content.setMimeType("application/soap+xml");
        }
        else {
            content.setMimeType("text/html");
        }

        sendContent(httpStatus, content, conditional, includeBody);
    }

    /**
     * Builds the header from the content, may answer 304 for cacheable content, may gzip in-memory
     * bytes, then writes header and body to the connection's output stream.
     */
    protected void sendContent(final int httpStatus, final HttpContent content, final boolean conditional,
                               final boolean includeBody) {
        answered = true;
        // answered is already set at this point, so a request whose output was shut down still
        // counts as answered though nothing is written.
        if (getConnection().isOutputShutdown()) {
            Logger.logSevere("The output of the connection was already shut down. Cannot send any content.");
            return;
        }

        // getExtraHeaders is handed over as a method reference rather than its result, so a
        // subclass override supplies the headers when the builder asks for them.
        final HttpResponseBuilder headerBuilder = HttpResponseBuilder.forContent(content) //
                .status(httpStatus) //
                .server(getServerName()) //
                .cspHeaders(getCspHeaders()) //
                .cookies(getCookies()) //
                .extraHeaders(this::getExtraHeaders) //
                .request(getRequest());

        final ServerConfig serverConfig = RequestContext.current().getServerConfig();
        // A negative max-age in the config means no HSTS header; zero or more adds it.
        if (serverConfig.getHstsMaxAgeSeconds() >= 0) {
            headerBuilder.hsts(serverConfig.getHstsMaxAgeSeconds());
        }

        if (!headerBuilder.isFile()) {
            Logger.logSevere("Sending data to HTTP client as MIME type " + headerBuilder.getMimeType());
        }
        else {
            Logger.logSevere(
                    "Sending file '" + headerBuilder.getFileName() + "' to HTTP client as MIME type " + headerBuilder.getMimeType());
        }
        try {
            // Only conditional sends of cacheable content get an ETag and a chance at 304.
            // If-None-Match is checked first and, when present, alone decides, so
            // If-Modified-Since is ignored even when the ETag did not match.
            if (conditional && isCacheable(content, headerBuilder)) {
                final String etag = buildEtag(content);
                headerBuilder //
                        .etag(etag) //
                        .cacheable(true);

                // Check if the client supports etag and check it if the content is cacheable
                if (getRequest().hasIfNoneMatch()) {
                    // etag is not null here because isCacheable already required a file name.
                    if (etag.equals(getRequest().getIfNoneMatch())) {
                        final String header = headerBuilder //
                                .status(304) //
                                .build();
                        Logger.logSevere("Sending 304 'not modified' for '" + headerBuilder.getFileName() + "' with ETag '" + etag + "'.");
                        // A 304 answer is the header alone; the method returns without writing a
                        // body.
                        writeRaw(header);
                        return;
                    }
                }
                else if (getRequest().hasIfModifiedSince()) {
                    if (content.getLastModified() != null) {

                        final Date cd = new Date(content.getLastModified());

                        // Not modified when the content's time is at or before the client's date;
                        // e.g. content at 5000 ms against If-Modified-Since 5000 ms gives 304,
                        // while 5001 ms sends the full body.
                        if (cd.compareTo(getRequest().getIfModifiedSince()) <= 0) {
                            final String header = headerBuilder //
                                    .status(304) //
                                    .build();
                            Logger.logSevere(
                                    "Sending 304 'not modified' for '" + headerBuilder.getFileName() + "' with Last-Modified-Scince '" + headerBuilder.getLastModified() + "'.");
                            writeRaw(header);
                            return;
                        }
                    }
                }
            }

            byte[] bytes = content.getBytes();
            // Gzip is used only when the client supports it and the content is held in memory and
            // not marked zipped.
            boolean doGzip = getRequest().supportsGzip();

            if (content instanceof StreamedFile) {
                doGzip = false;
            }
            else if (content instanceof DownloadableFile) {
                doGzip = false;
            }
            else if (content.isZipped()) {
                doGzip = false;
            }

            if (content.isZipped()) {
                // Zipped output has no length known beforehand, so the length is set to -1, and
                // the check at the end then closes the connection after the body.
                headerBuilder.contentLength(-1);
            }

            if (doGzip) {
                final ByteArrayOutputStream bos = new ByteArrayOutputStream();
                // On any gzip failure the original bytes and header are kept, since encoding and
                // length are only set after compression succeeded.
                try {
                    // Stream for gzip
                    final GZIPOutputStream gzos = new GZIPOutputStream(bos);
                    gzos.write(bytes);
                    gzos.close();
                    bytes = bos.toByteArray();
                    headerBuilder.encoding("gzip").contentLength(bytes.length);
                } catch (final Exception e) {
                    Logger.logWarning("Could not gzip " +
                                      "the file " + headerBuilder.getFileName() + " for the HTTP response: " + e.getMessage());
                    Logger.logStackTrace(e);
                }
            }

            final String header = headerBuilder.withBody(includeBody).build();

            final long startTime = System.currentTimeMillis();
            final OutputStream os = connection.getOutputStream();

            // The header is always encoded as ISO-8859-1 here, while writeRaw and the error and
            // redirect paths use UTF-8.
            os.write(header.getBytes(StandardCharsets.ISO_8859_1));

            // Body bytes are written for every method but HEAD, whose answer is the header only.
            if(!isHead()) {
                if (content instanceof DownloadableFile) {
                    // The source stream is closed in the finally block whether or not the copy
                    // succeeds.
                    final InputStream is = ((DownloadableFile) content).getStream();
                    long finalFileSize;

                    try {
                        if (content.isZipped()) {
                            // The zip stream wraps the socket stream directly, so closing it below
                            // also closes the socket output; the copy is capped at
                            // content.getLength() bytes.
                            final ZipOutputStream zipOut = new ZipOutputStream(os);
                            zipOut.setLevel(1); // fastest compression level

                            final ZipEntry ze = new ZipEntry(content.getFileName());
                            zipOut.putNextEntry(ze);

                            finalFileSize = StreamUtil.copy(is, zipOut, content.getLength());

                            zipOut.closeEntry();
                            zipOut.flush();
                            zipOut.close();

                        }
                        else {
                            // Unzipped downloads are copied up to the length announced in the
                            // header.
                            finalFileSize = StreamUtil.copy(is, os, headerBuilder.getContentLength());
                        }
                    } finally {
                        is.close();
                    }
                    final long duration = System.currentTimeMillis() - startTime;

                    Logger.logSevere("Streamed a file of " + finalFileSize + " bytes to the client during the HTTP download  in " + duration + "ms.");
                }
                else if (content instanceof StreamedFile) {
                    ((StreamedFile) content).accept(os, true);

                    final long duration = System.currentTimeMillis() - startTime;
                    Logger.logSevere("Sent bytes directly written to outputstream to the client in " + duration + "ms.");
                }
                else {
                    if (content.isZipped()) {
                        // In-memory zipped content is packed into a buffer and written in one
                        // piece; the socket stream stays open because only the buffer's zip stream
                        // is closed.
                        final ByteArrayOutputStream bos = new ByteArrayOutputStream();
                        final ZipOutputStream zipOut = new ZipOutputStream(bos);

                        final ZipEntry ze = new ZipEntry(content.getFileName());
                        zipOut.putNextEntry(ze);

                        zipOut.write(bytes);

                        zipOut.closeEntry();
                        zipOut.flush();
                        zipOut.close();

                        os.write(bos.toByteArray());

                    } else {
                        os.write(bytes);
                    }


                    final long duration = System.currentTimeMillis() - startTime;

                    // bytes.length is the gzipped size when gzip was applied; for zipped content
                    // it is the size before zipping.
                    Logger.logSevere("Sent " + bytes.length + " bytes to the client in " + duration + "ms.");
                }
            }

            // Zipped downloads are not flushed because closing their zip stream already closed the
            // socket output, where a flush would fail; StreamedFile content is likewise left
            // unflushed.
            if (content instanceof StreamedFile || (content instanceof DownloadableFile && content.isZipped())) {
                // no explicit flush for these content types
            }
            else {
                os.flush();
            }

            Logger.logTrace("HTTP response content written into the socket stream completely.");

            final long fileSize = headerBuilder.getContentLength();
            // A negative length leaves the client no other end marker for the body, so the
            // connection is closed.
            if (fileSize < 0) {
                connection.close();
            }


        } catch (final Exception e) {
            // Every failure while writing is handed to logSendFailure and not rethrown, so callers
            // cannot tell a failed send from a good one.
            WebServerConnection.logSendFailure(e);
        }
    }

    /**
     * Returns null without a web server; getWebServer throws IllegalStateException once the
     * request is closed.
     */
    private final String getServerName() {
        final WebServer webServer = getWebServer();
        if (webServer == null) {
            return null;
        }

        return webServer.getServerName();
    }

    /**
     * Encodes with getCharset, which is UTF-8.
     */
    private final void writeRaw(final String text) throws IOException {
        connection.write(text.getBytes(getCharset()));
    }

    /**
     * Downloads, content without a file name and JSON are never cacheable, nor are jar, jnlp and
     * properties files; CSS is uncached only for mobile clients. E.g. style.css is cacheable for a
     * desktop browser but not for a mobile client.
     */
    private final boolean isCacheable(final HttpContent content, final HttpResponseBuilder headerBuilder) {
        if ((content instanceof DownloadableFile) || content.getFileName() == null) {
            return false;
        }

        if(headerBuilder.getMimeType().equalsIgnoreCase("application/json")){
            return false;
        }
        else{
            final String fileExtension = FileNameUtils.extension(content.getFileName());

            if("css".equalsIgnoreCase(fileExtension) && getRequest().isMobileClient()){
                return false;
            }
            else if ("jar".equalsIgnoreCase(fileExtension)
                     || "jnlp".equalsIgnoreCase(fileExtension)
                     || "properties".equalsIgnoreCase(fileExtension)) {
                return false;
            }

            return true;
        }
    }


    /**
     * default-src 'none' blocks every kind of source not named below; several directives are added
     * by name and then with an extra source such as 'unsafe-inline' or data:. An override changes
     * the policy for every content and error response.
     */
    protected CspPolicy getCspPolicy() {
        return new CspPolicy() //
                .add("default-src", "'none'") //
                .add("script-src") //
                .add("script-src", "'unsafe-inline'") //
                .add("object-src") //
                .add("object-src", "data:") //
                .add("style-src") //
                .add("style-src", "'unsafe-inline'") //
                .add("img-src") //
                .add("img-src", "data:") //
                .add("frame-src") //
                .add("form-action") //
                .add("media-src") //
                .add("media-src", "data:") //
                .add("font-src") //
                .add("font-src", "data:") //
                .add("connect-src");
    }

    /**
     * Builds a new header list from getCspPolicy on each call.
     */
    protected List<HttpHeader> getCspHeaders() {
        return getCspPolicy().build();
    }

    protected List<HttpHeader> getExtraHeaders() {
        return Collections.emptyList();
    }

    @NotNull
    protected List<SessionCookie> getCookies() {
        return collectCookies();
    }

    /**
     * Returns an empty list when nothing was added, otherwise a new flattened list. Order within
     * one key follows insertion, while the order across keys follows the HashMap and is
     * unspecified.
     */
    @NotNull
    protected List<SessionCookie> collectCookies(){
        if (cookies.isEmpty()) {
            return Collections.emptyList();
        }

        return cookies.values().stream().flatMap(Collection::stream).collect(Collectors.toList());
    }

    /**
     * Registers a cookie to be sent with the response of this request. Cookies are grouped by their key.
     *
     * @param cookie the {@link SessionCookie} to add; {@code null} is ignored
     */
    public void addCookie(final SessionCookie cookie) {
        if (cookie == null) {
            return;
        }

        // A second cookie with the same key is added after the first, not in place of it, so both
        // are sent.
        cookies.computeIfAbsent(cookie.getKey(), k -> new LinkedList<>()) //
                .add(cookie);
    }

    public boolean isClosed() {
        // True after markClosed; the null check on the connection covers a null field.
        return closed || connection == null;
    }

    /** Whether an answer (content, error or redirect) was sent for the request. */
    public boolean isAnswered() {
        return answered;
    }

    /**
     * Uses the connection id, or the current thread's name when there is no connection.
     */
    public String getConnectionName() {
        final WebServerConnection conn = getConnection();
        if (conn == null) {
            return Thread.currentThread().getName();
        }
        return conn.getConnectionId();
    }

    @Override
    public String getRequestorName() {
        return getConnectionName();
    }

    /**
     * Throws IllegalStateException once the request is closed rather than returning null.
     */
    protected WebServer getWebServer() {
        if (isClosed()) {
            throw new IllegalStateException(
                    "Cannot access webserver. Underlying webserver connection already lost due to closed request.");
        }
        return connection.getWebServer();
    }

    @NotNull
    public WebServerConnection getConnection() {
        return connection;
    }

    /**
     * Whether a {@link IncomingHttpRequest} is already assigned and marked as keep-alive.
     */
    public boolean isRequestReady() {
        // False before parseRequest and for requests that are not keep-alive.
        return this.request != null && this.request.isKeepAlive();
    }

    /**
     * UTF-8 for text bodies, raw writes and redirect headers.
     */
    private static final Charset charset = StandardCharsets.UTF_8;

    public static Charset getCharset() {
        return charset;
    }

    /**
     * Priority is a "lang" header, then Accept-Language, then the server config's language, then
     * "en". The choice is lowercased and cut to two letters; e.g. "de-DE,de;q=0.9" gives "de".
     */
    public String getLanguageCode() {

        final String defLang = RequestContext.current().getServerConfig().getLanguage();
        String lang = StringUtil.isNullOrEmpty(defLang) ? "en" : defLang;
        String langPriority = null;
        if (request != null) {
            langPriority = request.getHeaderValue("lang");
            if (StringUtil.isNullOrEmpty(langPriority)) {
                langPriority = request.getAcceptLanguage();
            }
        }
        if (!StringUtil.isNullOrEmpty(langPriority)) {
            lang = langPriority;
        }

        lang = StringUtil.toLowerCaseSafe(lang);

        // only use two letters, not the whole locale
        if (StringUtil.lengthOf(lang) > 2) {
            lang = lang.substring(0, 2);
        }

        return lang;
    }

    /**
     * Locale.forLanguageTag("de") gives German; an empty code or any exception gives English.
     */
    public Locale getLocale() {
        try {
            final String lang = getLanguageCode();
            if (lang == null || lang.isEmpty()) {
                return Locale.ENGLISH;
            }
            return Locale.forLanguageTag(lang);
        } catch (final Exception ignore) {
            return Locale.ENGLISH;
        }
    }

    /**
     * Lazily determines the response type from the request path and the Accept header.<br>
     * <br>
     * Important: this method must be called after the HTTP request was parsed. Thus it should never be called during
     * constructor execution.
     */
    public int getResponseType() {
        // Detection runs on the first call only; later calls return the stored value.
        if (responseType == -1) {
            detectResponseType();
        }
        return responseType;
    }

    protected void detectResponseType() {

        // 0 = HTML, 1 = JSON, 2 = XML, 4 = SOAP, 5 = plain text, 6 = gzip, 7 = serialized Java object
        this.responseType = requestPath.isRestPath() ? //
                1 : //
                0;

        final String accept = this.request.getAccept();
        if (accept != null) {
            if (accept.equals("application/json") || accept.equals("text/javascript")) {
                this.responseType = 1;
            } else if (accept.equals("application/xml") || accept.equals("text/xml")) {
                this.responseType = 2;
            } else if (accept.equals("application/soap+xml")) {
                this.responseType = 4;
            } else if (accept.equals("text/html")) {
                this.responseType = 0;
            } else if (accept.equals("application/java-serialized-object")) {
                this.responseType = 7;
            } else if (accept.replace(" ", "").equals("application/gzip;secsignmobile=v1")) {
                this.responseType = 6;
            }
        }
    }

    /**
     * Each type check triggers detection on first use, so it needs a parsed request and path.
     */
    public boolean isHtml() {
        return getResponseType() == 0;
    }

    public boolean isXml() {
        return getResponseType() == 2;
    }

    public boolean isJson() {
        return getResponseType() == 1;
    }

    public boolean isPlainText() {
        return getResponseType() == 5;
    }

    public boolean isGzip() {
        return getResponseType() == 6;
    }

    public boolean isSerialized() {
        return getResponseType() == 7;
    }

    public boolean isSoap() {
        return getResponseType() == 4;
    }

    /**
     * These compare the request's method code with the codes listed in dispatch.
     */
    protected boolean isPost() {
        return getRequest().getMethodCode() == 3;
    }

    protected boolean isPatch() {
        return getRequest().getMethodCode() == 7;
    }

    protected boolean isGet() {
        return getRequest().getMethodCode() == 1;
    }
    protected boolean isHead() {
        return getRequest().getMethodCode() == 2;
    }

    protected boolean isPutOrPatch() {
        return getRequest().getMethodCode() == 4 || getRequest().getMethodCode() == 7;
    }

    protected boolean isDelete(){
        return getRequest().getMethodCode() == 5;
    }

    /** GET or HEAD. */
    protected boolean isReadRequest() {
        return isGet() || isHead();
    }

    /** POST, PUT or PATCH. */
    protected boolean isUpdateRequest() {
        return isPost() || isPutOrPatch();
    }

    protected boolean isDeleteRequest() {
        return isDelete();
    }

    /** OPTIONS: asks what the resource allows rather than acting on it. */
    protected boolean isDeleteAllowedRequest() {
        return getRequest().getMethodCode() == 6;
    }

    /**
     * The subject is HTML-escaped, and null shows as "null". Codes without their own page get the
     * 500 page; e.g. 409 gets the Internal Server Error page while the status line still says 409.
     */
    private final String buildErrorPage(final int httpCode, final String subject) {
        final String subjectText = subject != null ? StringUtil.escapeHtml(subject) : "null";

        switch (httpCode) {
            case 400:
                return "<HTML><BODY><BR><H1>Bad Request HTTP/1.1 400"
                        + "</H1><br/>The server could not understand this request.<P class='errormsg'>" + subjectText + "<P></BODY></HTML>";

            case 401:
                return "<HTML><BODY><BR><H1>Unauthorized HTTP/1.1 401</H1><br/>Access is not allowed.<P class='errormsg'>"
                        + subjectText + "<P></BODY></HTML>";

            case 403:
                return "<HTML><BODY><BR><H1>Forbidden HTTP/1.1 403</H1><br/>Access is not allowed.<P class='errormsg'>"
                        + subjectText + "<P></BODY></HTML>";

            case 404:
                return "<HTML><BODY><BR><H1>Not Found HTTP/1.1 404</H1><br/>The server could not find this file or directory.<P class='errormsg'>"
                        + subjectText + "<P></BODY></HTML>";

            case 405:
                return "<HTML><BODY><BR><H1>Bad Method HTTP/1.1 405</H1><br/>The server could not understand this request.<P class='errormsg'>" + subjectText + "<P></BODY></HTML>";

            default:
                return "<HTML><BODY><BR><H1>Internal Server Error HTTP/1.1 500"
                        + "</H1><br/>Can't execute request.<P class='errormsg'>" + subjectText + "<P></BODY></HTML>";
        }
    }

    /**
     * Displays an error message to the client through an HTTP error
     *
     * @param httpStatusCode    HTTP status code to display to the client
     * @param text              message to display to the client
     * @param considerAsWarning whether to treat this as a warning
     */
    protected void sendError(final int httpStatusCode, final String text,
                             final boolean considerAsWarning) {

        // The log line adds the status and the client address, which honors X-Forwarded-For only
        // when the config trusts it.
        final String text2 = text + " (sending status '" + httpStatusCode + "' to client "
                + getClientAddress() + ")";

        // considerAsWarning true logs at error level, false at warning level.
        if (considerAsWarning) {
            Logger.logError(text2);
        } else {
            Logger.logWarning(text2);
        }

        try {
            // No extra header line is passed; any failure while sending is logged and swallowed.
            sendErrorMessage(httpStatusCode, text, null);
        } catch (final Exception e) {
            Logger.logStackTraceWithMessage(e,
                    "Web server connection request process error failed");
        }
    }

    /**
     * Sends a 404 logged at warning level.
     */
    protected void sendNotFound(String file){
        sendError(404, "resource '" + file + "' does not exist", false);
    }

    /**
     * Displays an error message to the client through an HTTP error.
     *
     * @param httpStatusCode           HTTP status code to display to the client
     * @param text                     message to display to the client
     * @param additionalHttpHeaderLine extra header lines
     */
    public void sendErrorMessage(final int httpStatusCode, final String text,
                                 final String additionalHttpHeaderLine) {
        // Answers with the status and the text as body, shaped by the response type.
        answered = true;
        final boolean isMobileOrWindowsClient = false;

        byte[] bytes = null;
        if (null != text) {
            bytes = text.getBytes(StandardCharsets.UTF_8);
        }

        final HttpResponseBuilder headerBuilder = new HttpResponseBuilder() //
                .status(httpStatusCode) //
                .server(getServerName()) //
                .cspHeaders(getCspHeaders()) //
                .reason(additionalHttpHeaderLine);

        // Same HSTS rule as sendContent: a negative max-age means no header.
        final ServerConfig serverConfig = RequestContext.current().getServerConfig();
        if (serverConfig.getHstsMaxAgeSeconds() >= 0) {
            headerBuilder.hsts(serverConfig.getHstsMaxAgeSeconds());
        }

        final boolean doGzip = isMobileOrWindowsClient && bytes != null;
        if (doGzip) {
            final ByteArrayOutputStream bos = new ByteArrayOutputStream();
            try {
                // Stream for gzip
                final GZIPOutputStream gzos = new GZIPOutputStream(bos);
                gzos.write(bytes);
                gzos.close();
                bytes = bos.toByteArray();
                headerBuilder.encoding("gzip");
            } catch (final Exception e) {
                Logger.logWarning("Could not gzip the error message for the HTTP response: " + e.getMessage());
                Logger.logStackTrace(e);
            }
        }

        final String mimeType;
        // XML, JSON and plain-text clients get the raw UTF-8 text with a matching MIME type.
        if(isXml()) {
            mimeType = MimeUtil.fromAccept(request.getAccept());
        }
        else if(isJson()) {
            mimeType = "application/json";
        }
        else if(isPlainText()) {
            mimeType = "text/plain";
        }
        else {
            if (!requestPath.isSafePath() && !"*/*".equals(getRequest().getAccept())) {
                mimeType = "text/html";
                // send the escaped HTML page instead of the raw text
                bytes = buildErrorPage(httpStatusCode, text).getBytes(StandardCharsets.UTF_8);
            }
            else {
                mimeType = MimeUtil.getMimeType(requestPath.getPath());
                if (null != text) {
                    bytes = StringUtil.escapeHtml(text).getBytes(StandardCharsets.UTF_8);
                }
            }
        }

        // The length is taken from the final bytes, after any page or escaping replaced them.
        final String headerLine = headerBuilder //
                .mimeType(mimeType) //
                .contentLength(ArrayUtils.lengthOf(bytes)) //
                .build();

        try {
            connection.write(headerLine.getBytes(getCharset()), false);
            connection.write(bytes);
        } catch (final Exception e) {
            Logger.logStackTraceWithMessage(e, "Cannot send error message");
        }
    }

    @NotNull
    public Long getOriginHost() {
        // Returns the org id from the Host header, or the master org id when the host matched
        // none.
        return requestId != null ? requestId : OrgDao.getMasterOrgId();
    }

    public void stopProcessing() {
        Logger.logSevere("Try to stop processing current request.");
        this.stopRequested = true;
    }

    /**
     * E.g. 512 of 2048 bytes gives 25.0; a total of zero or less gives 0 instead of a division by
     * zero.
     */
    public final float getProgressPercent() {
        if (bytesTotal <= 0) {
            return 0;
        }

        return bytesDone * 100f / bytesTotal;
    }

    public long getBytesDone() {
        return bytesDone;
    }

    public long getBytesTotal() {
        return bytesTotal;
    }

    /**
     * Falls back to the request path when no label was set.
     */
    public String getLabel() {
        return StringUtil.defaultIfNullSupplied(label, () -> requestPath.getPath());
    }

    protected void logStart() {
        // startTime is set before the closed check, so logFinish still gets a runtime for a
        // request that closed early.
        startTime = System.currentTimeMillis();

        if (isClosed()) {
            Logger.logInfo("Cannot log request start time. The request is closed already.");
            return;
        }


        if (requestPath.isSafePath()) {
            // Safe paths are logged only when the logger's maximum log type is 50 or higher; other
            // paths are always logged at info.
            if(Logger.getInstance().getMaxLogType() >= 50){
                Logger.logSevere("HTTP " + request.getMethodName() + ": "+StringUtil.truncateWithEllipsis(requestPath.toString(), 2048)
                                 + " params:" + request.getParamNames()
                                 + ", json:" + request.getJsonKeys()
                                 + ", accept:" + request.getAccept()
                                 + ", acceptedlanguage:" + request.getAcceptLanguage()
                                 + ", orgFromHost: " + getOriginHost());
            }
        }
        else {
            Logger.logInfo("HTTP " + request.getMethodName() + ": "+StringUtil.truncateWithEllipsis(requestPath.toString(), 2048)
                           + " params:" + request.getParamNames()
                           + ", json:" + request.getJsonKeys()
                           + ", accept:" + request.getAccept()
                           + ", acceptedlanguage:" + request.getAcceptLanguage()
                           + ", orgFromHost: " + getOriginHost());
        }
    }

    protected void logFinish() {
        // release request context
        RequestContext.release();

        // The runtime is measured from the startTime that logStart set.
        final long runtime = System.currentTimeMillis() - startTime;

        if (isClosed()) {
            Logger.logInfo("Request (already closed) processed in " + runtime + "ms. Cannot add time to metrics");
            return;
        }

        // Metrics are recorded per path and method name, and only for requests that are still
        // open.
        Logger.logInfo("Request '"+StringUtil.truncateWithEllipsis(requestPath.toString(), 2048)+"' processed in " + runtime + "ms.");
        RequestContext.current().metrics().record(requestPath.getPath(), request.getMethodName(), runtime);
    }

    public long getCreatedTime() {
        return createdTime;
    }

    /**
     * One line with the method, the path, the creation time formatted by sdf, the runtime class
     * name and the user agent; a missing request or path gives empty text for that part.
     */
    @NotNull
    final StringBuilder describe(@NotNull final SimpleDateFormat sdf) {
        return new StringBuilder() //
                .append(getRequest() != null ? getRequest().getMethodName() : "") //
                .append(" /").append(requestPath != null ? requestPath.toString() : "") //
                .append(" Created:").append(sdf.format(new Date(getCreatedTime()))) //
                .append(" Type:").append(getClass().getSimpleName()) //
                .append(" UserAgent: ").append(getClientInfo().getUserAgent());
    }
}
