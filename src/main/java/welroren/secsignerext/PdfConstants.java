/*
 * Holds the US-ASCII bytes of PDF dictionary brackets, the name slash, a space, and the stream
 * keywords, so writers can put these tokens straight into output.
 */
package welroren.secsignerext;

import java.nio.charset.StandardCharsets;

/**
 * Byte sequences of the PDF syntax used when objects are written.
 */
public final class PdfConstants {

    public static final byte[] DICT_OPEN = "<<".getBytes(StandardCharsets.US_ASCII);
    public static final byte[] DICT_CLOSE = ">>".getBytes(StandardCharsets.US_ASCII);
    public static final byte[] SLASH = "/".getBytes(StandardCharsets.US_ASCII);
    public static final byte[] SPACE = " ".getBytes(StandardCharsets.US_ASCII);
    /**
     * The newline after "stream" marks where the stream data begins, and the newline before
     * "endstream" separates that keyword from the data.
     */
    public static final byte[] STREAM_START = "\nstream\n".getBytes(StandardCharsets.US_ASCII);
    public static final byte[] STREAM_END = "\nendstream".getBytes(StandardCharsets.US_ASCII);

    private PdfConstants() {
    }
}
