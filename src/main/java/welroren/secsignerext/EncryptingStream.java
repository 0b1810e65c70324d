package welroren.secsignerext;

import java.io.IOException;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;

/**
 * Encrypts what is written to it into a target stream that can be switched while writing, so one
 * encrypted content can be spread over several files. A random IV goes in front of the content.
 */
public class EncryptingStream extends OutputStream {

    private final Cipher cipher;
    private final boolean closeTarget;
    private byte[] header;
    private OutputStream out;

    /**
     * @param out         the target, may be set later with {@link #setOutputStream}
     * @param spec        the cipher to use
     * @param key         the symmetric key
     * @param writeIv     whether the IV is written in front of the content
     * @param closeTarget whether {@link #close} also closes the target
     */
    public EncryptingStream(OutputStream out, EncryptionSpec spec, byte[] key, boolean writeIv, boolean closeTarget)
            throws GeneralSecurityException {
        byte[] iv = new byte[spec.getIvLength()];
        new SecureRandom().nextBytes(iv);
        this.cipher = spec.createCipher(Cipher.ENCRYPT_MODE, key, iv);
        this.header = writeIv ? iv : null;
        this.out = out;
        this.closeTarget = closeTarget;
    }

    public void setOutputStream(OutputStream out) {
        this.out = out;
    }

    private OutputStream target() throws IOException {
        if (out == null) {
            throw new IOException("The encrypting stream has no target stream.");
        }
        if (header != null) {
            out.write(header);
            header = null;
        }
        return out;
    }

    @Override
    public void write(int b) throws IOException {
        write(new byte[] {(byte) b}, 0, 1);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        byte[] enc = cipher.update(b, off, len);
        OutputStream target = target();
        if (enc != null) {
            target.write(enc);
        }
    }

    /** Writes the end of the encrypted content to the current target. */
    @Override
    public void close() throws IOException {
        try {
            target().write(cipher.doFinal());
        } catch (GeneralSecurityException e) {
            throw new IOException("Cannot finish the encryption: " + e.getMessage(), e);
        }
        out.flush();
        if (closeTarget) {
            out.close();
        }
    }
}
