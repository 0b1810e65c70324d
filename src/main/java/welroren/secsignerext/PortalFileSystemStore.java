package welroren.secsignerext;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

import org.jetbrains.annotations.NotNull;

/**
 * Stores portal document content encrypted in files of the content directory. The store key is
 * kept in the file store.key of that directory and created on first use; uploads are encrypted
 * while they stream into their temporary files.
 */
public class PortalFileSystemStore extends DirectoryContentStore {

    /** Temporary upload files older than this are deleted by the cleaner thread. */
    private static final long TEMP_FILE_MAX_AGE_MS = 24L * 3600 * 1000;

    protected final RequestContext context;
    protected final EncryptionSpec spec = EncryptionSpec.AES_CTR;
    protected final byte[] storeKey;

    public PortalFileSystemStore(RequestContext context, String directory) throws ServiceException {
        super(directory);
        this.context = context;
        this.storeKey = loadStoreKey(new File(directory), spec);
    }

    /** Reads the store key of the directory, creating it when there is none yet. */
    static byte[] loadStoreKey(File directory, EncryptionSpec spec) throws ServiceException {
        File keyFile = new File(directory, "store.key");
        try {
            if (keyFile.exists()) {
                return Files.readAllBytes(keyFile.toPath());
            }
            directory.mkdirs();
            byte[] key = new byte[spec.getKeyLength()];
            new SecureRandom().nextBytes(key);
            Files.write(keyFile.toPath(), key);
            Logger.logInfo("Created the key of the encrypted document store in " + keyFile.getAbsolutePath());
            return key;
        } catch (IOException e) {
            throw new ServiceException("Cannot read or create the document store key " + keyFile.getAbsolutePath() + ": " + e.getMessage(), e);
        }
    }

    @Override
    public AbstractMimePart sign(MimePart mimePart, IncomingHttpRequest incomingHttpRequest) throws IOException {
        return new TempFilePart(mimePart, createTempFile(), spec, storeKey);
    }

    @Override
    public boolean isReady() {
        return getDirectoryFile().isDirectory();
    }

    @Override
    public InputStream openStream(@NotNull ByteCodec info) throws FileNotFoundException, RestException {
        try {
            return spec.decrypting(openContentStream(info.getId().longValue()), storeKey);
        } catch (FileNotFoundException e) {
            throw e;
        } catch (IOException e) {
            throw new RestException("Cannot read the stored document " + info.getId() + ": " + e.getMessage(), e);
        }
    }

    /** Uploads are already encrypted in their temporary file; other content is encrypted here. */
    @Override
    public void addSignature(@NotNull HttpContent docItem, @NotNull ByteCodec codec, boolean isFirst) throws ServiceException {
        if (docItem instanceof FileDocumentItem) {
            super.addSignature(docItem, codec, isFirst);
            return;
        }
        File target = getContentFile(codec.getId().longValue());
        if (target.exists()) {
            throw new ServiceException("The intended file " + target.getAbsolutePath() + " to store the content of the transferred file already exists.");
        }
        try (OutputStream fos = new FileOutputStream(target);
             EncryptingStream enc = new EncryptingStream(fos, spec, storeKey, true, false)) {
            StreamCopier.copy(new ByteArrayInputStream(docItem.getBytes()), enc);
        } catch (Exception e) {
            throw new ServiceException("Could not write the encrypted file " + target.getAbsolutePath() + ": " + e.getMessage(), e);
        }
    }

    /**
     * Stores the store key encrypted with a client's RSA public key (DER, X.509), so the client
     * can read the content; returns the number of clients holding the key.
     */
    public int addEncryptionKey(String clientId, byte[] publicKeyDerEncoded) throws CryptoException {
        File keyDir = new File(getDirectoryFile(), "keys");
        try {
            PublicKey publicKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(publicKeyDerEncoded));
            Cipher cipher = Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, publicKey);
            keyDir.mkdirs();
            Files.write(new File(keyDir, FileNameUtils.sanitize(clientId) + ".key").toPath(), cipher.doFinal(storeKey));
        } catch (Exception e) {
            throw new CryptoException("Cannot store the document store key for the client " + clientId + ": " + e.getMessage(), e);
        }
        return keyDir.list().length;
    }

    public void startThreads() {
        startTempFileCleaner(getDirectoryFile());
    }

    /** Starts a thread that deletes stale temporary upload files of the directory once an hour. */
    static void startTempFileCleaner(File directory) {
        Thread cleaner = new Thread(() -> {
            while (!Thread.currentThread().isInterrupted()) {
                File[] stale = directory.listFiles((dir, name) -> name.startsWith("upload-") && name.endsWith(".tmp"));
                for (File f : stale == null ? new File[0] : stale) {
                    if (System.currentTimeMillis() - f.lastModified() > TEMP_FILE_MAX_AGE_MS && f.delete()) {
                        Logger.logInfo("Deleted the stale upload file " + f.getAbsolutePath());
                    }
                }
                try {
                    Thread.sleep(3600 * 1000L);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }, "DocumentStoreCleaner-" + ThreadNames.nextId());
        cleaner.setDaemon(true);
        cleaner.start();
    }
}
