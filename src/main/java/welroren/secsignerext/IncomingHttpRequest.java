/*
 * Parses an incoming HTTP request from a stream. The constructor reads the request line, splits it
 * into method, path, query and version, and stores the query parameters; unless told not to, it
 * then calls readMessage from HttpMessage on the same stream. Bodies of POST, PUT and PATCH are
 * decoded by readPostBody. It copies the body through a pipe to a PostParamDecoder thread running
 * parseBody, which picks one decoding by content type. That decoding fills rawBody, formBody,
 * jsonBody or soapRequest, or the shared params map, where query and form values sit as Strings
 * and uploads as lists of HttpContent; the getters only read these fields afterwards.
 */
package welroren.secsignerext;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import welroren.secpki.api.SecPKIRequest;

public class IncomingHttpRequest extends HttpMessage implements HttpRequestSource {
    private String requestLine;
    private String path;
    private String queryString;
    /**
     * Code from parseMethodCode: 1 GET, 2 HEAD, 3 POST, 4 PUT, 5 DELETE, 6 OPTIONS, 7 PATCH, 8
     * TRACE, 9 CONNECT; the constructor never keeps -1.
     */
    private int methodCode;
    /**
     * True only when the request line ends in HTTP/1.1; a request line without a version counts as
     * HTTP/1.0, and isKeepAlive depends on this flag.
     */
    private boolean http11;

    /**
     * Text of a url-encoded or JSON body, decoded as UTF-8; null for the other content types.
     */
    private String formBody;
    /**
     * Undecoded body bytes, kept for the gzip mobile, serialized-object and SOAP content types.
     */
    private byte[] rawBody;
    private SecPKIRequest soapRequest;
    // request parameters: String values or lists of uploaded files
    private final Map<String, Object> params;
    /**
     * Stays null when the JSON body is empty or the content type is not JSON.
     */
    private JsonObject jsonBody;

    /**
     * Leaves params as the immutable empty map, so an instance built this way has no parameters
     * and any attempt to add one throws UnsupportedOperationException.
     */
    protected IncomingHttpRequest() {
        this.params = Collections.emptyMap();
    }

    public IncomingHttpRequest(InputStream in) throws ServiceException, IOException {
        this(in, true);
    }

    protected IncomingHttpRequest(InputStream in, boolean parseBody) throws ServiceException, IOException {
        // Query parameters and body fields share this one map. A url-encoded body field therefore
        // replaces a query parameter of the same name, while a multipart text field is appended to
        // it.
        this.params = new LruMap<>(500, 100);
        requestLine = readLine(in);
        // A null line means the stream ended before a request line arrived; only this case is
        // reported with status code 423.
        if (null == requestLine) {
            throw new ServiceException(423, "The client has closed the socket before sending (another) HTTP request.");
        }
        requestLine = requestLine.trim();

        // The first space ends the method: for 'GET /a?x=1 HTTP/1.1' end is 3, so the method is
        // 'GET' and the path search starts after index 3.
        int end = requestLine.indexOf(' ');
        if (end < 0) {
            throw new ServiceException("Received wrong request line: '" + requestLine + "'");
        }

        int start = end;
        // extract the path from the request-line
        end = requestLine.indexOf(' ', start + 1);
        if (end < 0) {
            // no HTTP version given
            http11 = false;

            // e.g. "GET /"
            path = requestLine.substring(start + 1);
        } else {
            // For 'GET /a?x=1 HTTP/1.1' the path is '/a?x=1' and the version 'HTTP/1.1'; the
            // version is matched ignoring case, and anything other than 1.0 or 1.1 is rejected.
            path = requestLine.substring(start + 1, end);

            // now test the HTTP-version
            String version = requestLine.substring(end).trim();
            if ("http/1.0".equalsIgnoreCase(version)) {
                http11 = false;
            } else if ("http/1.1".equalsIgnoreCase(version)) {
                http11 = true;
            } else {
                throw new ServiceException("Unsupported HTTP version '" + version + "' in " + requestLine);
            }
        }

        // add the requestLine to the HTTPMessage
        headerLines.add(requestLine);

        // method has to be valid
        String method = requestLine.substring(0, start);
        // The name is upper-cased first, so 'get' is accepted as GET; every other name yields -1
        // and is rejected.
        this.methodCode = parseMethodCode(method);
        if (this.methodCode == -1) {
            throw new ServiceException("Unsupported HTTP method '" + method + "' in: " + requestLine);
        }

        // we must set the protected attribute of the parent class
        hasBody = (methodCode == 3 || methodCode == 4 || methodCode == 7);

        if (null != path) {
            // extract script parameters if there are any
            int qIndex = path.indexOf('?');
            // Splits at the first '?': '/a?x=1' leaves path '/a' and queryString 'x=1', and any
            // later '?' stays inside the query string.
            if (qIndex >= 0) {
                queryString = path.substring(qIndex + 1);
                path = path.substring(0, qIndex);
                // Query parameters are stored before any body is read, so body fields decoded
                // later can overwrite or extend them.
                parseQueryParams(queryString);
            }
            // the path is not decoded here
        }

        // With parseBody false, readMessage is not called and only the request line and query
        // parameters are filled in.
        if (parseBody) {
            // consume the body
            readMessage(in);
        }
    }

