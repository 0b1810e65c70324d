package welroren.secsignerext;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * How stored document content is encrypted: a symmetric cipher in a streaming mode with a random
 * IV written in front of the content.
 */
public class EncryptionSpec {

    /** AES-256 in counter mode. */
    public static final EncryptionSpec AES_CTR = new EncryptionSpec("AES", "AES/CTR/NoPadding", 32, 16);

    private final String keyAlgorithm;
    private final String transformation;
    private final int keyLength;
    private final int ivLength;

    public EncryptionSpec(String keyAlgorithm, String transformation, int keyLength, int ivLength) {
        this.keyAlgorithm = keyAlgorithm;
        this.transformation = transformation;
        this.keyLength = keyLength;
        this.ivLength = ivLength;
    }

    public int getKeyLength() {
        return keyLength;
    }

    public int getIvLength() {
        return ivLength;
    }

    /** A cipher of this spec, set up with the key and IV. */
    public Cipher createCipher(int mode, byte[] key, byte[] iv) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance(transformation);
        cipher.init(mode, new SecretKeySpec(key, keyAlgorithm), new IvParameterSpec(iv));
        return cipher;
    }

    /** A stream of the plain content of in, which starts with the IV as {@link EncryptingStream} writes it. */
    public InputStream decrypting(InputStream in, byte[] key) throws IOException {
        byte[] iv = in.readNBytes(ivLength);
        if (iv.length != ivLength) {
            throw new IOException("The encrypted content is shorter than its IV.");
        }
        try {
            return new CipherInputStream(in, createCipher(Cipher.DECRYPT_MODE, key, iv));
        } catch (GeneralSecurityException e) {
            throw new IOException("Cannot decrypt the stored content: " + e.getMessage(), e);
        }
    }
}
