package welroren.secsignerext;

/**
 * Base32 of RFC 4648 (alphabet A-Z, 2-7) without padding, as authenticator apps expect the
 * secret of an otpauth URI.
 */
public class Base32Encoder {

    private static final char[] ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567".toCharArray();

    public String encode(final byte[] data) {
        final StringBuilder sb = new StringBuilder((data.length * 8 + 4) / 5);
        int buffer = 0;
        int bits = 0;
        for (final byte b : data) {
            buffer = (buffer << 8) | (b & 0xff);
            bits += 8;
            while (bits >= 5) {
                sb.append(ALPHABET[(buffer >> (bits - 5)) & 0x1f]);
                bits -= 5;
            }
        }
        if (bits > 0)
            sb.append(ALPHABET[(buffer << (5 - bits)) & 0x1f]);
        return sb.toString();
    }
}