    public int getMethodCode() {
        return this.methodCode;
    }

    public String getMethodName() {
        return methodNameOf(this.methodCode);
    }

    /**
     * Inverse of parseMethodCode; any code outside 1 to 9 yields 'INVALID'.
     */
    public static String methodNameOf(int methodCode) {
        switch (methodCode) {
            case 1: {
                return "GET";
            }
            case 2: {
                return "HEAD";
            }
            case 3: {
                return "POST";
            }
            case 4: {
                return "PUT";
            }
            case 5: {
                return "DELETE";
            }
            case 6: {
                return "OPTIONS";
            }
            case 7: {
                return "PATCH";
            }
            case 8: {
                return "TRACE";
            }
            case 9: {
                return "CONNECT";
            }
        }
        return "INVALID";
    }

    /**
     * Maps a method name, ignoring case, to the code kept in methodCode; unknown names give -1. A
     * null name throws NullPointerException from toUpperCase.
     */
    public static int parseMethodCode(String methodName) {
        switch (methodName.toUpperCase()) {
            case "HEAD": {
                return 2;
            }
            case "GET": {
                return 1;
            }
            case "POST": {
                return 3;
            }
            case "PUT": {
                return 4;
            }
            case "PATCH": {
                return 7;
            }
            case "DELETE": {
                return 5;
            }
            case "OPTIONS": {
                return 6;
            }
            case "TRACE": {
                return 8;
            }
            case "CONNECT": {
                return 9;
            }
        }
        return -1;
    }

    public String getQueryString() {
        return queryString;
    }

    /**
     * Returns the path as received, without decoding.
     *
     * @see #getDecodedPath()
     */
    public String getPath() {
        return path;
    }

    public String getNormalizedPath() {
        // Collapses runs of slashes and strips leading ones, so '//a///b/' becomes 'a/b/' before
        // removeTrailing is applied with '/'. parseBody compares this form against 'SOAP'.
        String s = path.replaceAll("/+", "/");
        while (s.startsWith("/")) {
            s = s.substring(1);
        }
        return StringUtil.removeTrailing(s, "/");
    }

    public String getDecodedPath() {
        try {
            // If URL decoding throws, the normalized path is returned undecoded instead.
            return StringUtil.urlDecode(getNormalizedPath());
        } catch (Exception e) {
            // encoding error
        }
        return getNormalizedPath();
    }

    public boolean matchesPath(String... values) {
        // Compares against the raw path as received, leading slash included, not the normalized
        // form.
        return StringUtil.startsWithAny(getPath(), values);
    }

