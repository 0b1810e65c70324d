package welroren.secsignerext;

/**
 * Hexadecimal coding of bytes (upper-case digits), as used for hashes, device hashes,
 * fingerprints and PDF hex strings and names.
 */
public final class DeviceHashCodec {

    private static final char[] DIGITS = "0123456789ABCDEF".toCharArray();

    private DeviceHashCodec() {
    }

    public static String toHex(byte[] data) {
        if (data == null) {
            return null;
        }
        char[] out = new char[data.length * 2];
        for (int i = 0; i < data.length; i++) {
            out[2 * i] = DIGITS[(data[i] >> 4) & 0xf];
            out[2 * i + 1] = DIGITS[data[i] & 0xf];
        }
        return new String(out);
    }

    public static String toHex(byte b) {
        return toHex(new byte[] { b });
    }

    public static String toHexString(byte[] data) {
        return toHex(data);
    }

    public static String encodeHex(byte[] data) {
        return toHex(data);
    }

    public static String encode(byte[] data) {
        return toHex(data);
    }

    /** Whether the text consists of hex digits only (at least one). */
    public static boolean isHex(String s) {
        return s != null && !s.isEmpty() && s.chars().allMatch(c -> Character.digit(c, 16) >= 0);
    }

    /**
     * The bytes of hex text in either case. White space is skipped; an odd number of digits is
     * completed by a final 0, as in PDF hex strings.
     */
    public static byte[] fromHex(String hex) {
        if (hex == null) {
            return null;
        }
        String s = hex.replaceAll("\\s", "");
        if (s.length() % 2 != 0) {
            s += "0";
        }
        byte[] out = new byte[s.length() / 2];
        for (int i = 0; i < out.length; i++) {
            int hi = Character.digit(s.charAt(2 * i), 16);
            int lo = Character.digit(s.charAt(2 * i + 1), 16);
            if (hi < 0 || lo < 0) {
                throw new IllegalArgumentException("No hex digits at position " + 2 * i + ": " + StringUtil.truncateWithEllipsis(hex, 80));
            }
            out[i] = (byte) ((hi << 4) | lo);
        }
        return out;
    }

    public static byte[] decode(String hex) {
        return fromHex(hex);
    }
}
