/*
 * Parses an HTTP response from a stream. The constructor reads the status line and rejects a null
 * or non-HTTP line with ServiceException. It then adds the line to headerLines, splits out the
 * status code and reason phrase, and passes the stream to readMessage for the headers and body.
 */
package welroren.secsignerext;

import java.io.IOException;
import java.io.InputStream;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

public class HttpResponse extends HttpMessage {
    private String statusLine;
    private int statusCode = -1;
    private String reasonPhrase;

    public HttpResponse(InputStream is) throws ServiceException, IOException {
        statusLine = readLine(is);
        if (null == statusLine) {
            throw new ServiceException("Received empty response line.");
        }

        // add the statusLine to the HTTPMessage
        headerLines.add(statusLine);

        // Upper-casing lets a lower-case "http/1.1" line pass the prefix check.
        String statusLineUppercase = statusLine.toUpperCase();
        if (!statusLineUppercase.startsWith("HTTP")) {
            throw new ServiceException("no HTTP-header found.");
        }

        // HTTP/1.1 200 OK
        StringTokenizer subStrings = new StringTokenizer(statusLine, " ");
        String result = subStrings.nextToken();
        if (null != result) {
            result = subStrings.nextToken();
            if (null != result) {
                try {
                    // For "HTTP/1.1 200 OK" this yields 200, while a token such as "abc" leaves
                    // -1.
                    statusCode = Integer.parseInt(result);
                } catch (NumberFormatException e) {
                    statusCode = -1;
                }
                try {
                    // An empty delimiter set returns the rest of the line, so "HTTP/1.1 404 Not
                    // Found" gives " Not Found", including its leading space.
                    reasonPhrase = subStrings.nextToken("");
                } catch (NoSuchElementException e) {
                    // reasonPhrase might actually be empty
                    reasonPhrase = null;
                }
            }
        }

        // consume all headerlines & body
        readMessage(is);
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getReasonPhrase() {
        return reasonPhrase;
    }

}