    private final void parseQueryParams(String data) {
        if (data == null) {
            return;
        }
        // Splits on '&' and '='; putAll replaces values already stored under the same keys.
        Map newParams = StringUtil.parseKeyValuePairs(data, '&', '=');
        params.putAll(newParams);
    }

    /**
     * Reads the body of a POST, PUT or PATCH request and decodes it in a separate thread.
     */
    public void readPostBody(InputStream in) throws IOException, ServiceException {
        // isPost is also true for PUT, so POST, PUT and PATCH bodies are decoded; any other method
        // returns without touching the stream.
        if (!isPost() && !isPatch()) {
            return;
        }
        // Capacity of the pipe buffer; once it is full, readBody blocks in this thread until the
        // decoder thread reads more.
        final int bufLength = 10024;
        // use piped streams for asynchronous, immediate processing of the body data
        PipedOutputStream tmpOut = new PipedOutputStream();
        PipedInputStream tmpIn = new PipedInputStream(bufLength);
        tmpIn.connect(tmpOut);
        PostParamDecoder postParamDecoder = new PostParamDecoder(tmpIn);
        // The decoder must run before readBody writes, because the writer blocks when the pipe
        // fills and only the decoder drains it.
        postParamDecoder.start();
        try {
            readBody(in, tmpOut, false);
        } finally {
            // Closing the write end gives the decoder its end of stream; without it parseBody
            // would wait for more data and join would never return. It runs in finally so that a
            // failed read still lets the decoder finish.
            tmpOut.close();
        }

        // wait for the body decoding to finish
        try {
            // Waits until parseBody has filled the fields. Exceptions inside the decoder are
            // logged by its run method and do not reach this caller, so a failed decode shows only
            // as missing body data.
            postParamDecoder.join();
        } catch (InterruptedException e) {
            Logger.logStackTraceWithMessage(e, "postParamDecoder interrupted");
            // Restores the interrupt flag before reporting the interruption as a ServiceException.
            Thread.currentThread().interrupt();
            throw new ServiceException("Interrupted while decoding the HTTP request body.", e);
        }
    }

    public boolean isPost() {
        // True for POST and PUT alike.
        return this.methodCode == 3 || this.methodCode == 4;
    }

    public boolean isPatch() {
        return this.methodCode == 7;
    }

