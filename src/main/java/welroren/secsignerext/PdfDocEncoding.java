/*
 * Provides a Java Charset that turns each byte into one char through a 256-entry table, and each
 * char back into a byte through a reverse map built from that table. Both tables are filled once,
 * in the static initializer, and every decoder and encoder shares them. Decoding never fails.
 * Encoding reports any char that has no byte.
 */
package welroren.secsignerext;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CoderResult;
import java.util.HashMap;
import java.util.Map;

/**
 * PDFDocEncoding, the single-byte encoding of PDF text strings (ISO 32000-1, Annex D): Latin-1
 * with typographic characters in 0x18-0x1F and 0x80-0xA0.
 */
public class PdfDocEncoding extends Charset {

    /**
     * Indexed by the unsigned byte value, from 0 to 255.
     */
    private static final char[] TO_CHAR = new char[256];
    private static final Map<Character, Byte> TO_BYTE = new HashMap<>();

    static {
        // Starts as the identity (Latin-1); the loops below then overwrite 0x18-0x1F and
        // 0x80-0xA0.
        for (int i = 0; i < 256; i++) {
            TO_CHAR[i] = (char) i;
        }
        String low = "\u02d8\u02c7\u02c6\u02d9\u02dd\u02db\u02da\u02dc";
        for (int i = 0; i < low.length(); i++) {
            TO_CHAR[0x18 + i] = low.charAt(i);
        }
        // The 33 chars fill 0x80 through 0xA0. The U+FFFD at 0x9F leaves that byte without an
        // encodable char.
        String high = "\u2022\u2020\u2021\u2026\u2014\u2013\u0192\u2044\u2039\u203a\u2212\u2030\u201e\u201c\u201d\u2018"
                + "\u2019\u201a\u2122\ufb01\ufb02\u0141\u0152\u0160\u0178\u017d\u0131\u0142\u0153\u0161\u017e\ufffd\u20ac";
        for (int i = 0; i < high.length(); i++) {
            TO_CHAR[0x80 + i] = high.charAt(i);
        }
        TO_CHAR[0x7f] = '\ufffd';
        TO_CHAR[0xad] = '\ufffd';
        // Bytes that decode to U+FFFD (0x7F, 0x9F, 0xAD) get no reverse entry. The Latin-1 chars
        // that were overwritten above, such as U+0080, are left out too, so they are unmappable.
        for (int i = 0; i < 256; i++) {
            if (TO_CHAR[i] != '\ufffd') {
                TO_BYTE.put(TO_CHAR[i], (byte) i);
            }
        }
    }

    public PdfDocEncoding() {
        super("X-PDFDocEncoding", new String[0]);
    }

    /** True when the character has a code in PDFDocEncoding. */
    public static boolean isEncodable(char c) {
        return TO_BYTE.containsKey(c);
    }

    @Override
    public boolean contains(Charset cs) {
        return cs instanceof PdfDocEncoding;
    }

    @Override
    public CharsetDecoder newDecoder() {
        return new CharsetDecoder(this, 1, 1) {
            @Override
            protected CoderResult decodeLoop(ByteBuffer in, CharBuffer out) {
                while (in.hasRemaining()) {
                    // Checked before in.get() so that no byte is consumed when the output is full.
                    if (!out.hasRemaining()) {
                        return CoderResult.OVERFLOW;
                    }
                    out.put(TO_CHAR[in.get() & 0xff]);
                }
                return CoderResult.UNDERFLOW;
            }
        };
    }

    @Override
    public CharsetEncoder newEncoder() {
        return new CharsetEncoder(this, 1, 1, new byte[] {'?'}) {
            @Override
            protected CoderResult encodeLoop(CharBuffer in, ByteBuffer out) {
                while (in.hasRemaining()) {
                    char c = in.get();
                    Byte b = TO_BYTE.get(c);
                    if (b == null) {
                        // Steps back so that the unmappable char is left at the input position,
                        // where the unmappable result expects it.
                        in.position(in.position() - 1);
                        return CoderResult.unmappableForLength(1);
                    }
                    if (!out.hasRemaining()) {
                        // The char is put back, so it is encoded again once the caller has drained
                        // the output.
                        in.position(in.position() - 1);
                        return CoderResult.OVERFLOW;
                    }
                    out.put(b);
                }
                return CoderResult.UNDERFLOW;
            }

            @Override
            public boolean isLegalReplacement(byte[] repl) {
                return true;
            }
        };
    }
}
