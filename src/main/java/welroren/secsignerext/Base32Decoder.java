package welroren.secsignerext;

/**
 * Decodes Base32 of RFC 4648 (alphabet A-Z, 2-7), the counterpart of {@link Base32Encoder}: the
 * secret of an otpauth URI as authenticator apps show it. Case, white space, hyphens and padding
 * are ignored.
 */
public class Base32Decoder {

    private static final String ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567";

    /**
     * @throws IllegalArgumentException if the text is empty or holds a character outside the alphabet
     */
    public byte[] decode(final String text) {
        if (text == null)
            throw new IllegalArgumentException("No Base32 text given.");
        final String s = text.replaceAll("[\\s=-]", "").toUpperCase();
        if (s.isEmpty())
            throw new IllegalArgumentException("The Base32 text is empty.");
        final byte[] out = new byte[s.length() * 5 / 8];
        int buffer = 0;
        int bits = 0;
        int index = 0;
        for (int i = 0; i < s.length(); i++) {
            final int value = ALPHABET.indexOf(s.charAt(i));
            if (value < 0)
                throw new IllegalArgumentException("No Base32 character at position " + i + ": '" + s.charAt(i) + "'");
            buffer = (buffer << 5) | value;
            bits += 5;
            if (bits >= 8) {
                out[index++] = (byte) ((buffer >> (bits - 8)) & 0xff);
                bits -= 8;
            }
        }
        return out;
    }
}
