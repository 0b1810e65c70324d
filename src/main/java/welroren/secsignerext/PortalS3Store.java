/*
 * Keeps document content as encrypted Amazon S3 objects, one per content id, using AES-CTR and a
 * store key read from or created in the temp directory. sign hands each upload to an
 * S3MultipartPart with its own temporary object key. addSignature then moves that object to the
 * content's final key, or, for other content, encrypts the bytes in memory and puts them.
 * openStream checks that the object exists and wraps its stream for decryption. startThreads
 * reuses the file store's hourly cleaner on the temp directory.
 */
package welroren.secsignerext;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.File;
import java.util.UUID;

import org.jetbrains.annotations.NotNull;

import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;
import com.amazonaws.services.s3.model.ObjectMetadata;

/**
 * Stores portal document content encrypted in Amazon S3 objects of the configured bucket
 * (server setting s3Bucket; region and credentials come from the usual AWS settings). Uploads are
 * encrypted and streamed to S3 in parts through temporary files of the content directory, which
 * also holds the store key.
 */
public class PortalS3Store implements SignerService {

    private final EncryptionSpec spec = EncryptionSpec.AES_CTR;
    private final String tempDirectory;
    private final String bucket;
    private final byte[] storeKey;
    private final AmazonS3 s3;

    public PortalS3Store(RequestContext context, String tempDirectory) throws ServiceException {
        this.tempDirectory = tempDirectory;
        this.bucket = context.getServerConfig().getS3Bucket();
        if (bucket == null) {
            throw new ServiceException("Cannot store documents in Amazon S3: no bucket (s3Bucket) is configured.");
        }
        // The key file is shared with the file-system store's format; if store.key in this
        // directory is lost, content encrypted with it can no longer be decrypted.
        this.storeKey = PortalFileSystemStore.loadStoreKey(new File(tempDirectory), spec);
        this.s3 = AmazonS3ClientBuilder.defaultClient();
    }

    private static String contentKey(long contentId) {
        // For example, content id 42 maps to the object key "docCont-42"; openStream and
        // addSignature must both use this naming.
        return "docCont-" + contentId;
    }

    @Override
    public AbstractMimePart sign(MimePart input, IncomingHttpRequest originalRequest) throws IOException {
        // Every upload gets a fresh "upload-" key; addSignature later finds it again through
        // S3DocumentItem.getObjectKey.
        return new S3MultipartPart(input, tempDirectory, spec, storeKey, s3, bucket, "upload-" + UUID.randomUUID());
    }

    @Override
    public boolean isReady() {
        return s3.doesBucketExistV2(bucket);
    }

    @Override
    public InputStream openStream(@NotNull ByteCodec cidContent) throws FileNotFoundException, RestException {
        String key = contentKey(cidContent.getId().longValue());
        // Checked first so that a missing object reaches callers as FileNotFoundException.
        if (!s3.doesObjectExist(bucket, key)) {
            throw new FileNotFoundException("No stored content " + key + " in the bucket " + bucket);
        }
        InputStream objectContent = s3.getObject(bucket, key).getObjectContent();
        try {
            return spec.decrypting(objectContent, storeKey);
        } catch (IOException e) {
            // The caller never receives the stream when decryption setup fails, so it is closed
            // here, and any close error is kept as suppressed.
            try {
                objectContent.close();
            } catch (IOException closeError) {
                e.addSuppressed(closeError);
            }
            throw new RestException("Cannot read the stored document " + key + ": " + e.getMessage(), e);
        }
    }

    /** Uploads move from their temporary object; other content is encrypted and put here. */
    @Override
    public void addSignature(@NotNull HttpContent part, @NotNull ByteCodec content, boolean signatureVerificationRequired) throws ServiceException {
        String key = contentKey(content.getId().longValue());
        // A content id that already has an object is refused rather than overwritten.
        if (s3.doesObjectExist(bucket, key)) {
            throw new ServiceException("The stored content " + key + " already exists in the bucket " + bucket);
        }
        try {
            if (part instanceof S3DocumentItem) {
                String tempKey = ((S3DocumentItem) part).getObjectKey();
                // S3 has no rename, so the object is copied and then deleted; the bytes are
                // already encrypted and are copied as they are.
                s3.copyObject(bucket, tempKey, bucket, key);
                s3.deleteObject(bucket, tempKey);
                return;
            }
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // The stream is closed before bos.size() is read, so the content length includes
            // everything written on close.
            try (EncryptingStream enc = new EncryptingStream(bos, spec, storeKey, true, false)) {
                StreamCopier.copy(new ByteArrayInputStream(part.getBytes()), enc);
            }
            ObjectMetadata meta = new ObjectMetadata();
            meta.setContentLength(bos.size());
            s3.putObject(bucket, key, new ByteArrayInputStream(bos.toByteArray()), meta);
        } catch (Exception e) {
            throw new ServiceException("Could not store the content " + key + " in Amazon S3: " + e.getMessage(), e);
        }
    }

    public void startThreads() {
        // Hourly, it deletes upload-*.tmp files in tempDirectory that are older than one day.
        PortalFileSystemStore.startTempFileCleaner(new File(tempDirectory));
    }
}
