package welroren.secsignerext;

/**
 * The RC4 stream cipher, as the PDF standard security handler uses it (key lengths 5 to 16
 * bytes). init sets the key; each doFinal starts again from that key.
 */
public class ByteCipher {

    private byte[] key;

    public void init(byte[] key) {
        this.key = key.clone();
    }

    public byte[] doFinal(byte[] data) {
        return doFinal(data, 0, data.length);
    }

    public byte[] doFinal(byte[] data, int offset, int length) {
        int[] s = new int[256];
        for (int i = 0; i < 256; i++) {
            s[i] = i;
        }
        for (int i = 0, j = 0; i < 256; i++) {
            j = (j + s[i] + (key[i % key.length] & 0xff)) & 0xff;
            int t = s[i];
            s[i] = s[j];
            s[j] = t;
        }
        byte[] out = new byte[length];
        for (int n = 0, i = 0, j = 0; n < length; n++) {
            i = (i + 1) & 0xff;
            j = (j + s[i]) & 0xff;
            int t = s[i];
            s[i] = s[j];
            s[j] = t;
            out[n] = (byte) (data[offset + n] ^ s[(s[i] + s[j]) & 0xff]);
        }
        return out;
    }
}