    /**
     * Runs on the decoder thread. The branches are tested in the order url-encoded, gzip mobile,
     * serialized object, SOAP, JSON, multipart, and the first match wins. A url-encoded post to
     * path SOAP is therefore read as a form, and anything unmatched is rejected.
     */
    private final void parseBody(BufferedInputStream in) throws IOException, ServiceException, UnsupportedEncodingException {
        // check for Content-Type: application/x-www-form-urlencoded and the data in the body
        // also check for Content-Type: multipart/form-data and the separated data in the body

        String pathString = getNormalizedPath();
        String action = getSoapAction();

        String contentType = getContentType();
        String cType = HttpMessage.getBaseContentType(contentType);

        boolean multipart = cType.equals("multipart/form-data");
        boolean urlEncoded = cType.equals("application/x-www-form-urlencoded");
        boolean isJsonRequest = cType.equals("application/json") || cType.equals("application/jose+json");

        // Spaces are removed before an exact, case-sensitive comparison, so 'application/gzip;
        // secsignmobile=v1' matches as well.
        boolean isSecsignMobile = contentType.replace(" ", "").equals("application/gzip;secsignmobile=v1");

        boolean isSecPki = cType.equals("application/java-serialized-object");

        // A request counts as SOAP when the normalized path is 'SOAP', whatever its content type,
        // or when the type is application/soap+xml, provided no earlier branch matched.
        boolean isSOAPRequest = pathString.equals("SOAP") || cType.equals("application/soap+xml");

        if (urlEncoded) {
            Logger.logSevere("Processing a HTTP POST of type application/x-www-form-urlencoded");
            ByteArrayOutputStream boutRead = new ByteArrayOutputStream();
            StreamCopier.copy(in, boutRead);
            byte[] buf = boutRead.toByteArray();

            // A second form body for the same request is refused instead of merged.
            if (null != formBody) {
                throw new IOException("The x-www-form-urlencoded form data had a value already.");
            }
            // the content is decoded as UTF-8
            this.formBody = new String(buf, StandardCharsets.UTF_8);

            // Form fields go through the same parser as the query string, so each one replaces a
            // query parameter of the same name.
            parseQueryParams(this.formBody);
        } else if (isSecsignMobile) {
            Logger.logSevere("Processing a HTTP POST of type application/gzip;secsignmobile=v1");
            ByteArrayOutputStream boutRead = new ByteArrayOutputStream();
            StreamCopier.copy(in, boutRead);
            byte[] buf = boutRead.toByteArray();

            this.rawBody = buf;
        } else if (isSecPki) {
            Logger.logSevere("Processing a SecPKI API HTTP POST (application/java-serialized-object)");

            ByteArrayOutputStream boutRead = new ByteArrayOutputStream();
            StreamCopier.copy(in, boutRead);
            byte[] buf = boutRead.toByteArray();

            // this content is a serialized java object
            this.rawBody = buf;

        } else if (isSOAPRequest) {
            Logger.logSevere("Processing a SOAP HTTP POST of type " + contentType);

            // without a known content length start with a small buffer
            long requestSize = isChunked() ? 32L : getContentLength();
            // Chunked bodies declare no length, so the collector starts with capacity 32;
            // otherwise it starts at the declared content length.
            ByteCollector collector = new ByteCollector((int) requestSize);
            StreamCopier.copy(in, collector);

            // For chunked bodies the collector's buffer is kept as it is; len below records how
            // many bytes were written and is passed to the parser together with it.
            if (isChunked()) {
                this.rawBody = collector.getBuffer();
            } else {
                this.rawBody = collector.toByteArray();
            }
            int len = collector.size();
            collector.close();

            try {
                // The parser receives the SOAP action read earlier, the client address, the
                // charset and all headers; any failure becomes a ServiceException, which the
                // decoder thread logs.
                soapRequest = SoapRequestParser.parse(this.rawBody, len, action, this.getRemoteAddress(), this.getCharsetName(), this.getHeaders());

            } catch (Exception e) {
                throw new ServiceException("Cannot parse the SOAP request in the HTTP request body: " + e.getMessage(), e);
            }
        } else if (isJsonRequest) {
            Logger.logSevere("Processing a HTTP POST of type " + cType);
            ByteArrayOutputStream boutRead = new ByteArrayOutputStream();
            StreamCopier.copy(in, boutRead);
            byte[] buf = boutRead.toByteArray();
            this.formBody = new String(buf, StandardCharsets.UTF_8);
            // An empty JSON body leaves jsonBody null, and getJsonKeys then returns an empty set.
            if (null != formBody && !formBody.isEmpty()) {
                try {
                    jsonBody = JsonParser.parse(formBody);
                } catch (JsonParseException e) {
                    throw new ServiceException("Cannot parse JSON data from http request body: " + e.getMessage(), e);
                }
            }
        } else if (multipart) {
            long transferStart = System.currentTimeMillis();
            Logger.logSevere("Processing a HTTP POST of type multipart/form-data");

            // Parts are visited in post-order of the MIME tree; parts without a name are skipped.
            Enumeration en = MimePart2.parseStream(null, in, "Content-Type: " + contentType, this).postorderEnumeration();
            while (en.hasMoreElements()) {
                MimePart part = (MimePart) en.nextElement();
                String name = part.getName();
                String filename = part.getFilename();

                if (null != name) {
                    if (null != filename) {
                        // file parameter, file details are immediately written to the file parameter map
                        final HttpContent data;
                        // AbstractMimePart parts supply their HttpContent directly; other parts
                        // are wrapped from their decoded bytes and filename.
                        if (part instanceof AbstractMimePart) {
                            data = ((AbstractMimePart) part).getData();
                        } else {
                            data = new HttpContent(part.getDecodedContent(), null, filename);
                        }
                        // Repeated file fields are added to the same list, so two files under
                        // 'doc' give a list of two.
                        if (params.containsKey(name)) {
                            @SuppressWarnings("unchecked")
                            List<HttpContent> existingList = (List<HttpContent>) params.get(name);
                            existingList.add(data);
                        } else {
                            List<HttpContent> list = new java.util.ArrayList<>();
                            list.add(data);
                            params.put(name, list);
                        }
                    } else {
                        // common parameter, we use UTF-8 encoding by default here
                        String v = part.getText("UTF-8");
                        // a parameter may occur more than once, the values are merged
                        if (params.containsKey(name) && params.get(name) != null) {
                            // Repeated text values, or a query parameter of the same name, are
                            // joined with commas: query x=1 and field x=2 give '1,2'.
                            v = params.get(name) + "," + v;
                        }
                        params.put(name, v);
                    }
                }
            }
            long transferEnd = System.currentTimeMillis();
            long transferTime = transferEnd - transferStart;
            long transferSize = getContentLength();
            // Bytes per millisecond times 1000 divided by 1024 gives KB/s: 2,048,000 bytes in 1000
            // ms are logged as 2000.0KB/s.
            Logger.logSevere("Uploaded " + transferSize + " bytes of multipart/form-data in " + transferTime + " milliseconds at " + ((float) transferSize / (float) transferTime * 1000 / 1024) + "KB/s.");
        } else {
            // type not supported
            throw new ServiceException("Unsupported content type '" + contentType + "' in HTTP POST.");
        }
    }

