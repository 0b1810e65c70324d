package welroren.secsignerext;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Base64 coding (RFC 4648). Decoding is lenient: it accepts the standard and the URL-safe
 * alphabet, missing padding and white space such as MIME line breaks.
 */
public final class Base64Util {

    private Base64Util() {
    }

    public static String encode(byte[] data) {
        return Base64.getEncoder().encodeToString(data);
    }

    /** The Base64 of the UTF-8 bytes of the text. */
    public static String encode(String text) {
        return encode(text.getBytes(StandardCharsets.UTF_8));
    }

    /** The Base64 as ASCII bytes, in MIME lines of 76 characters with lineBreaks. */
    public static byte[] encode(byte[] data, boolean lineBreaks) {
        return encode(data, lineBreaks, false);
    }

    /** The Base64 as ASCII bytes, in MIME lines with lineBreaks, in the URL-safe alphabet without padding with urlSafe. */
    public static byte[] encode(byte[] data, boolean lineBreaks, boolean urlSafe) {
        byte[] encoded = urlSafe ? Base64.getUrlEncoder().withoutPadding().encode(data) : Base64.getEncoder().encode(data);
        if (!lineBreaks) {
            return encoded;
        }
        String s = new String(encoded, StandardCharsets.US_ASCII);
        StringBuilder sb = new StringBuilder(s.length() + s.length() / 76 * 2 + 2);
        for (int i = 0; i < s.length(); i += 76) {
            sb.append(s, i, Math.min(s.length(), i + 76)).append("\r\n");
        }
        return sb.toString().getBytes(StandardCharsets.US_ASCII);
    }

    /** URL-safe Base64 without padding (base64url as JWS uses it). */
    public static String encodeUrl(byte[] data) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(data);
    }

    public static String encodeUrlSafe(byte[] data) {
        return encodeUrl(data);
    }

    public static byte[] encodeUrlSafeToBytes(byte[] data) {
        return Base64.getUrlEncoder().withoutPadding().encode(data);
    }

    /** Turns base64url text into standard Base64 with padding. */
    public static String toBase64(String base64Url) {
        String s = base64Url.replaceAll("\\s", "").replace('-', '+').replace('_', '/');
        int rest = s.length() % 4;
        return rest == 2 ? s + "==" : rest == 3 ? s + "=" : s;
    }

    public static byte[] decode(String base64) {
        return base64 == null ? null : Base64.getDecoder().decode(toBase64(base64));
    }

    public static byte[] decodeBytes(String base64) {
        return decode(base64);
    }

    public static byte[] decode(byte[] base64) {
        return base64 == null ? null : decode(new String(base64, StandardCharsets.US_ASCII));
    }

    /** Decodes; with urlSafe only the URL-safe alphabet is accepted, else only the standard one. */
    public static byte[] decode(byte[] base64, boolean urlSafe) {
        if (base64 == null) {
            return null;
        }
        String s = new String(base64, StandardCharsets.US_ASCII).replaceAll("\\s", "");
        if (s.indexOf(urlSafe ? '+' : '-') >= 0 || s.indexOf(urlSafe ? '/' : '_') >= 0) {
            throw new IllegalArgumentException("Base64 text not in the " + (urlSafe ? "URL-safe" : "standard") + " alphabet");
        }
        return decode(s);
    }
}
