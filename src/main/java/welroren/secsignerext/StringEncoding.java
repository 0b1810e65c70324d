package welroren.secsignerext;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

/**
 * PDF String encodings.
 *
 */
public enum StringEncoding {
    /**
     * Text string: PDFDocEncoding if all characters can be encoded with it, otherwise UTF-16BE with BOM.
     * Decoding detects the charset by the BOM.
     *
     */
    TEXT {
        @Override
        final byte[] encode(@NotNull final String string) {
            if (isPdfDocCompatible(string)) {
                return string.getBytes(new PdfDocEncoding());
            }
            //UTF-16BE with BOM
            return applyBom(string.getBytes(StandardCharsets.UTF_16BE), StandardCharsets.UTF_16BE);
        }

        /**
         * Decodes text using the charset given by its byte order mark, or PDFDocEncoding without one.
         */
        @Override
        @NotNull
        final String decode(final byte[] xmpBytes) {
            final Charset charset = detectCharset(xmpBytes);
            final int bomLength = StandardCharsets.UTF_16BE.equals(charset) ? 2
                    : StandardCharsets.UTF_8.equals(charset) ? 3 : 0;
            return new String(xmpBytes, bomLength, xmpBytes.length - bomLength, charset);
        }

    },
    /**
     * US-ASCII encoding.
     *
     */
    ASCII {
        @Override
        final byte[] encode(@NotNull final String str) {
            return str.getBytes(StandardCharsets.US_ASCII);
        }

        @Override
        @NotNull
        final String decode(final byte[] xmpBytes) {
            return new String(xmpBytes, StandardCharsets.US_ASCII);
        }
    },
    /**
     * UTF-8 encoding.
     *
     */
    BYTE {
        @Override
        final byte[] encode(@NotNull final String str) {
            return str.getBytes(StandardCharsets.UTF_8);
        }

        @Override
        @NotNull
        final String decode(final byte[] xmpBytes) {
            return new String(xmpBytes, StandardCharsets.UTF_8);
        }
    };

    /**
     * Prepends the byte order mark of the charset unless the value already starts with it.<br>
     */
    private static byte[] applyBom(final byte[] value, @NotNull final Charset charset) {
        if (!charset.equals(StandardCharsets.UTF_8) && !charset.equals(StandardCharsets.UTF_16BE) &&
                !charset.equals(new PdfDocEncoding())) {
            throw new IllegalArgumentException("Invalid charset for literal string while checking for BOM: "
                    + charset);
        }

        if (detectCharset(value).equals(charset)) {
            return value;// BOM present
        }
        if (StandardCharsets.UTF_16BE.equals(charset)) {
            return ArrayUtils.concat(ByteOrderMarks.UTF_16BE_BOM, value);
        }
        return ArrayUtils.concat(ByteOrderMarks.UTF_8_BOM, value);
    }

    /**
     * Try find BOM otherwise use PDFDoc encoding.<br>
     * @param strBytes string in bytes to check
     */
    @NotNull
    private static Charset detectCharset(final byte[] strBytes) {
        if (strBytes.length >= 2
                && ArrayUtils.regionEquals(ByteOrderMarks.UTF_16BE_BOM, 0, 2, strBytes, 0, 2)) {
            return StandardCharsets.UTF_16BE;
        }
        if  (strBytes.length >= 3
                && ArrayUtils.regionEquals(ByteOrderMarks.UTF_8_BOM, 0, 3, strBytes, 0, 3)) {
            return StandardCharsets.UTF_8;
        }
        return new PdfDocEncoding();
    }

    /**
     * Encodes the string to bytes.<br>
     */
    abstract byte[] encode(@NotNull final String str);

    @NotNull
    abstract String decode(byte[] xmpBytes);

    /**
     * Checks whether every character of the text can be encoded with PDFDocEncoding.
     * @param text to check compatible with PDFDoc
     */
    private static boolean isPdfDocEncoding(@NotNull final String text) {
        Objects.requireNonNull(text, "String value can not be null to check whether string is PDFDocEncoding compatible");

        final char[] chars = text.toCharArray();
        for (final char ch : chars) {
            if (!PdfDocEncoding.isEncodable(ch)) {
                return false;
            }
        }
        return true;
    }

    static boolean isPdfDocCompatible(final String str) {
        return isPdfDocEncoding(str);
    }
}