    public byte[] getRawBody() {
        return this.rawBody;
    }

    public String getFormBody() {
        return this.formBody;
    }

    public SecPKIRequest getSoapRequest() {
        return this.soapRequest;
    }

    public JsonObject getJsonBody() {
        return this.jsonBody;
    }

    public Set<String> getJsonKeys() {
        return (jsonBody == null) ? Collections.emptySet() : jsonBody.keySet();
    }

    public int getParamCount() {
        return this.params.size();
    }

    public boolean hasParam(String name) {
        return this.params.containsKey(name);
    }

    public Set<String> getParamNames() {
        return this.params.keySet();
    }

    /**
     * Get the value of a specific parameter. This is either a list of uploaded files or a plain String depending on the supplied request parameters.
     */
    public Object getParam(String name) {
        return this.params.get(name);
    }

    /**
     * Throws a ClassCastException if the parameter is not a String.
     */
    public String getStringParam(String name) {
        Object value = getParam(name);
        // A missing parameter yields null, and a parameter holding uploaded files throws.
        if (value != null && !(value instanceof String)) {
            throw new ClassCastException("The HTTP request parameter " + name + " is not a String but a " + value.getClass().getName());
        }
        return (String) value;
    }

    /**
     * Get the first file posted in the given parameter, or null if there is none.
     */
    public HttpContent getFile(String name) {
        Object value = getParam(name);
        if (value != null && !(value instanceof List)) {
            throw new ClassCastException("The HTTP request parameter " + name + " is not a list of filecontents but a " + value.getClass().getName());
        }
        @SuppressWarnings("unchecked")
        List<HttpContent> theList = (List<HttpContent>) value;
        // Null for a missing parameter or an empty list; otherwise the first file in upload order.
        return theList == null || theList.isEmpty() ? null : theList.get(0);
    }

    public List<HttpContent> getAllFiles() {
        // A null prefix with ignoreOtherPs true collects every file parameter, dropping null and
        // zero-size files.
        return getFiles(null, true);
    }

