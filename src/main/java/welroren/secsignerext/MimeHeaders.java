package welroren.secsignerext;

import java.util.ArrayList;
import java.util.List;

/**
 * The headers of one MIME part as {@link MimePart2#parseHeader} collects them, before the part
 * is created from them.
 */
public class MimeHeaders {

    /** The header lines as read, each ending with CRLF. */
    public final StringBuilder headerBytes = new StringBuilder();
    /** The header lines that are not content headers, as read. */
    public final List<String> headerLines = new ArrayList<>();
    public String mimeType;
    public String charset;
    public String smimeType;
    public String boundary;
    public boolean boundaryQuoted;
    public String name;
    public String filename;
    public String transferEncoding;
    public String contentId;
    public String subject;
    public String toHeader;
    public String ccHeader;
    /** The number of empty lines after the headers. */
    public int extraNewlines;
}
