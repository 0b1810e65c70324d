/*
 * Shared PDF syntax constants, each holding the UTF-8 bytes of its literal, for scanning or
 * writing raw PDF data; a derived character and two boxed integers are also included.
 */
package welroren.secsignerext;

import java.nio.charset.StandardCharsets;

public interface PdfTokens {

    /**
     * The leading slash makes these PDF name tokens rather than bare words.
     */
    public static final byte[] BYTE_RANGE = "/ByteRange".getBytes(StandardCharsets.UTF_8);
    public static final byte[] LINEARIZED = "/Linearized".getBytes(StandardCharsets.UTF_8);
    public static final byte[] SIG = "/Sig".getBytes(StandardCharsets.UTF_8);

    public static final byte[] TRAILER = "trailer".getBytes(StandardCharsets.UTF_8);
    /**
     * These are bare keywords, so a search for the xref bytes also matches inside startxref.
     */
    public static final byte[] XREF = "xref".getBytes(StandardCharsets.UTF_8);
    public static final byte[] STARTXREF = "startxref".getBytes(StandardCharsets.UTF_8);

    /**
     * The stream markers include their newline bytes, so they match only keywords separated by a
     * single LF.
     */
    public static final byte[] STREAM_START = "\nstream\n".getBytes(StandardCharsets.UTF_8);
    public static final byte[] STREAM_END = "\nendstream".getBytes(StandardCharsets.UTF_8);

    public static final byte[] OPEN_PAREN = "(".getBytes(StandardCharsets.UTF_8);
    public static final byte[] CLOSE_PAREN = ")".getBytes(StandardCharsets.UTF_8);
    public static final byte[] OPEN_BRACKET = "[".getBytes(StandardCharsets.UTF_8);
    public static final byte[] CLOSE_BRACKET = "]".getBytes(StandardCharsets.UTF_8);
    public static final byte[] DICT_OPEN = "<<".getBytes(StandardCharsets.UTF_8);
    public static final byte[] DICT_CLOSE = ">>".getBytes(StandardCharsets.UTF_8);
    public static final byte[] SLASH = "/".getBytes(StandardCharsets.UTF_8);

    public static final byte[] SPACE = " ".getBytes(StandardCharsets.UTF_8);

    /**
     * Decodes the three bytes as UTF-8 and keeps the single resulting character.
     */
    public static final char EURO_SIGN = new String(new byte[] {(byte)0xE2, (byte)0x82, (byte)0xAC}, StandardCharsets.UTF_8).charAt(0);
    
    public static final byte[] FILL_BYTES = new byte[]{(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF};
    public static final Integer ZERO = Integer.valueOf(0);
    public static final Integer ONE = Integer.valueOf(1);    
}