    /**
     * Get the posted files.
     *
     * As it is possible to upload multiple files in one parameter, it is possible to upload multiple files without naming them individually.
     * Parameter names can share a common prefix, then all their files are collected.
     *
     * @param namePrefix    An optional parameter name or name prefix.
     * @param ignoreOtherPs If false and a name is given, only the files of the parameter with exactly this name are returned
     *                      (which may be null). Otherwise the non-empty files of all parameters starting with the prefix are collected.
     */
    public List<HttpContent> getFiles(String namePrefix, boolean ignoreOtherPs) {
        // option 1: get files of the param name
        if (namePrefix != null && !ignoreOtherPs) {
            // In exact-name mode the stored list itself is returned, with empty files included, or
            // null when the parameter is absent.
            Object value = getParam(namePrefix);
            if (value != null && !(value instanceof List)) {
                throw new ClassCastException("The HTTP request parameter " + namePrefix + " is not a list of filecontents but a " + value.getClass().getName());
            }
            @SuppressWarnings("unchecked")
            List<HttpContent> list = (List<HttpContent>) value;
            return list;
        }
        // option 2: get all files from any matching param
        List<HttpContent> files = new java.util.ArrayList<>();
        for (String paramName : this.params.keySet()) {
            // Prefix mode: the prefix 'file' collects the files of both 'file1' and 'fileB'.
            // String parameters are ignored and zero-size files dropped.
            if (namePrefix == null || paramName.startsWith(namePrefix)) {
                Object value = getParam(paramName);
                if (value instanceof List) {
                    @SuppressWarnings("unchecked")
                    List<HttpContent> list = (List<HttpContent>) value;
                    for (HttpContent file : list) {
                        if (file != null && file.getSize() > 0) {
                            files.add(file);
                        }
                    }
                }
            }
        }
        return files;
    }

    /**
     * Return a map of parameters with values (String or List).
     */
    @NotNull
    public Map<String, Object> getParamsWithPrefix(String nameStartsWith) {
        if (nameStartsWith == null) {
            // Without a prefix the result is a read-only view that follows later changes to
            // params; with a prefix it is a read-only snapshot of the matching entries.
            return Collections.unmodifiableMap(params);
        }
        return this.params.entrySet().stream().filter((e) -> (e.getKey().startsWith(nameStartsWith))).collect(Collectors.collectingAndThen(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue), Collections::unmodifiableMap));
    }

    public String getRequestLine() {
        return this.requestLine;
    }

    public String getFullPath() {
        // Rejoins the split parts, so '/a' and 'x=1' give '/a?x=1'; without a query string it is
        // just the path.
        return (this.getQueryString() != null) ? this.getPath() + "?" + this.getQueryString() : this.getPath();
    }

    public boolean isKeepAlive() {
        // Only HTTP/1.1 requests stay open, and only while isConnectionClose is false; HTTP/1.0
        // and version-less requests never do.
        return http11 && !isConnectionClose();
    }

    public boolean isMobileClient() {
        String userAgent = getUserAgent();
        if (userAgent != null) {
            // Case-sensitive substring checks on the User-Agent; a missing header means not
            // mobile.
            return userAgent.contains("Tablet")
                    || userAgent.contains("Mobile")
                    || userAgent.contains("iPad")
                    || userAgent.contains("iPhone")
                    || userAgent.contains("Android");
        }
        return false;
    }

    // ------------------------------------------------------------------------
    // subclass(es)
    class PostParamDecoder extends Thread {
        private InputStream in;

        PostParamDecoder(InputStream in) {
            // The thread name combines an id of this thread with the name of the thread that
            // created it.
            setName("HTTPPostParamDecoder-" + ThreadNames.idOf(this) + ">" + ThreadNames.current());
            this.in = in;
        }

        @Override
        public void run() {
            // The buffer size matches the pipe's 10024 bytes.
            BufferedInputStream bufIn = new BufferedInputStream(in, 10024);
            try {
                IncomingHttpRequest.this.parseBody(bufIn);

                // Closes the pipe's read end after a successful parse; when parseBody throws, this
                // step is skipped and the exception only goes to the log.
                bufIn.close();
            } catch (Exception e) {
                Logger.logStackTraceWithMessage(e, "Could not process the HTTP post parameters");
            }
        }
    }

}
