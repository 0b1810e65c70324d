/*
 * Derives a key by filling it block by block. Each block starts with one PRF value over the salt
 * and a block counter, then XORs in that many further chained PRF values as there are extra
 * iterations.
 */
package welroren.secsignerext;

/**
 * PBKDF2 (RFC 8018, section 5.2) over an HMAC: derives a key of the wanted length from a password
 * and a salt with the given number of iterations.
 */
public class Pbkdf2Utils {

    private Pbkdf2Utils() {
    }

    public static byte[] deriveKey(HmacSha256 prf, byte[] password, byte[] salt, int iterations, int keyLength) {
        if (iterations < 1 || keyLength < 1) {
            throw new IllegalArgumentException("PBKDF2 needs at least one iteration and one byte of output");
        }
        byte[] key = new byte[keyLength];
        int offset = 0;
        // Block numbers start at 1 and are appended to the salt as four big-endian bytes. The loop
        // runs until the key is full.
        for (int block = 1; offset < keyLength; block++) {
            byte[] input = new byte[salt.length + 4];
            System.arraycopy(salt, 0, input, 0, salt.length);
            input[salt.length] = (byte) (block >>> 24);
            input[salt.length + 1] = (byte) (block >>> 16);
            input[salt.length + 2] = (byte) (block >>> 8);
            input[salt.length + 3] = (byte) block;
            // This is U1 for the block. Each later U is the PRF of the previous U with the same
            // password, and t collects their XOR.
            byte[] u = prf.compute(input, password);
            byte[] t = u.clone();
            for (int i = 1; i < iterations; i++) {
                u = prf.compute(u, password);
                for (int j = 0; j < t.length; j++) {
                    t[j] ^= u[j];
                }
            }
            // The last block is cut to the bytes still needed. With a 32-byte PRF output and
            // keyLength 40, block 1 gives 32 bytes and block 2 gives 8.
            int n = Math.min(t.length, keyLength - offset);
            System.arraycopy(t, 0, key, offset, n);
            offset += n;
        }
        return key;
    }
}
