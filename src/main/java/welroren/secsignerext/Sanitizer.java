package welroren.secsignerext;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * MIME text codings: quoted-printable bodies (RFC 2045) and encoded words in header values
 * (RFC 2047), and the cleaning of header values taken from mails.
 */
public final class Sanitizer {

    private static final Pattern ENCODED_WORD = Pattern.compile("=\\?([^?]+)\\?([bBqQ])\\?([^?]*)\\?=");
    private static final byte[] HEX = "0123456789ABCDEF".getBytes(StandardCharsets.US_ASCII);

    private Sanitizer() {
    }

    /**
     * Decodes quoted-printable bytes. With header set, "_" stands for a space (the Q coding of
     * encoded words). Soft line breaks are removed; malformed escapes are kept as they are.
     */
    public static byte[] decodeQuotedPrintable(byte[] data, boolean header) {
        ByteArrayOutputStream out = new ByteArrayOutputStream(data.length);
        for (int i = 0; i < data.length; i++) {
            int b = data[i];
            if (b == '_' && header) {
                out.write(' ');
            } else if (b == '=') {
                if (i + 1 < data.length && data[i + 1] == '\n') {
                    i += 1;
                } else if (i + 2 < data.length && data[i + 1] == '\r' && data[i + 2] == '\n') {
                    i += 2;
                } else if (i + 2 < data.length && Character.digit(data[i + 1], 16) >= 0 && Character.digit(data[i + 2], 16) >= 0) {
                    out.write(Character.digit(data[i + 1], 16) * 16 + Character.digit(data[i + 2], 16));
                    i += 2;
                } else {
                    out.write(b);
                }
            } else {
                out.write(b);
            }
        }
        return out.toByteArray();
    }

    /**
     * Encodes bytes (text in the given charset) as quoted-printable with CRLF line breaks kept and
     * lines of at most 76 characters.
     */
    public static byte[] encodeQuotedPrintable(byte[] data, String charset) {
        ByteArrayOutputStream out = new ByteArrayOutputStream(data.length + data.length / 8);
        int lineLength = 0;
        for (int i = 0; i < data.length; i++) {
            int b = data[i] & 0xff;
            if (b == '\r' && i + 1 < data.length && data[i + 1] == '\n') {
                out.write('\r');
                out.write('\n');
                i++;
                lineLength = 0;
                continue;
            }
            boolean lineEnd = i + 1 >= data.length || data[i + 1] == '\r';
            boolean literal = (b >= 33 && b <= 126 && b != '=') || ((b == ' ' || b == '\t') && !lineEnd);
            int width = literal ? 1 : 3;
            if (lineLength + width > 75) {
                out.write('=');
                out.write('\r');
                out.write('\n');
                lineLength = 0;
            }
            if (literal) {
                out.write(b);
            } else {
                out.write('=');
                out.write(HEX[b >> 4]);
                out.write(HEX[b & 0xf]);
            }
            lineLength += width;
        }
        return out.toByteArray();
    }

    /**
     * A header value as an encoded word in the given charset when it holds other than printable
     * ASCII characters or quotes; otherwise the value itself. Null stays null.
     */
    public static String encodeHeaderValue(String value, String charset) {
        if (value == null) {
            return null;
        }
        boolean plain = value.chars().allMatch(c -> c >= 32 && c < 127 && c != '"');
        if (plain) {
            return value;
        }
        return "=?" + charset + "?B?" + Base64.getEncoder().encodeToString(value.getBytes(Charset.forName(charset))) + "?=";
    }

    /**
     * Decodes the encoded words of a header value; whitespace between two encoded words is
     * dropped. Words of an unknown charset are kept as they are. Null stays null.
     */
    public static String decodeHeaderValue(String value) {
        if (value == null || !value.contains("=?")) {
            return value;
        }
        Matcher m = ENCODED_WORD.matcher(value);
        StringBuilder sb = new StringBuilder();
        int last = 0;
        boolean lastWasWord = false;
        while (m.find()) {
            String between = value.substring(last, m.start());
            if (!(lastWasWord && between.isBlank())) {
                sb.append(between);
            }
            try {
                Charset cs = Charset.forName(m.group(1).replaceAll("\\*.*$", ""));
                byte[] bytes = "b".equalsIgnoreCase(m.group(2))
                        ? Base64.getDecoder().decode(m.group(3))
                        : decodeQuotedPrintable(m.group(3).getBytes(StandardCharsets.US_ASCII), true);
                sb.append(new String(bytes, cs));
            } catch (IllegalArgumentException e) {
                sb.append(m.group());
            }
            last = m.end();
            lastWasWord = true;
        }
        sb.append(value.substring(last));
        return sb.toString();
    }

    /**
     * A header value decoded and freed of control characters, so it can be shown and stored as
     * one line. Null stays null.
     */
    public static String sanitize(String value) {
        String decoded = decodeHeaderValue(value);
        return decoded == null ? null : decoded.replaceAll("[\\p{Cntrl}&&[^\\t]]+", " ").trim();
    }
}
