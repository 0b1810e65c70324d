/*
 * Holds the raw bytes of a PDF hex string. It is built from hex text or from bytes, writes itself
 * back as angle-bracketed hex, and decodes to text by checking for a byte-order mark. The static
 * encodeHex works in the other direction, turning Java text into a hex literal.
 */
package welroren.secsignerext;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class PdfHexString extends PdfObject implements PdfValue {
    private final byte[] bytes;

    /**
     * Each char becomes its hex code, zero-padded on the left to 2 digits, or to 4 when forced:
     * "A" gives "<41>", or "<0041>" when forced. Digits are lowercase, a code longer than the
     * width is written in full, and no byte-order mark is added.
     */
    public static String encodeHex(String value, boolean forceUtf16) {
        int dataSize = 2;
        if (forceUtf16) {
            dataSize = 4;
        }

        StringBuilder builder = new StringBuilder();
        builder.append('<');

        for (int i = 0; i < value.length(); ++i) {
            char chr = value.charAt(i);
            String hex = Integer.toHexString(chr);
            if (hex.length() < dataSize) {
                for (int j = hex.length(); j < dataSize; ++j) {
                    builder.append("0");
                }
            }

            builder.append(hex);
        }

        builder.append('>');
        return builder.toString();
    }

    /**
     * An odd-length string gets a trailing "0", so "ABC" becomes "ABC0" before fromHex.
     */
    public PdfHexString(String hex) {
        if (hex.length() % 2 > 0) {
            hex = hex + "0";
        }

        this.bytes = DeviceHashCodec.fromHex(hex);
    }

    /**
     * Stores the array itself, so later changes to it show through toBytes and writeTo.
     */
    public PdfHexString(byte[] bytes) {
        this.bytes = bytes;
    }

    @Override
    public byte[] toBytes() {
        return this.bytes;
    }

    /**
     * Leading FE FF means UTF-16BE and EF BB BF means UTF-8, each decoded without those marker
     * bytes; anything else goes through PdfDocEncoding.
     */
    @Override
    public String asString() {
        String hex = DeviceHashCodec.toHex(this.bytes);
        if (hex.startsWith("FEFF")) {
            return new String(Arrays.copyOfRange(this.bytes, 2, this.bytes.length), StandardCharsets.UTF_16BE);
        } else {
            return hex.startsWith("EFBBBF") ? new String(Arrays.copyOfRange(this.bytes, 3, this.bytes.length), StandardCharsets.UTF_8) : new String(this.bytes, new PdfDocEncoding());
        }
    }

    @Override
    public void writeTo(OutputStream stream, PdfCipher cipher) throws IOException {
        stream.write('<');
        stream.write(DeviceHashCodec.toHex(this.bytes).getBytes());
        stream.write('>');
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        } else if (!(obj instanceof PdfHexString)) {
            return false;
        } else {
            PdfHexString other = (PdfHexString)obj;
            return Arrays.equals(this.bytes, other.bytes);
        }
    }

    @Override
    public boolean matches(String value) {
        return value.equals(this.asString());
    }

    @Override
    public String toString() {
        return '<' + DeviceHashCodec.toHex(this.bytes) + '>';
    }

    /**
     * Copies the bytes into a new array and keeps the object number and generation.
     */
    @Override
    public PdfHexString copy() {
        byte[] copy = new byte[this.bytes.length];
        System.arraycopy(this.bytes, 0, copy, 0, copy.length);
        PdfHexString result = new PdfHexString(copy);
        result.setReference(this.objectNumber, this.generation);
        return result;
    }
}
